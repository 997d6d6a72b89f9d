/*
 * Stand-in for an outside part: the string buffer implementation class of the JSP runtime. The
 * container only registers this class with JSPStrBufferFactory; no member of it is used.
 */
package com.ibm.ws.jsp;

public class JSPStrBufferImpl {
}
