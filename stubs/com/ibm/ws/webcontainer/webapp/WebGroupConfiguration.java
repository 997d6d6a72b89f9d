// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebGroupConfiguration): the context
// root and servlet spec version of one web group.
package com.ibm.ws.webcontainer.webapp;

public class WebGroupConfiguration {

    private String id;
    private String contextRoot;
    private int versionID = -1;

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

    /** The servlet spec of web.xml: 22, 23, 24, or -1 when unknown. */
    public int getVersionID() {
        return versionID;
    }

    public void setVersionID(int versionID) {
        this.versionID = versionID;
    }
}
