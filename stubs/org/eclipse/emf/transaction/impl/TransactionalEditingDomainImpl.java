/*
 * Stand-in for EMF Transaction's TransactionalEditingDomainImpl: the only served version fails on
 * the current platform. It tracks the active transaction and nothing else.
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * An editing domain that marks its resource set by adapting it.
 */
public class TransactionalEditingDomainImpl extends AdapterImpl implements InternalTransactionalEditingDomain {

	private final ResourceSet resourceSet;

	InternalTransaction activeTransaction;

	public TransactionalEditingDomainImpl(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
		resourceSet.eAdapters().add(this);
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public InternalTransaction getActiveTransaction() {
		return activeTransaction;
	}
}
