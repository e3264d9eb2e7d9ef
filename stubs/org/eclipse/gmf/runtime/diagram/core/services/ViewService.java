/*
 * Stand-in for the GMF runtime's ViewService (org.eclipse.gmf.runtime.diagram.core), which no
 * registry serves: it creates plain notation views where the real service asks the view providers.
 */
package org.eclipse.gmf.runtime.diagram.core.services;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.core.util.ViewUtil;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Creates notation views.
 */
public class ViewService {

	private static final ViewService INSTANCE = new ViewService();

	public static ViewService getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a Diagram, Edge or Node, as the kind asks, of type <code>semanticHint</code> and
	 * with the element the adapter gives. A Node goes into the container view's children at
	 * <code>index</code> ({@link ViewUtil#APPEND} appends), an Edge into the edges of the
	 * container's diagram, persisted or transient as <code>persisted</code> says; a Diagram gets
	 * no container.
	 */
	@SuppressWarnings("unchecked")
	public View createView(Class<? extends View> kind, IAdaptable semanticAdapter, View containerView,
			String semanticHint, int index, boolean persisted, PreferencesHint preferencesHint) {
		View view;
		List<View> views = null;
		if (Diagram.class.equals(kind)) {
			view = NotationFactory.eINSTANCE.createDiagram();
		} else if (Edge.class.equals(kind)) {
			view = NotationFactory.eINSTANCE.createEdge();
			Diagram diagram = containerView.getDiagram();
			views = persisted ? diagram.getPersistedEdges() : diagram.getTransientEdges();
		} else {
			view = NotationFactory.eINSTANCE.createNode();
			views = persisted ? containerView.getPersistedChildren() : containerView.getTransientChildren();
		}
		view.setType(semanticHint);
		EObject element = semanticAdapter.getAdapter(EObject.class);
		if (element != null) {
			view.setElement(element);
		}
		if (views != null) {
			views.add(index == ViewUtil.APPEND ? views.size() : index, view);
		}
		return view;
	}
}
