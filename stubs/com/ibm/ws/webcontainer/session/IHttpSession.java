// Stand-in for an outside part (com.ibm.ws.webcontainer.session.IHttpSession): the session type
// the container hands out, with a slot for login data.
package com.ibm.ws.webcontainer.session;

import javax.servlet.http.HttpSession;

public interface IHttpSession extends HttpSession {

    /** The login data stored with putSecurityInfo, or null. */
    Object getSecurityInfo();

    void putSecurityInfo(Object info);
}
