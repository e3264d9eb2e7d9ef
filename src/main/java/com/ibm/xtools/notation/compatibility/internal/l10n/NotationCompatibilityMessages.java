/*
 * Fills the static String fields with localized warning texts from the named properties bundle
 * when the class initializes, matching each field name to a key.
 */
package com.ibm.xtools.notation.compatibility.internal.l10n;

import org.eclipse.osgi.util.NLS;

public class NotationCompatibilityMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.xtools.notation.compatibility.internal.l10n.NotationCompatibilityMessages"; //$NON-NLS-1$
	static {
		NLS.initializeMessages(BUNDLE_NAME, NotationCompatibilityMessages.class);
	}
	public static String Warning_ViewRemovedNoViewFactory_102;	

	public static String Warning_ExceptionOnViewMigration102;
	private NotationCompatibilityMessages() {
	}
}
