/*
 * Stand-in for an outside part: a Base64 encoder (RFC 4648, no line breaks), done by
 * java.util.Base64.
 */
package com.ibm.rcp.internal.util;

import java.util.Base64;

public class BASE64Encoder {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
