/*
 * Stand-in for an outside part: the JSP runtime's registry for the string buffer implementation
 * class. set() records the class for the JSP runtime.
 */
package com.ibm.ws.jsp;

public class JSPStrBufferFactory {

	private static Class strBufferClass;

	public static synchronized void set(Class cls) {
		strBufferClass = cls;
	}
}
