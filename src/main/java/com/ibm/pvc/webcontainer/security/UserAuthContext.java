package com.ibm.pvc.webcontainer.security;

import java.util.List;

/**
 * The authentication context of the request the current thread serves: the logged-in user (the
 * roles and properties the container sets are not kept). The web container binds it to the
 * thread at login and clears it when the request is done.
 */
public class UserAuthContext {

	private static final ThreadLocal current = new ThreadLocal();

	private String user;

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

	public void setRoles(List roles) {
	}

	public void setProperty(String name, Object value) {
	}

	/** Forgets the user. */
	public void clear() {
		user = null;
	}
}
