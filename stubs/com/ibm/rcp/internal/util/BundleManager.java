/*
 * Stand-in for an outside part: starts an installed bundle given its symbolic name. The bundle is
 * looked up through the web container's bundle context; when several versions are installed the
 * highest is started. An unknown name, or no bundle context, gives a BundleException.
 */
package com.ibm.rcp.internal.util;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class BundleManager {

	public static void start(String symbolicName) throws BundleException {
		BundleContext context = WebContainerActivator.getBundleContext();
		if (context == null)
			throw new BundleException("No bundle context to start bundle " + symbolicName);
		Bundle[] bundles = context.getBundles();
		Bundle found = null;
		for (int i = 0; bundles != null && i < bundles.length; i++) {
			if (symbolicName != null && symbolicName.equals(bundles[i].getSymbolicName())
					&& bundles[i].getState() != Bundle.UNINSTALLED) {
				if (found == null || bundles[i].getVersion().compareTo(found.getVersion()) > 0)
					found = bundles[i];
			}
		}
		if (found == null)
			throw new BundleException("Bundle " + symbolicName + " is not installed");
		found.start();
	}
}
