/*
 * Loads styles.notation with the 1.0.0 handler and checks how styles stored under a marker
 * annotation become real styles of their view. Each test loads the file again into a new editing
 * domain, so no state carries over between them. Together the tests cover a style that converts
 * fully, a style whose value cannot be converted, and a child that names no style class.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.xtools.notation.compatibility.Host;

import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.IntListValueStyle;
import org.eclipse.gmf.runtime.notation.IntValueStyle;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.api.Test;

class GMFNotation100ResourceHandlerTest {

	private static final String STYLES = "src/test/resources/styles.notation";

	/**
	 * The source of the annotation that holds unrecognised styles; it disappears once all of them
	 * are converted.
	 */
	private static final String MARKER = "Unrecognized_GMF_Notation_101_Styles";

	@Test
	void annotatedStylesBecomeStylesOfTheirView() throws Exception {
		XMLResource resource = Host.load("gmf100", STYLES);

		View n1 = (View) resource.getEObject("n1");
		IntListValueStyle style = (IntListValueStyle) resource.getEObject("s1");
		assertEquals(List.of(style), n1.getStyles());
		assertEquals("sizes", style.getName());
		// The int list values are read back as integers, here 3 and 4.
		assertEquals(List.of(3, 4), style.getIntListValue());
		assertNull(n1.getEAnnotation(MARKER));
	}

	@Test
	void unconvertibleValueBecomesWarningAndLoadGoesOn() throws Exception {
		XMLResource resource = Host.load("gmf100", STYLES);

		// The one value that cannot be converted gives exactly one warning, located at the plug-in
		// id, and the load still completes.
		assertEquals(1, resource.getWarnings().size());
		assertEquals("com.ibm.xtools.notation.compatibility", resource.getWarnings().get(0).getLocation());
		IntValueStyle style = (IntValueStyle) resource.getEObject("s2");
		assertEquals("size", style.getName());
		// The style is attached to n2 although its value could not be converted.
		assertEquals(List.of(style), ((View) resource.getEObject("n2")).getStyles());
	}

	@Test
	void childNamingNoStyleClassStaysWithItsMarker() throws Exception {
		XMLResource resource = Host.load("gmf100", STYLES);

		View n3 = (View) resource.getEObject("n3");
		EAnnotation marker = n3.getEAnnotation(MARKER);
		// The marker keeps only the child whose source, NoSuchStyle, names no style class, while
		// the convertible style s3 moves onto the view.
		assertEquals(1, marker.getContents().size());
		assertEquals("NoSuchStyle", ((EAnnotation) marker.getContents().get(0)).getSource());
		assertEquals(List.of(resource.getEObject("s3")), n3.getStyles());
	}
}
