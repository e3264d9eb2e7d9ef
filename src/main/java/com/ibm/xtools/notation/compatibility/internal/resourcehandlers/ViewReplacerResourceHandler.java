package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import com.ibm.xtools.notation.compatibility.internal.appearance.IAppearanceMigrator;
import com.ibm.xtools.notation.compatibility.internal.l10n.NotationCompatibilityMessages;
import com.ibm.xtools.rmp.ui.diagram.notation.rmpnotation.Layer;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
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
import org.eclipse.gmf.runtime.notation.NamedStyle;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Style;
import org.eclipse.gmf.runtime.notation.View;

/**
 * This resource handler handles migration from old notation model version (GMF 1.0.2) to the new notation model
 * version. During the load in the postLoad(...) method, the handler moves known settings to the new
 * model. The old model settings that doesn't fit into new notation model are stored in annotations, and will be
 * moved to new model as soon as the views will be recreated according to new views factory. The handler is able
 * to provide support for all view types.
 * <p>
 * This handler supports follow compatibility options: <br>
 * {@link #OPTION__VIEW_HELPER} - specifies user view helper to use. An object of {@link IViewHelper} class is
 * expected as an option value. <br>
 * {@link #OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY} - specifies if the migration should be performed with
 * decoration view migration that depends on primary view. The handler is able to recognize situation when
 * decoration view depends on the primary view to exist. The decoration view is reconnected to migrated primary
 * view.
 * </p>
 * 
 * <b>Note: Subclassing of this class is not supported and is used at adopter's own risk.</b>
 * 
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ViewReplacerResourceHandler
		implements XMLResource.ResourceHandler {

	/**
	 * This is an option that can be passed into the resource load options when loading a legacy GMF resource. It can
	 * be used to migrate the primary views and their associated decoration views. The option value should be Boolean
	 * value = True, or false.
	 */
	public static final String OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY = "ViewReplacerResourceHandler.MigarteDecorationWithPrimaryView";

	/**
	 * This is an option that can be passed into the resource load options when loading a legacy GMF resource. It can
	 * be used to pass in your own IViewHelper implementation.
	 */
	public static final String OPTION__VIEW_HELPER = "ViewReplacerResourceHandler.ViewHelper";

	private static String NULL_STR = "NULL";

	private static String GMF102NOTATION = "102notation";

	private static final String ATR__ECLASS_NAME = "ECLASS_NAME";

	private static final String ATR__EPACKAGE_NSURI = "EPACKAGE_NSURI";

	private static final String ATR__GUID = "GUID";

	private static final String ATR__FEATURE_NAME = "FEATURE_NAME";

	// These keys match the ones isUnProtectedSilentTransactionInProgress checks. A migration that
	// is already inside such a transaction therefore runs directly rather than nesting another
	// operation.
	private static final Map<String, Object> MIGRATION_TRANSACTION_OPTIONS;
	static {
		MIGRATION_TRANSACTION_OPTIONS = new HashMap<String, Object>();
		MIGRATION_TRANSACTION_OPTIONS.put("unprotected", Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put("silent", Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put("no_triggers", Boolean.TRUE);
		MIGRATION_TRANSACTION_OPTIONS.put("no_sem_procs", Boolean.TRUE);
	}

	private static final IViewHelper DEFAULT_VIEW_HELPER = new DefaultViewHelper();

	/**
	 * 
	 * This interface is used as an abstraction layer for the view creation. This abstraction layer enables views to
	 * be created by editors using different view factories.
	 */
	public static interface IViewHelper {

		/**
		 * Creates a new notation View
		 * 
		 * @param oldView
		 *            the old version of the view
		 * @return a new {@link View} with type Node, Edge, or Diagram
		 */
		public abstract View createView(View oldView);

		/**
		 * For a given old view, return a string describing its type
		 */
		public abstract String getViewType(View oldView);

		/**
		 * @param container
		 *            the view container (is null if a view is attached to a resource)
		 * @param diagram
		 *            the currently created view.
		 */
		public abstract void attachDiagram(EObject container, Diagram diagram);

	}

	/**
	 * A default view helper to be used during the migration
	 * 
	 */
	public static class DefaultViewHelper
			implements IViewHelper {

		public DefaultViewHelper() {
		}

		public View createView(View oldView) {
			Class<? extends View> clazz = Node.class;
			if (oldView instanceof Diagram)
				clazz = Diagram.class;
			else if (oldView instanceof Edge)
				clazz = Edge.class;
			IAdaptable semanticAdapter = getSemanticAdapter(oldView);
			// Diagrams are created with no container. Other views are created inside the old
			// view's container, which is why getNewView detaches them again.
			View container = clazz == Diagram.class ? null : (View) oldView.eContainer();
			String type = oldView.getType();
			return ViewService.getInstance().createView(clazz, semanticAdapter, container, type, ViewUtil.APPEND, true,
				PreferencesHint.USE_DEFAULTS);
		}

		public String getViewType(View oldView) {
			return oldView.getType();
		}

		public void attachDiagram(EObject container, Diagram diagram) {
		}
	}

	/*
	 * Process the file
	 */
	public void postLoad(final XMLResource resource, final InputStream inputStream, final Map<?, ?> options) {
		// May be null; the option lookups below treat a null map as "no options".
		final Map<?, ?> notationMigrationOptions = (Map<?, ?>) options.get("DELEGATING_RESOURCE_MIGRATION_OPTIONS");
		TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(resource);
		// With no editing domain, or inside an unprotected silent transaction, changes can be made
		// directly. Otherwise they are wrapped in a write operation with the migration options.
		if (domain == null || isUnProtectedSilentTransactionInProgress(domain)) {
			migrateResource(resource, notationMigrationOptions);
		} else { //execute new nested EMF operation under new domain unprotected write transaction
			AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", //$NON-NLS-1$
				MIGRATION_TRANSACTION_OPTIONS) {

				// @see
				// org.eclipse.emf.workspace.AbstractEMFOperation#doExecute(org.eclipse.core.runtime.IProgressMonitor,
				// org.eclipse.core.runtime.IAdaptable)
				//
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					migrateResource(resource, notationMigrationOptions);
					return Status.OK_STATUS;
				}
			};
			try {
				operation.setReuseParentTransaction(true);
				operation.execute(new NullProgressMonitor(), null);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	private IViewHelper lookUpViewHelper(Map<?, ?> migrationOptions, Diagram diagram) {
		IViewHelper viewHelper = null;
		if (migrationOptions != null) {
			// Values that are not an IViewHelper are ignored, and the overridable getViewHelper is
			// used instead.
			if (migrationOptions.get(OPTION__VIEW_HELPER) instanceof IViewHelper) {
				viewHelper = (IViewHelper) migrationOptions.get(OPTION__VIEW_HELPER);
			}
		}

		if (viewHelper == null) { // no view helper was provided, rely on the default mechanism
			viewHelper = getViewHelper(diagram);

			// if no user view factory implementation was provided, just use
			// the default one
			if (viewHelper == null)
				viewHelper = DEFAULT_VIEW_HELPER;
		}

		return viewHelper;
	}

	private static boolean isMigrateDecorationViewWithPrimaryView(Map<?, ?> migrationOptions) {
		if (migrationOptions != null) {
			// Compared by identity, so only the Boolean.TRUE instance turns the option on.
			if (migrationOptions.get(OPTION__MIGRATE_DECORATION_VIEWS_WITH_PRIMARY) == Boolean.TRUE) {
				return true;
			}
		}
		return false;
	}

	private void migrateResource(final XMLResource resource, final Map<?, ?> notationMigrationOptions) {
		// Add cross-reference adapter to all resource objects, because some objects actually may be unloaded already
		// and without the adapter we won't be able to remove some of the references
		//
		ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter.getCrossReferenceAdapter(resource);
		if (crossReferenceAdapter != null) {
			for (EObject next : resource.getContents()) {
				List<Adapter> eAdapters = next.eAdapters();
				if (!eAdapters.contains(crossReferenceAdapter)) {
					eAdapters.add(crossReferenceAdapter);
				}
			}
		}
		List<Diagram> diagramsToMigrate = new ArrayList<Diagram>();
		for (TreeIterator<EObject> resourceContents = EcoreUtil.getAllProperContents(resource, false); resourceContents
				.hasNext();) {
			EObject eObj = resourceContents.next();
			if (eObj.eIsProxy()) {
				continue;
			}
			if (eObj instanceof Diagram) {
				// The diagram's subtree is not walked by this iterator; migrateDiagramContents
				// migrates it instead.
				resourceContents.prune();
				Diagram diagram = (Diagram) eObj;
				IViewHelper viewHelper = lookUpViewHelper(notationMigrationOptions, diagram);
				// This first call only probes which class the factory produces. If it is the same
				// class, the old diagram stays in place and the probe view is dropped. Otherwise
				// the diagram is replaced after the iteration ends, so the contents are not
				// changed while the tree iterator is still running.
				Diagram newDiagram = (Diagram) getNewView(viewHelper, diagram, null, null);
				if (newDiagram != null) {
					if (newDiagram.eClass() != diagram.eClass())
						diagramsToMigrate.add(diagram);
					else
						processDiagramAppearanceMigration(diagram, getAppearanceMigrator(diagram));
					migrateDiagramContents(diagram, notationMigrationOptions);
				} else {
					// A diagram the helper cannot create is reported as a warning, stripped of its
					// values and references, and detached.
					resource.getWarnings().add(
						new NotationMigrationDiagnostic(
							NotationCompatibilityMessages.Warning_ViewRemovedNoViewFactory_102, diagram));
					destroy(diagram);

					EStructuralFeature containingFeature = diagram.eContainingFeature();
					EObject container = diagram.eContainer();
					if (container == null) {
						resourceContents.remove();
					} else if (FeatureMapUtil.isMany(container, containingFeature)) {
						EList list = (EList) container.eGet(containingFeature);
						list.remove(diagram);
					} else {
						container.eUnset(containingFeature);
					}
				}
			}
		}

		// Each deferred diagram calls getNewView again, so the factory runs twice for it.
		for (Diagram diagram : diagramsToMigrate)
			migrateDiagramView(diagram, notationMigrationOptions);
	}

	private void processDiagramAppearanceMigration(Diagram diagram, IAppearanceMigrator appearanceMigrator) {
		Resource resource = diagram.eResource();
		if (resource == null)
			return;
		if (appearanceMigrator == null)
			return;
		AppearanceMigrationAdapter appearanceAdapter = getAppearanceMigrationAdapter(resource);
		if (appearanceAdapter == null) {
			appearanceAdapter = new AppearanceMigrationAdapter();
			resource.eAdapters().add(appearanceAdapter);
		}
		appearanceAdapter.addAppearanceMigrator(diagram, appearanceMigrator);
	}

	private static AppearanceMigrationAdapter getAppearanceMigrationAdapter(Notifier notifier) {
		List<Adapter> adapters = notifier.eAdapters();
		for (int i = 0, size = adapters.size(); i < size; i++) {
			Object adapter = adapters.get(i);
			if (adapter instanceof AppearanceMigrationAdapter)
				return (AppearanceMigrationAdapter) adapter;
		}
		return null;
	}

	private void migrateDiagramView(Diagram diagram, Map<?, ?> migrationOptions) {
		XMLResource resource = (XMLResource) diagram.eResource();
		// The ID is read while the old diagram is still in the resource. It is given to the new
		// diagram at the end.
		String id = resource.getID(diagram);
		// The appearance migrator is looked up for the old diagram while it is still in its
		// resource and has its old values, before processNewView moves them to the new diagram.
		IAppearanceMigrator appearanceMigrator = getAppearanceMigrator(diagram);

		boolean migrateDecorationViewWithPrimaryView = isMigrateDecorationViewWithPrimaryView(migrationOptions);
		IViewHelper viewHelper = lookUpViewHelper(migrationOptions, diagram);
		List<View> decorationViews = migrateDecorationViewWithPrimaryView ? new ArrayList<View>() : null;
		Diagram newDiagram = (Diagram) getNewView(viewHelper, diagram, decorationViews, null);

		EObject container = diagram.eContainer();
		if (container != null) {
			EStructuralFeature feature = diagram.eContainingFeature();
			if (FeatureMapUtil.isMany(container, feature)) {
				List<Object> list = (List<Object>) container.eGet(feature);
				int idx = list.indexOf(diagram);
				if (idx != -1) {
					// The new view goes in at idx + 1 while the old one is still at idx. The old
					// view keeps its resource during processNewView, which the cross-reference
					// lookup needs, and only then is it removed from idx.
					list.add(idx + 1, newDiagram);
					processNewView(diagram, newDiagram);
					list.remove(idx);
				} else { // the diagram is not in the list - let the view helper attach the new diagram
					// The new diagram is held in the resource contents only while it is processed
					// and attached. The view helper's attachDiagram then decides where it really
					// lives.
					resource.getContents().add(newDiagram);
					processNewView(diagram, newDiagram);
					viewHelper.attachDiagram(container, newDiagram);
					resource.getContents().remove(newDiagram);
				}
			} else {
				resource.getContents().add(newDiagram);
				processNewView(diagram, newDiagram);
				container.eSet(feature, newDiagram);
				resource.getContents().remove(newDiagram);
			}
		} else {
			int index = resource.getContents().indexOf(diagram);
			resource.getContents().add(index + 1, newDiagram);
			processNewView(diagram, newDiagram);

			// put the new diagram in place of the old one in the first containment reference found by the cross
			// reference adapter
			ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter
				.getCrossReferenceAdapter(diagram.eResource());
			if (crossReferenceAdapter != null) {
				Collection<EStructuralFeature.Setting> inverseReferences = crossReferenceAdapter
					.getInverseReferences(diagram);
				if (inverseReferences != null) {
					// A copy is iterated because setting the reference changes the adapter's
					// inverse collection while the loop runs. Only the first containment reference
					// is replaced.
					loop: for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(inverseReferences)) {
						if (setting.getEStructuralFeature() instanceof EReference) {
							EReference reference = (EReference) setting.getEStructuralFeature();
							if (reference.isContainment()) {
								if (FeatureMapUtil.isMany(setting.getEObject(), setting.getEStructuralFeature())) {
									InternalEList list = (InternalEList) setting.getEObject().eGet(
										setting.getEStructuralFeature());
									@SuppressWarnings("unchecked")
									int idx = list.basicList().indexOf(diagram);
									Resource ownerResource = setting.getEObject().eResource();
									// Replacing a reference held in another resource must not mark
									// that resource dirty, so its modified flag is put back
									// afterwards.
									if (ownerResource != resource) {
										boolean modified = ownerResource.isModified();
										list.setUnique(idx, newDiagram);
										if (ownerResource.isModified() != modified)
											ownerResource.setModified(modified);
										break loop;
									}
									list.setUnique(idx, newDiagram);
									break loop;
								}
								Resource ownerResource = setting.getEObject().eResource();
								if (ownerResource != resource) {
									boolean modified = ownerResource.isModified();
									setting.set(newDiagram);
									if (ownerResource.isModified() != modified)
										ownerResource.setModified(modified);
									break loop;
								}
								setting.set(newDiagram);
								break loop;
							}
						}
					}
				}
			}
			// The new diagram was inserted at index + 1, so the old diagram is still at index
			// here.
			resource.getContents().remove(index);
		}

		if (migrateDecorationViewWithPrimaryView) {
			addMissingDecoratingViews(newDiagram, decorationViews);
		}

		resource.setID(newDiagram, id);
		// Registers the old diagram's appearance migrator for the new diagram, once it has taken the
		// old one's place.
		processDiagramAppearanceMigration(newDiagram, appearanceMigrator);
	}

	private void migrateDiagramContents(Diagram diagram, Map<?, ?> migrationOptions) {
		migrateViewsInContainer(diagram, NotationPackage.eINSTANCE.getView_PersistedChildren(), null, migrationOptions);
		migrateViewsInContainer(diagram, NotationPackage.eINSTANCE.getDiagram_PersistedEdges(), null, migrationOptions);
	}

	private void migrateViewsInContainer(View view, EStructuralFeature viewsReferencingFeature,
			List<View> containerDecoratingViews, Map<?, ?> migrationOptions) {
		if (!view.eIsSet(viewsReferencingFeature))
			return;
		XMLResource resource = (XMLResource) view.eResource();
		EList viewsList = (EList) view.eGet(viewsReferencingFeature);
		// The size is re-read on every pass because views are inserted and removed inside the
		// loop.
		for (int i = 0; i < viewsList.size(); i++) {
			View childView = (View) viewsList.get(i);
			IViewHelper viewHelper = lookUpViewHelper(migrationOptions, view.getDiagram());
			// The type is rewritten before getNewView, so both the factory and the decoration
			// matching see the helper's type.
			childView.setType(viewHelper.getViewType(childView));
			boolean migrateDecorationViewWithPrimaryView = isMigrateDecorationViewWithPrimaryView(migrationOptions);
			List<View> decoratingViews = migrateDecorationViewWithPrimaryView ? new ArrayList<View>() : null;
			// Snapshot taken so that a view left behind by a failed factory call can be detected.
			int size = viewsList.size();
			View newView = getNewView(viewHelper, childView, decoratingViews,
				migrateDecorationViewWithPrimaryView ? containerDecoratingViews : null);
			// If createView threw after the factory had already appended a view, getNewView
			// returns null but the list has grown. In that case the appended view is the last
			// element, and it is taken as the replacement.
			if (newView == null && size != viewsList.size()) {
				newView = (View) viewsList.get(viewsList.size() - 1);
			}

			if (newView != null) {
				// The same class means the old view is kept and only its children are migrated. A
				// different class means the old view is replaced at the same position.
				if (newView.eClass() != childView.eClass()) {
					viewsList.add(i + 1, newView);
					processNewView(childView, newView);

					// save child id before remove (child is attached for edge issue - could cause NPE for id
					// getting)
					String id = resource.getID(childView);
					viewsList.remove(i);
					// set the id for the child now
					resource.setID(newView, id);
					// The children moved onto the new view are migrated next. The decorations its
					// factory produced are offered to them by type.
					migrateViewsInContainer(newView, NotationPackage.eINSTANCE.getView_PersistedChildren(),
						decoratingViews, migrationOptions);
				} else { // same class
					migrateViewsInContainer(childView, NotationPackage.eINSTANCE.getView_PersistedChildren(),
						decoratingViews, migrationOptions);
				}

				// The decorations go to the view that stays: the new one, or the old one of the same class.
				if (migrateDecorationViewWithPrimaryView) {
					addMissingDecoratingViews(newView.eClass() != childView.eClass() ? newView : childView,
						decoratingViews);
				}

			} else {
				destroy(childView);
				// Steps i back so the element that shifted into slot i is not skipped.
				viewsList.remove(i--);
			}
		}
	}

	// Each decoration either matches an existing child of the same type or is inserted just after
	// the last matched or inserted position. Example: children of types [A, B] and decorations [A,
	// C, B] give A matched at 0, C inserted at 1, B matched at 2, so the result is [A, C, B].
	private void addMissingDecoratingViews(View view, List<View> decoratingViews) {
		int childIndex = -1;
		while (!decoratingViews.isEmpty()) {
			View decoration = decoratingViews.get(0);
			int idx;
			for (idx = 0; idx < view.getPersistedChildren().size(); idx++) {
				if (decoration.getType().equals(((View) view.getPersistedChildren().get(idx)).getType()))
					break;
			}
			if (idx < view.getPersistedChildren().size())
				childIndex = idx;
			else
				view.getPersistedChildren().add(++childIndex, decoration);

			decoratingViews.remove(0);

			// Decorations that matched an existing child are never attached, so their references
			// are cleared here.
			if (decoration.eContainer() == null) { // there is no container that will ensure dangling references are
				// removed - let's remove them ourselves
				for (EReference reference : decoration.eClass().getEAllReferences()) {
					if (!reference.isDerived() && reference.isChangeable()) {
						if (decoration.eIsSet(reference)) {
							decoration.eUnset(reference);
						}
					}
				}
			}
		}
	}

	// Styles go first, so that moveViewFeatureValues, which skips styles, does not disturb them.
	// Annotation values are applied last and override anything moved before.
	private void processNewView(View oldView, View newView) {
		migrateStyles(oldView, newView);
		moveViewFeatureValues(oldView, newView);
		reassignNonNavigableInverseCrossReferences(oldView, newView);
		processUnrecognizedContent(oldView, newView);
	}

	private void processUnrecognizedContent(View oldView, View newView) {
		// The 102notation annotation holds old settings that had no place in the new model. Once
		// applied, it is dropped from the new view.
		EAnnotation annotation = newView.getEAnnotation(GMF102NOTATION);
		if (annotation != null)
			copyFeaturesFromAnnotation(newView, annotation);
		newView.getEAnnotations().remove(annotation);
	}

	private void copyFeaturesFromAnnotation(EObject eObj, EAnnotation annotation) {
		XMLResource resource = (XMLResource) eObj.eResource();
		// Detail keys are feature names and values are strings. Keys that name no feature of the
		// class are ignored.
		for (String featureName : annotation.getDetails().keySet()) {
			EStructuralFeature feature = getActualFeature(eObj.eClass(), featureName);
			if (feature != null) {
				String strValue = annotation.getDetails().get(featureName);
				EDataType type = (feature.getEType() instanceof EDataType) ? (EDataType) feature.getEType() : null;
				if (feature.isMany()) {
					EList<Object> list = (EList<Object>) eObj.eGet(feature);
					// Many-valued features are split on single spaces, so no single value may
					// contain a space.
					for (StringTokenizer tokenizer = new StringTokenizer(strValue, " "); tokenizer.hasMoreTokens();) {
						list.add(type != null ? EcoreUtil.createFromString(type, tokenizer.nextToken())
							: getEObjectFromString(resource, tokenizer.nextToken()));
					}
				} else {
					eObj.eSet(feature, type != null ? EcoreUtil.createFromString(type, strValue) : getEObjectFromString(
						resource, strValue));
				}
			}
		}
		// Each nested annotation describes a contained object. Its feature is named by
		// FEATURE_NAME. An optional EPACKAGE_NSURI and ECLASS_NAME give the class; otherwise the
		// feature's type is used.
		for (EAnnotation featureAnnotation : annotation.getEAnnotations()) {
			EStructuralFeature feature = getActualFeature(eObj.eClass(),
				featureAnnotation.getDetails().get(ATR__FEATURE_NAME));
			if (feature != null) {
				EPackage ePackage = featureAnnotation.getDetails().containsKey(ATR__EPACKAGE_NSURI) ? EPackage.Registry.INSTANCE
					.getEPackage(featureAnnotation.getDetails().get(ATR__EPACKAGE_NSURI))
					: null;
				EClass eClass = (EClass) (ePackage != null ? ePackage.getEClassifier(featureAnnotation
					.getDetails().get(ATR__ECLASS_NAME)) : feature.getEType());
				EObject featureValue = null;
				// An existing style of that class is filled in rather than a second one being
				// added.
				if (feature == NotationPackage.Literals.VIEW__STYLES && eObj instanceof View)
					featureValue = ((View) eObj).getStyle(eClass);
				if (featureValue == null) {
					featureValue = EcoreUtil.create(eClass);
					if (feature.isMany()) {
						EList list = (EList) eObj.eGet(feature);
						list.add(featureValue);
					} else {
						eObj.eSet(feature, featureValue);
					}
					String guid = featureAnnotation.getDetails().get(ATR__GUID);
					// The GUID is given to the new object only if no object in the resource
					// already has that ID.
					if (guid != null && resource.getEObject(guid) == null) {
						resource.setID(featureValue, guid);
					}
				}
				copyFeaturesFromAnnotation(featureValue, featureAnnotation);
				// An invisible layer hides its views and their source and target edges.
				if (featureValue instanceof Layer) {
					Layer layer = (Layer) featureValue;
					if (!layer.isVisible()) {
						for (View view : layer.getViews()) {
							view.setVisible(false);
							if (view.eIsSet(NotationPackage.Literals.VIEW__SOURCE_EDGES)) {
								for (Edge edge : (List<Edge>) view.getSourceEdges()) {
									edge.setVisible(false);
								}
							}
							if (view.eIsSet(NotationPackage.Literals.VIEW__TARGET_EDGES)) {
								for (Edge edge : (List<Edge>) view.getTargetEdges()) {
									edge.setVisible(false);
								}
							}
						}
					}
				}
			}
		}
	}

	private static EObject getEObjectFromString(XMLResource resource, String uri) {
		EObject element = null;
		if (uri != null) {
			// A value containing '#' is treated as a URI resolved in the resource set without
			// loading. Anything else is treated as an ID within this resource.
			if (uri.contains("#")) {
				element = resource.getResourceSet().getEObject(URI.createURI(uri), false);
			} else {
				element = resource.getEObject(uri);
			}
		}
		return element;
	}

	private static EStructuralFeature getActualFeature(EClass eClass, String featureName) {
		for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
			if (feature.getName().equals(featureName)) {
				return feature;
			}
		}
		return null;
	}

	private void migrateStyles(View oldView, View newView) {
		if (!oldView.eIsSet(NotationPackage.eINSTANCE.getView_Styles())) {
			return;
		}
		// Each pass removes the head style from the old view. Either it moves into the new view's
		// containment list, or it is removed explicitly, so the loop ends.
		while (!oldView.getStyles().isEmpty()) {
			// get the next style from the old view
			Style oldStyle = (Style) oldView.getStyles().get(0);
			// if it's a named style, and a style with that name with that class
			// exists already, replace it. So that feature values are not lost
			if (NotationPackage.eINSTANCE.getNamedStyle().isSuperTypeOf(oldStyle.eClass())) {
				String name = ((NamedStyle) oldStyle).getName();
				NamedStyle newNamedStyle = newView.getNamedStyle(oldStyle.eClass(), name);
				if (newNamedStyle != null) {
					int idx = newView.getStyles().indexOf(newNamedStyle);
					if (idx >= 0)
						newView.getStyles().set(idx, oldStyle);
				} else {
					try {
						newView.getStyles().add(oldStyle);
					} catch (UnsupportedOperationException e) {
						// the style list of the new view cannot be modified
					}
				}
				// placed in the new view as it is, so its feature values need no copying
				if (oldStyle.eContainer() == newView)
					continue;
			}
			// copy all the feature values
			boolean removeOldStyle = true;
			for (EStructuralFeature feature : oldStyle.eClass().getEAllStructuralFeatures()) {
				if (!feature.isChangeable() || feature.isDerived())
					continue;

				// check for an existing style on the new view (same applies to
				// created styles)
				Style newStyle = newView.getStyle(feature.getEContainingClass());

				// if there is no existing style
				if (newStyle == null) {
					// add old style to the new view
					try {
						newView.getStyles().add(oldStyle);
						removeOldStyle = false;
					} catch (UnsupportedOperationException e) {
						// the style list of the new view cannot be modified
						removeOldStyle = true;
					}
					break;
				} else if (newStyle.eClass() == oldStyle.eClass()) {
					// if the style IS of the exact same class replace non-named
					// styles and don't care at all about feature values.
					// THIS MEANS THAT ONLY CUSTOM STYLE VALUES WILL BE
					// TRANSFERED FROM THE OLD VIEW TO THE NEW VIEW
					newView.getStyles().set(newView.getStyles().indexOf(newStyle), //
						oldStyle);
					removeOldStyle = false;
					break;
				} else {
					// else if it's not the exact same style, but has the same
					// super class (e.g. FillStyle or LineStyle), copy over any
					// feature values that exists on one but not the other and
					// vice versa. Don't up casting anything to keep the
					// explicit style type.
					if (oldStyle.eIsSet(feature)) {
						newStyle.eSet(feature, oldStyle.eGet(feature));
					} else if (newStyle != null && newStyle.eIsSet(feature)) {
						newStyle.eUnset(feature);
					}
				}
			}
			// if all style features values were copied over to the newView
			if (removeOldStyle) {
				oldView.getStyles().remove(0);
			}
		}
	}

	private void moveViewFeatureValues(View source, View target) {
		Iterator<EStructuralFeature> itr = source.eClass().getEAllStructuralFeatures().iterator();
		while (itr.hasNext()) {
			EStructuralFeature feature = itr.next();

			// Skip non-changeable or derived features since we don't need to copy them over,
			// It is not possible to set them on the new view anyway.
			if (!feature.isChangeable() || feature.isDerived()) {
				continue;
			}

			// Style references: Handled by migrate styles code
			if (feature == NotationPackage.eINSTANCE.getView_Styles()) {
				continue;
			}

			// Typical, standard EAttribute or EReference
			if (source.eIsSet(feature)) {
				try {
					target.eSet(feature, source.eGet(feature, false));
				} catch (UnsupportedOperationException e) {
					// the feature cannot be set on the new view
				}
				// Unsetting the source afterwards keeps the old view from still holding the moved
				// references.
				source.eUnset(feature);
			} else {
				// Factory defaults are cleared where the old view had no value.
				if (target.eIsSet(feature)) {
					target.eUnset(feature);
				}
			}
		}
	}

	// Objects that refer to the old view without an opposite feature are pointed at the new view.
	// This happens only when a cross-reference adapter is present.
	private void reassignNonNavigableInverseCrossReferences(EObject source, EObject target) {
		Resource resource = source.eResource();
		ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter.getCrossReferenceAdapter(resource);
		if (crossReferenceAdapter != null) {
			Collection<EStructuralFeature.Setting> inverseReferences = crossReferenceAdapter
				.getNonNavigableInverseReferences(source);
			if (inverseReferences != null) {
				for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(inverseReferences)) {
					if (!setting.getEStructuralFeature().isChangeable() || setting.getEStructuralFeature().isDerived()) {
						continue;
					}
					if (FeatureMapUtil.isMany(setting.getEObject(), setting.getEStructuralFeature())) {
						InternalEList list = (InternalEList) setting.getEObject().eGet(setting.getEStructuralFeature());
						@SuppressWarnings("unchecked")
						int idx = list.basicList().indexOf(source);
						Resource ownerResource = setting.getEObject().eResource();
						if (ownerResource != resource) {
							boolean modified = ownerResource.isModified();
							list.setUnique(idx, target);
							if (ownerResource.isModified() != modified) {
								ownerResource.setModified(modified);
							}
						} else {
							list.setUnique(idx, target);
						}
					} else {
						Resource ownerResource = setting.getEObject().eResource();
						if (ownerResource != resource) {
							boolean modified = ownerResource.isModified();
							setting.set(target);
							if (ownerResource.isModified() != modified) {
								ownerResource.setModified(modified);
							}
						} else {
							setting.set(target);
						}
					}
				}
			}
		}
	}

	private View getNewView(IViewHelper viewHelper, View oldView, List<View> decoratingViews,
			List<View> containerDecoratingViews) {
		View viewFromFactory = null;
		// A decoration view that the parent's factory already made with the same type is reused,
		// instead of creating a duplicate.
		if (containerDecoratingViews != null) {
			Iterator<View> itr = containerDecoratingViews.iterator();
			while (itr.hasNext() && viewFromFactory == null) {
				View view = itr.next();
				if (view.getType().equals(oldView.getType())) {
					viewFromFactory = view;
				}
			}
		}
		if (viewFromFactory == null) {
			try {
				viewFromFactory = viewHelper.createView(oldView);
			} catch (Exception e) {
				XMLResource resource = (XMLResource) oldView.eResource();
				resource.getWarnings().add(
					new NotationMigrationDiagnostic(
						NotationCompatibilityMessages.Warning_ExceptionOnViewMigration102, oldView, e));
				return null;
			}
		}
		if (viewFromFactory != null) {
			// Must run before the clearing loop below, because that loop also unsets persisted
			// children. Those children are what addMissingDecoratingViews puts back later.
			if (decoratingViews != null && viewFromFactory.eIsSet(NotationPackage.Literals.VIEW__PERSISTED_CHILDREN))
				decoratingViews.addAll(viewFromFactory.getPersistedChildren());
			// Clears every value the factory set except the type and styles, so the old view's values
			// copied in by processNewView win. The type is kept so that a reused decoration still
			// matches its existing child in addMissingDecoratingViews. Styles are kept so that
			// migrateStyles can merge the old styles into them.
			for (EStructuralFeature feature : viewFromFactory.eClass().getEAllStructuralFeatures()) {
				if (!feature.isDerived() && feature.isChangeable() && viewFromFactory.eIsSet(feature)
						&& feature != NotationPackage.eINSTANCE.getView_Styles()
						&& feature != NotationPackage.eINSTANCE.getView_Type())
					viewFromFactory.eUnset(feature);
			}
			EStructuralFeature containingFeature = viewFromFactory.eContainingFeature();
			if (containingFeature != null) {
				EObject container = viewFromFactory.eContainer();
				if (containingFeature.isMany()) {
					EList list = (EList) container.eGet(containingFeature);
					// The factory is called with index APPEND, so the new view is assumed to be the
					// last entry of the container's list. Removing that last entry detaches it
					// again, and the view is returned with no container.
					list.remove(list.size() - 1);
				} else {
					container.eUnset(containingFeature);
				}
			}
		}
		return viewFromFactory;
	}

	private static IAdaptable getSemanticAdapter(View view) {
		EObject element = view.getElement();
		// With no semantic element, the adapter answers null for every request.
		return element != null ? (IAdaptable) new EObjectAdapter(element) : new IAdaptable() {

			public Object getAdapter(Class adapter) {
				return null;
			}
		};
	}

	// Unsetting each feature also clears the opposite ends of bidirectional references.
	// Non-navigable references to the object are then removed through the cross-reference adapter.
	private void destroy(EObject obj) {
		Assert.isNotNull(obj);
		for (EStructuralFeature feature : obj.eClass().getEAllStructuralFeatures()) {
			// skip non-changeble or derived features
			if (!feature.isChangeable() || feature.isDerived())
				continue;
			if (obj.eIsSet(feature))
				obj.eUnset(feature);
		}
		ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter.getCrossReferenceAdapter(obj
			.eResource());
		if (crossReferenceAdapter != null) {
			Collection<EStructuralFeature.Setting> inverseReferences = crossReferenceAdapter
				.getNonNavigableInverseReferences(obj);
			if (inverseReferences != null) {
				for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(inverseReferences)) {
					if (!setting.getEStructuralFeature().isChangeable() || setting.getEStructuralFeature().isDerived()) {
						continue;
					}
					if (FeatureMapUtil.isMany(setting.getEObject(), setting.getEStructuralFeature())) {
						EList list = (EList) setting.getEObject().eGet(setting.getEStructuralFeature());
						list.remove(obj);
					} else {
						setting.unset();
					}
				}
			}
		}
	}

	/**
	 * @see org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler#postSave(org.eclipse.emf.ecore.xmi.XMLResource,
	 *      java.io.OutputStream, java.util.Map)
	 */
	public void postSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
		// This resource handler is used for load only
	}

	/**
	 * @see org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler#preLoad(org.eclipse.emf.ecore.xmi.XMLResource,
	 *      java.io.InputStream, java.util.Map)
	 */
	public void preLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
		// This resource handler is used for load only
	}

	/**
	 * @see org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler#preSave(org.eclipse.emf.ecore.xmi.XMLResource,
	 *      java.io.OutputStream, java.util.Map)
	 */
	public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
		// This resource handler is used for load only
	}

	class NotationMigrationDiagnostic
			implements Resource.Diagnostic {

		private String pattern;

		private String viewType;

		private String viewEClassName;

		private String semanticEClassName;

		private Exception exception = null;

		public NotationMigrationDiagnostic(String pattern, View view) {
			this.pattern = pattern;
			this.viewEClassName = view != null ? view.eClass().getName() : NULL_STR;
			this.viewType = view != null ? view.getType() : NULL_STR;
			this.semanticEClassName = view != null && view.getElement() != null ? view.getElement().eClass().getName()
				: NULL_STR;
		}

		public NotationMigrationDiagnostic(String pattern, View view, Exception exception) {
			this.pattern = pattern;
			this.viewEClassName = view != null ? view.eClass().getName() : NULL_STR;
			this.viewType = view != null ? view.getType() : NULL_STR;
			this.semanticEClassName = view != null && view.getElement() != null ? view.getElement().eClass().getName()
				: NULL_STR;
			this.exception = exception;
		}

		public int getColumn() {
			return 0;
		}

		public int getLine() {
			return 0;
		}

		public String getLocation() {
			return null;
		}

		/**
		 * Pattern arguments are {0} the view class name, {1} the view type and {2} the semantic
		 * class name. {3} is the exception message, added only when an exception was given.
		 */
		public String getMessage() {
			return exception == null ? MessageFormat.format(pattern, viewEClassName, viewType, semanticEClassName)
				: MessageFormat.format(pattern, viewEClassName, viewType, semanticEClassName, exception
					.getLocalizedMessage());
		}
	}

	/**
	 * Check if there is a write transaction in-progress with the "unprotected", "silent" and "no_triggers" options
	 * turned on.
	 */
	private static boolean isUnProtectedSilentTransactionInProgress(TransactionalEditingDomain domain) {
		if (domain instanceof InternalTransactionalEditingDomain) {
			InternalTransactionalEditingDomain internalEditingDomain = (InternalTransactionalEditingDomain) domain;
			InternalTransaction transaction = internalEditingDomain.getActiveTransaction();
			if (transaction == null || transaction.isReadOnly()) {
				return false;
			}
			Object unprotectedMode = transaction.getOptions().get("unprotected");
			if (Boolean.TRUE.equals(unprotectedMode)) {
				Object noNotificationMode = transaction.getOptions().get("silent");
				Object noTriggersMode = transaction.getOptions().get("no_triggers");
				if (Boolean.TRUE.equals(noNotificationMode) && Boolean.TRUE.equals(noTriggersMode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method can be overridden by clients to customize the view helper that will be used during the migration.
	 */
	protected IViewHelper getViewHelper(Diagram diagram) {
		return DEFAULT_VIEW_HELPER;
	}

	/**
	 * Allows editors to provide an appearance migrator for the given diagram.
	 * 
	 * @param diagram
	 *            the diagram to lookup an appearance migrator for. The provided instance is the <b>old</b> diagram
	 *            instance. This allows editors to inspect any old style information that they may
	 *            have stored and use it to influence how hiding/un-hiding/styling actions are carried-out during the
	 *            migration.
	 * 
	 * @return by default, returns <code>null</code>. If this method returns an {@link IAppearanceMigrator} instance,
	 *         then this handler will perform the "appearance migration" on the views of the migrated diagram once the
	 *         resource is loaded. After the appearance migration, this instance is discarded.
	 * 
	 * @see IAppearanceMigrator
	 */
	protected IAppearanceMigrator getAppearanceMigrator(Diagram diagram) {
		return null;
	}

	/**
	 * Resource adapter that runs the appearance migrators once the resource is loaded and then removes itself. At most
	 * one is added per resource.
	 */
	private static class AppearanceMigrationAdapter
			extends AdapterImpl {

		private Map<IAppearanceMigrator, Collection<Diagram>> migratorToDiagrams;

		public AppearanceMigrationAdapter() {
			migratorToDiagrams = new HashMap<IAppearanceMigrator, Collection<Diagram>>();
		}

		/**
		 * @see org.eclipse.emf.common.notify.Adapter#notifyChanged(org.eclipse.emf.common.notify.Notification)
		 */
		public void notifyChanged(Notification msg) {
			// This runs once loading finishes, so the migrators see the fully migrated diagrams.
			if (msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED) {
				XMLResource resource = (XMLResource) msg.getNotifier();
				boolean modified = resource.isModified();

				TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(resource);
				if (domain == null || isUnProtectedSilentTransactionInProgress(domain)) {
					migrateAppearance();
				} else { //execute new nested EMF operation under new domain unprotected write transaction
					AbstractEMFOperation operation = new AbstractEMFOperation(domain, "", //$NON-NLS-1$
						MIGRATION_TRANSACTION_OPTIONS) {

						protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
								throws ExecutionException {
							migrateAppearance();
							return Status.OK_STATUS;
						}
					};
					try {
						operation.setReuseParentTransaction(true);
						operation.execute(new NullProgressMonitor(), null);
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}

				// The resource's modified flag is restored so the appearance changes do not mark
				// it dirty. The adapter then removes itself, so it runs only once.
				resource.setModified(modified);
				unsetTarget(resource);
				resource.eAdapters().remove(this);
			}
		}

		final void migrateAppearance() {
			for (IAppearanceMigrator migrator : migratorToDiagrams.keySet()) {
				for (Diagram diagram : migratorToDiagrams.get(migrator)) {
					for (Edge edge : (List<Edge>) diagram.getPersistedEdges()) {
						migrateAppearance(edge, migrator);
					}
					for (View view : (List<View>) diagram.getPersistedChildren()) {
						migrateAppearance(view, migrator);
					}
				}
			}
		}

		private void migrateAppearance(View view, IAppearanceMigrator migrator) {
			migrator.migrateAppearance(view, false);
			for (View childView : (List<View>) view.getPersistedChildren()) {
				migrateAppearance(childView, migrator);
			}
		}

		/**
		 * Migrators are keyed in a HashMap, so the order in which different migrators run is not
		 * fixed.
		 */
		void addAppearanceMigrator(Diagram diagram, IAppearanceMigrator migrator) {
			Collection<Diagram> diagrams = migratorToDiagrams.get(migrator);
			if (diagrams == null) {
				diagrams = new ArrayList<Diagram>();
				migratorToDiagrams.put(migrator, diagrams);
			}
			diagrams.add(diagram);
		}
	}

}
