/*
 * Stand-in for an outside part: the security context of the runtime. It keeps the user name
 * bound to the current thread and a global "security enabled" flag.
 */
package com.ibm.ws.security.core;

public class SecurityContext {

	private static final ThreadLocal user = new ThreadLocal();
	private static volatile boolean securityEnabled = false;

	/** Binds the user name to the current thread; null removes it. */
	public static void setUser(String userName) {
		if (userName == null)
			user.remove();
		else
			user.set(userName);
	}

	public static String getUser() {
		return (String) user.get();
	}

	public static void setSecurityEnabled(boolean enabled) {
		securityEnabled = enabled;
	}

	public static boolean isSecurityEnabled() {
		return securityEnabled;
	}
}
