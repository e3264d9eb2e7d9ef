/*
 * Adjusts GMF notation views while an EMF XML resource loads and saves. After load, each Node or
 * Edge with an unset element gets it explicitly set to null. Before save, each View with an unset
 * element has its current element stored, and views in diagrams whose measurement unit is not
 * HIMETRIC go to node or edge handlers. The pre-load and post-save hooks do nothing.
 */
package com.ibm.xtools.notation.compatibility.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

public class NotationResourceHandler implements ResourceHandler {

	public NotationResourceHandler() {}
	
	public void preLoad(XMLResource resource, InputStream inputStream,
			Map options) {
	}

	public void postLoad(XMLResource resource, InputStream inputStream,
			Map options) {

		TreeIterator resourceContents = resource.getAllContents();
		while (resourceContents.hasNext()) {
			EObject eObject = (EObject)resourceContents.next();
			// Only nodes and edges are touched here, so diagrams and other views keep an unset
			// element.
			if (eObject instanceof Node || eObject instanceof Edge) {
				View view = (View)eObject;
				// Views that already have an element set, even to null, are left alone.
				if (!view.isSetElement()) {
					view.setElement(null);
				}

			}
		}
	}

	public void preSave(XMLResource resource, OutputStream outputStream,
			Map options) {
		for (TreeIterator<EObject> contents = resource.getAllContents(); contents.hasNext();)
        {
            EObject element = contents.next();
            if (element instanceof View)
            {
                View view = (View)element;
                if (!view.isSetElement()) {
                	// store the resolved element explicitly on the view
                	view.setElement(view.getElement());
                }
                // A view that is not inside a diagram gives null and skips the unit check.
                Diagram diagram = view.getDiagram();
                if (null != diagram) {
                    MeasurementUnit measurementUnit = diagram.getMeasurementUnit();
                    // A null unit or HIMETRIC needs no handling; a diagram in pixels, for example,
                    // sends its nodes and edges to the handlers below.
                    if (measurementUnit != null && !measurementUnit.equals(MeasurementUnit.HIMETRIC_LITERAL))
                    {
                        // Views that are neither a Node nor an Edge fall through unchanged.
                        if (view instanceof Node) {
                            convertNodeBounds((Node)view, measurementUnit);
                        } else if (element instanceof Edge) {
                            convertEdgeBendpoints((Edge)element, measurementUnit);
                        }
                    }
                }
            }
        }
	}

	private void convertEdgeBendpoints(Edge edge,
			MeasurementUnit measurementUnit) {
		
	}

	private void convertNodeBounds(Node node, MeasurementUnit measurementUnit) {
		
	}

	public void postSave(XMLResource resource, OutputStream outputStream,
			Map options) {
	
	}

}
