/*
 * Stand-in for an outside part: the security context of the runtime. Nothing here reads the
 * thread's user or the "security enabled" flag, so it keeps neither.
 */
package com.ibm.ws.security.core;

public class SecurityContext {

	public static void setUser(String userName) {
	}

	public static void setSecurityEnabled(boolean enabled) {
	}
}
