/*
 * Pushes the container's HTTP settings to each HttpSettingListener service once, when the service
 * tracker reports it. addingService builds a Hashtable of scheme, ports, address, thread limits
 * and timeout from the activator's config, calls settingsModified with that table, and releases
 * the service right away. Because it returns null, the tracker does not keep tracking the
 * listener, so the empty modifiedService and removedService callbacks are not called for it.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfigMgr;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HttpSettingListenerTracker implements ServiceTrackerCustomizer {

    /**
     * Its config is read again on each call, so each listener gets the values current at the time
     * it is added.
     */
    WebContainerActivator activator;
    
    public HttpSettingListenerTracker(WebContainerActivator activator) {
        this.activator = activator;
    }

    /**
     * Returns null, which tells the OSGi tracker not to track this listener any further.
     */
    public Object addingService(ServiceReference reference) {
         Dictionary settings = new Hashtable();
         settings.put("http.scheme", "http");
         if (activator.config.get(WebContainerConfigMgr.KEY_HTTPPORT) != null) {
        	 // A port setting is either one Integer or an Integer array; for an array such as
        	 // {8080, 8081}, http.port gets 8080 and http.ports gets the whole array.
        	 if (activator.config.get(WebContainerConfigMgr.KEY_HTTPPORT) instanceof Integer) {
                 settings.put("http.port", activator.config.get(WebContainerConfigMgr.KEY_HTTPPORT));        		 
        	 } else {
                 Integer[] portArray = (Integer[]) activator.config.get(WebContainerConfigMgr.KEY_HTTPPORT);
                 settings.put("http.port", portArray[0]);        		 
                 settings.put("http.ports", portArray);
        	 }
         }
         if (activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT) != null) {
        	 if (activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT) instanceof Integer) {
                 settings.put("https.port", activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT));        		 
        	 } else {
                 Integer[] portArray = (Integer[]) activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT);
                 settings.put("https.port", portArray[0]);        		 
                 settings.put("https.ports", portArray);
        	 }
         }
         // Hashtable rejects null values, so the address, thread and timeout keys must be present
         // in config, or put throws NullPointerException.
         settings.put("http.address", activator.config.get(WebContainerConfigMgr.KEY_HTTPADDRESS));
         settings.put("http.maxThreads", activator.config.get(WebContainerConfigMgr.KEY_MAXTHREADS));
         settings.put("http.minThreads", activator.config.get(WebContainerConfigMgr.KEY_MINTHREADS));
         settings.put("http.timeout", activator.config.get(WebContainerConfigMgr.KEY_HTTPTIMEOUT));         
         HttpSettingListener listener = (HttpSettingListener)WebContainerActivator.context.getService(reference);
         listener.settingsModified("com.ibm.pvc.webcontainer", settings);
         // The service is only needed for this one call, so it is released at once rather than
         // held.
         WebContainerActivator.context.ungetService(reference);
         return null;
    }
    
    public void modifiedService(ServiceReference reference, Object service) {
    }
    
    public void removedService(ServiceReference reference, Object service) {
    }

}
