// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebGroupConfiguration): the context
// root of one web group.
package com.ibm.ws.webcontainer.webapp;

public class WebGroupConfiguration {

    private String id;
    private String contextRoot;

    public WebGroupConfiguration(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public void setVersionID(int versionID) {
    }
}
