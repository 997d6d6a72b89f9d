package com.ibm.pvc.webcontainer.service;

/**
 * The service (and service.pid) under which the web container offers its socket (transport)
 * configuration.
 */
public interface SocketConfigService {
}
