package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import com.ibm.xtools.notation.compatibility.internal.appearance.AppearanceMigrationRegistry;
import com.ibm.xtools.notation.compatibility.internal.appearance.IAppearanceMigrator;

import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * A ResourceHandler that migrates views using the appearance migrator and
 * view helper registered for the notation102 migration.
 */
public class GMFNotation101ResourceHandler extends ViewReplacerResourceHandler {

	private static final String NOTATION_102_MIGRATION = "notation102"; //$NON-NLS-1$

	protected IAppearanceMigrator getAppearanceMigrator(Diagram diagram) {
		// Uses the same migration key as getViewHelper, so the migrator and the view helper come
		// from one registration for the given diagram.
		return AppearanceMigrationRegistry.getInstance().getMigrator(
			NOTATION_102_MIGRATION, diagram );
	}

	/**
	 * Falls back to the inherited view helper when none is registered.
	 */
	protected IViewHelper getViewHelper(Diagram diagram) {
		IViewHelper helper = AppearanceMigrationRegistry.getInstance()
			.getViewHelper( NOTATION_102_MIGRATION, diagram);
		if (helper != null) {
			return helper;
		}
		// Reached only when the registry returns no view helper for this diagram under that key.
		return super.getViewHelper(diagram);
	}



}
