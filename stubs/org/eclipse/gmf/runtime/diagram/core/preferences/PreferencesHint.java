/*
 * Stand-in for the GMF runtime's PreferencesHint (org.eclipse.gmf.runtime.diagram.core), which no
 * registry serves: only the member this plug-in uses.
 */
package org.eclipse.gmf.runtime.diagram.core.preferences;

/**
 * Tells a view factory which preference store to take its defaults from.
 */
public class PreferencesHint {

	/** Use the defaults of the view factory itself. */
	public static final PreferencesHint USE_DEFAULTS = new PreferencesHint();

	private PreferencesHint() {
	}
}
