/*
 * Loads sample.notation or replace.notation with the view replacer handler and variants of the
 * ExampleViewHelper. The tests check that views are replaced in place, keeping their ids, order,
 * styles, children and edge ends, and that the 102notation annotation is turned into a hidden
 * layer. They also cover failing or missing replacements, which become warnings and removals, and
 * the decoration option, which adds a decoration only where one is missing. The last two tests
 * cover named styles and the host's silent transaction. Each test loads into a new editing domain.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.notation.compatibility.Host;
import com.ibm.xtools.notation.compatibility.example.ExampleNotationPackage;
import com.ibm.xtools.notation.compatibility.example.ExampleViewHelper;
import com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation.Layer;

import java.util.List;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.IntValueStyle;
import org.eclipse.gmf.runtime.notation.StringValueStyle;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.api.Test;

class ViewReplacerResourceHandlerTest {

	private static final String HELPER = ViewReplacerResourceHandler.OPTION__VIEW_HELPER;

	/**
	 * A second file whose nodes already have decoration children, or are kept for their class, and
	 * whose n1 has named styles.
	 */
	private static final String REPLACE = "src/test/resources/replace.notation";

	@Test
	void viewsAreReplacedInPlaceAndTheirAnnotationApplied() throws Exception {
		XMLResource resource = Host.load("replace", Host.SAMPLE, HELPER, new ExampleViewHelper());

		Diagram diagram = (Diagram) resource.getContents().get(0);
		// The root diagram becomes an ExampleDiagram but keeps the id d1, so references to it by
		// id still resolve.
		assertSame(ExampleNotationPackage.EXAMPLE_DIAGRAM, diagram.eClass());
		assertEquals("d1", resource.getID(diagram));
		View n1 = (View) resource.getEObject("n1");
		View n2 = (View) resource.getEObject("n2");
		assertSame(ExampleNotationPackage.EXAMPLE_NODE, n1.eClass());
		assertEquals(List.of(n1, n2), diagram.getPersistedChildren());
		assertEquals(List.of(resource.getEObject("s0")), n1.getStyles());
		// n3 keeps its place under n1 and is itself replaced by an ExampleNode.
		assertEquals(List.of(resource.getEObject("n3")), n1.getPersistedChildren());
		assertSame(ExampleNotationPackage.EXAMPLE_NODE, resource.getEObject("n3").eClass());
		Edge edge = (Edge) resource.getEObject("e1");
		// The edge's ends now point to the replacement nodes, not the old ones.
		assertSame(n1, edge.getSource());
		assertSame(n2, edge.getTarget());

		// The annotation is consumed: the diagram gets one hidden Layer holding n2, and n2 and the
		// edge are hidden while n1 stays visible.
		assertNull(diagram.getEAnnotation("102notation"));
		// "layers" is a feature of the example package, so it is read reflectively through eGet.
		Layer layer = (Layer) ((List<?>) diagram.eGet(diagram.eClass().getEStructuralFeature("layers"))).get(0);
		assertFalse(layer.isVisible());
		assertEquals(List.of(n2), layer.getViews());
		assertFalse(n2.isVisible());
		assertFalse(edge.isVisible());
		assertTrue(n1.isVisible());
	}

	@Test
	void viewTheHelperFailsOnIsRemovedWithWarning() throws Exception {
		ExampleViewHelper failing = new ExampleViewHelper() {

			public View createView(View oldView) {
				// Only the view of type Attribute (n3 in the sample) fails, so every other
				// replacement goes ahead.
				if ("Attribute".equals(oldView.getType())) {
					throw new IllegalStateException("no factory");
				}
				return super.createView(oldView);
			}
		};
		XMLResource resource = Host.load("replace", Host.SAMPLE, HELPER, failing);

		assertEquals(1, resource.getWarnings().size());
		// The message names the view's class, its type and the element's class, followed by the
		// helper's exception message.
		assertEquals("The view Node of type Attribute for an element EClass could not be migrated: no factory",
			resource.getWarnings().get(0).getMessage());
		// The failed view is removed, not kept in its old form, so n1 is left with no children.
		assertNull(resource.getEObject("n3"));
		assertTrue(((View) resource.getEObject("n1")).getPersistedChildren().isEmpty());
	}

	@Test
	void decorationViewsComeWithThePrimaryViewOnlyWithTheOption() throws Exception {
		XMLResource resource = Host.load("replace", Host.SAMPLE, HELPER, new ExampleViewHelper(),
			ViewReplacerResourceHandler.OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY, Boolean.TRUE);

		List<?> children = ((View) resource.getEObject("n1")).getPersistedChildren();
		assertEquals(2, children.size());
		// With the option, n1's new decoration comes first and the migrated child n3 second.
		assertEquals(ExampleViewHelper.DECORATION_TYPE, ((View) children.get(0)).getType());
		assertSame(resource.getEObject("n3"), children.get(1));
	}

	@Test
	void decorationViewAlreadyThereIsNotAddedAgain() throws Exception {
		XMLResource resource = Host.load("replace", REPLACE, HELPER, new ExampleViewHelper(),
			ViewReplacerResourceHandler.OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY, Boolean.TRUE);

		// n2 already has the decoration n2d, so no second one is added and its children stay n2d
		// then n2l.
		assertEquals(List.of(resource.getEObject("n2d"), resource.getEObject("n2l")),
			((View) resource.getEObject("n2")).getPersistedChildren());
	}

	@Test
	void viewKeptForItsClassKeepsItsDecorationsAndGetsTheMissingOnes() throws Exception {
		XMLResource resource = Host.load("replace", REPLACE, HELPER, new ExampleViewHelper(),
			ViewReplacerResourceHandler.OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY, Boolean.TRUE);

		// n3 keeps only its existing decoration n3d, while n4 had none and gets exactly one of the
		// decoration type.
		assertEquals(List.of(resource.getEObject("n3d")), ((View) resource.getEObject("n3")).getPersistedChildren());
		List<?> children = ((View) resource.getEObject("n4")).getPersistedChildren();
		assertEquals(1, children.size());
		assertEquals(ExampleViewHelper.DECORATION_TYPE, ((View) children.get(0)).getType());
	}

	@Test
	void rootDiagramTheHelperCannotMakeIsRemovedWithWarning() throws Exception {
		ExampleViewHelper noSample = new ExampleViewHelper() {

			public View createView(View oldView) {
				// Returning null for the Sample diagram makes the handler drop d1 with a warning
				// that no view factory could create it.
				return "Sample".equals(oldView.getType()) ? null : super.createView(oldView);
			}
		};
		XMLResource resource = Host.load("replace", Host.SAMPLE, HELPER, noSample);

		assertEquals("The view Diagram of type Sample for an element NULL was removed: no view factory could create it.",
			resource.getWarnings().get(0).getMessage());
		assertNull(resource.getEObject("d1"));
		// The other roots, d2 and c1, stay in their order, and d2 is still replaced by an
		// ExampleDiagram.
		assertEquals(List.of(resource.getEObject("d2"), resource.getEObject("c1")), resource.getContents());
		assertSame(ExampleNotationPackage.EXAMPLE_DIAGRAM, resource.getEObject("d2").eClass());
	}

	@Test
	void namedStylesOfDifferentClassesKeepTheirOwnNames() throws Exception {
		// The two named styles are of different classes; each keeps its own name and value,
		// "author" with "ann" and "version" with 3.
		XMLResource resource = Host.load("replace", REPLACE, HELPER, new ExampleViewHelper());

		StringValueStyle author = (StringValueStyle) resource.getEObject("s1");
		IntValueStyle version = (IntValueStyle) resource.getEObject("s2");
		assertEquals(List.of(author, version), ((View) resource.getEObject("n1")).getStyles());
		assertEquals("author", author.getName());
		assertEquals("ann", author.getStringValue());
		assertEquals("version", version.getName());
		assertEquals(3, version.getIntValue());
	}

	@Test
	void loadInsideUnprotectedSilentTransactionMigratesInIt() throws Exception {
		Host.TransactionRecorder recorder = new Host.TransactionRecorder();
		Host.loadInSilentTransaction("replace", Host.SAMPLE, HELPER, recorder);

		// The check for a non-empty list makes sure the helper ran at all, so the loop below
		// cannot pass without checking anything.
		assertFalse(recorder.options.isEmpty());
		for (Object options : recorder.options) {
			// Each view is created in the host's own SILENT transaction, never in one opened by
			// the handler.
			assertSame(Host.SILENT, options);
		}
	}
}
