package com.ibm.pvc.internal.webcontainer.service;

import com.ibm.pvc.webcontainer.service.SocketConfigService;
import com.ibm.ws.http.HttpServer;

import java.util.Properties;

/**
 * The socket configuration service of the web container. It holds the live HTTP server and the
 * transport properties its transports were initialized with (shared, not copied), so the socket
 * configuration is read and changed where the transports use it.
 */
public class SocketConfigServiceImpl implements SocketConfigService {

	private HttpServer httpServer;
	private Properties httpProperties;

	public SocketConfigServiceImpl(HttpServer httpServer, Properties httpProperties) {
		this.httpServer = httpServer;
		this.httpProperties = httpProperties;
	}

	public HttpServer getHttpServer() {
		return httpServer;
	}

	public Properties getHttpProperties() {
		return httpProperties;
	}
}
