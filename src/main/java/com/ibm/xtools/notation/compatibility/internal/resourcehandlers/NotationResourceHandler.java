/*
 * Marks the semantic element of notation views as explicitly set during EMF resource loading and
 * saving. After loading, each unset Node or Edge element is set to null. Before saving, each unset
 * View element is set to its current value, and nodes and edges in diagrams whose measurement unit
 * isn't HIMETRIC go to conversion helpers.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Handler for resetting the element of the views in the View model when it
 * is not set.
 */
public class NotationResourceHandler
	implements XMLResource.ResourceHandler {

	public void preLoad(XMLResource resource, InputStream inputStream,
		Map options) {
		// do nothing
	}

	public void postLoad(XMLResource resource, InputStream inputStream,
		Map options) {

		// getAllContents walks the whole containment tree, so nested views are reached; Diagram
		// views are skipped because only Node and Edge match.
		for (TreeIterator it = resource.getAllContents(); it.hasNext();) {
			EObject obj = (EObject) it.next();
			if (obj instanceof Node
				|| obj instanceof Edge) {
				View view = (View) obj;
				if (!view.isSetElement()) {
					view.setElement(null);
				}
			}
		}

	}

	public void preSave(XMLResource resource, OutputStream outputStream,
		Map options) {

		for (TreeIterator it=resource.getAllContents(); it.hasNext(); ) {
			EObject obj = (EObject) it.next();
			if (obj instanceof View) {
				View v = (View) obj;
				// re-set the unset element explicitly
				if (!v.isSetElement()) {
					// Writing back the current value changes no reference but leaves the element
					// marked as set.
					v.setElement(v.getElement());
				}
				Diagram diagram = v.getDiagram();
				if (diagram != null) {
					MeasurementUnit mu = diagram.getMeasurementUnit();
					// A null unit or HIMETRIC skips conversion; a Pixel diagram, for example,
					// sends each Node to convertNodeBounds.
					if (mu != null && !mu.equals(MeasurementUnit.HIMETRIC_LITERAL)) {
						if (v instanceof Node) {
							convertNodeBounds((Node)v, mu);
						} else if (obj instanceof Edge) {
							convertEdgeBendpoints((Edge)obj, mu);
						}
					}
				}
			}
		}
	}
	
	private void convertEdgeBendpoints(Edge edge, MeasurementUnit mu) {
		
	}
	
	private void convertNodeBounds(Node node, MeasurementUnit mu) {
		
	}

	public void postSave(XMLResource resource, OutputStream outputStream,
		Map options) {
		// Nothing to do
	}
}
