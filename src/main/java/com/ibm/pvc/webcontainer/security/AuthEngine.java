package com.ibm.pvc.webcontainer.security;

import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates users and decides their roles for the web container. An implementation is
 * contributed through the extension point com.ibm.pvc.webcontainer.authengine (element
 * "authEngine", attribute "class"); without one, the container uses its UserAdmin based engine.
 */
public interface AuthEngine {

	/** Returns true when the password is right for the user. */
	boolean authenticate(String user, String password);

	/** Returns true when the user holds one of the roles, for a request of the web application. */
	boolean authorize(SecureWebAppConfiguration config, HttpServletRequest request, String user, List roles);

	/** Returns true when the user holds one of the roles. */
	boolean authorize(String user, List roles);

	/** Returns the principal of the user, or null when the user is unknown. */
	Principal getUserPrincipal(String user);

	/**
	 * Answers HttpServletRequest.isUserInRole(role) for the servlet: roles lists the security
	 * roles the role (or its role link) stands for.
	 */
	boolean isUserinRole(SecureWebAppConfiguration config, HttpServletRequest request, String servletName,
			String user, List roles, String role);

	/** Makes a single sign-on token for the user; null when none is made. */
	String generateToken(String user, String password);

	/** Returns true when the single sign-on token is valid for the user. */
	boolean validateToken(String user, String token);
}
