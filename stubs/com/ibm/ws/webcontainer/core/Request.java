// Stand-in for an outside part (com.ibm.ws.webcontainer.core.Request): the container's innermost
// request object, carrying the dispatch context of the current forward/include.
package com.ibm.ws.webcontainer.core;

import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import javax.servlet.http.HttpServletRequest;

public interface Request extends HttpServletRequest {

    WebAppDispatcherContext getWebAppDispatcherContext();

    void setWebAppDispatcherContext(WebAppDispatcherContext ctx);
}
