package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.http.Alias;
import com.ibm.ws.http.MimeEntry;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;

/**
 * <p>
 * WebContainerConfiguration exposes the configuration model of HTTP features.
 * </p>
 * <p>
 * WebContainerConfiguration by default implements a single VirtualHost with a
 * single Alias with wildcards on both the host and port aspects.  This allows
 * the connection to be deployed on any host to which the HTTP server will
 * allow connections. 
 */
public class WebContainerConfiguration
    extends com.ibm.ws.webcontainer.WebContainerConfiguration {

    protected static TraceComponent tc =
        Tr.register(
             WebContainerConfiguration.class,
            WebContainerConstants.TRACE_GROUP,
            WebContainerConstants.MSG_FILE);

	private WebContainerActivator activator;
    private MimeEntry[] mimeEntries;

    
    
    public WebContainerConfiguration(WebContainerActivator activator) {
    	this.activator = activator;
    }
    

    public com.ibm.ws.http.VirtualHost[] getVirtualHosts() {

        // A single alias with "*" for both host and port matches every host and port the server
        // accepts.
        Alias[] aliases = { new Alias("*", "*") };
        com.ibm.ws.http.VirtualHost v = new
            com.ibm.ws.http.VirtualHost(
                 "default_host",
                 aliases,
                 getMimeMappings());
         
        com.ibm.ws.http.VirtualHost[] vHosts = { v };
        return vHosts;
    }

    /**
     * <p>
     * Create MimeEntry array from data found in the configured mimemap
     * config file or in META-INF/mimemap.properties of the bundle
     * </p>
     */
    public MimeEntry[] getMimeMappings() {

        // Built once and cached. A failed load caches an empty array, so the load is never
        // retried.
        if (mimeEntries == null) {

            Properties mimeProperties = new Properties();
            
            // First check if the com.ibm.pvc.webcontainer.mimemap.configfile system
            // property is set, if so use that as our config file
            String path = System.getProperty(WebContainerConstants.MIMEMAP_CONFIG_FILE_PROPERTY);
            if ( path != null ) {
            	try {
            		// If loading throws, mimeProperties stays the empty instance, so the bundle
            		// default below is used instead.
            		mimeProperties = WebContainerUtil.loadConfigFile(path);
            	} catch ( Throwable t ) {
            		Tr.error(tc,"ERROR_LOADING_MIMEMAP_CONFIG_FILE",t);
            	}
            }
            
            // If mimemap properties didn't get set from a config file above, use the default
            // located in the bundle
            if ( mimeProperties.isEmpty() ) {
            	try {
            		// search bundle classpath for META-INF/mimemap.properties resource
                    Bundle bundle = WebContainerActivator
		        	.context.getBundle();
	            	// getResource searches the bundle class path. getEntry then looks in the
	            	// bundle's own contents. If both return null, openStream throws and the catch
	            	// below handles it.
	            	URL mimeMapUrl =  bundle.getResource(WebContainerConstants.MIMEMAP_CONFIG_FILE);
                  		if (mimeMapUrl == null) {
                  			mimeMapUrl =  bundle.getEntry(WebContainerConstants.MIMEMAP_CONFIG_FILE);
                  	}
                  	InputStream is = mimeMapUrl.openStream();
                  	try {
                  		mimeProperties.load(is);
                  	} finally {
                  		is.close();
                  	}
        

            	} catch ( Throwable t ) {
            		Tr.error(tc,"ERROR_CONFIGURING_WEBCONTAINER",t);
            		mimeEntries = new MimeEntry[0];
            		return mimeEntries;
            	}
            }
                  	
            try {

    	        // Create array for number of mimemap entries found
	            mimeEntries = new MimeEntry[mimeProperties.size()];
                                      
            	int entryIndex = 0;

	            Enumeration e = mimeProperties.keys();
    	        while (e.hasMoreElements()) {
                    
        	        String mimeType = (String) e.nextElement();
            	    String mimeExtensions= (String)mimeProperties.get(mimeType);
                    
	                if ( mimeType!=null && mimeExtensions!=null ) {
                        
                    	// Each entry maps a MIME type key to extensions separated by ':'. Example:
                    	// text/html=html:htm gives {"html", "htm"}. A value without ':' becomes a
                    	// one-element array.
                    	if ( mimeExtensions.indexOf(':') != -1 ) {

    	                    //Tokenize string and create String array
	                        StringTokenizer extensions = new StringTokenizer(mimeExtensions, ":");
                    	    String[] mimeExtensionArray = new String[extensions.countTokens()];
                        	
	                        int extIndex = 0;
                        
    	                    while ( extensions.hasMoreTokens() ) {
                        	
        	                    mimeExtensionArray[extIndex] = extensions.nextToken();
            	                extIndex++;
                        	
                    	    }
                        
	                        mimeEntries[entryIndex] =  new MimeEntry(mimeType,mimeExtensionArray);
                        
    	                }
                        else {
                        
	                        mimeEntries[entryIndex] =  new MimeEntry(mimeType,new String[]{ mimeExtensions });
                    
                    	}                
                    }
                    // The index advances even when an entry is skipped, which keeps array slots
                    // aligned with the enumeration count.
                    entryIndex++;
 				}                
            }  catch ( Throwable t ) {
				Tr.error(tc,"ERROR_CONFIGURING_WEBCONTAINER",t);
				// A failure partway through discards the partly filled array, leaving an empty
				// one.
				mimeEntries = new MimeEntry[0];
        	}
        }
        return mimeEntries;
    }


}
