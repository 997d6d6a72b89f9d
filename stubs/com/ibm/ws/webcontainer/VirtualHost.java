// Stand-in for an outside part (com.ibm.ws.webcontainer.VirtualHost): one virtual host of the
// servlet engine. Its mapper maps context roots to web groups (longest prefix wins).
package com.ibm.ws.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.ws.webcontainer.util.RequestMapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class VirtualHost implements Container, RequestProcessor {

    protected static TraceComponent tc = Tr.register(VirtualHost.class, "Web Container",
            "com.ibm.pvc.webcontainer.resources.messages");

    /** Decoded URI -> web group; a context root "/a" is mapped as "/a/*", the root as "/*". */
    protected RequestMapper requestMapper = new RequestMapper();

    private Map contextRoots = new HashMap();   // normalized context root -> web group
    private String name;
    private Container parent;
    private VirtualHostConfiguration configuration;

    public VirtualHost(String name, Container parent) {
        this.name = name;
        this.parent = parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Container getParent() {
        return parent;
    }

    public void init(VirtualHostConfiguration config) {
        this.configuration = config;
    }

    public VirtualHostConfiguration getConfiguration() {
        return configuration;
    }

    /** "/" and "" give "", "a/" gives "/a". */
    public static String normalizeContextRoot(String root) {
        if (root == null)
            return "";
        while (root.endsWith("/"))
            root = root.substring(0, root.length() - 1);
        if (root.length() > 0 && root.charAt(0) != '/')
            root = "/" + root;
        return root;
    }

    // The context table has its own lock (not this host's), so subclasses that lock the host
    // while deploying cannot deadlock with the container deploying into the host.

    public void addWebGroup(String contextRoot, WebGroup group) throws WebAppNotLoadedException {
        String root = normalizeContextRoot(contextRoot);
        synchronized (contextRoots) {
            if (contextRoots.containsKey(root))
                throw new WebAppNotLoadedException("Context root " + contextRoot + " is already in use");
            contextRoots.put(root, group);
            requestMapper.addMapping(root + "/*", group);
        }
    }

    public void removeWebGroup(WebGroup group) {
        synchronized (contextRoots) {
            for (Iterator it = contextRoots.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() == group) {
                    requestMapper.removeMapping(e.getKey() + "/*");
                    it.remove();
                    return;
                }
            }
        }
    }

    /** The web application registered at exactly this context root, or null. */
    public WebApp findContext(String contextRoot) {
        synchronized (contextRoots) {
            WebGroup group = (WebGroup) contextRoots.get(normalizeContextRoot(contextRoot));
            return group == null ? null : group.getWebApp();
        }
    }

    /** The web application that serves a decoded URI (longest context root), or null. */
    public WebApp findContextForURI(String uri) {
        RequestMapper.Match m = requestMapper.match(uri);
        return m == null ? null : ((WebGroup) m.target).getWebApp();
    }

    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        String uri = ((HttpServletRequest) req).getRequestURI();
        String path = WebGroup.decode(WebGroup.stripURL(uri), "UTF-8");
        RequestProcessor group = requestMapper.map(path);
        if (group == null)
            throw new WebGroupVHostNotFoundException(uri);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Web group for " + uri + " found");
        group.handleRequest(req, res);
    }
}
