package com.ibm.pvc.webcontainer.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authentication context of the request the current thread serves: the logged-in user, the
 * roles the request needs and further properties (such as "locale"). The web container binds it
 * to the thread at login and clears it when the request is done.
 */
public class UserAuthContext {

	private static final ThreadLocal current = new ThreadLocal();

	private String user;
	private List roles;
	private Map properties = new HashMap();

	protected UserAuthContext() {
	}

	/** The context bound to the current thread, or null. */
	public static UserAuthContext getCurrentContext() {
		return (UserAuthContext) current.get();
	}

	/** A new, empty context, not yet bound to the thread. */
	public static UserAuthContext getInstance() {
		return new UserAuthContext();
	}

	/** Binds the context to the current thread; null unbinds it. */
	public static void setCurrentContext(UserAuthContext context) {
		if (context == null)
			current.remove();
		else
			current.set(context);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public List getRoles() {
		return roles;
	}

	public void setRoles(List roles) {
		this.roles = roles;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Forgets the user, the roles and the properties. */
	public void clear() {
		user = null;
		roles = null;
		properties.clear();
	}
}
