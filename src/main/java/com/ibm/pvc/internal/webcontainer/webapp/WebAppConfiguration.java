package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * The web.xml model of a bundle web application: the core model plus security constraints,
 * roles, role references, login config and tag libraries.
 */
public class WebAppConfiguration extends com.ibm.ws.webcontainer.webapp.WebAppConfiguration
        implements SecureWebAppConfiguration {

    private List securityConstraints = new ArrayList();
    private List securityRoles;
    private List securityRoleRefList;
    private LoginConfig loginConfig;
    private boolean securityEnabled = true;
    private List tagLibs;

    public WebAppConfiguration(String id) {
        super(id);
    }

    /**
     * Sets the constraints of web.xml, or (merge true, for portlet.xml) adds to them.
     */
    public void setSecurityConstraint(List constraints, boolean merge) {
        if (!merge)
            securityConstraints = new ArrayList();
        if (constraints != null)
            securityConstraints.addAll(constraints);
    }

    /**
     * The constraint whose URL pattern best matches a path inside the application, by the
     * servlet mapping rules: an exact pattern first, then the longest "/prefix/*", then "*.ext",
     * then "/". Null when none applies.
     */
    public Object getSecurityConstraints(String path) {
        SecurityConstraints best = null;
        int bestRank = -1;   // 3 exact, 2 prefix, 1 extension, 0 default
        int bestLength = -1;
        for (int i = 0; i < securityConstraints.size(); i++) {
            SecurityConstraints sc = (SecurityConstraints) securityConstraints.get(i);
            List collections = sc.getResourceCollection();
            for (int j = 0; collections != null && j < collections.size(); j++) {
                List patterns = ((WebResourceCollection) collections.get(j)).getUrlPatterns();
                for (int k = 0; patterns != null && k < patterns.size(); k++) {
                    String p = (String) patterns.get(k);
                    if (p.length() == 0 || (p.charAt(0) != '/' && p.charAt(0) != '*'))
                        p = "/" + p;
                    int rank;
                    int length = 0;
                    if (p.equals("/")) {
                        rank = 0;
                    } else if (p.endsWith("/*")) {
                        String prefix = p.substring(0, p.length() - 2);
                        if (!(path.equals(prefix) || path.startsWith(prefix + "/")))
                            continue;
                        rank = 2;
                        length = prefix.length();
                    } else if (p.startsWith("*.")) {
                        String last = path.substring(path.lastIndexOf('/') + 1);
                        if (!last.endsWith(p.substring(1)))
                            continue;
                        rank = 1;
                    } else {
                        if (!p.equals(path))
                            continue;
                        rank = 3;
                    }
                    if (rank > bestRank || (rank == bestRank && length > bestLength)) {
                        best = sc;
                        bestRank = rank;
                        bestLength = length;
                    }
                }
            }
        }
        return best;
    }

    public List getSecurityRoles() {
        return securityRoles;
    }

    public void setSecurityRoles(List roles) {
        this.securityRoles = roles;
    }

    public List getSecurityRoleRefList() {
        return securityRoleRefList;
    }

    public void setSecurityRoleRefList(List refs) {
        this.securityRoleRefList = refs;
    }

    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    public void setLoginConfig(LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean enabled) {
        this.securityEnabled = enabled;
    }

    /** Where a user logs in again: the form-login page of the login config, or null. */
    public String getReloginURL() {
        return loginConfig == null ? null : loginConfig.getFormLoginPage();
    }

    public List getTagLibs() {
        return tagLibs;
    }

    public void setTagLibs(List tagLibs) {
        this.tagLibs = tagLibs;
    }
}
