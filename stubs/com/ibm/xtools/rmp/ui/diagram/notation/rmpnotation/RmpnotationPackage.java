/*
 * Stand-in for the package of the modelling application's notation model, which no registry
 * serves: it holds only the Layer class, and its factory makes objects that implement Layer.
 */
package com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The layer model's package, registered under {@link #eNS_URI} when this class is initialised.
 */
public class RmpnotationPackage {

	public static final String eNS_URI = "http:///com/ibm/xtools/rmp/ui/diagram/notation/rmpnotation.ecore"; //$NON-NLS-1$

	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	public static final EClass LAYER = EcoreFactory.eINSTANCE.createEClass();

	private static final EAttribute LAYER__VISIBLE = EcoreFactory.eINSTANCE.createEAttribute();

	private static final EReference LAYER__VIEWS = EcoreFactory.eINSTANCE.createEReference();

	static {
		eINSTANCE.setName("rmpnotation"); //$NON-NLS-1$
		eINSTANCE.setNsPrefix("rmpnotation"); //$NON-NLS-1$
		eINSTANCE.setNsURI(eNS_URI);
		LAYER.setName("Layer"); //$NON-NLS-1$
		LAYER__VISIBLE.setName("visible"); //$NON-NLS-1$
		LAYER__VISIBLE.setEType(EcorePackage.Literals.EBOOLEAN);
		LAYER__VISIBLE.setDefaultValueLiteral("true"); //$NON-NLS-1$
		LAYER__VIEWS.setName("views"); //$NON-NLS-1$
		LAYER__VIEWS.setEType(NotationPackage.Literals.VIEW);
		LAYER__VIEWS.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		LAYER.getEStructuralFeatures().add(LAYER__VISIBLE);
		LAYER.getEStructuralFeatures().add(LAYER__VIEWS);
		eINSTANCE.getEClassifiers().add(LAYER);
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {

			public EObject create(EClass eClass) {
				return eClass == LAYER ? new LayerImpl() : super.create(eClass);
			}
		});
		EPackage.Registry.INSTANCE.put(eNS_URI, eINSTANCE);
	}

	private static class LayerImpl extends DynamicEObjectImpl implements Layer {

		LayerImpl() {
			super(LAYER);
		}

		public boolean isVisible() {
			return (Boolean) eGet(LAYER__VISIBLE);
		}

		@SuppressWarnings("unchecked")
		public EList<View> getViews() {
			return (EList<View>) eGet(LAYER__VIEWS);
		}
	}
}
