// Stand-in for an outside part (com.ibm.ws.container.Container): the common type of the nested
// containers of the servlet engine (web container, virtual host, web group, web application).
package com.ibm.ws.container;

public interface Container {

    String getName();

    /** The enclosing container, null for the top one. */
    Container getParent();
}
