// Stand-in for an outside part (the session object of com.ibm.ws.webcontainer.httpsession): an
// in-memory HTTP session with attribute, binding and session listener events, timeout and
// invalidation.
package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.session.IHttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

class HttpSessionImpl implements IHttpSession {

    private final SessionContext context;
    private final String id;
    private final long creationTime;
    private long lastAccessedTime;
    /** Seconds; 0 or less means never. */
    private int maxInactiveInterval;
    private boolean isNew = true;
    private boolean valid = true;
    private boolean invalidating;
    private final Map attributes = new HashMap();
    private Object securityInfo;

    HttpSessionImpl(SessionContext context, String id, int maxInactiveInterval) {
        this.context = context;
        this.id = id;
        this.maxInactiveInterval = maxInactiveInterval;
        creationTime = System.currentTimeMillis();
        lastAccessedTime = creationTime;
    }

    /* ---- container side ---- */

    synchronized boolean isExpired(long now) {
        return valid && maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L;
    }

    /**
     * A request of the client joined the session.
     */
    synchronized void access(long now) {
        lastAccessedTime = now;
        isNew = false;
    }

    /**
     * Invalidation on timeout; nothing happens if the session is already invalid.
     */
    void expire() {
        synchronized (this) {
            if (!valid || invalidating)
                return;
        }
        try {
            invalidate();
        } catch (IllegalStateException e) {
            // invalidated meanwhile by a request
        }
    }

    /* ---- IHttpSession ---- */

    public synchronized Object getSecurityInfo() {
        return securityInfo;
    }

    public synchronized void putSecurityInfo(Object info) {
        securityInfo = info;
    }

    /* ---- HttpSession ---- */

    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    public String getId() {
        return id;
    }

    public synchronized long getLastAccessedTime() {
        checkValid();
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return (ServletContext) context.getWebApp();
    }

    public synchronized void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    public synchronized int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    /**
     * @deprecated As of Java Servlet API 2.1; an empty context.
     */
    public HttpSessionContext getSessionContext() {
        return new HttpSessionContext() {
            public javax.servlet.http.HttpSession getSession(String sessionId) {
                return null;
            }

            public Enumeration getIds() {
                return Collections.enumeration(Collections.EMPTY_LIST);
            }
        };
    }

    public Object getAttribute(String name) {
        checkValid();
        synchronized (attributes) {
            return attributes.get(name);
        }
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        checkValid();
        synchronized (attributes) {
            return Collections.enumeration(new ArrayList(attributes.keySet()));
        }
    }

    public String[] getValueNames() {
        checkValid();
        synchronized (attributes) {
            return (String[]) attributes.keySet().toArray(new String[attributes.size()]);
        }
    }

    /**
     * A null value removes the attribute. The new value hears valueBound before it can be got,
     * the replaced one valueUnbound after; then the attribute listeners are told.
     */
    public void setAttribute(String name, Object value) {
        if (name == null)
            throw new IllegalArgumentException("attribute name is null");
        if (value == null) {
            removeAttribute(name);
            return;
        }
        checkValid();
        if (value instanceof HttpSessionBindingListener)
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
        Object old;
        synchronized (attributes) {
            old = attributes.put(name, value);
        }
        if (old != null && old != value && old instanceof HttpSessionBindingListener)
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));

        List listeners = context.getListeners();
        if (listeners.isEmpty())
            return;
        HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, (old == null) ? value : old);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            Object l = i.next();
            if (l instanceof HttpSessionAttributeListener) {
                if (old == null)
                    ((HttpSessionAttributeListener) l).attributeAdded(event);
                else
                    ((HttpSessionAttributeListener) l).attributeReplaced(event);
            }
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        checkValid();
        Object old;
        synchronized (attributes) {
            old = attributes.remove(name);
        }
        if (old == null)
            return;
        HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, old);
        if (old instanceof HttpSessionBindingListener)
            ((HttpSessionBindingListener) old).valueUnbound(event);
        List listeners = context.getListeners();
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            Object l = i.next();
            if (l instanceof HttpSessionAttributeListener)
                ((HttpSessionAttributeListener) l).attributeRemoved(event);
        }
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * The session listeners hear sessionDestroyed while the attributes are still there; then
     * every attribute is removed (with its events) and the session becomes invalid.
     */
    public void invalidate() {
        synchronized (this) {
            checkValid();
            if (invalidating)
                throw new IllegalStateException("session " + id + " is being invalidated");
            invalidating = true;
        }
        context.remove(id);
        List listeners = context.getListeners();
        if (!listeners.isEmpty()) {
            HttpSessionEvent event = new HttpSessionEvent(this);
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                Object l = i.next();
                if (l instanceof HttpSessionListener)
                    ((HttpSessionListener) l).sessionDestroyed(event);
            }
        }
        String[] names;
        synchronized (attributes) {
            names = (String[]) attributes.keySet().toArray(new String[attributes.size()]);
        }
        for (int i = 0; i < names.length; i++) {
            try {
                removeAttribute(names[i]);
            } catch (IllegalStateException e) {
                break;
            }
        }
        synchronized (this) {
            valid = false;
        }
    }

    public synchronized boolean isNew() {
        checkValid();
        return isNew;
    }

    private synchronized void checkValid() {
        if (!valid)
            throw new IllegalStateException("session " + id + " is invalid");
    }
}
