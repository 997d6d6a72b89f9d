// Stand-in for an outside part (com.ibm.ws.webcontainer.srt.IPrivateRequestAttributes):
// container-private request attributes, not visible through getAttribute.
package com.ibm.ws.webcontainer.srt;

public interface IPrivateRequestAttributes {

    void setPrivateAttribute(String name, Object value);

    Object getPrivateAttribute(String name);
}
