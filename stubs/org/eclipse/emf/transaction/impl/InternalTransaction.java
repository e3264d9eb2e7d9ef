/*
 * Stand-in for EMF Transaction's InternalTransaction: the only served version fails on the
 * current platform.
 */
package org.eclipse.emf.transaction.impl;

import java.util.Map;

/**
 * A transaction of an editing domain.
 */
public interface InternalTransaction {

	boolean isReadOnly();

	/**
	 * Returns the options the transaction was started with.
	 */
	Map<?, ?> getOptions();
}
