package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Adds every ExtensionFactory service that other bundles register to the web container, and
 * removes it again when the service goes away. Web applications deployed after that use the
 * factory's extension processors.
 */
public class ExtensionFactoryTracker implements ServiceTrackerCustomizer {

	private BundleContext context;

	public ExtensionFactoryTracker(BundleContext context) {
		this.context = context;
	}

	public Object addingService(ServiceReference reference) {
		Object service = context.getService(reference);
		if (!(service instanceof ExtensionFactory))
			return null;
		WebContainer.addExtensionFactory((ExtensionFactory) service);
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		WebContainer.removeExtensionFactory((ExtensionFactory) service);
		context.ungetService(reference);
	}
}
