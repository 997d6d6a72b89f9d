/*
 * Authentication engine with fixed answers: authenticate accepts only carol with password "c". The
 * authorize and role checks grant only carol when the roles passed in contain admin. Tokens are
 * "tok-" plus the user, and the principal's name is "engine:" plus the user.
 */
package webtest.apps.engine;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;

/**
 * An engine with one user, carol (password "c", role admin), that issues the token "tok-" + user.
 */
public class Engine implements AuthEngine {
    public boolean authenticate(String user, String password) {
        return "carol".equals(user) && "c".equals(password);
    }

    /**
     * The configuration and request are ignored; only the user and roles decide.
     */
    public boolean authorize(SecureWebAppConfiguration config, HttpServletRequest req, String user, List roles) {
        return authorize(user, roles);
    }

    public boolean authorize(String user, List roles) {
        return "carol".equals(user) && roles.contains("admin");
    }

    public Principal getUserPrincipal(final String user) {
        return () -> "engine:" + user;
    }

    /**
     * The servlet and role arguments are ignored, and the answer is the same as authorize.
     */
    public boolean isUserinRole(SecureWebAppConfiguration config, HttpServletRequest req, String servlet,
                                String user, List roles, String role) {
        return authorize(user, roles);
    }

    public String generateToken(String user, String password) {
        return "tok-" + user;
    }

    public boolean validateToken(String user, String token) {
        // Only the exact token issued by generateToken for the same user validates.
        return ("tok-" + user).equals(token);
    }
}
