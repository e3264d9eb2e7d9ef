package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.core.services.ViewService;
import org.eclipse.gmf.runtime.diagram.core.util.ViewUtil;
import org.eclipse.gmf.runtime.emf.core.util.EObjectAdapter;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Style;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Resource Handler that migrates GMF/Notation 1.0.2 content.
 * 
 */
public class GMFNotation102ResourceHandler
		implements XMLResource.ResourceHandler {

	private static final String ANNOTATION__102_NOTATION = "102notation"; //$NON-NLS-1$

	private static final String CHILDREN_FEATURE_NAME = "children";	//$NON-NLS-1$
	private static final String EDGES_FEATURE_NAME = "edges";	//$NON-NLS-1$
	private static final String ATR__ECLASS_NAME = "ECLASS_NAME";	//$NON-NLS-1$
	private static final String ATR__EPACKAGE_NSURI = "EPACKAGE_NSURI";	//$NON-NLS-1$
	private static final String ATR__GUID = "GUID";	//$NON-NLS-1$
	private static final String ATR__FEATURE_NAME = "FEATURE_NAME";	//$NON-NLS-1$
	
	private static final String LAYER_FEATURE_VISIBLE = "visible"; //$NON-NLS-1$
	private static final String LAYERS_FEATURE_NAME = "layers"; //$NON-NLS-1$
	private static final String LAYER_FEATURE_VIEWS = "views"; //$NON-NLS-1$
	private static final String GARBAGE_FEATURE_NAME = "text"; //$NON-NLS-1$
	
	private static final List<String> DIAGRAM_ECLASS_NAMES = new ArrayList<String>();

	
	static {
		// Only AnyTypes whose EClass has one of these names are handled as diagrams.
		DIAGRAM_ECLASS_NAMES.add("StandardDiagram"); //$NON-NLS-1$
		DIAGRAM_ECLASS_NAMES.add("RMPDiagram"); //$NON-NLS-1$
		DIAGRAM_ECLASS_NAMES.add("UMLDiagram"); //$NON-NLS-1$
	}

	/** Option to tell this migration to create and add decoration views to the migrated views. */
	public static final String OPTION__ADD_MISSING_DECORATION_VIEWS 
		= "GMFNotationMigration_AddMissingDecorationViews"; //$NON-NLS-1$

	private static final Map<String, Object> MIGRATION_TRANSACTION_OPTIONS = 
			new HashMap<String, Object>();
	
	static {
		MIGRATION_TRANSACTION_OPTIONS.put("unprotected", //$NON-NLS-1$
				Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put("silent", //$NON-NLS-1$
				Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put("no_triggers", //$NON-NLS-1$
				Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put(
				"no_sem_procs", Boolean.TRUE); //$NON-NLS-1$
	}

	/**
	 * An interface to help clients customize how the migration is done.
	 */
	public interface IViewHelper {

		/**
		 * Creates a view
		 * 
		 * @param clazz
		 *        the type of view being created
		 * @param container
		 *        view container in case you need to query view adapters
		 * @param semanticAdapter
		 *        the semantic adapter of the view's element
		 * @param viewHint
		 *        view hint, keep in mind that the hint may be adapted on by
		 *        getViewType()
		 */
		public View createView(Class<? extends View> clazz, View container,
				IAdaptable semanticAdapter, String viewHint);

		/**
		 * Header diagrams may need special handling to attach into their
		 * container view.
		 * 
		 * @param container
		 * @param diagram
		 */
		public void attachDiagram(EObject container, Diagram diagram);

		/**
		 * This method allows the implementer to override the viewHint for the
		 * object.
		 * 
		 * @param clazz
		 * @param container
		 * @param element
		 * @param viewHint
		 * @return the view type to use
		 */
		public String getViewType(Class<? extends View> clazz, View container,
				EObject element, String viewHint);
	}

	/** default implementation of IViewHelper */
	public static class DefaultViewHelper implements IViewHelper {

		/** don't need to do anything for default view */
		public void attachDiagram(EObject container, Diagram diagram) {
		}

		/** do nothing */
		public String getViewType(Class<? extends View> clazz, View container,
				EObject element, String viewId) {
			return viewId;
		}

		public View createView(Class<? extends View> clazz, View container,
				IAdaptable semanticAdapter, String viewHint) {
			// Views are appended and persisted, and use the default preferences.
			return ViewService.getInstance().createView(clazz,
					semanticAdapter,
					container,
					viewHint,
					ViewUtil.APPEND,
					true,
					PreferencesHint.USE_DEFAULTS);
		}
	}

	private static final IViewHelper DEFAULT_VIEW_HELPER = new DefaultViewHelper();

	/** option tag for passing view creator object */
	public static final String OPTION__VIEW_CREATOR_HELPER = "GMFNotationMigration_ViewCreatorHelper"; //$NON-NLS-1$

	/**
	 * @see org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler#postLoad(org.eclipse.emf.ecore.xmi.XMLResource,
	 *      java.io.InputStream, java.util.Map)
	 */
	public void postLoad(final XMLResource resource, InputStream inputStream,
			Map<?, ?> options) {
		TransactionalEditingDomain domain = TransactionUtil
				.getEditingDomain(resource);
		final Map<?, ?> migrationOptions = (Map<?, ?>) options
				.get("DELEGATING_RESOURCE_MIGRATION_OPTIONS"); //$NON-NLS-1$

		// unless an unprotected, silent transaction is already in progress,
		// run the migration inside an operation of its own
		if (!isUnProtectedSilentTransactionInProgress(domain)) {
			AbstractEMFOperation operation = new AbstractEMFOperation(domain,
					"", MIGRATION_TRANSACTION_OPTIONS) {//$NON-NLS-1$

				protected IStatus doExecute(IProgressMonitor monitor,
						IAdaptable info) {
					migrateResource(resource, migrationOptions);
					return Status.OK_STATUS;
				}
			};
			try {
				// An ExecutionException is only printed, so loading continues with whatever was
				// migrated.
				operation.execute(new NullProgressMonitor(), null);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else
			migrateResource(resource, migrationOptions);
	}

	private static boolean isAddingMissingDecorationViews(Map<?, ?> migrationOptions) {
		// The value is compared by identity, so only the Boolean.TRUE constant itself turns the
		// option on.
		if (migrationOptions != null && migrationOptions.get(OPTION__ADD_MISSING_DECORATION_VIEWS) == Boolean.TRUE)
		{
			return true;
		}
		return false;
	}
	private static IViewHelper getViewHelper(Map<?, ?> migrationOptions) {
		if (migrationOptions != null) {
			// A value that is not an IViewHelper is ignored and the default helper is used.
			if (migrationOptions.get(OPTION__VIEW_CREATOR_HELPER) instanceof IViewHelper) {
				return (IViewHelper) migrationOptions
						.get(OPTION__VIEW_CREATOR_HELPER);
			}
		}
		return DEFAULT_VIEW_HELPER;
	}

	/**
	 * Migrates all objects loaded in the resource
	 * 
	 * @param resource
	 *            the resource undergoing migration
	 * @param migrationOptions
	 *            a map of migrations options
	 */
	private void migrateResource(final XMLResource resource,
			Map<?, ?> migrationOptions) {

		// Ensure cross-references get tracked such that all references to
		// migrated diagrams or views can be updated to point to new objects.
		ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter
				.getCrossReferenceAdapter(resource);
		
		// Every root carries the cross-reference adapter, so reassignInverseCrossReferences can
		// find what still points at an AnyType and redirect it to the new view.
		for (EObject child : resource.getContents()) {
			List<Adapter> eAdapters = child.eAdapters();
			if (!eAdapters.contains(crossReferenceAdapter)) {
				eAdapters.add(crossReferenceAdapter);
			}
		}


		// We make a copy in a new arralist to avoid concurrent modifictions
		// later on
		List<EObject> eObjects = new ArrayList<EObject>(resource
				.getEObjectToExtensionMap().keySet());
		// This walks a copy of the keys because migrateNode, migrateEdge and migrateDiagram put
		// new views into the extension map during this loop.
		for (EObject eObj : eObjects) {
			AnyType anyType = resource.getEObjectToExtensionMap().get(
					eObj);
			if (anyType.getMixed() == null)
				continue;
			// The index advances only when the entry at i stays. Each remove(i) shifts the
			// following entries down, so i already points at the next one.
			for (int i = 0; i < anyType.getMixed().size();) {
				FeatureMap.Entry entry = anyType.getMixed()
						.get(i);
				EStructuralFeature feature = entry.getEStructuralFeature();
				if (false == entry.getValue() instanceof AnyType) {
					i++;
					continue;
				}
				AnyType at = (AnyType) entry.getValue();
				String id = resource.getID(at);
				
				if (CHILDREN_FEATURE_NAME.equals(feature.getName())) {
					View view = migrateNode(resource, at, (View) eObj,
										migrationOptions, null);
					anyType.getMixed().remove(i);
					if (id != null && view != null) {
						resource.setID(view, id);
					}
				} else if (EDGES_FEATURE_NAME.equals(feature.getName())) {
					View view = migrateEdge(resource, at, (Diagram) eObj,
							migrationOptions);
					anyType.getMixed().remove(i);
					if (id != null && view != null) {
						resource.setID(view, id);
					}
				} else if (isDiagramAnyType(at)) {

					if (at.eIsProxy()) {
						/*
						 * This means that we are not able to find the diagram
						 * specified by at, Thefore we do the following
						 * resolutions a) Create a proxy diagram which needs to
						 * be resolved b) if this diagram is available inside
						 * the reference set we resolve it
						 */
						migrateDiagramProxy(resource, at, feature, eObj);
						anyType.getMixed().remove(i);
					} else {

						View view = migrateDiagram(resource, at, eObj, feature,
								migrationOptions);
						// The entry is removed once a view results, and the view takes its ID if it
						// had one. Otherwise the index moves past it.
						if (view != null) {
							anyType.getMixed().remove(i);
							if (id != null) {
								resource.setID(view, id);
							}
						} else {
							i++;
						}
					}
				} else {
					i++;
				}
			}
		}

		// scan the top-level contents and migrate any unattached diagrams.
		for (int i = 0; i < resource.getContents().size(); i++) {
			EObject eObj = resource.getContents().get(i);
			if (eObj instanceof AnyType && isDiagramAnyType((AnyType) eObj)) {
				AnyType anyType = (AnyType) eObj;
				String id = resource.getID(anyType);
				View view = migrateDiagram(resource, anyType, null, null,
						migrationOptions);
				if (id != null && view != null) {
					resource.setID(view, id);
				}
			}
		}

		// migrate any unrecognized features which were recorded in the extension map.
		eObjects.clear();
		// The key set is read again here so that views added to the extension map by the first
		// pass, holding their leftover attributes, get their unrecognized features migrated.
		eObjects.addAll(resource.getEObjectToExtensionMap().keySet());

		// views listed on layers which are not visible are collected here and
		// made visible - along with their connections - afterwards
		Collection<EObject> viewsToMakeVisible = new ArrayList<EObject>();
		
		for (EObject eObj : eObjects) {
			AnyType anyType = resource.getEObjectToExtensionMap().get(eObj);

			Resource atResource = anyType.eResource();
			// The modified flag is captured before migrating, so a different resource touched only
			// by this pass can be restored to its earlier state below.
			boolean modified = atResource != null ? atResource.isModified() : false;

			if (eObj instanceof View) {
				migrateUnrecognizedFeatures(resource, (View) eObj, anyType.getAnyAttribute(), viewsToMakeVisible);
				migrateUnrecognizedFeatures(resource, (View) eObj, anyType.getMixed(), viewsToMakeVisible);

				resource.getEObjectToExtensionMap().remove(eObj);
			} else if (eObj instanceof Style) {
				// this was recorded in the 1.0.2 version of View, but is a part of Style
				// in the current notation model
				migrateStyleUnrecognizedFeatures(resource, (Style) eObj, anyType, viewsToMakeVisible);
				
				resource.getEObjectToExtensionMap().remove(eObj);
			} 
			
			if (atResource != null && atResource != resource) {
				// if we had to migrate a resource besides this one, need to remove the modified flag
				// if it wasn't modified when we started.
				if (atResource.isModified() != modified) {
					atResource.setModified(modified);
				}
			}
		}
		
		// now make all the collected views and their connections visible.
		for (EObject eObj : viewsToMakeVisible) {
			eObj.eSet(NotationPackage.Literals.VIEW__VISIBLE, true);
			
			// make the edges sourcing and targetting this view visible as well.
			if (eObj.eIsSet(NotationPackage.Literals.VIEW__SOURCE_EDGES)) {
				List<Edge> sourceEdges = (List<Edge>)eObj.eGet(NotationPackage.Literals.VIEW__SOURCE_EDGES);
				for (Edge edge : sourceEdges) {
					edge.setVisible(true);
				}
			}
			
			if (eObj.eIsSet(NotationPackage.Literals.VIEW__TARGET_EDGES)) {
				List<Edge> targetEdges = (List<Edge>)eObj.eGet(NotationPackage.Literals.VIEW__TARGET_EDGES);
				for (Edge edge : targetEdges) {
					edge.setVisible(true);
				}
			}
		}
	}
	
	private void migrateStyleUnrecognizedFeatures(XMLResource resource, Style style, AnyType anyTypeFeatures, Collection<EObject> viewsToMakeVisible) {
		// move any unrecognized elements into an Eannotation.
		EAnnotation styleAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
		// The details carry the style's class name, package namespace URI, ID and the styles
		// feature name.
		styleAnnotation.getDetails().put(ATR__ECLASS_NAME, style.eClass().getName());
		styleAnnotation.getDetails().put(ATR__EPACKAGE_NSURI, style.eClass().getEPackage().getNsURI());
		styleAnnotation.getDetails().put(ATR__GUID, resource.getID(style));
		// this isn't strictly necessary, but for now we'll just mark that this annotation holds the styles
		styleAnnotation.getDetails().put(ATR__FEATURE_NAME, NotationPackage.Literals.VIEW__STYLES.getName());	
		
		for (FeatureMap.Entry entry : anyTypeFeatures.getAnyAttribute()) {
			recordUnrecognizedFeature(resource, styleAnnotation, entry, viewsToMakeVisible);
		}
		
		for (FeatureMap.Entry entry : anyTypeFeatures.getMixed()) {
			recordUnrecognizedFeature(resource, styleAnnotation, entry, viewsToMakeVisible);
		}

		// put this annotation into the style's container's annotation (ie - the view which contains this style)
		getNotationAnnotation(((EModelElement)style.eContainer())).getContents().add(styleAnnotation);
	}

	/**
	 * Migrates features which exist in the extension map for a given view.
	 * 
	 * @param resource
	 *            the XML resource we are currently migrating
	 * @param view
	 *            the new view to migrate the unrecognized features onto
	 * @param anyTypeFeatures
	 *            the XML feature map we are migrating from
	 * @param viewsToMakeVisible
	 *            the list of views that need to be made visible
	 */
	private void migrateUnrecognizedFeatures(XMLResource resource, View view,
			FeatureMap anyTypeFeatures, Collection<EObject> viewsToMakeVisible) {
		// entries are removed from the feature map as they are migrated.
		while (!anyTypeFeatures.isEmpty()) {
			FeatureMap.Entry entry = anyTypeFeatures.get(0);
			Object value = entry.getValue();

			// skip over any junk entries
			if (isGarbageEntry(entry)) {
				anyTypeFeatures.remove(0);
				continue;
			}

			// a) find a feature in an eclass, something having the given name
			// b) find a feature in the style, something having the given name
			EStructuralFeature feature = findStructuralFeature(view, entry
					.getEStructuralFeature().getName());

			if (feature != null) {
				
				// don't migrate the measurement unit over one that is already set on the view.
				if ((NotationPackage.Literals.DIAGRAM__MEASUREMENT_UNIT == feature) && view.eIsSet(feature)) {
					anyTypeFeatures.remove(0);
					continue;
				}

				// Step 2: get value (references)
				Object valueToSet = getFeatureValue(resource, feature, value);
				if (valueToSet instanceof Style) {
					Style styleToMove = (Style) valueToSet;
					int styleIndex = 0;
					
					// find the stype whose eclass matches the style we're transfering, then swap across in place.
					while (styleIndex < view.getStyles().size() && 
							((Style) view.getStyles().get(styleIndex)).eClass() != styleToMove.eClass())
					{
						styleIndex++;
					}
					
					if (styleIndex < view.getStyles().size()) {
						// found a corresponding style - swap at the proper index
						view.getStyles().set(styleIndex, styleToMove);
					}
					else {
						// didn't find the style - add it directly to the view.
						view.getStyles().add(styleToMove);
					}
				}
				// don't try and set feature values for un-migrated AnyType.
				// These get recorded as an un-recognized value.
				else if (valueToSet instanceof AnyType)
				{
					// An AnyType that could not be converted is recorded on the view's annotation
					// instead of being set.
					recordUnrecognizedFeature(resource, getNotationAnnotation(view), entry, viewsToMakeVisible);
				}
				else if (feature.isMany()) {
					EList list = (EList) ViewUtil.getStructuralFeatureValue(
							view, feature);
					if (valueToSet instanceof Collection) {
						// add all elements directly
						list.addAll((Collection) valueToSet);
					} else {
						list.add(valueToSet);
					}
				} else {
					ViewUtil.setStructuralFeatureValue(view, feature,
							valueToSet);
				}

				// remove entry - only once we've handled it.
				anyTypeFeatures.remove(0);
			} else {
				// couldn't look up the value, which means don't know about
				// it - just migrate it as an unrecognized feature.
				recordUnrecognizedFeature(resource, getNotationAnnotation(view), entry, viewsToMakeVisible);
				// remove entry - only once we've handled it.
				anyTypeFeatures.remove(0);
			}
		}
	}

	/**
	 * Determine whether the entry passed in should be skipped over from
	 * transfer.
	 * 
	 * @param entry
	 *            the entry being considered
	 * @return true if should skip over, false otherwise
	 */
	private boolean isGarbageEntry(FeatureMap.Entry entry) {
		// Entries whose feature is named GARBAGE_FEATURE_NAME are never migrated or recorded.
		if (GARBAGE_FEATURE_NAME.equals(entry.getEStructuralFeature().getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a value for the given feature based on the given value object.
	 * 
	 * @param resource
	 *            the xml resouce we are migrating from
	 * @param feature
	 *            the feature in the new model to that is the target for
	 *            migration
	 * @param value
	 *            the unresolved value we have in the old model
	 * @return the value which can be put into the new model
	 */
	private Object getFeatureValue(XMLResource resource,
			EStructuralFeature feature, Object value) {
		// Step 3 Convert values into elements
		// handle set from path
		if (value instanceof String) {
			// For data types, the string is converted by the type's factory. For many-valued
			// references, it is split on spaces into IDs looked up in this resource. For example,
			// "a b" yields two objects.
			if (feature.getEType() instanceof EDataType) {
				return EcoreUtil.createFromString(
						(EDataType) feature.getEType(), (String) value);
			} else {
				if (feature.isMany()) {
					List<EObject> objects = new ArrayList<EObject>();
					StringTokenizer tokenizer = new StringTokenizer(
							(String) value, " "); //$NON-NLS-1$
					while (tokenizer.hasMoreTokens()) {
						objects.add(resource.getEObject(tokenizer.nextToken()));
					}
					return objects;
				} else {
					// Get EObject from string
					return resource.getEObject((String) value);
				}
			}
		} else if (value instanceof AnyType) {
			// If the any type is a concrete type and we actually have a
			// reasonable target to insert into migrate into the target object
			AnyType at = (AnyType) value;
			// An AnyType value assumes the feature is a reference. Only untyped AnyTypes with a
			// concrete target class are turned into a new object, built recursively from their
			// entries. Everything else is returned unchanged.
			EClass eClass = (EClass) feature.getEType();
			if ((at.eClass() == XMLTypePackage.Literals.ANY_TYPE)
					&& (!eClass.isAbstract()) && (!eClass.isInterface())) {
				EObject eObj = EcoreUtil.create(eClass);
				for (FeatureMap.Entry entry : at.getAnyAttribute()) {
					if (isGarbageEntry(entry)) {
						continue;
					}

					EStructuralFeature objFeature = getActualFeature(eObj.eClass(),
							entry.getEStructuralFeature().getName());					
					Object obj = getFeatureValue(resource, objFeature, entry.getValue());
					
					if (objFeature.isMany()) {
						EList list = (EList) eObj.eGet(objFeature);
						list.add(obj);
					} else {
						eObj.eSet(objFeature, obj);
					}
				}
				for (FeatureMap.Entry entry : at.getMixed()) {
					if (isGarbageEntry(entry)) {
						continue;
					}
					EStructuralFeature objFeature = getActualFeature(eObj.eClass(),
							entry.getEStructuralFeature().getName());					
					Object obj = getFeatureValue(resource, objFeature, entry.getValue());
					
					if (objFeature.isMany()) {
						EList list = (EList) eObj.eGet(objFeature);
						list.add(obj);
					} else {
						eObj.eSet(objFeature, obj);
					}
				}
				return eObj;
			}
		}

		// fall-through default case.
		return value;
	}

	/**
	 * locate feature on the view or, if not present, on a style associated with
	 * the view.
	 */
	private EStructuralFeature findStructuralFeature(View view, String featureName) {
		EStructuralFeature feature = getActualFeature(view.eClass(), featureName);

		if (view.eIsSet(NotationPackage.Literals.VIEW__STYLES))
		{
			int i;
			// The view's own class is searched first. Then the styles are searched in list order,
			// stopping at the first style that has a feature with this name.
			for (i=0; (i < view.getStyles().size()) && (feature == null); i++)
			{
				feature = getActualFeature(((Style) view.getStyles().get(i)).eClass(), featureName);
			}
		}
		return feature;
	}

	private View migrateNode(XMLResource resource, AnyType anyType,
			View container, Map<?, ?> migrationOptions, List<View> containerDecoratingViews) {
		View node;
		String type = (String) extractFeature(anyType,
				NotationPackage.Literals.VIEW__TYPE, true);
		// If element is not proxified, resolve the element at this
		// time, as it an element contained by the resourceSet
		EObject containerElement = container.getElement();
		EObject element = getEObjectFromAnyType(resource, anyType);
		
		// A missing type becomes the empty string. Interning lets type strings that are equal
		// share one instance.
		if (type == null) {
			type = ""; //$NON-NLS-1$
		} else {
			type = type.intern();
		}
		
		boolean migrateDecoratingViews = isAddingMissingDecorationViews(migrationOptions);

		IViewHelper viewHelper = getViewHelper(migrationOptions);

		type = viewHelper.getViewType(Node.class,
				container, element, type);
		String id = resource.getID(anyType);
		List<View> decoratingViews = null;
		
		// Without its own element, the view is created against the container's element. The
		// fallback view below only sets an element that came from the file.
		node = getNewView(viewHelper, element == null ? containerElement
				: element, Node.class, type, container, resource, migrateDecoratingViews ? (decoratingViews = new ArrayList<View>())
						: decoratingViews, migrateDecoratingViews ? containerDecoratingViews : null);
		if (node == null) {
			node = getDefaultView(container, Node.class);
			if (element != null) {
				node.setElement(element);
			}
			node.setType(type);
			// The fallback view has no factory decorations, so none are added for it.
			migrateDecoratingViews = false;
		}

		migrateNodes(resource, anyType, node, migrationOptions, decoratingViews);
		reassignInverseCrossReferences(resource, anyType, node);

		// The ID is set after the children are migrated. Leftover attributes or content put the
		// node in the extension map, where migrateResource handles them in its second pass.
		resource.setID(node, id);
		if ((anyType.getAnyAttribute() != null && !anyType.getAnyAttribute()
				.isEmpty())
				|| (anyType.getMixed() != null && !anyType.getMixed().isEmpty())) {
			resource.getEObjectToExtensionMap().put(node, anyType);
		}
		if (migrateDecoratingViews)
		{
			addMissingDecoratingViews(node, decoratingViews);
		}
		
		return node;
	}

	private View migrateEdge(XMLResource resource, AnyType anyType,
			Diagram container, Map<?, ?> migrationOptions) {
		String type = (String) extractFeature(anyType,
				NotationPackage.Literals.VIEW__TYPE, true);
		// If element is not proxified, resolve the element at this
		// time, as it an element contained by the resourceSet
		EObject element = getEObjectFromAnyType(resource, anyType);
		View edge;
		
		if (type == null) {
			type = ""; //$NON-NLS-1$
		} else {
			type = type.intern();
		}
		String id = resource.getID(anyType);
		
		boolean migrateDecoratingViews = isAddingMissingDecorationViews(migrationOptions);

		IViewHelper viewHelper = getViewHelper(migrationOptions);
		type = viewHelper.getViewType(Edge.class, container,
				element, type);

		List<View> decoratingViews = null;
		edge = getNewView(viewHelper, element, Edge.class, type, container, resource, 
						migrateDecoratingViews ? (decoratingViews = new ArrayList<View>()) : decoratingViews,
						null);
		
		if (edge == null) {
			edge = (Edge) getDefaultView(container, Edge.class);
			if (element != null) {
				edge.setElement(element);
			}
			edge.setType(type);
			migrateDecoratingViews = false;
		}

		migrateNodes(resource, anyType, edge, migrationOptions, decoratingViews);
		reassignInverseCrossReferences(resource, anyType, edge);

		resource.setID(edge, id);
		if ((anyType.getAnyAttribute() != null && !anyType.getAnyAttribute()
				.isEmpty())
				|| (anyType.getMixed() != null && !anyType.getMixed().isEmpty())) {
			resource.getEObjectToExtensionMap().put(edge, anyType);
		}

		if (migrateDecoratingViews)
		{
			addMissingDecoratingViews(edge, decoratingViews);
		}
		
		return edge;
	}

	/** Add the list of decorating view to the given view's persistedChildren list.
	 * @param view The view for the decorations
	 * @param decoratingViews list of decoration to add to the view
	  */
	private void addMissingDecoratingViews(View view, List<View> decoratingViews) {
		
		// find the first decorating view who's type isn't already on the list and insert the migrated view right after it.
		int childIndex = -1;

		while (!decoratingViews.isEmpty())
		{
			View decoration = decoratingViews.get(0);
			
			// find the first decorating view in the anyType list who's type isn't already represented in the
			// list of views
			int idx = 0;
			while (idx < view.getPersistedChildren().size()) {
				if (decoration.getType().equals(((View)view.getPersistedChildren().get(idx)).getType())) {
					// found a matching type, so terminate.
					break;
				}
				else {
					idx++;
				}
			}

			if (idx < view.getPersistedChildren().size()) {
				// we found a view of the same type, remember where it was in the list for the next insertion
				childIndex = idx;
			} else {
				// The insertion point starts at -1, so a missing decoration before any match goes
				// to index 0. Each match found moves the point to that child, and each insertion
				// lands right after it. Example: children [A,B] and decorations [A,C,B,D] give A
				// at 0, C inserted at 1, B found at 2, then D inserted at 3, ending as [A,C,B,D].
				view.getPersistedChildren().add(++childIndex, decoration);
			}

			decoratingViews.remove(0);
			
			/*
			 * Only nullify the non-containment references on decorations that
			 * were not attached to something. If it was attached to something we
			 * would rather keep that link.
			 */
			
			if (decoration.eContainer() == null) {
				for (EReference reference : decoration.eClass()
						.getEAllReferences()) {
					if (!reference.isDerived() && reference.isChangeable()
							&& decoration.eIsSet(reference)) {
						decoration.eUnset(reference);
					}
				}
			}
		}
	}

	/**
	 * Extract a semanticElement from the passed in anyType.
	 * 
	 * @param anyType
	 *            the anyType; the element feature is removed from it.
	 * @return The semantic element which was serialised in the anyType.
	 */
	private EObject getEObjectFromAnyType(XMLResource resource,
			AnyType at) {
		EObject semanticElement;

		// If element is not proxified, resolve the element at this
		// time, as it an element contained by the resourceSet
		Object element = extractFeature(at,
				NotationPackage.Literals.VIEW__ELEMENT, true);
		// A string value is an ID or fragment in this resource. A proxy is resolved against the
		// resource.
		if (element instanceof String) {
			semanticElement = resource.getEObject((String) element);
		} else {
			semanticElement = (EObject) element;
			if (semanticElement != null && semanticElement.eIsProxy()) {
				semanticElement = EcoreUtil.resolve(semanticElement, resource);
			}
		}

		return semanticElement;
	}


	private View migrateDiagram(XMLResource resource, AnyType anyType,
			EObject container, EStructuralFeature feature,
			Map<?, ?> migrationOptions) {

		View diagram = null;
		EStructuralFeature currentFeature = null;

		if ((container != null) && (feature != null)) {
			// ensure that the containing feature points to an EReference
			currentFeature = getActualFeature(container.eClass(), feature.getName());
		}

		if (!anyType.eIsProxy()) {
			// First and foremost, if we are not container reference of
			// the diagram, skip
			if (currentFeature instanceof EReference
					&& !((EReference) currentFeature).isContainment()) {
				return null;
			}

			String type = (String) extractFeature(anyType,
					NotationPackage.Literals.VIEW__TYPE, true);
			// If element is not proxified, resolve the element at this
			// time, as it an element contained by the resourceSet
			EObject element = getEObjectFromAnyType(resource,
					anyType);

			if (type == null) {
				type = ""; //$NON-NLS-1$
			} else {
				type = type.intern();
			}
			boolean migrateDecoratingViews = isAddingMissingDecorationViews(migrationOptions);

			IViewHelper viewHelper = getViewHelper(migrationOptions);
			
			type = viewHelper.getViewType(Diagram.class,
					null, element, type);

			List<View> decoratingViews = null;
			diagram = (Diagram) getNewView(viewHelper, element, Diagram.class, type, null, resource, 
										migrateDecoratingViews ? (decoratingViews = new ArrayList<View>()) : decoratingViews,
										null);
			if (diagram == null) {
				diagram = (Diagram) getDefaultView(null, Diagram.class);
				if (element != null) {
					diagram.setElement(element);
				}
				diagram.setType(type);
				// no longer migrating decorators since the diagram view wasn't created.
				migrateDecoratingViews = false;
			}

			/*
			 * Temporarily add the diagram to the resource contents while its
			 * children are migrated.
			 */
			resource.getContents().add(diagram);

			// from here on out, the diagram is being used as if it where
			// the container view
			// of any nodes we are traversing, and we can't handle edges
			// until all
			// the children are in place.
			migrateNodes(resource, anyType, diagram, migrationOptions, decoratingViews);
			migrateEdges(resource, anyType, (Diagram) diagram, migrationOptions);
			reassignInverseCrossReferences(resource, anyType, diagram);

			if ((anyType.getAnyAttribute() != null && !anyType
					.getAnyAttribute().isEmpty())
					|| (anyType.getMixed() != null && !anyType.getMixed()
							.isEmpty())) {
				resource.getEObjectToExtensionMap().put(diagram, anyType);
			}
			
			if (migrateDecoratingViews)
			{
				addMissingDecoratingViews(diagram, decoratingViews);
			}
			
			if (currentFeature != null) {
				if (currentFeature.isMany()) {
					EList list = (EList) container.eGet(currentFeature);
					// The AnyType is replaced at its own index, so the diagram keeps the position
					// the old element had in the list.
					int index = list.indexOf(anyType);
					if (index != -1) {
						list.set(index, diagram);
					} else {
						list.add(diagram);
					}
				} else {
					container.eSet(currentFeature, diagram);
				}
				// This hack removes the diagram root element so we can
				// return it and
				// not have it throw a tree violated exception.
				resource.getContents().remove(diagram);
			} else {
				if (feature == null && container == null){
					// If both feature and containers are null, then the we need
					// to just replace
					// The element with the new one created
					int index = resource.getContents().indexOf(anyType);
					if (index != -1) {
						resource.getContents().remove(index);
						resource.getContents().move(index, diagram);
					}
				} else {
					viewHelper.attachDiagram(container, (Diagram) diagram);
					// This hack removes the diagram root element so we can
					// return it and
					// not have it throw a tree violated exception.
					resource.getContents().remove(diagram);
				}
			}
		}
		return diagram;
	}

	/**
	 * Creates a Diagram proxy bu initalisaing a diagram and settign the proxy
	 * and uri using the serilaised uri of anytype
	 * 
	 * @param resource
	 * @param anyType
	 * @param feature
	 * @param container
	 */
	private void migrateDiagramProxy(XMLResource resource, AnyType anyType,
			EStructuralFeature feature, EObject container) {

		EStructuralFeature currentFeature = null;

		if ((container != null) && (feature != null)) {
			// ensure that the containing feature points to an EReference

			currentFeature = getActualFeature(container.eClass(), feature.getName());
		}
		InternalEObject eObj = (InternalEObject) NotationFactory.eINSTANCE
				.createDiagram();
		eObj.eSetProxyURI(EcoreUtil.getURI(anyType));

		/*
		 * As you might have guessed we are checking if anytype is already
		 * resourced to the resourceSet, if it is then use the reolsved object
		 */
		EObject dgrm = resource.getResourceSet().getEObject(EcoreUtil.getURI(anyType), false);
		Object target = dgrm !=null ? dgrm: eObj;

		if (currentFeature.isMany()) {
			InternalEList list = (InternalEList) container.eGet(currentFeature);
			// addUnique skips the uniqueness check when adding the target.
			list.addUnique(target);
		} else {
			container.eSet(currentFeature, target);
		}
	}

	/**
	 * Gets a structural feature handling potential name similarities
	 * between different classifiers.
	 * @param eClass
	 * @param featureName
	 * @return the feature with the given name, or null
	 */
	private EStructuralFeature getActualFeature(EClass eClass, String featureName) {
		// Features are matched by name over all inherited features, and the first in
		// getEAllStructuralFeatures order wins. Null means no such feature exists.
		for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
			if (feature.getName().equals(featureName)) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * This iterates through a list of anyTypes looking for nodes that need to
	 * be migrated. For those nodes, it will invoke migrateNode.
	 * 
	 * @param anyType
	 * @param container
	 */
	private void migrateNodes(XMLResource resource, AnyType anyType,
			View container, Map<?, ?> migrationOptions, List<View> containerDecoratingViews) {
		if (anyType.getMixed() != null) {
			for (int i = 0; i < anyType.getMixed().size();) {
				FeatureMap.Entry entry = anyType.getMixed()
						.get(i);
				EStructuralFeature feature = entry.getEStructuralFeature();

				if (entry.getValue() instanceof AnyType) {
					AnyType at = (AnyType) entry.getValue();
					// Child AnyTypes are migrated into the container. Entries that are already
					// Views are moved into its persisted children. Removals keep i on the next
					// entry.
					if (CHILDREN_FEATURE_NAME.equals(feature.getName())) {
						// Migrate node and return it
						View view = migrateNode(resource, at, container,
								migrationOptions, containerDecoratingViews);
						String id = resource.getID(at);
						anyType.getMixed().remove(i);
						if (id != null && view != null) {
							resource.setID(view, id);
						}
						continue;
					}
				} else if (entry.getValue() instanceof View) {

					// if element is a view and good to go, leave it
					container.getPersistedChildren().add(
							(View) entry.getValue());
					anyType.getMixed().remove(i);
					continue;

				}
				i++;
			}
		}
	}

	/**
	 * This iterates through a list of anyTypes looking for edges that need to
	 * be migrated. For those edges, it will invoke migrateEdge.
	 * 
	 * @param anyType
	 * @param diagram
	 */
	private void migrateEdges(XMLResource resource, AnyType anyType,
			Diagram diagram, Map<?, ?> migrationOptions) {
		if (anyType.getMixed() != null) {
			for (int i = 0; i < anyType.getMixed().size();) {
				FeatureMap.Entry entry = anyType.getMixed()
						.get(i);
				EStructuralFeature feature = entry.getEStructuralFeature();

				if (entry.getValue() instanceof AnyType) {
					AnyType at = (AnyType) entry.getValue();
					String id = resource.getID(at);
					if (EDGES_FEATURE_NAME.equals(feature.getName())) {
						// Migrate edge and return it
						View view = migrateEdge(resource, at, diagram,
								migrationOptions);
						anyType.getMixed().remove(i);
						if (id != null && view != null) {
							resource.setID(view, id);
						}
						continue;
					}
				} else if (entry.getValue() instanceof Edge) {
					// if element is an edge and good to go, leave it
					diagram.getPersistedEdges().add(
							(Edge) entry.getValue());
					anyType.getMixed().remove(i);
					continue;
				}
				i++;
			}
		}
	}

	private boolean isDiagramAnyType(AnyType anyType) {
		// Diagrams are recognized by EClass name alone. The package is not checked.
		return DIAGRAM_ECLASS_NAMES.contains(anyType.eClass().getName());
	}

	/**
	 * Returns the value of the specified feature of an any type, optionally
	 * removing it.
	 * 
	 * @param at
	 * @param feature
	 * @param remove
	 */
	private Object extractFeature(AnyType at, EStructuralFeature feature,
			boolean remove) {

		// Attributes are searched before mixed content, and the first entry whose name matches
		// wins. If the attribute map is null, nothing is searched and null is returned.
		if (at.getAnyAttribute() != null) {
			for (int i = 0; i < at.getAnyAttribute().size(); i++) {
				FeatureMap.Entry entry = at
						.getAnyAttribute().get(i);
				if (entry.getEStructuralFeature().getName().equals(
						feature.getName())) {
					if (remove) {
						// The extracted entry is removed so that type and element are not later
						// recorded as unrecognized features from the extension map.
						at.getAnyAttribute().remove(i);
					}
					return entry.getValue();
				}
			}

			for (int i = 0; i < at.getMixed().size(); i++) {
				FeatureMap.Entry entry = at.getMixed()
						.get(i);
				if (entry.getEStructuralFeature().getName().equals(
						feature.getName())) {
					if (remove) {
						at.getMixed().remove(i);
					}
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns an instance of node among the appropriate hint/
	 * 
	 * @param containerView
	 *            the container view
	 * @param clazz
	 *            the type of view being created
	 * @param semanticHint
	 *            the string representing the type of View
	 */
	private View getNewView(IViewHelper viewHelper, EObject element,
			Class<? extends View> clazz, String semanticHint,
			View containerView, XMLResource resource, List<View> decoratingViews, List<View> containerDecoratingViews) {
		View viewFromFactory = null;
		IAdaptable semanticAdapter = getSemanticAdapter(element);
		// A decorating view the factory already made for the container is reused when its type
		// equals the hint. Adding it to containerView's persisted children makes it a child of
		// that view, and no new view is created.
		if (containerDecoratingViews != null){
			for (Iterator<View> itr = containerDecoratingViews.iterator();
				itr.hasNext()&&(viewFromFactory==null);){
				View view = itr.next();
				if (view.getType().equals(semanticHint)){
					viewFromFactory = view;
					containerView.getPersistedChildren().add(viewFromFactory);
				}
			}
		}
		if (viewFromFactory==null){
			try {
				viewFromFactory = viewHelper.createView(clazz,
				    containerView, semanticAdapter, semanticHint);
			} catch (Exception e) {
				return null;
			}
		}
		if (viewFromFactory != null) {
			if (decoratingViews != null){
				if (viewFromFactory.eIsSet(NotationPackage.Literals.VIEW__PERSISTED_CHILDREN))
				{
					// The factory's children are captured before the unset loop below clears
					// persistedChildren. They become the candidates for reuse by child nodes and
					// for addMissingDecoratingViews.
					decoratingViews.addAll(viewFromFactory.getPersistedChildren());					
				}
			}
			
			// unset everything except the type, element, styles, and measurement unit of the new view
			for (EStructuralFeature feature : viewFromFactory.eClass().getEAllStructuralFeatures()) {
				if (feature.isDerived() || !feature.isChangeable()) {
					continue;
				}
				
				if (viewFromFactory.eIsSet(feature) && 
						(feature != NotationPackage.eINSTANCE.getView_Styles()) &&
						(feature != NotationPackage.Literals.DIAGRAM__MEASUREMENT_UNIT) &&
						(feature != NotationPackage.eINSTANCE.getView_Element()) &&
						(feature != NotationPackage.eINSTANCE.getView_Type()))
				{
					viewFromFactory.eUnset(feature);
				}
			}
			
			// now go through any style that is set and unset all the features of those
			if (viewFromFactory.eIsSet(NotationPackage.Literals.VIEW__STYLES))
			{
				for (Style style : (List<Style>) viewFromFactory.getStyles())
				{
					for (EStructuralFeature feature : style.eClass().getEAllStructuralFeatures()) {
						if (feature.isChangeable() && !feature.isDerived())
						{
							style.eUnset(feature);
						}
					}
				}
			}
		}
		return viewFromFactory;
	}

	/**
	 * A Diagram gets no container. A Node is added to the container's persisted children. An Edge
	 * gets a ConnectorStyle and is added to the persisted edges, so its container must be a
	 * Diagram. Any other class yields null.
	 */
	private View getDefaultView(View containerView, Class<? extends View> clazz) {
		View view = null;
		if (clazz == Diagram.class) {
			view = NotationFactory.eINSTANCE.createDiagram();
		} else if (clazz == Node.class) {
			view = NotationFactory.eINSTANCE.createNode();
			containerView.getPersistedChildren().add(view);
		} else if (clazz == Edge.class) {
			view = NotationFactory.eINSTANCE.createEdge();
			view.createStyle(NotationPackage.Literals.CONNECTOR_STYLE);
			((Diagram) containerView).getPersistedEdges().add(view);
		}

		return view;
	}

	/**
	 * Returns a semantic adapter
	 * 
	 * @param element
	 * @return the semantic adapter
	 */
	private IAdaptable getSemanticAdapter(EObject element) {
		if (element != null) {
			return new EObjectAdapter(element);
		} else {
			// A null element still gets a non-null adapter, and that adapter returns null for
			// every request.
			return new IAdaptable() {
				public Object getAdapter(Class adapter) {
					return null;
				}
			};
		}

	}

	/**
	 * This method verifies that the editing domain has an unprotected write
	 * with notification disabless transaction in progress, and errs on the side
	 * of assuming that there isn't if there are any undesirable conditions
	 * present (ie. transactions)
	 * 
	 * @param domain
	 *            the editing domain to check
	 */
	private boolean isUnProtectedSilentTransactionInProgress(
			TransactionalEditingDomain domain) {
		if (domain instanceof InternalTransactionalEditingDomain) {
			InternalTransactionalEditingDomain internalEditingDomain = (InternalTransactionalEditingDomain) domain;
			InternalTransaction transaction = internalEditingDomain
					.getActiveTransaction();

			// The check requires an active, writable transaction whose options have "unprotected",
			// "silent" and "no_triggers" all equal to TRUE. Anything else returns false, and
			// postLoad then runs its own operation.
			if (transaction != null && !transaction.isReadOnly()) {
				Object unprotectedMode = transaction.getOptions().get(
						"unprotected"); //$NON-NLS-1$
				if (Boolean.TRUE.equals(unprotectedMode)) {
					Object noNotificationMode = transaction.getOptions().get(
							"silent"); //$NON-NLS-1$
					Object noTriggersMode = transaction.getOptions().get(
							"no_triggers"); //$NON-NLS-1$

					if (Boolean.TRUE.equals(noNotificationMode)
							&& Boolean.TRUE.equals(noTriggersMode)) {
						return true;
					}
				}

			}
		}
		return false;
	}

	/**
	 * This will reassign any non-derived, changeable references pointing at a
	 * migrated object and reassign them to the new object.
	 * 
	 * @param resource
	 *            the resource undergoing migration
	 * @param source
	 *            the object being replaced
	 * @param target
	 *            the object being inserted instead
	 */
	private void reassignInverseCrossReferences(XMLResource resource,
			EObject source, EObject target) {

		// iterate through a list of all the features/objects referencing the
		// source object using an ECrossReferenceAdapter.
		ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter
				.getCrossReferenceAdapter(resource);
		if (crossReferenceAdapter != null) {
			Collection<EStructuralFeature.Setting> inverseReferences = crossReferenceAdapter
					.getInverseReferences(source);

			if (inverseReferences != null) {
				// The settings are copied because setting a new value changes the adapter's
				// inverse references while this loop runs.
				for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(
						inverseReferences)) {
					if (!setting.getEStructuralFeature().isChangeable()
							|| setting.getEStructuralFeature().isDerived()) {
						continue;
					}

					// Change the reference to point to the new object instead
					if (FeatureMapUtil.isMany(setting.getEObject(), setting
							.getEStructuralFeature())) {
						InternalEList list = (InternalEList) setting.getEObject().eGet(
								setting.getEStructuralFeature());

						// basicList is used so that proxies are not resolved while searching.
						// setUnique then replaces the element at the same position without a
						// uniqueness check.
						int idx = list.basicList().indexOf(source);
						Resource ownerResource = setting.getEObject()
								.eResource();
						// don't tweak the resource before/after unless it's not part of the ressource being migrated - in which
						// case we need to remove the modified added by this change.
						if (ownerResource != resource)
						{
							boolean modified = ownerResource.isModified();
							list.setUnique(idx, target);
							if (ownerResource.isModified() != modified) {
								ownerResource.setModified(modified);
							}
						}
						else {
							list.setUnique(idx, target);
						}
					} else {
						Resource ownerResource = setting.getEObject().eResource();
						if (ownerResource != resource)
						{
							boolean modified = ownerResource.isModified();
							setting.set(target);
							if (ownerResource.isModified() != modified) {
								ownerResource.setModified(modified);
							}
						}
						else {
							setting.set(target);
						}
					}
				}
			}
		}
	}

	/**
	 * For the given element, fetches the special Eannotation which we use to
	 * record any unrecognized features which could not be 
	 * moved directly onto the 
	 * migrated View, style, or diagram.
	 * 
	 * @param element
	 *            the element to get the annotation for
	 * @return the 102 notation eannotation, creating a new one if it doesn't
	 *         exist.
	 */
	private EAnnotation getNotationAnnotation(EModelElement element) {
		EAnnotation notationAnnotation = element
				.getEAnnotation(ANNOTATION__102_NOTATION);
		// The annotation is created and attached the first time it is asked for. Later calls
		// return the same one.
		if (notationAnnotation == null) {
			notationAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			notationAnnotation.setSource(ANNOTATION__102_NOTATION);
			element.getEAnnotations().add(notationAnnotation);
		}
		return notationAnnotation;
	}

	/**
	 * Records details about an unrecognized feature which cannot be transferred
	 * over from the old version of View (or subclass) or style.
	 * 
	 * @param annotation
	 *            the Eannotation to record information into
	 * @param entry
	 *            the entry to store information for
	 */
	private void recordUnrecognizedFeature(XMLResource resource, EAnnotation annotation,
			FeatureMap.Entry entry, Collection<EObject> viewsToMakeVisible) {
		if (isGarbageEntry(entry))
			return;

		// String values become a detail keyed by the feature name. AnyType values become a nested
		// annotation, recursively. Other value kinds are not recorded.
		if (entry.getValue() instanceof String)
			annotation.getDetails().put(entry.getEStructuralFeature().getName(),
					(String) entry.getValue());
		else if (entry.getValue() instanceof AnyType) {
			EAnnotation featureAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			AnyType at = (AnyType)entry.getValue();
			
			featureAnnotation.getDetails().put(ATR__FEATURE_NAME, entry.getEStructuralFeature().getName());
			
			// handle special layers serialization by processing the layer's information, and then
			// falling through to record the layer like any other AnyType value.
			if (LAYERS_FEATURE_NAME.equals(entry.getEStructuralFeature().getName())) {
				// Layers are both processed for visibility and recorded like any other AnyType
				// value.
				processLayer(resource, at, viewsToMakeVisible);
			}
			
			
			recordUnrecognizedElement(resource, featureAnnotation, at, viewsToMakeVisible);
			
			annotation.getEAnnotations().add(featureAnnotation);
		}
	}
	
	/**
	 * For any given element - be it view, style, or a value for either - records details about an 
	 * unrecognized feature of that object.
	 * 
	 * @param element
	 *            the element to record information for
	 */
	private void recordUnrecognizedElement(XMLResource resource, EAnnotation annotation, 
			AnyType element, Collection<EObject> viewsToMakeVisible) {
		
		if ((element.eClass() != null) && (element.eClass() != XMLTypePackage.Literals.ANY_TYPE)) {
			annotation.getDetails().put(ATR__ECLASS_NAME, element.eClass().getName());	
			annotation.getDetails().put(ATR__EPACKAGE_NSURI, element.eClass().getEPackage().getNsURI());	
		}
		annotation.getDetails().put(ATR__GUID, resource.getID(element));
		
		for (FeatureMap.Entry entry : element.getAnyAttribute()) {
			recordUnrecognizedFeature(resource, annotation, entry, viewsToMakeVisible);
		}
		for (FeatureMap.Entry entry : element.getMixed()) {
			recordUnrecognizedFeature(resource, annotation, entry, viewsToMakeVisible);
		}
	}
	
	/**
	 * Processes an anyType representing a layer in a migrated diagram.  If the layer is not visible, the
	 * views listed on it are stored in the supplied collection, to be made visible later.
	 * 
	 * @param resource
	 *            the xml resource we are migrating from
	 * @param layer
	 *            the anyType representing the layer
	 * @param viewsToMakeVisible
	 *            the collection receiving the views to be made visible
	 */
	private void processLayer(XMLResource resource, AnyType layer, Collection<EObject> viewsToMakeVisible) {
		boolean visible = true;
		String viewsStr = null;
		
		if (layer.getAnyAttribute() != null) {
			for (int i=0; i<layer.getAnyAttribute().size(); i++) {
				FeatureMap.Entry entry = layer.getAnyAttribute().get(i);
				
				if (LAYER_FEATURE_VISIBLE.equals(entry.getEStructuralFeature().getName())) {				
					// Visibility defaults to true. Boolean.valueOf treats anything except "true",
					// ignoring case, as false. Only hidden layers with a views string collect
					// views.
					visible = Boolean.valueOf((String)entry.getValue()).booleanValue();
				}
				
				if (LAYER_FEATURE_VIEWS.equals(entry.getEStructuralFeature().getName())) {
					viewsStr = (String)entry.getValue();
				}
			}
		}
		
		if (!visible && viewsStr != null)
		{
			// The views string holds IDs separated by spaces. IDs that resolve to nothing are
			// skipped.
			StringTokenizer tokenizer = new StringTokenizer(viewsStr, " "); //$NON-NLS-1$
			
			// process all of the views that need to be made visible.
			while (tokenizer.hasMoreTokens()) 
			{
				EObject eObj = resource.getEObject(tokenizer.nextToken());
				if (eObj != null) {
					// We can't make the view visible at this point because there may be
					// connectors for the layer being migrated which have not yet been migrated.
					// We put the view in a list for processing at the end of the migration.
					viewsToMakeVisible.add(eObj);
				}
			}
		}
	}
	
	public void postSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
		// Do nothing here
	}
	
	public void preLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
		// Do nothing here
	}

	public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
		// Do nothing here
	}
}
