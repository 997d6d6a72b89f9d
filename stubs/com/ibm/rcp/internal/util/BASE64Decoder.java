/*
 * Stand-in for an outside part: a Base64 decoder, done by java.util.Base64. Malformed input
 * throws IllegalArgumentException.
 */
package com.ibm.rcp.internal.util;

import java.util.Base64;

public class BASE64Decoder {

	public static byte[] decode(String data) {
		return Base64.getDecoder().decode(data.trim());
	}
}
