package com.ibm.xtools.notation.compatibility.example;

import com.ibm.xtools.notation.compatibility.internal.appearance.IAppearanceMigrator;

import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The client's appearance migrator: the views of a migrated diagram get a bold font.
 */
public class ExampleAppearanceMigrator implements IAppearanceMigrator {

	public void migrateAppearance(View view, boolean useAlternateLabel) {
		FontStyle style = (FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE);
		if (style == null) {
			style = (FontStyle) view.createStyle(NotationPackage.Literals.FONT_STYLE);
		}
		style.setBold(true);
	}
}
