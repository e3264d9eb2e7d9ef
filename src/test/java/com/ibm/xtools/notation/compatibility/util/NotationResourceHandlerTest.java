/*
 * Loads the sample resource through each handler named by the parameter and checks how each view's
 * element feature looks after loading. It then saves with that handler's options and checks that
 * every view in the resource now reports its element as set.
 */
package com.ibm.xtools.notation.compatibility.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.notation.compatibility.Host;
import com.ibm.xtools.notation.compatibility.example.Start;

import java.io.ByteArrayOutputStream;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Both NotationResourceHandlers, the public one and the internal one.
 */
class NotationResourceHandlerTest {

	@ParameterizedTest
	@ValueSource(strings = {"notation", "notation-internal"})
	void elementIsMarkedSetOnLoadAndMadeExplicitOnSave(String handler) throws Exception {
		XMLResource resource = Host.load(handler, Host.SAMPLE);

		View node = (View) resource.getEObject("n1");
		assertTrue(node.isSetElement());
		// n1 counts as set even though its element is null, so an explicit null is told apart from
		// an unset feature.
		assertNull(node.getElement());
		assertTrue(((View) resource.getEObject("e1")).isSetElement());
		assertSame(resource.getEObject("c1"), ((View) resource.getEObject("n3")).getElement());
		View diagram = (View) resource.getEObject("d1");
		// The diagram starts out unset, so the loop after saving shows that saving also marks it
		// set.
		assertFalse(diagram.isSetElement());

		// The bytes written are thrown away; only what saving does to the loaded objects is
		// checked below.
		resource.save(new ByteArrayOutputStream(), Start.saveOptions(Start.createHandler(handler)));
		for (TreeIterator<EObject> contents = resource.getAllContents(); contents.hasNext();) {
			EObject next = contents.next();
			if (next instanceof View) {
				assertTrue(((View) next).isSetElement(), next.toString());
			}
		}
	}
}
