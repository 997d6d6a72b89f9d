package com.ibm.pvc.internal.webcontainer.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps HTTP session ids to the session token of the user logged in on that session
 * (user + "[#AV96XX?]" + password, optionally followed by "[#AV96XX?]" + LTPA token). Shared by
 * all request threads.
 */
public class SessionUserRegistry {

	private static final SessionUserRegistry registry = new SessionUserRegistry();

	private Map tokens = new HashMap();

	private SessionUserRegistry() {
	}

	public static SessionUserRegistry instance() {
		return registry;
	}

	/** Returns the token of the session, or null when none is set. */
	public synchronized String getSessionToken(String sessionId) {
		return (String) tokens.get(sessionId);
	}

	public synchronized void setSessionToken(String sessionId, String token) {
		tokens.put(sessionId, token);
	}

	public synchronized void removeSessionToken(String sessionId) {
		tokens.remove(sessionId);
	}
}
