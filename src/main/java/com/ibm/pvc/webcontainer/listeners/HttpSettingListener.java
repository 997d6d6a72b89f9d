package com.ibm.pvc.webcontainer.listeners;

import java.util.Dictionary;

/**
 * A service that wants the HTTP settings of the web container. It is called once when it
 * registers, with pid "com.ibm.pvc.webcontainer" and the settings http.scheme, http.port
 * (Integer), http.ports (Integer[] when several), https.port, https.ports, http.address,
 * http.maxThreads, http.minThreads and http.timeout.
 */
public interface HttpSettingListener {

	void settingsModified(String pid, Dictionary settings);
}
