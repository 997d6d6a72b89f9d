// Stand-in for an outside part (com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl):
// the session manager. While started, every web application gets its own SessionContext, and a
// timer invalidates the sessions that timed out.
package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.webapp.WebApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class SessionMgrComponentImpl {

    /** How often timed-out sessions are looked for, in milliseconds. */
    private static final long SWEEP_INTERVAL = 30 * 1000;

    /** The started manager, null while none is. */
    private static SessionMgrComponentImpl running;

    /** WebApp -> SessionContext; an application that is gone takes its sessions with it. */
    private static final Map contexts = new WeakHashMap();

    private Timer timer;

    public SessionMgrComponentImpl() {
    }

    public void start(WebContainer wc) {
        synchronized (contexts) {
            running = this;
        }
        timer = new Timer("SessionManager", true);
        timer.schedule(new TimerTask() {
            public void run() {
                ArrayList all;
                synchronized (contexts) {
                    all = new ArrayList(contexts.values());
                }
                for (Iterator i = all.iterator(); i.hasNext();)
                    ((SessionContext) i.next()).invalidateExpired();
            }
        }, SWEEP_INTERVAL, SWEEP_INTERVAL);
    }

    /**
     * Sessions are dropped without invalidation events.
     */
    public void stop() {
        if (timer != null)
            timer.cancel();
        timer = null;
        synchronized (contexts) {
            if (running == this) {
                running = null;
                contexts.clear();
            }
        }
    }

    /**
     * The sessions of the application, or null when no session manager is started.
     */
    public static SessionContext getSessionContext(WebApp app) {
        synchronized (contexts) {
            if (running == null || app == null)
                return null;
            SessionContext ctx = (SessionContext) contexts.get(app);
            if (ctx == null) {
                ctx = new SessionContext(app);
                contexts.put(app, ctx);
            }
            return ctx;
        }
    }
}
