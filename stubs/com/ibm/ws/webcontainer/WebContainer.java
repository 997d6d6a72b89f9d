// Stand-in for an outside part (com.ibm.ws.webcontainer.WebContainer): the top container of the
// servlet engine. It maps "host:port" to virtual hosts, deploys and removes web applications, keeps
// the registered extension factories, and hands every request to the virtual host that serves it.
package com.ibm.ws.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;
import com.ibm.ws.webcontainer.util.VirtualHostMapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class WebContainer implements Container, RequestProcessor {

    protected static WebContainer self;

    protected static TraceComponent tc = Tr.register(WebContainer.class, "Web Container",
            "com.ibm.pvc.webcontainer.resources.messages");

    private static List extensionFactories = new ArrayList();

    /** "host:port" -> virtual host. Subclasses may install their own mapper before initialize. */
    protected VirtualHostMapper requestMapper;

    private String name;
    private Container parent;
    private List modules = new ArrayList();

    public WebContainer(String name, Container parent) {
        this.name = name;
        this.parent = parent;
    }

    public static WebContainer getWebContainer() {
        return self;
    }

    /** Makes the mapper if there is none yet; the mapper and its hosts are left as they are. */
    public void initialize(WebContainerConfiguration config) {
        if (requestMapper == null)
            requestMapper = new VirtualHostMapper();
    }

    /**
     * Removes (and so destroys) every deployed web application; the next getWebContainer call
     * builds a new container.
     */
    public void destroy() {
        List copy;
        synchronized (this) {
            copy = new ArrayList(modules);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            try {
                removeWebApplication((DeployedModule) copy.get(i));
            } catch (Throwable t) {
                Tr.error(tc, "Error while removing a web application", t);
            }
        }
        self = null;
    }

    public String getName() {
        return name;
    }

    public Container getParent() {
        return parent;
    }

    public String getURIEncoding() {
        return "UTF-8";
    }

    /**
     * Deploys a module: its web group gets the context root, its web application is initialised
     * from the module's configuration with the module's class loader, and then the host maps the
     * context root to the group. The flag asks for the application to be started, which this
     * container always does.
     */
    public synchronized void addWebApplication(DeployedModule module, boolean start) throws WebAppNotLoadedException {
        VirtualHost host = getVirtualHost(module.getVirtualHostName());
        if (host == null)
            throw new WebAppNotLoadedException("No virtual host " + module.getVirtualHostName());
        String contextRoot = module.getContextRoot();
        if (contextRoot == null && module.getWebGroupConfig() != null)
            contextRoot = module.getWebGroupConfig().getContextRoot();
        if (host.findContext(contextRoot) != null)
            throw new WebAppNotLoadedException("Context root " + contextRoot + " is already in use");
        WebGroup group = module.getWebGroup();
        WebApp app = module.getWebApp();
        group.setWebApp(app);
        try {
            app.initialize(module.getWebAppConfig(), module.getClassLoader(), contextRoot);
        } catch (Throwable t) {
            try {
                app.destroy();
            } catch (Throwable t2) {
                // the application failed already; its own error is reported
            }
            throw new WebAppNotLoadedException(t);
        }
        host.addWebGroup(contextRoot, group);
        modules.add(module);
    }

    /** Unmaps the module's context root and destroys its servlets, filters and listeners. */
    public void removeWebApplication(DeployedModule module) {
        synchronized (this) {
            if (!modules.remove(module))
                return;
        }
        WebGroup group = module.getWebGroup();
        if (group != null && group.getParent() instanceof VirtualHost)
            ((VirtualHost) group.getParent()).removeWebGroup(group);
        WebApp app = module.getWebApp();
        if (app != null)
            app.destroy();
    }

    /** The host with that name among those the mapper knows, or null. */
    public VirtualHost getVirtualHost(String hostName) {
        if (requestMapper == null || hostName == null)
            return null;
        for (Iterator it = requestMapper.getTargets().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof VirtualHost && hostName.equals(((VirtualHost) o).getName()))
                return (VirtualHost) o;
        }
        return null;
    }

    public static void addExtensionFactory(ExtensionFactory factory) {
        synchronized (extensionFactories) {
            if (!extensionFactories.contains(factory))
                extensionFactories.add(factory);
        }
    }

    public static void removeExtensionFactory(ExtensionFactory factory) {
        synchronized (extensionFactories) {
            extensionFactories.remove(factory);
        }
    }

    /** A snapshot of the registered factories. */
    public static List getExtensionFactories() {
        synchronized (extensionFactories) {
            return new ArrayList(extensionFactories);
        }
    }

    /** A fresh request/response pair; subclasses may reuse them per thread. */
    public SRTConnectionContext getConnectionContext() {
        return new SRTConnectionContext();
    }

    public void releaseConnectionContext(SRTConnectionContext ctx) {
    }

    /** Routes by "host:port" (lower-case host) to the virtual host that serves it. */
    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        String serverName = req.getServerName();
        String key = (serverName == null ? "" : serverName.toLowerCase()) + ":" + req.getServerPort();
        RequestProcessor host = requestMapper == null ? null : requestMapper.map(key);
        if (host == null)
            throw new WebGroupVHostNotFoundException(((HttpServletRequest) req).getRequestURI());
        host.handleRequest(req, res);
    }
}
