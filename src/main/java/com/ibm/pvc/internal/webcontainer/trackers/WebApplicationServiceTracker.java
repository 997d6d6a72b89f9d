/*
 * Turns each WebApplication service registered in the OSGi framework into a BundleDeployedModule
 * and adds it to the web container, removing it again when the service goes away. addingService
 * reads the context path, content location and file-serving flag from the service properties,
 * skips any context root claimed in the extension registry, and returns the deployed module as the
 * tracked object. The tracker passes that module back to removedService, which removes it from the
 * container.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.webapp.BundleDeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * 
 * This class will consume all OSGi WebApplication services
 * registered in the framework. When one is added then it is added
 * to this collection. When a BundleDeployedModule is added
 * to the collection the WebApplication services is launched
 * as well.
 */
public class WebApplicationServiceTracker implements ServiceTrackerCustomizer {

    /**
     * Trace component registered once in the static block and used for error logging.
     */
    protected static TraceComponent tc;
    
    private WebContainerActivator activator;
    /**
     * Handed unchanged to every BundleDeployedModule built here.
     */
    private SAXParserFactory saxParserFactory;

    static {
        tc = Tr.register(WebApplicationServiceTracker.class, WebContainerConstants.TRACE_GROUP, WebContainerConstants.MSG_FILE);
    }
    
    public WebApplicationServiceTracker(WebContainerActivator activator, SAXParserFactory saxParserFactory) {
        this.saxParserFactory = saxParserFactory;
        this.activator = activator;
    }
    
    public Object addingService(ServiceReference reference) {
        String contextPath = (String) reference.getProperty("webapp.context");
        // A context root listed in the extension registry is skipped; the null return means the
        // tracker never tracks this service.
        if (checkExtensionRegistry(contextPath)) {
            return null;
        }

        String webappContentLocation = (String) reference.getProperty("webapp.content.location");
        String sFileServingEnabled = (String) reference.getProperty("webapp.file.serving.enabled");

        boolean fileServingEnabled = true;
        // Serving stays on when the property is absent; any value other than "true", ignoring
        // case, turns it off.
        if(sFileServingEnabled != null)
        {
            fileServingEnabled = (Boolean.valueOf(sFileServingEnabled)).booleanValue();
        }
        WebApplication webapp = (WebApplication) WebContainerActivator.context.getService(reference);
        Bundle webappBundle = reference.getBundle();
        BundleDeployedModule deployedModule = null;
        // The service is already fetched, so the error is reported to the web application through
        // deploymentException and the service is released before giving up.
        if (contextPath == null) {
            webapp.deploymentException(new Exception("The property webapp.context must be defined."));
            WebContainerActivator.context.ungetService(reference);
            return null;
        }
        try {
            // The shorter constructor is used when serving is on, so the flag is passed explicitly
            // only to turn it off.
            if(!fileServingEnabled){
                deployedModule = new BundleDeployedModule(activator, webapp, webappBundle, contextPath, webappContentLocation, saxParserFactory, fileServingEnabled);
            }
            else
            {
                deployedModule = new BundleDeployedModule(activator, webapp, webappBundle, contextPath, webappContentLocation, saxParserFactory);
            }

            WebContainer.getWebContainer(null).addWebApplication(deployedModule, true);
            // The module becomes the tracked object that the tracker later hands to
            // removedService.
            return deployedModule;   
        } catch(WebAppNotLoadedException e) {
		    Tr.error(tc, "ERROR_LOADING_WEBAPPLICATION", e);
            WebContainerActivator.context.ungetService(reference);
            return null;
		} 
    }

    public void modifiedService(ServiceReference webApplicationServiceReference, Object service) {
    }

    /**
     * Removal failures are logged and not rethrown, so the tracker still finishes removing the
     * service.
     */
    public void removedService(ServiceReference webApplicationServiceReference, Object bundleDeployedModule) {
        try {
            if (bundleDeployedModule != null)
            {
                WebContainer.getWebContainer(null).removeWebApplication((BundleDeployedModule) bundleDeployedModule);
            }
        } catch(Exception e) {
	    Tr.error(tc, "ERROR_REMOVING_WEBAPPLICATION", e);
        }
    }

    /**
     * Scans every configuration element of every extension on the web container's extension point;
     * a context-root element whose value equals contextPath sets the result to true, but a
     * portlet-options element resets it to false and makes all later context-root elements, across
     * extensions, be ignored. For example, elements in the order context-root "/a",
     * portlet-options give false for "/a", while the reverse order also gives false.
     */
    private boolean checkExtensionRegistry(String contextPath) {
        boolean startApp = false;
        boolean isPortlet = false;
        IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(WebContainerConstants.WEBCONTAINER_EXTENSION_ID);
        // With no extension point or no extensions, nothing is claimed and the application is
        // deployed as usual.
        if (point == null) {
            return startApp;
        } 
        IExtension[] extensions = point.getExtensions();
        if (extensions == null) {
            return startApp;
        }
        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] els = extensions[i].getConfigurationElements();
            for (int j = 0; j < els.length; j++) {
                if (WebContainerConstants.PARAM_CONTEXT_ROOT.equals(els[j].getName()) && !isPortlet) {
                    if (els[j].getValue().equals(contextPath)) {
                        startApp = true;
                    }
                } else if (WebContainerConstants.PARAM_PORTLET_OPTIONS.equals(els[j].getName())) {
                    isPortlet = true;
                    startApp = false;
                }
            }
        }
        return startApp;
    }
}
