/*
 * Stand-in for an outside part: the first-failure data capture filter. It writes the reported
 * exception with its source and probe id to System.err when tracing is on (system property
 * com.ibm.pvc.webcontainer.trace=true); otherwise it records nothing. It never throws.
 */
package com.ibm.ws.ffdc;

public class FFDCFilter {

	public static void processException(Throwable th, String sourceId, String probeId) {
		processException(th, sourceId, probeId, null);
	}

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
		if (!Boolean.getBoolean("com.ibm.pvc.webcontainer.trace"))
			return;
		synchronized (System.err) {
			System.err.println("FFDC " + sourceId + " probe " + probeId
					+ (callerThis != null ? " in " + callerThis.getClass().getName() : "") + ":");
			if (th != null)
				th.printStackTrace(System.err);
		}
	}
}
