/*
 * Stand-in for EMF Transaction's TransactionalEditingDomain (org.eclipse.emf.transaction): the
 * only served version fails on the current platform. No undo, validation, triggers or change
 * recording.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * An editing domain that owns a resource set and changes it inside transactions.
 */
public interface TransactionalEditingDomain {

	ResourceSet getResourceSet();

	/**
	 * Creates editing domains.
	 */
	interface Factory {

		Factory INSTANCE = () -> new TransactionalEditingDomainImpl(new ResourceSetImpl());

		/**
		 * Creates an editing domain with a new resource set of its own.
		 */
		TransactionalEditingDomain createEditingDomain();
	}
}
