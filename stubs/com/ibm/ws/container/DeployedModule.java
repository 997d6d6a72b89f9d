// Stand-in for an outside part (com.ibm.ws.container.DeployedModule): what a deployer hands to
// WebContainer.addWebApplication - the web application, its web group, its configuration, its
// class loader and the host and context root it is served at.
package com.ibm.ws.container;

import com.ibm.ws.http.VirtualHost;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.ws.webcontainer.webapp.WebGroupConfiguration;

public abstract class DeployedModule {

    public DeployedModule() throws WebAppNotLoadedException {
    }

    public abstract WebAppConfiguration getWebAppConfig();

    public abstract WebApp getWebApp();

    public abstract String getVirtualHostName();

    public abstract VirtualHost[] getVirtualHosts();

    public abstract WebGroup getWebGroup();

    public abstract WebGroupConfiguration getWebGroupConfig();

    public abstract String getContextRoot();

    public abstract String getDisplayName();

    public abstract String getName();

    public abstract ClassLoader getClassLoader();
}
