/*
 * Stand-in for EMF Transaction's TransactionUtil: the only served version fails on the current
 * platform. Only the member this plug-in calls.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Finds editing domains.
 */
public class TransactionUtil {

	/**
	 * Returns the editing domain whose resource set holds the resource, or null.
	 */
	public static TransactionalEditingDomain getEditingDomain(Resource resource) {
		ResourceSet resourceSet = resource.getResourceSet();
		if (resourceSet != null) {
			for (Adapter adapter : resourceSet.eAdapters()) {
				if (adapter instanceof TransactionalEditingDomain) {
					return (TransactionalEditingDomain) adapter;
				}
			}
		}
		return null;
	}
}
