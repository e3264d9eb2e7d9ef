/*
 * Stand-in for EMF Workspace's AbstractEMFOperation (org.eclipse.emf.workspace): the only served
 * version fails on the current platform and its setReuseParentTransaction is not public. No undo.
 */
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionImpl;

/**
 * An operation that changes the editing domain's resources inside a write transaction.
 */
public abstract class AbstractEMFOperation {

	private final TransactionalEditingDomain domain;

	private final Map<?, ?> options;

	private boolean reuseParentTransaction;

	public AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map<?, ?> options) {
		this.domain = domain;
		this.options = options;
	}

	/**
	 * Sets whether the operation runs inside the transaction already under way, if any, instead
	 * of a new one.
	 */
	public void setReuseParentTransaction(boolean reuseParentTransaction) {
		this.reuseParentTransaction = reuseParentTransaction;
	}

	/**
	 * Runs {@link #doExecute} inside a new write transaction that carries the operation's
	 * options, or inside the active one when the parent transaction is reused.
	 */
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (reuseParentTransaction && ((InternalTransactionalEditingDomain) domain).getActiveTransaction() != null) {
			return doExecute(monitor, info);
		}
		TransactionImpl transaction = new TransactionImpl(domain, options);
		try {
			return doExecute(monitor, info);
		} finally {
			transaction.commit();
		}
	}

	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
