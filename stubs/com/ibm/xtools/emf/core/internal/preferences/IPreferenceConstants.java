/*
 * Stand-in for the preference constants of the modelling application that hosts this plug-in,
 * which no registry serves: only the member this plug-in reads.
 */
package com.ibm.xtools.emf.core.internal.preferences;

/**
 * Preference constants.
 */
public interface IPreferenceConstants {

	/** The qualifier of the preference node that holds the modelling preferences. */
	String PREFRENCES_QUALIFIER = "com.ibm.xtools.emf.core"; //$NON-NLS-1$
}
