/*
 * Serves a bundle-hosted web application in an older layout and overrides two lookups of
 * BundleWebApp. getResourcePaths filters a fixed list of paths supplied at construction.
 * getResource maps "/WEB-INF/classes" onto the bundle root, passes other WEB-INF and META-INF
 * paths through as they are, and places every other path under "/WEB-DATA". In each case a bundle
 * entry is preferred over a class loader resource.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.ws.container.Container;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Provides bundle specific implementations of WebApp functionality (ie. hijack URLs and
 * do an OSGi getEntry() instead of using a ServletContext or File)
 */
public class LegacyBundleWebApp extends BundleWebApp {

    /**
     * Complete list of paths the application exposes; null makes getResourcePaths return an empty
     * set.
     */
    private String[] resourcePaths;

    private static String META_INF_DIR = "/META-INF";

    private static String WEB_INF_DIR = "/WEB-INF";

    private static String WEB_DATA_DIR = "/WEB-DATA";

    public LegacyBundleWebApp(WebContainerActivator activator, WebAppConfiguration config, Dictionary servletContextAttributes, Container parent, Bundle bundle, String[] resourcePaths, String webAppContentLocation){
        super(activator, config, servletContextAttributes, parent, bundle, webAppContentLocation);
        this.resourcePaths = resourcePaths;
    }

    /*
     * @see javax.servlet.ServletContext#getResourcePaths(java.lang.String)
     */
    public Set getResourcePaths(String path) {
        HashSet set = new HashSet();
        if (resourcePaths != null) {
            for (int i = 0; i < resourcePaths.length; i++) {
                // A plain prefix match, so nested entries are included and "/img" also matches
                // "/images/b.png".
                if (resourcePaths[i].startsWith(path)) {
                    set.add(resourcePaths[i]);
                }
            }
        }
        return set;
    }

    public URL getResource(String path) throws MalformedURLException {
        if (path.startsWith(WEB_INF_DIR) || path.startsWith(META_INF_DIR)) {
            if (path.startsWith(new StringBuffer(WEB_INF_DIR).append("/classes").toString())) {
                // "/WEB-INF/classes/a.properties" becomes "/a.properties", because class files and
                // class path resources sit at the bundle root.
                String newPath = path.substring(new StringBuffer(WEB_INF_DIR).append("/classes").toString().length());
                URL url = bundle.getEntry(newPath);
                if (url != null)
                    return url;
                return bundle.getResource(newPath);
            } else {
                URL url = bundle.getEntry(path);
                if (url != null)
                    return url;
                return bundle.getResource(path);
            }
        }
        // Any other path is taken under the data folder, so "/index.html" becomes
        // "/WEB-DATA/index.html".
        URL url = bundle.getEntry(new StringBuffer(WEB_DATA_DIR).append(path).toString());  
        if (url != null)
            return url;
        return bundle.getResource(new StringBuffer(WEB_DATA_DIR).append(path).toString());
    }
}
