package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.pvc.webcontainer.security.UserAuthContext;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;

import java.security.Principal;

/**
 * Dispatch context of a bundle web application. The security members answer for the user that
 * login bound to the current thread, through the application's security collaborator (role
 * references included).
 */
public class WebAppDispatcherContext extends com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext {

    private BundleWebApp bundleWebApp;

    public WebAppDispatcherContext(WebContainerActivator activator, BundleWebApp webApp,
                                   com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext parent) {
        super(webApp, parent);
        this.bundleWebApp = webApp;
    }

    /** The user bound to this thread by login, or null. */
    private String getUser() {
        UserAuthContext context = UserAuthContext.getCurrentContext();
        return context == null ? null : context.getUser();
    }

    /**
     * Answered by the collaborator for the logged-in user; with no user false, unless security is
     * switched off (context-param transportSecurityEnabled=false), where the collaborator assumes
     * every user in every role.
     */
    public boolean isUserInRole(String role) {
        String user = getUser();
        WebAppSecurityCollaborator collaborator = bundleWebApp.getSecurityCollaborator();
        if (role == null || collaborator == null || getRequest() == null)
            return false;
        if (user == null && ((WebAppConfiguration) bundleWebApp.getConfiguration()).isSecurityEnabled())
            return false;
        return collaborator.isUserInRole(getRequest(), role, user);
    }

    public Principal getUserPrincipal() {
        String user = getUser();
        WebAppSecurityCollaborator collaborator = bundleWebApp.getSecurityCollaborator();
        if (user == null || collaborator == null)
            return null;
        return collaborator.getUserPrincipal(user);
    }

    public String getRemoteUser() {
        return getUser();
    }

    /** The auth-method of the login config while a user is logged in, else null. */
    public String getAuthType() {
        if (getUser() == null)
            return null;
        LoginConfig login = ((WebAppConfiguration) bundleWebApp.getConfiguration()).getLoginConfig();
        return login == null ? null : login.getAuthMethod();
    }
}
