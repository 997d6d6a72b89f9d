/*
 * Stand-in for an outside part: the trace component of the tracing library. It names the class
 * that traces and the resource bundle its messages come from. Entry/exit and debug tracing is on
 * when the system property com.ibm.pvc.webcontainer.trace is "true".
 */
package com.ibm.ejs.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TraceComponent {

	public static final String TRACE_PROPERTY = "com.ibm.pvc.webcontainer.trace";

	private String name;
	private String bundleName;
	private ResourceBundle bundle;
	private boolean bundleLoaded = false;

	TraceComponent(String name, String bundleName) {
		this.name = name;
		this.bundleName = bundleName;
	}

	public String getName() {
		return name;
	}

	public boolean isEntryEnabled() {
		return Boolean.getBoolean(TRACE_PROPERTY);
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean(TRACE_PROPERTY);
	}

	/**
	 * The message bundle, loaded on first use through this library's class loader; null when the
	 * bundle name is null or no such bundle exists.
	 */
	synchronized ResourceBundle getResourceBundle() {
		if (!bundleLoaded) {
			bundleLoaded = true;
			if (bundleName != null) {
				try {
					bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(),
							TraceComponent.class.getClassLoader());
				} catch (MissingResourceException e) {
					bundle = null;
				}
			}
		}
		return bundle;
	}
}
