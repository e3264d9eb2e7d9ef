/*
 * Loads the sample with the 1.0.1 handler while the appearance migration preference is on. The
 * check is that the contributed view helper replaced the views with the example classes and that
 * the appearance migrator then made n1 bold. n4 must stay a plain notation node without a font
 * style.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.notation.compatibility.Host;
import com.ibm.xtools.notation.compatibility.example.ExampleNotationPackage;
import com.ibm.xtools.notation.compatibility.example.Start;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.api.Test;

class GMFNotation101ResourceHandlerTest {

	@Test
	void contributedHelperReplacesViewsAndMigratorRunsAfterLoad() throws Exception {
		XMLResource resource;
		// The finally block turns the preference off even if the load fails, because the
		// preference is shared with the other tests.
		try {
			Start.startRuntime();
			Start.setAppearanceMigration(true);
			resource = Host.load("gmf101", Host.SAMPLE);
		} finally {
			Start.setAppearanceMigration(false);
		}

		View n1 = (View) resource.getEObject("n1");
		assertSame(ExampleNotationPackage.EXAMPLE_DIAGRAM, resource.getEObject("d1").eClass());
		assertSame(ExampleNotationPackage.EXAMPLE_NODE, n1.eClass());
		assertTrue(((FontStyle) n1.getStyle(NotationPackage.Literals.FONT_STYLE)).isBold());
		// n4 is neither replaced nor restyled, so neither the helper nor the migrator applied to
		// it.
		View sketchNode = (View) resource.getEObject("n4");
		assertSame(NotationPackage.Literals.NODE, sketchNode.eClass());
		assertNull(sketchNode.getStyle(NotationPackage.Literals.FONT_STYLE));
	}
}
