package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Pushes the current HTTP settings to each HttpSettingListener service as it appears.
 */
public class HttpSettingListenerTracker implements ServiceTrackerCustomizer {

    WebContainerActivator activator;
    
    public HttpSettingListenerTracker(WebContainerActivator activator) {
        this.activator = activator;
    }

    public Object addingService(ServiceReference reference) {
         Dictionary settings = new Hashtable();
         settings.put("http.scheme", "http");
         if (activator.config.get("http.port") != null) {
        	 if (activator.config.get("http.port") instanceof Integer) {
                 settings.put("http.port", activator.config.get("http.port"));        		 
        	 } else {
                 // A port value is either an Integer or an Integer[]. For an array, the first
                 // entry becomes the single port and the whole array is published as well. An
                 // empty array throws ArrayIndexOutOfBoundsException.
                 Integer[] portArray = (Integer[]) activator.config.get("http.port");
                 settings.put("http.port", portArray[0]);        		 
                 settings.put("http.ports", portArray);
        	 }
         }
         if (activator.config.get("https.port") != null) {
        	 if (activator.config.get("https.port") instanceof Integer) {
                 settings.put("https.port", activator.config.get("https.port"));        		 
        	 } else {
                 Integer[] portArray = (Integer[]) activator.config.get("https.port");
                 settings.put("https.port", portArray[0]);        		 
                 settings.put("https.ports", portArray);
        	 }
         }
         // Hashtable rejects null values, so these four keys must be present in the config or put
         // throws NullPointerException.
         settings.put("http.address", activator.config.get("http.address"));
         settings.put("http.maxThreads", activator.config.get("http.maxThreads"));
         settings.put("http.minThreads", activator.config.get("http.minThreads"));
         settings.put("http.timeout", activator.config.get("http.timeout"));         
         HttpSettingListener listener = (HttpSettingListener)WebContainerActivator.context.getService(reference);
         listener.settingsModified("com.ibm.pvc.webcontainer", settings);
         WebContainerActivator.context.ungetService(reference);
         // Returning null tells the ServiceTracker not to track the service, so modifiedService
         // and removedService are never called for it.
         return null;
    }
    
    public void modifiedService(ServiceReference reference, Object service) {
    }
    
    public void removedService(ServiceReference reference, Object service) {
    }

}
