/*
 * Rebuilds GMF notation Style objects that an earlier load left parked as EAnnotations, then hands
 * the resource on to GMFNotation101ResourceHandler. postLoad walks the loaded tree for outer
 * annotations marked with the unrecognized-styles source, and for each nested annotation whose
 * source matches a notation style class name it creates that style and fills it through a chain of
 * process methods. Each chain starts with processStyle, which sets the XMI ID, and most also pass
 * through processNamedStyle for the name. Matched styles are then moved onto the owning View in a
 * second pass. Most conversion errors are recorded as NotationMigrationDiagnostic warnings on the
 * resource instead of ending the load.
 */
package com.ibm.xtools.notation.compatibility.internal.resourcehandlers;

import com.ibm.xtools.notation.compatibility.Activator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.PropertyValue;
import org.eclipse.gmf.runtime.notation.Style;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Resource handler whose only working hook is postLoad; the save hooks and preLoad do nothing.
 */
public class GMFNotation100ResourceHandler implements XMLResource.ResourceHandler {

	/**
	 * Source value of the outer annotation on a View that holds one nested annotation per
	 * unconverted style.
	 */
	private static String UNRECOGNIZED_GMF_NOTATION_101_STYLES = "Unrecognized_GMF_Notation_101_Styles"; //$NON-NLS-1$

	/**
	 * Detail key giving the position at which a proxy goes in a many-valued reference; see
	 * addMultipleEObjectReferencesToStyle.
	 */
	private static String UNRECOGNIZED_EOBJECT__INDEX = "index"; //$NON-NLS-1$
	/**
	 * Detail key holding the EClass name of a referenced object; it is looked up inside the
	 * package found by the NSURI key.
	 */
	private static String UNRECOGNIZED_EOBJECT__ECLASS_NAME = "eClass"; //$NON-NLS-1$
	private static String UNRECOGNIZED_EOBJECT__EPACKAGE_NSURI = "NSURI"; //$NON-NLS-1$
	/**
	 * The guid detail has two uses: it becomes the new style's XMI ID, and it serves as the
	 * fragment of a same-resource proxy URI when no explicit uri is given.
	 */
	private static String UNRECOGNIZED_EOBJECT__GUID = "guid"; //$NON-NLS-1$
	/**
	 * An explicit proxy URI; when present it wins over the guid in createEObjectFromAnnotation.
	 */
	private static String UNRECOGNIZED_EOBJECT__URI = "uri"; //$NON-NLS-1$

