// Stand-in for an outside part (com.ibm.ws.webcontainer.httpsession.SessionContext): the
// sessions of one web application, found by id, with the application's timeout and session
// listeners.
package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.webapp.WebApp;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionContext {

    private static String cookieName = "JSESSIONID";

    private static final SecureRandom random = new SecureRandom();

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Weak, so that the sessions do not keep an application that is gone. */
    private final WeakReference app;

    /** id -> HttpSessionImpl */
    private final Map sessions = new HashMap();

    SessionContext(WebApp app) {
        this.app = new WeakReference(app);
    }

    /**
     * The name of the session cookie for every application.
     */
    public static void setStaticCookieName(String name) {
        cookieName = name;
    }

    public static String getCookieName() {
        return cookieName;
    }

    /**
     * The valid session with this id, or null if it is unknown or timed out (a timed-out one is
     * invalidated here). touch records an access by a request, so the session is no longer new.
     */
    public HttpSession getSession(String id, boolean touch) {
        if (id == null)
            return null;
        HttpSessionImpl session;
        synchronized (sessions) {
            session = (HttpSessionImpl) sessions.get(id);
        }
        if (session == null)
            return null;
        long now = System.currentTimeMillis();
        if (session.isExpired(now)) {
            session.expire();
            return null;
        }
        if (touch)
            session.access(now);
        return session;
    }

    /**
     * A new session with a fresh id and the application's timeout; session listeners are told.
     */
    public HttpSession createSession() {
        HttpSessionImpl session;
        synchronized (sessions) {
            String id;
            do {
                id = newId();
            } while (sessions.containsKey(id));
            session = new HttpSessionImpl(this, id, getDefaultTimeout());
            sessions.put(id, session);
        }
        List listeners = getListeners();
        if (!listeners.isEmpty()) {
            HttpSessionEvent event = new HttpSessionEvent(session);
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                Object l = i.next();
                if (l instanceof HttpSessionListener)
                    ((HttpSessionListener) l).sessionCreated(event);
            }
        }
        return session;
    }

    WebApp getWebApp() {
        return (WebApp) app.get();
    }

    /**
     * The HttpSessionListener and HttpSessionAttributeListener instances of the application.
     */
    List getListeners() {
        WebApp webApp = getWebApp();
        List listeners = (webApp == null) ? null : webApp.getSessionListeners();
        return (listeners == null) ? Collections.EMPTY_LIST : listeners;
    }

    void remove(String id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    /**
     * Invalidates every session that timed out, with the application's class loader as context
     * class loader for its listeners.
     */
    void invalidateExpired() {
        ArrayList expired = new ArrayList();
        long now = System.currentTimeMillis();
        synchronized (sessions) {
            for (Iterator i = sessions.values().iterator(); i.hasNext();) {
                HttpSessionImpl s = (HttpSessionImpl) i.next();
                if (s.isExpired(now))
                    expired.add(s);
            }
        }
        if (expired.isEmpty())
            return;
        WebApp webApp = getWebApp();
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try {
            if (webApp != null && webApp.getClassLoader() != null)
                thread.setContextClassLoader(webApp.getClassLoader());
            for (Iterator i = expired.iterator(); i.hasNext();) {
                try {
                    ((HttpSessionImpl) i.next()).expire();
                } catch (RuntimeException e) {
                    // a failing listener must not stop the others
                }
            }
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    /**
     * The session timeout of the application in seconds; -1 means never.
     */
    private int getDefaultTimeout() {
        WebApp webApp = getWebApp();
        if (webApp == null || webApp.getConfiguration() == null)
            return -1;
        int minutes = webApp.getConfiguration().getSessionTimeout();
        return (minutes <= 0) ? -1 : minutes * 60;
    }

    private static String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        char[] id = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            id[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            id[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(id);
    }
}
