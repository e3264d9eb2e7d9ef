/*
 * Loads sample102.notation with the 1.0.2 handler and checks the result. The legacy diagram must
 * become one notation diagram that keeps its ids, containment and edge ends, and attributes with
 * no matching style must be kept. Other tests cover visibility from layers, the decoration option
 * and the transaction the migration runs in. Each test loads the file again, with or without an
 * ExampleViewHelper under the helper option key.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.notation.compatibility.Host;
import com.ibm.xtools.notation.compatibility.example.ExampleViewHelper;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.ShapeStyle;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.api.Test;

class GMFNotation102ResourceHandlerTest {

	private static final String HELPER = GMFNotation102ResourceHandler.OPTION__VIEW_CREATOR_HELPER;

	@Test
	void legacyDiagramBecomesNotationViews() throws Exception {
		XMLResource resource = Host.load("gmf102", Host.SAMPLE_102);

		Diagram diagram = (Diagram) resource.getContents().get(0);
		// After migration the resource has exactly one root, and that diagram keeps the id d1.
		assertEquals(1, resource.getContents().size());
		assertEquals("d1", resource.getID(diagram));
		assertEquals("Legacy", diagram.getName());
		Node n1 = (Node) resource.getEObject("n1");
		Node n2 = (Node) resource.getEObject("n2");
		assertEquals(List.of(n1, n2), diagram.getPersistedChildren());
		assertEquals("Class", n1.getType());
		Edge edge = (Edge) resource.getEObject("e1");
		// The edge is owned by the diagram, and its ends resolve to the migrated nodes n1 and n2.
		assertSame(diagram, edge.eContainer());
		assertSame(n1, edge.getSource());
		assertSame(n2, edge.getTarget());
	}

	@Test
	void unrecognizedAttributeGoesOntoStyleOrIntoAnnotation() throws Exception {
		View plain = (View) Host.load("gmf102", Host.SAMPLE_102).getEObject("n1");
		// Without a helper the node has no styles, so fillColor is kept as the string detail "255"
		// in the 102notation annotation.
		assertEquals("255", plain.getEAnnotation("102notation").getDetails().get("fillColor"));
		assertTrue(plain.getStyles().isEmpty());

		// With the ExampleViewHelper, which gives each node a shape style, the same attribute
		// becomes the int 255 on that style and no annotation is left.
		View styled = (View) Host.load("gmf102", Host.SAMPLE_102, HELPER, new ExampleViewHelper()).getEObject("n1");
		assertEquals(255, ((ShapeStyle) styled.getStyle(NotationPackage.Literals.SHAPE_STYLE)).getFillColor());
		assertNull(styled.getEAnnotation("102notation"));
	}

	@Test
	void viewsOnHiddenLayerBecomeVisibleWithTheirEdges() throws Exception {
		XMLResource resource = Host.load("gmf102", Host.SAMPLE_102);

		// n1 and the edge e1 end up visible and n2 hidden, while the diagram's annotation keeps
		// the value "false" for visible in a nested annotation.
		assertTrue(((View) resource.getEObject("n1")).isVisible());
		assertTrue(((View) resource.getEObject("e1")).isVisible());
		assertFalse(((View) resource.getEObject("n2")).isVisible());
		Diagram diagram = (Diagram) resource.getContents().get(0);
		assertEquals("false", diagram.getEAnnotation("102notation").getEAnnotations().get(0).getDetails().get("visible"));
	}

	@Test
	void missingDecorationViewsAreAddedOnlyWithTheOption() throws Exception {
		// Even with a helper that adds a decoration to each node it creates, n1 ends with no
		// children unless the option is set; with the option it has exactly one child of the
		// decoration type.
		View without = (View) Host.load("gmf102", Host.SAMPLE_102, HELPER, new ExampleViewHelper()).getEObject("n1");
		assertTrue(without.getPersistedChildren().isEmpty());

		View with = (View) Host.load("gmf102", Host.SAMPLE_102, HELPER, new ExampleViewHelper(),
			GMFNotation102ResourceHandler.OPTION__ADD_MISSING_DECORATION_VIEWS, Boolean.TRUE).getEObject("n1");
		assertEquals(1, with.getPersistedChildren().size());
		assertEquals(ExampleViewHelper.DECORATION_TYPE, ((View) with.getPersistedChildren().get(0)).getType());
	}

	@Test
	void migrationRunsInTransactionWithHandlerOptionsOrInHostsSilentOne() throws Exception {
		// The recorder stores the active transaction's options each time the helper creates a view
		// inside a resource.
		Host.TransactionRecorder recorder = new Host.TransactionRecorder();
		Host.load("gmf102", Host.SAMPLE_102, HELPER, recorder);
		// Without a host transaction the handler's own transaction carries all four flags:
		// unprotected, silent, no_triggers and no_sem_procs.
		Map<?, ?> options = recorder.options.get(0);
		assertEquals(Boolean.TRUE, options.get("unprotected"));
		assertEquals(Boolean.TRUE, options.get("silent"));
		assertEquals(Boolean.TRUE, options.get("no_triggers"));
		assertEquals(Boolean.TRUE, options.get("no_sem_procs"));

		recorder.options.clear();
		Host.loadInSilentTransaction("gmf102", Host.SAMPLE_102, HELPER, recorder);
		// assertSame shows that the very SILENT map was active, so inside the host's transaction
		// the migration ran in that transaction and not in one of its own.
		assertSame(Host.SILENT, recorder.options.get(0));
	}
}