	/**
	 * Runs in two passes: first it collects every matched annotation with its new style, then it
	 * moves the styles. Only after that does it delegate to the 101 handler, so that handler sees
	 * the styles already in place.
	 */
	public void postLoad(XMLResource resource, InputStream inputStream, Map options) {

		// A LinkedHashMap keeps insertion order, so styles are appended to each view in the order
		// their annotations appear in the document.
		LinkedHashMap annotationsToStyles = new LinkedHashMap();

		try {
			// The false argument walks the tree without resolving proxies, so this pass does not
			// load other resources.
			TreeIterator resourceContents = EcoreUtil.getAllProperContents(resource, false);

			while (resourceContents.hasNext()) {
				Object obj = resourceContents.next();

				// Only annotations whose source equals the marker are searched. Other annotations,
				// and the styles nested in them, are never converted.
				if (obj instanceof EAnnotation && UNRECOGNIZED_GMF_NOTATION_101_STYLES.equals(((EAnnotation) obj).getSource())) {

					Iterator itr = ((EAnnotation) obj).getContents().iterator();

					while (itr.hasNext()) {

						// Every child of the marker annotation is cast to EAnnotation; its source
						// carries the EClass name of the style it stands for.
						EAnnotation styleAnnotation = (EAnnotation) itr.next();

						Style style = null;
						// Dispatch compares the source to each notation style EClass name. Because
						// the names are distinct, the order of the branches does not change which
						// one matches.
						if (NotationPackage.Literals.INT_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createIntValueStyle();
							processIntValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.INT_LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createIntListValueStyle();
							processIntListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.DOUBLE_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createDoubleValueStyle();
							processDoubleValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.DOUBLE_LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createDoubleListValueStyle();
							processDoubleListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.STRING_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createStringValueStyle();
							processStringValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.STRING_LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createStringListValueStyle();
							processStringListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.BOOLEAN_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createBooleanValueStyle();
							processBooleanValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.BOOLEAN_LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createBooleanListValueStyle();
							processBooleanListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.EOBJECT_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createEObjectValueStyle();
							processEObjectValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.EOBJECT_LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createEObjectListValueStyle();
							processEObjectListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.SINGLE_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createSingleValueStyle();
							processSingleValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.LIST_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createListValueStyle();
							processListValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.BYTE_ARRAY_VALUE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createByteArrayValueStyle();
							processByteArrayValueStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.NAMED_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createNamedStyle();
							processNamedStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.DATA_TYPE_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createDataTypeStyle();
							processDataTypeStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.PROPERTIES_SET_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createPropertiesSetStyle();
							processPropertiesSetStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.DIAGRAM_LINK_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createDiagramLinkStyle();
							processDiagramLinkStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.HINTED_DIAGRAM_LINK_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createHintedDiagramLinkStyle();
							processHintedDiagramLinkStyle(style, styleAnnotation, resource);
						} else if (NotationPackage.Literals.MULTI_DIAGRAM_LINK_STYLE.getName().equals(styleAnnotation.getSource())) {
							style = NotationFactory.eINSTANCE.createMultiDiagramLinkStyle();
							processMultiDiagramLinkStyle(style, styleAnnotation, resource);
						}
						// A source that matches no branch leaves style null. That annotation is
						// skipped and stays where it is.
						if (style != null) {
							annotationsToStyles.put(styleAnnotation, style);
						}
					}
				}
			}

			// now add the styles to the views and remove them from the annotations
			Iterator itr = annotationsToStyles.keySet().iterator();
			// Moving is done after the walk because removing annotations from the tree the
			// iterator is still walking would disturb it.
			while (itr.hasNext()) {
				EAnnotation styleAnnotation = (EAnnotation) itr.next();
				// The nested annotation's container is the marker annotation, and the marker's
				// container is cast to View. The marker is therefore expected to sit directly on a
				// view.
				EAnnotation annotation = (EAnnotation) styleAnnotation.eContainer();
				Style style = (Style) annotationsToStyles.get(styleAnnotation);
				View view = (View) annotation.eContainer();
				// The style annotation is removed before the emptiness check so that the check
				// sees the result of this removal.
				annotation.getContents().remove(styleAnnotation);
				view.getStyles().add(style);
				// The marker annotation is dropped only once its last child has moved. Unmatched
				// children keep it alive.
				if (annotation.getContents().isEmpty()) {
					view.getEAnnotations().remove(annotation);
				}
			}

			new GMFNotation101ResourceHandler().postLoad(resource, inputStream, options);

		} finally {
			// The map is cleared even when an exception propagates, so it does not keep holding
			// the annotations and styles.
			annotationsToStyles.clear();
		}
	}

	/**
	 * Gives the new style the guid as its XMI ID, so references in the file that use that ID now
	 * reach the style. A missing guid passes null.
	 */
	private void processStyle(Style style, EAnnotation annotation, XMLResource resource) {
		// sets the XMI:ID attribute of the new style to the guid value
		resource.setID(style, annotation.getDetails().get(UNRECOGNIZED_EOBJECT__GUID));
	}

