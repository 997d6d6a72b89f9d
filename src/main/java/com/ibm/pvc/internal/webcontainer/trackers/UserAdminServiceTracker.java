package com.ibm.pvc.internal.webcontainer.trackers;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the UserAdmin services and keeps the one in use where the authentication engine finds it
 * (getUserAdminService). The first tracked service is used; when it goes away the next tracked
 * one takes over, and with none left the result is null.
 */
public class UserAdminServiceTracker implements ServiceTrackerCustomizer {

	/** Tracked UserAdmin services, in the order they arrived. */
	private static final List services = new ArrayList();
	private static volatile UserAdmin current;

	private BundleContext context;

	public UserAdminServiceTracker(BundleContext context) {
		this.context = context;
	}

	/** Returns the UserAdmin service in use, or null when none is available. */
	public static UserAdmin getUserAdminService() {
		return current;
	}

	public Object addingService(ServiceReference reference) {
		Object service = context.getService(reference);
		if (!(service instanceof UserAdmin))
			return null;
		synchronized (services) {
			services.add(service);
			current = (UserAdmin) services.get(0);
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		synchronized (services) {
			services.remove(service);
			current = services.isEmpty() ? null : (UserAdmin) services.get(0);
		}
		context.ungetService(reference);
	}
}
