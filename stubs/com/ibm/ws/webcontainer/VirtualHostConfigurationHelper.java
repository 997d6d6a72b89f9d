// Stand-in for an outside part (com.ibm.ws.webcontainer.VirtualHostConfigurationHelper): builds the
// engine's host configuration from the HTTP virtual host description.
package com.ibm.ws.webcontainer;

public class VirtualHostConfigurationHelper {

    public static VirtualHostConfiguration createConfiguration(com.ibm.ws.http.VirtualHost vHost) {
        return new VirtualHostConfiguration(vHost.getMimeEntries());
    }
}
