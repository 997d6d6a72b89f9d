package com.ibm.ws.http;

/**
 * A host alias of a virtual host: a host name and a port, either of which may be "*" (any).
 */
public class Alias {

	private String hostname;
	private String port;

	public Alias(String hostname, String port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	/**
	 * May be null when the alias names no port.
	 */
	public String getPort() {
		return port;
	}
}
