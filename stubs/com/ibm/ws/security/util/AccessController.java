/*
 * Stand-in for an outside part: the runtime's privileged-action helper. It hands the action to
 * java.security.AccessController.
 */
package com.ibm.ws.security.util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class AccessController {

	public static Object doPrivileged(PrivilegedExceptionAction action) throws PrivilegedActionException {
		return java.security.AccessController.doPrivileged(action);
	}
}
