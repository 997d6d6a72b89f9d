/*
 * Stand-in for an outside part: the JSP runtime's registry for the string buffer implementation
 * class. There is no JSP runtime here to use it, so set() keeps nothing.
 */
package com.ibm.ws.jsp;

public class JSPStrBufferFactory {

	public static void set(Class cls) {
	}
}
