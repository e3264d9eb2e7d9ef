/*
 * Stand-in for EMF Transaction's TransactionImpl: the only served version fails on the current
 * platform. Only write transactions are made here.
 */
package org.eclipse.emf.transaction.impl;

import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * A write transaction: it is the domain's active one from its creation until it is committed.
 */
public class TransactionImpl implements InternalTransaction {

	private final TransactionalEditingDomainImpl domain;

	private final InternalTransaction parent;

	private final Map<?, ?> options;

	public TransactionImpl(TransactionalEditingDomain domain, Map<?, ?> options) {
		this.domain = (TransactionalEditingDomainImpl) domain;
		this.options = options != null ? options : Collections.emptyMap();
		parent = this.domain.activeTransaction;
		this.domain.activeTransaction = this;
	}

	public boolean isReadOnly() {
		return false;
	}

	public Map<?, ?> getOptions() {
		return options;
	}

	/**
	 * Ends the transaction: the one it was nested in is active again.
	 */
	public void commit() {
		domain.activeTransaction = parent;
	}
}
