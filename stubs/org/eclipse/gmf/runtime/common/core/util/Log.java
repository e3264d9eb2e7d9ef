/*
 * Stand-in for the GMF runtime's Log (org.eclipse.gmf.runtime.common.core), which no registry
 * serves: only the member this plug-in calls.
 */
package org.eclipse.gmf.runtime.common.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Logs statuses to a plug-in's own log.
 */
public class Log {

	/**
	 * Logs an error status with the given code, message and exception to the plug-in's log.
	 */
	public static void error(Plugin plugin, int code, String message, Throwable throwable) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), code, message, throwable));
	}
}
