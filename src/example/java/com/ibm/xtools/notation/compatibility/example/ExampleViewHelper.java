/*
 * Creates the replacement views for both migration handlers. The one-argument createView serves
 * view replacement: a diagram becomes an unattached example diagram, an edge becomes a plain
 * notation edge in the persisted edges of its container's diagram, and any other view becomes an
 * example node appended to its container's persisted children. The class-based createView serves
 * the 1.0.2 migration: it asks the ViewService for the view and gives each resulting node a shape
 * style. Both paths add a decoration child to every node they make, and both getViewType methods
 * pass the existing type or hint through unchanged.
 */
package com.ibm.xtools.notation.compatibility.example;

import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.GMFNotation102ResourceHandler;
import com.ibm.xtools.notation.compatibility.internal.resourcehandlers.ViewReplacerResourceHandler;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.core.services.ViewService;
import org.eclipse.gmf.runtime.diagram.core.util.ViewUtil;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The client's view helper, for both handlers. For view replacement it makes diagrams and nodes
 * of the client's own classes; for the GMF 1.0.2 migration it makes notation views whose nodes
 * have a shape style. Every node it makes gets a decoration child of type
 * {@link #DECORATION_TYPE}.
 */
public class ExampleViewHelper implements ViewReplacerResourceHandler.IViewHelper,
		GMFNotation102ResourceHandler.IViewHelper {

	/**
	 * The type of the decoration child; the tests compare child types with this constant.
	 */
	public static final String DECORATION_TYPE = "Decoration"; //$NON-NLS-1$

	@SuppressWarnings("unchecked")
	public View createView(View oldView) {
		// The diagram is returned with no container, and attachDiagram does nothing, so the new
		// diagram is not placed anywhere here.
		if (oldView instanceof Diagram) {
			return (View) EcoreUtil.create(ExampleNotationPackage.EXAMPLE_DIAGRAM);
		}
		// For a non-diagram view the old view's container must be a View: any other container
		// throws a ClassCastException, and a null container ends in a NullPointerException on the
		// next use.
		View container = (View) oldView.eContainer();
		if (oldView instanceof Edge) {
			Edge edge = NotationFactory.eINSTANCE.createEdge();
			// An edge is owned by the diagram's persisted edges, not by the view that contained
			// the old edge.
			container.getDiagram().getPersistedEdges().add(edge);
			return edge;
		}
		Node node = (Node) EcoreUtil.create(ExampleNotationPackage.EXAMPLE_NODE);
		container.getPersistedChildren().add(node);
		addDecoration(node);
		return node;
	}

	public String getViewType(View oldView) {
		return oldView.getType();
	}

	public void attachDiagram(EObject container, Diagram diagram) {
	}

	public View createView(Class<? extends View> clazz, View container, IAdaptable semanticAdapter, String viewHint) {
		// The new view is appended at the end of the container's children and is persisted.
		View view = ViewService.getInstance().createView(clazz, semanticAdapter, container, viewHint, ViewUtil.APPEND,
			true, PreferencesHint.USE_DEFAULTS);
		if (view instanceof Node) {
			// The shape style gives the 1.0.2 handler a style to hold node attributes; in the
			// tests fillColor arrives there as 255 only when this helper is used.
			view.createStyle(NotationPackage.Literals.SHAPE_STYLE);
			addDecoration(view);
		}
		return view;
	}

	public String getViewType(Class<? extends View> clazz, View container, EObject element, String viewHint) {
		return viewHint;
	}

	@SuppressWarnings("unchecked")
	private static void addDecoration(View view) {
		// The decoration is a plain notation node, not an example node, whichever path called
		// this.
		Node decoration = NotationFactory.eINSTANCE.createNode();
		decoration.setType(DECORATION_TYPE);
		view.getPersistedChildren().add(decoration);
	}
}
