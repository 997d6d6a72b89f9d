package com.ibm.ws.http;

/**
 * One MIME type and the file extensions (without the dot) that map to it.
 */
public class MimeEntry {

	private String type;
	private String[] extensions;

	public MimeEntry(String type, String[] extensions) {
		this.type = type;
		this.extensions = extensions;
	}

	public String getType() {
		return type;
	}

	public String[] getExtensions() {
		return extensions;
	}
}
