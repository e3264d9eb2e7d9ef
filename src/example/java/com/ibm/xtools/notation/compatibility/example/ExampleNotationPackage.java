/*
 * Defines a small Ecore package at class initialisation: an ExampleDiagram class that extends the
 * notation Diagram and adds a many-valued containment reference "layers" of Layer objects, and an
 * ExampleNode class that extends the notation Node. A custom factory builds instances of these
 * classes from the notation implementation classes, and the package is then put into the global
 * package registry under its namespace URI. Everything happens in the static block, so the
 * classes, the factory and the registration all exist once the class is first touched.
 */
package com.ibm.xtools.notation.compatibility.example;

import com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation.RmpnotationPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.impl.DiagramImpl;
import org.eclipse.gmf.runtime.notation.impl.NodeImpl;

/**
 * The client's own notation classes: a diagram with layers, and a node. The example view helper
 * makes views of these classes, so the handlers really replace the notation views.
 */
public class ExampleNotationPackage {

	/**
	 * Serves both as the package's namespace URI and as its key in the global registry.
	 */
	public static final String eNS_URI = "http:///com/ibm/xtools/notation/compatibility/example.ecore"; //$NON-NLS-1$

	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	/** A diagram whose <code>layers</code> hold Layer objects. */
	public static final EClass EXAMPLE_DIAGRAM = EcoreFactory.eINSTANCE.createEClass();

	public static final EClass EXAMPLE_NODE = EcoreFactory.eINSTANCE.createEClass();

	static {
		eINSTANCE.setName("example"); //$NON-NLS-1$
		eINSTANCE.setNsPrefix("example"); //$NON-NLS-1$
		eINSTANCE.setNsURI(eNS_URI);
		EXAMPLE_DIAGRAM.setName("ExampleDiagram"); //$NON-NLS-1$
		// With the notation Diagram as supertype, instances pass instanceof and cast checks for
		// Diagram, which the view helper and the tests rely on.
		EXAMPLE_DIAGRAM.getESuperTypes().add(NotationPackage.Literals.DIAGRAM);
		EReference layers = EcoreFactory.eINSTANCE.createEReference();
		layers.setName("layers"); //$NON-NLS-1$
		// Containment with an unbounded upper bound makes "layers" a many-valued list that owns
		// its Layer objects; the view replacer test reads it through eGet and casts the result to
		// a List.
		layers.setEType(RmpnotationPackage.LAYER);
		layers.setContainment(true);
		layers.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		EXAMPLE_DIAGRAM.getEStructuralFeatures().add(layers);
		EXAMPLE_NODE.setName("ExampleNode"); //$NON-NLS-1$
		EXAMPLE_NODE.getESuperTypes().add(NotationPackage.Literals.NODE);
		eINSTANCE.getEClassifiers().add(EXAMPLE_DIAGRAM);
		eINSTANCE.getEClassifiers().add(EXAMPLE_NODE);
		// EcoreUtil.create reaches this factory through the class's package, so the view helper
		// gets its example diagrams and nodes from here.
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {

			public EObject create(EClass eClass) {
				// Every class other than EXAMPLE_DIAGRAM gets a node. eSetClass then gives the
				// object the example EClass, so eClass() reports the example class while the
				// notation implementation supplies the inherited features.
				EObject eObject = eClass == EXAMPLE_DIAGRAM ? new DiagramImpl() {} : new NodeImpl() {};
				((InternalEObject) eObject).eSetClass(eClass);
				return eObject;
			}
		});
		// Registration lets loads and lookups that name this URI resolve the package.
		EPackage.Registry.INSTANCE.put(eNS_URI, eINSTANCE);
	}
}
