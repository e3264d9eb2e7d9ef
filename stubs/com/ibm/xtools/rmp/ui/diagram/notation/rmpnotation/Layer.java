/*
 * Stand-in for the layer of the modelling application's notation model, which no registry serves:
 * only the members this plug-in calls. RmpnotationPackage holds its class.
 */
package com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * A layer of a diagram: the views on it are shown or hidden together.
 */
public interface Layer extends EObject {

	boolean isVisible();

	EList<View> getViews();
}
