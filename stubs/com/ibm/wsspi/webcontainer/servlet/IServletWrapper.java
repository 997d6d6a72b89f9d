// Stand-in for an outside part (com.ibm.wsspi.webcontainer.servlet.IServletWrapper): the
// container's handle on one servlet (or on the static file it serves).
package com.ibm.wsspi.webcontainer.servlet;

import com.ibm.wsspi.webcontainer.RequestProcessor;

public interface IServletWrapper extends RequestProcessor {

    String getServletName();
}
