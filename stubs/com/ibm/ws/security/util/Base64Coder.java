/*
 * Stand-in for an outside part: Base64 text decoding, used for HTTP Basic credentials. The
 * decoded bytes are read as ISO-8859-1 (RFC 2617); malformed Base64 gives an IOException.
 */
package com.ibm.ws.security.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Coder {

	public static String base64DecodeNew(String encoded) throws IOException {
		try {
			return new String(Base64.getDecoder().decode(encoded.trim()), "ISO-8859-1");
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data: " + e.getMessage());
		}
	}
}
