/*
 * Stand-in for EMF Transaction's InternalTransactionalEditingDomain: the only served version fails
 * on the current platform.
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * The editing domain as the transactions see it.
 */
public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {

	/**
	 * Returns the transaction under way, or null.
	 */
	InternalTransaction getActiveTransaction();
}