	/**
	 * Sets the name from the detail keyed by the name attribute's own name. Every named-style
	 * chain goes through here after processStyle.
	 */
	private void processNamedStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processStyle(style, annotation, resource);
		EAttribute attr = NotationPackage.Literals.NAMED_STYLE__NAME;
		// An absent name detail stores null.
		style.eSet(attr, annotation.getDetails().get(NotationPackage.Literals.NAMED_STYLE__NAME.getName()));
	}

	/**
	 * The stored string is converted with the attribute's data type via
	 * EcoreUtil.createFromString. If conversion fails, for example on non-numeric text, a warning
	 * is added and the attribute keeps its default.
	 */
	private void processIntValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		try {
			EAttribute attr = NotationPackage.Literals.INT_VALUE_STYLE__INT_VALUE;
			String strValue = annotation.getDetails().get(attr.getName());
			style.eSet(attr, EcoreUtil.createFromString(attr.getEAttributeType(), strValue));
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * List values are stored under details keyed "0", "1", "2" and so on, and reading stops at the
	 * first missing index. For keys 0, 1 and 3, only 0 and 1 are read.
	 */
	private void processIntListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		// eGet returns the style's own many-valued list, so adding to it fills the style directly.
		List list = (List) style.eGet(NotationPackage.Literals.INT_LIST_VALUE_STYLE__INT_LIST_VALUE);

		for (int i = 0; annotation.getDetails().containsKey(String.valueOf(i)); i++) {
			// Each element has its own try, so one unparsable element is skipped with a warning
			// and later elements are still added.
			try {
				String strValue = annotation.getDetails().get(String.valueOf(i));
				list.add(EcoreUtil.createFromString(NotationPackage.Literals.INT_LIST_VALUE_STYLE__INT_LIST_VALUE.getEAttributeType(), strValue));
			} catch (Exception e) {
				resource.getWarnings().add(new NotationMigrationDiagnostic(e));
			}
		}
	}

	/**
	 * Same conversion and failure handling as the int case, using the double attribute's data
	 * type.
	 */
	private void processDoubleValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		try {
			EAttribute attr = NotationPackage.Literals.DOUBLE_VALUE_STYLE__DOUBLE_VALUE;
			String strValue = annotation.getDetails().get(attr.getName());
			style.eSet(attr, EcoreUtil.createFromString(attr.getEAttributeType(), strValue));
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Same numbered-key scan and per-element error handling as the int list.
	 */
	private void processDoubleListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		List list = (List) style.eGet(NotationPackage.Literals.DOUBLE_LIST_VALUE_STYLE__DOUBLE_LIST_VALUE);

		for (int i = 0; annotation.getDetails().containsKey(String.valueOf(i)); i++) {
			try {
				String strValue = annotation.getDetails().get(String.valueOf(i));
				list.add(EcoreUtil.createFromString(NotationPackage.Literals.DOUBLE_LIST_VALUE_STYLE__DOUBLE_LIST_VALUE.getEAttributeType(), strValue));
			} catch (Exception e) {
				resource.getWarnings().add(new NotationMigrationDiagnostic(e));
			}
		}
	}

	/**
	 * The value is a plain string, so it is stored without conversion; an absent detail stores
	 * null.
	 */
	private void processStringValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		EAttribute attr = NotationPackage.Literals.STRING_VALUE_STYLE__STRING_VALUE;
		style.eSet(attr, annotation.getDetails().get(attr.getName()));
	}

	private void processStringListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		List list = (List) style.eGet(NotationPackage.Literals.STRING_LIST_VALUE_STYLE__STRING_LIST_VALUE);

		// Here a single try wraps the whole loop, so any failure stops the remaining elements,
		// unlike the per-element try in the numeric lists.
		try {
			for (int i = 0; annotation.getDetails().containsKey(String.valueOf(i)); i++) {
				list.add(annotation.getDetails().get(String.valueOf(i)));
			}
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Same conversion path as the int case, using the boolean attribute's data type.
	 */
	private void processBooleanValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		try {
			EAttribute attr = NotationPackage.Literals.BOOLEAN_VALUE_STYLE__BOOLEAN_VALUE;
			String strValue = annotation.getDetails().get(attr.getName());
			style.eSet(attr, EcoreUtil.createFromString(attr.getEAttributeType(), strValue));
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Numbered-key scan with each element converted to the boolean list's data type and failing
	 * elements skipped.
	 */
	private void processBooleanListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		List list = (List) style.eGet(NotationPackage.Literals.BOOLEAN_LIST_VALUE_STYLE__BOOLEAN_LIST_VALUE);

		for (int i = 0; annotation.getDetails().containsKey(String.valueOf(i)); i++) {
			try {
				String strValue = annotation.getDetails().get(String.valueOf(i));
				list.add(EcoreUtil.createFromString(NotationPackage.Literals.BOOLEAN_LIST_VALUE_STYLE__BOOLEAN_LIST_VALUE.getEAttributeType(), strValue));
			} catch (Exception e) {
				resource.getWarnings().add(new NotationMigrationDiagnostic(e));
			}
		}
	}

	/**
	 * The byte array is rebuilt from its string form by the attribute data type's converter.
	 */
	private void processByteArrayValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		try {
			EAttribute attr = NotationPackage.Literals.BYTE_ARRAY_VALUE_STYLE__BYTE_ARRAY_VALUE;
			String strValue = annotation.getDetails().get(attr.getName());
			style.eSet(attr, EcoreUtil.createFromString(attr.getEAttributeType(), strValue));
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * A direct reference in the annotation's references list takes priority, and only its first
	 * element is used. Otherwise the first nested annotation describes a proxy. If both lists are
	 * empty, the reference is left unset.
	 */
	private void addSingleEObjectReferenceToStyle(Style style, EAnnotation annotation, XMLResource resource, EReference reference) {
		try {

			if (!annotation.getReferences().isEmpty()) {
				// there must have been a hard reference and not a uri/guid
				style.eSet(reference, annotation.getReferences().get(0));
			} else if (!annotation.getContents().isEmpty()) {
				EAnnotation eObjAnnotation = (EAnnotation) annotation.getContents().get(0);
				// createEObjectFromAnnotation may return null, in which case the reference is set
				// to null.
				EObject eObj = createEObjectFromAnnotation(eObjAnnotation, resource);
				style.eSet(reference, eObj);
			}

		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Fills the reference from the annotation's direct references, then inserts proxies at their
	 * recorded indices. For direct references [A, B], a proxy with index 1 gives [A, P, B], while
	 * index 5 gives [A, B, P].
	 */
	private void addMultipleEObjectReferencesToStyle(Style style, EAnnotation annotation, XMLResource resource, EReference reference) {
		try {
			// create the list of references
			style.eSet(reference, annotation.getReferences());

			List list = (List) style.eGet(reference);

			Iterator itr = annotation.getContents().iterator();

			while (itr.hasNext()) {
				EAnnotation eObjAnnotation = (EAnnotation) itr.next();

				// A missing index detail makes parseInt throw. The catch below then records a
				// warning, and the remaining nested annotations are not processed.
				int index = Integer.parseInt(eObjAnnotation.getDetails().get(UNRECOGNIZED_EOBJECT__INDEX));
				// Negative indices are skipped. Insertions happen in iteration order, so each one
				// shifts the positions seen by later ones.
				if (index > -1) {

					EObject eObj = createEObjectFromAnnotation(eObjAnnotation, resource);

					if (index < list.size()) {
						list.add(index, eObj);
					} else {
						list.add(eObj);
					}
				}
			}
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * The try here also covers processNamedStyle, so a failure while setting the ID or name
	 * becomes a warning too.
	 */
	private void processEObjectValueStyle(Style style, EAnnotation annotation, XMLResource resource) {

		try {
			processNamedStyle(style, annotation, resource);
			addSingleEObjectReferenceToStyle(style, annotation, resource, NotationPackage.Literals.EOBJECT_VALUE_STYLE__EOBJECT_VALUE);

		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Named style whose list is filled from direct references plus indexed proxies; all failures
	 * become warnings.
	 */
	private void processEObjectListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		try {
			processNamedStyle(style, annotation, resource);
			addMultipleEObjectReferencesToStyle(style, annotation, resource, NotationPackage.Literals.EOBJECT_LIST_VALUE_STYLE__EOBJECT_LIST_VALUE);

		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Builds an unresolved proxy of the recorded class. It returns null when the package is not in
	 * the resource set's registry, when the class name is not found, or when neither uri nor guid
	 * is present.
	 */
	private EObject createEObjectFromAnnotation(EAnnotation annotation, XMLResource resource) {

		// The package registry comes from the resource's ResourceSet, so the resource must belong
		// to one.
		EPackage ePackage = resource.getResourceSet().getPackageRegistry().getEPackage(annotation.getDetails().get(UNRECOGNIZED_EOBJECT__EPACKAGE_NSURI));

		if (ePackage != null) {

			EClass eClass = (EClass) ePackage.getEClassifier(annotation.getDetails().get(UNRECOGNIZED_EOBJECT__ECLASS_NAME));

			if (eClass != null) {

				EObject eObj = ePackage.getEFactoryInstance().create(eClass);

				if (eObj != null) {
					String uriString = annotation.getDetails().get(UNRECOGNIZED_EOBJECT__URI);
					if (uriString != null) {
						((InternalEObject) eObj).eSetProxyURI(URI.createURI(uriString));
						// The explicit uri is used as given, and the guid is then ignored.
						return eObj;

					}

					String guid = annotation.getDetails().get(UNRECOGNIZED_EOBJECT__GUID);
					if (guid != null) {
						((InternalEObject) eObj).eSetProxyURI(resource.getURI().appendFragment(guid));
						return eObj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The instanceType detail holds a URI string; it becomes a proxy EDataType that resolves when
	 * first accessed. Without the detail the reference stays unset.
	 */
	private void processDataTypeStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		EReference ref = NotationPackage.Literals.DATA_TYPE_STYLE__INSTANCE_TYPE;
		try {
			String instanceTypeURIStr = annotation.getDetails().get(ref.getName());
			if (instanceTypeURIStr != null) {
				EDataType instanceType = EcoreFactory.eINSTANCE.createEDataType();
				((InternalEObject) instanceType).eSetProxyURI(URI.createURI(instanceTypeURIStr));
				style.eSet(ref, instanceType);
			}
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Chains through processDataTypeStyle, which already sets the ID, name and instance type, and
	 * then stores the raw value string unconverted.
	 */
	private void processSingleValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processDataTypeStyle(style, annotation, resource);

		try {
			EAttribute attr = NotationPackage.Literals.SINGLE_VALUE_STYLE__RAW_VALUE;
			style.eSet(attr, annotation.getDetails().get(attr.getName()));
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}

	}

	/**
	 * Raw values are read with the same numbered-key scan as the other lists and stored as strings
	 * without conversion.
	 */
	private void processListValueStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processDataTypeStyle(style, annotation, resource);

		List list = (List) style.eGet(NotationPackage.Literals.LIST_VALUE_STYLE__RAW_VALUES_LIST);

		for (int i = 0; annotation.getDetails().containsKey(String.valueOf(i)); i++) {
			try {
				list.add(annotation.getDetails().get(String.valueOf(i)));
			} catch (Exception e) {
				resource.getWarnings().add(new NotationMigrationDiagnostic(e));
			}
		}
	}

	/**
	 * Each nested annotation is one map entry whose key is the annotation's source; entries with a
	 * null source are skipped.
	 */
	private void processPropertiesSetStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processNamedStyle(style, annotation, resource);

		EMap propertiesMap = (EMap) style.eGet(NotationPackage.Literals.PROPERTIES_SET_STYLE__PROPERTIES_MAP);

		Iterator itr = annotation.getContents().iterator();

		while (itr.hasNext()) {
			EAnnotation mapEntryAnnotation = (EAnnotation) itr.next();
			String key = mapEntryAnnotation.getSource();
			if (key != null) {
				PropertyValue propertyValue = null;

				String instanceTypeStr = mapEntryAnnotation.getDetails().get(NotationPackage.Literals.PROPERTY_VALUE__INSTANCE_TYPE.getName());
				String rawValue = mapEntryAnnotation.getDetails().get(NotationPackage.Literals.PROPERTY_VALUE__RAW_VALUE.getName());
				// A PropertyValue is built only when a raw value or an instance type exists.
				// Otherwise null is stored under the key.
				if (rawValue != null || instanceTypeStr != null) {
					try {
						// If an exception occurs after creation, the partly filled PropertyValue
						// is still put in the map below.
						propertyValue = NotationFactory.eINSTANCE.createPropertyValue();
						if (instanceTypeStr != null) {
							EDataType instanceType = EcoreFactory.eINSTANCE.createEDataType();
							((InternalEObject) instanceType).eSetProxyURI(URI.createURI(instanceTypeStr));
							propertyValue.setInstanceType(instanceType);
						}
						propertyValue.setRawValue(rawValue);
					} catch (Exception e) {
						resource.getWarnings().add(new NotationMigrationDiagnostic(e));
					}
				}

				// put the key in the map even if there is no value created
				propertiesMap.put(key, propertyValue);
			}
		}
	}

	/**
	 * The diagram link style is not given a name, so only the ID is set before the single
	 * reference is filled.
	 */
	private void processDiagramLinkStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processStyle(style, annotation, resource);
		addSingleEObjectReferenceToStyle(style, annotation, resource, NotationPackage.Literals.DIAGRAM_LINK_STYLE__DIAGRAM_LINK);
	}

	/**
	 * Adds the hint detail on top of the diagram link; an absent hint stores null.
	 */
	private void processHintedDiagramLinkStyle(Style style, EAnnotation annotation, XMLResource resource) {
		processDiagramLinkStyle(style, annotation, resource);
		style.eSet(NotationPackage.Literals.HINTED_DIAGRAM_LINK_STYLE__HINT, annotation.getDetails().get(NotationPackage.Literals.HINTED_DIAGRAM_LINK_STYLE__HINT.getName()));
	}

	/**
	 * Like the EObject list style but without a name: the ID is set, then the diagram links come
	 * from direct references plus indexed proxies.
	 */
	private void processMultiDiagramLinkStyle(Style style, EAnnotation annotation, XMLResource resource) {

		try {
			processStyle(style, annotation, resource);
			addMultipleEObjectReferencesToStyle(style, annotation, resource, NotationPackage.Literals.MULTI_DIAGRAM_LINK_STYLE__DIAGRAM_LINKS);
		} catch (Exception e) {
			resource.getWarnings().add(new NotationMigrationDiagnostic(e));
		}
	}

	/**
	 * Saving needs no migration, so this hook is empty.
	 */
	public void postSave(XMLResource resource, OutputStream outputStream, Map options) {
	}

	public void preLoad(XMLResource resource, InputStream inputStream, Map options) {
	}

	public void preSave(XMLResource resource, OutputStream outputStream, Map options) {
	}

	/**
	 * Wraps a conversion exception so it can be stored in the resource's warnings list.
	 */
	class NotationMigrationDiagnostic extends WrappedException implements Resource.Diagnostic {

		private static final long serialVersionUID = 1267253962040643204L;

		public NotationMigrationDiagnostic(Exception exception) {
			super(exception);
		}

		/**
		 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getLocation()
		 */
		public String getLocation() {
			// Reports the plug-in bundle's symbolic name as the location, because no position in
			// the file is known.
			return Activator.getDefault().getBundle().getSymbolicName();
		}

		/**
		 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getColumn()
		 */
		public int getColumn() {
			// Zero stands for an unknown column; line is reported the same way below.
			return 0;
		}

		/**
		 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getLine()
		 */
		public int getLine() {
			return 0;
		}
	}
}
