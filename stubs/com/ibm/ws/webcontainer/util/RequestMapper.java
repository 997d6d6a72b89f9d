// Stand-in for an outside part (the servlet engine's URL mapper): maps paths to targets by the
// servlet 2.5 rules (SRV.11.2) - exact match first, then the longest "/prefix/*", then "*.ext",
// then the default "/". Used inside a web application (path -> processor) and inside a virtual
// host (context root as "/root/*" -> web group).
package com.ibm.ws.webcontainer.util;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestMapper {

    /** The result of a match: the target and the servlet path / path info it gives. */
    public static class Match {
        public final Object target;
        public final String pattern;
        public final String servletPath;
        public final String pathInfo;

        Match(Object target, String pattern, String servletPath, String pathInfo) {
            this.target = target;
            this.pattern = pattern;
            this.servletPath = servletPath;
            this.pathInfo = pathInfo;
        }

        public String toString() {
            return pattern;
        }
    }

    private final Map all = new LinkedHashMap();      // pattern -> target
    private final Map exact = new HashMap();          // path -> target
    private final Map prefix = new HashMap();         // "/a/b" of "/a/b/*" ("" for "/*") -> target
    private final Map extension = new HashMap();      // "jsp" of "*.jsp" -> target
    private Object defaultTarget;

    /** Patterns that start with neither '/' nor '*' get a leading '/'. */
    public static String normalize(String pattern) {
        if (pattern.length() == 0 || (pattern.charAt(0) != '/' && pattern.charAt(0) != '*'))
            return "/" + pattern;
        return pattern;
    }

    /** Adds or replaces the target of a pattern. */
    public synchronized void addMapping(String pattern, Object target) {
        String p = normalize(pattern);
        removeMapping(p);
        all.put(p, target);
        if (p.equals("/"))
            defaultTarget = target;
        else if (p.endsWith("/*"))
            prefix.put(p.substring(0, p.length() - 2), target);
        else if (p.startsWith("*."))
            extension.put(p.substring(2), target);
        else
            exact.put(p, target);
    }

    public synchronized Object removeMapping(String pattern) {
        String p = normalize(pattern);
        Object old = all.remove(p);
        if (old != null) {
            if (p.equals("/"))
                defaultTarget = null;
            else if (p.endsWith("/*"))
                prefix.remove(p.substring(0, p.length() - 2));
            else if (p.startsWith("*."))
                extension.remove(p.substring(2));
            else
                exact.remove(p);
        }
        return old;
    }

    public synchronized boolean exists(String pattern) {
        return all.containsKey(normalize(pattern));
    }

    /** Every target, once each. */
    public synchronized Collection getTargets() {
        ArrayList list = new ArrayList();
        for (Iterator it = all.values().iterator(); it.hasNext();) {
            Object o = it.next();
            if (!list.contains(o))
                list.add(o);
        }
        return list;
    }

    /** The best match for a path, or null. */
    public synchronized Match match(String path) {
        if (path == null)
            return null;
        Object t = exact.get(path);
        if (t != null)
            return new Match(t, path, path, null);
        String p = path;
        while (true) {
            t = prefix.get(p);
            if (t != null) {
                String info = path.substring(p.length());
                return new Match(t, p + "/*", p, info.length() == 0 ? null : info);
            }
            int slash = p.lastIndexOf('/');
            if (slash < 0)
                break;
            p = p.substring(0, slash);
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot != -1) {
            String ext = last.substring(dot + 1);
            t = extension.get(ext);
            if (t != null)
                return new Match(t, "*." + ext, path, null);
        }
        if (defaultTarget != null)
            return new Match(defaultTarget, "/", path, null);
        return null;
    }

    public RequestProcessor map(String path) {
        Match m = match(path);
        return m == null ? null : (RequestProcessor) m.target;
    }

    /** Whether one pattern covers a path (filter mappings, security constraints). */
    public static boolean matches(String pattern, String path) {
        String p = normalize(pattern);
        if (p.equals("/") || p.equals("/*"))
            return true;
        if (p.endsWith("/*")) {
            String pre = p.substring(0, p.length() - 2);
            return path.equals(pre) || path.startsWith(pre + "/");
        }
        if (p.startsWith("*.")) {
            String last = path.substring(path.lastIndexOf('/') + 1);
            return last.endsWith(p.substring(1));
        }
        return p.equals(path);
    }
}
