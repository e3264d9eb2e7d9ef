/*
 * Stand-in for the GMF runtime's ViewUtil (org.eclipse.gmf.runtime.diagram.core), which no registry
 * serves: only the members this plug-in calls.
 */
package org.eclipse.gmf.runtime.diagram.core.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Helpers to read and write the features of a view and of its styles.
 */
public class ViewUtil {

	/** The index that appends a new view at the end of its container's list. */
	public static final int APPEND = -1;

	/**
	 * Returns the value of the feature on the view when the view's class has it, else on the
	 * view's style of the feature's containing class; null when neither holds it.
	 */
	public static Object getStructuralFeatureValue(View view, EStructuralFeature feature) {
		EObject owner = getOwner(view, feature);
		return owner != null ? owner.eGet(feature) : null;
	}

	/**
	 * Sets the value of the feature on the view when the view's class has it, else on the
	 * view's style of the feature's containing class.
	 */
	public static void setStructuralFeatureValue(View view, EStructuralFeature feature, Object value) {
		EObject owner = getOwner(view, feature);
		if (owner != null) {
			owner.eSet(feature, value);
		}
	}

	private static EObject getOwner(View view, EStructuralFeature feature) {
		if (view.eClass().getEAllStructuralFeatures().contains(feature)) {
			return view;
		}
		return view.getStyle(feature.getEContainingClass());
	}
}
