/*
 * Serves requests for one virtual host and loads web applications on demand from the extension
 * registry. handleRequest first resolves a context root through checkRequest, which tries ever
 * shorter prefixes of the decoded URI against searchForContext. A match starts the contributing
 * bundle if needed, builds a deployed module, registers it with the container and remembers the
 * root in activeBundles. The root is then checked against optional host and port rules from the
 * container's context mappings before the URI is mapped to a request processor. The resolving and
 * checking methods are synchronized on the host, so concurrent first requests register
 * applications one at a time.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.pvc.internal.webcontainer.webapp.BundleDeployedModule;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;

////////////////////////////////////////////////////////////////////////////////
// A Virtual Host represents the combination of an host address (domain name
// or IP address, and port number). A virtual host collects together a set of
// Web Groups that will be used to service requests.
//
// This effectively represents a partitioning of the URI space recognized by
// the server so that (a) URIs that are designably equivalent must be assigned
// to the same web group and (b) only one equivalence class of URIs can be
// mapped to a given web group within a virtual host.
////////////////////////////////////////////////////////////////////////////////
public class VirtualHost extends com.ibm.ws.webcontainer.VirtualHost {

    /**
     * Context roots already registered by searchForContext; a hit here skips the registry scan on
     * later requests.
     */
    private HashSet activeBundles = new HashSet();
    private WebContainerActivator activator = null;
    /**
     * Read from the activator's static context at construction, so the activator must have started
     * first; used to look up the parser and web application services.
     */
    private BundleContext context;
    
    public VirtualHost(String name, Container parent, WebContainerActivator bundleActivator)
    {
        super(name, parent);
        activator = bundleActivator;
        context =  WebContainerActivator.getBundleContext();
    }
    
    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
    	String contextRoot;
    	Request request = (com.ibm.ws.webcontainer.core.Request)req;
    	String requestURI = request.getRequestURI();
    	String serverAddr = request.getServerName();
    	int serverPort = request.getServerPort();
    	WebContainer wc =  (WebContainer)WebContainer.getWebContainer();
    	
    	// Requests that arrive before the container finishes initialize are rejected as if no host
    	// matched.
    	if(! wc.isInitialized())
    		throw new WebGroupVHostNotFoundException(requestURI);
    	//webapp needs to be looked up in request to find contextRoot
    	contextRoot = checkRequest(requestURI);
      // checkRequest may start a bundle and register its application as a side effect; a null root
      // arises when the URI cannot be decoded.
      if(contextRoot == null)
          throw new WebGroupVHostNotFoundException(requestURI);
      // The remote address decides whether the client is on this machine, which opens a
      // localhost-only mapping to it; see checkAccessibility.
      if(!checkAccessibility(contextRoot, serverAddr,Integer.toString(serverPort), isLoopbackAddress(req.getRemoteAddr())))
          throw new WebGroupVHostNotFoundException(requestURI);
      
      // A URI without a leading slash gets no response here and no exception.
      if (!requestURI.startsWith("/"))
      {
        return;
      }

      RequestProcessor wgProcessor = null;
      String mapURI = null;
      try {
		if (tc.isDebugEnabled()) {
				Tr.debug(tc, new StringBuffer()
						.append("Looking for webgroup for --> ").append(requestURI)
						.toString());
		}

		// Drops the leading slash, decodes the rest with the container's URI encoding and puts the
		// slash back, so "/my%20app/x" is mapped as "/my app/x".
		mapURI = new StringBuffer().append("/").append(URLDecoder.decode(requestURI.substring("/".length()),WebContainer.getWebContainer().getURIEncoding())).toString();
          
        // requestMapper is this host's inherited mapper; the processor it returns handles the
        // request directly.
        wgProcessor = (RequestProcessor) requestMapper.map(mapURI);
        
        wgProcessor.handleRequest(req, res);
        
		} catch (UnsupportedEncodingException e) {
			// An encoding the JVM does not support is reported as an unmatched host.
			throw new WebGroupVHostNotFoundException(requestURI);
		} catch (NullPointerException e) {
        
          //point the wrapper to the correct webgroup
          wgProcessor = (RequestProcessor) requestMapper.map(mapURI);
          // When handling throws a NullPointerException, the URI is mapped again; a null processor
          // means nothing serves it, and otherwise the request is handled a second time.
          if (wgProcessor == null) {
        	  throw new WebGroupVHostNotFoundException(requestURI);
          }
          wgProcessor.handleRequest(req, res);
       }
    	 catch(BundleException be){
    		 throw be;
    	 }
    	 
    }

	/**
	 * Resolves the context root for a URI. For "/shop/cart/view" it tries searchForContext with
	 * "/shop/cart/view", then "/shop/cart", then "/shop", and stops at the first registered root.
	 * If none matches, it falls back to getContextRoot, which gives "/shop". The root "/" itself
	 * is never searched, because stripping "/shop" leaves an empty string that ends the loop.
	 */
	private synchronized String checkRequest(String requestURI) throws BundleException, WebAppNotLoadedException
	{
		
		String contextRoot = null;
		try {

			requestURI = java.net.URLDecoder.decode(requestURI, WebContainer.getWebContainer().getURIEncoding());

		contextRoot = requestURI;
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		// An empty URI becomes "/", which skips the search loop and falls straight through to
		// getContextRoot.
		if (contextRoot.length() == 0 || contextRoot.charAt(0) != '/')
			contextRoot = new StringBuffer().append("/").append(contextRoot).toString(); 

		int lastSlash = contextRoot.lastIndexOf('/');
		while (contextRoot.length() > 1 && lastSlash >= 0) {
			String result = searchForContext(contextRoot);
			if (result != null)
				return result;

			// strip off last path item from contextRoot
			contextRoot = contextRoot.substring(0, lastSlash);

			lastSlash = contextRoot.lastIndexOf('/');
		}
		
		// The fallback still yields a root for an unregistered request, so the accessibility check
		// and mapping can run on it.
		return getContextRoot(requestURI);
	}
	
	private synchronized boolean checkAccessibility(String contextRoot, String address, String port)
	{
		return checkAccessibility(contextRoot, address, port, false);
	}

	/**
	 * Resolves the textual remote address; a null or unresolvable address counts as not local.
	 */
	private static boolean isLoopbackAddress(String remoteAddr)
	{
		if (remoteAddr == null) return false;
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Applies the mapping for this context root from the container's properties; having no
	 * properties or no entry means open access. A value such as "localhost:[8080,8443]" splits at
	 * ':' into a host and a port list. The request passes if its server name equals that host, or
	 * the host is "*", and its port is in the list. A server name of "localhost" from a loopback
	 * client also passes when the port fits, even if the host differs. A value without ':' is a
	 * bare port list that is checked on its own.
	 */
	private synchronized boolean checkAccessibility(String contextRoot, String address, String port, boolean loopbackClient)
	{
		WebContainer wc = (WebContainer)WebContainer.getWebContainer();
		Properties contextMapper = wc.getContextMappings();
		if(contextMapper == null) return true;
		
		String mapping = (String)contextMapper.get(contextRoot);
		if(mapping==null) return true;
		else if(mapping.indexOf(':')!=-1)
		{		
			StringTokenizer tempMappings = new StringTokenizer(mapping,":");
			String serverAddress = tempMappings.nextToken();
			String serverPort = tempMappings.nextToken();
			if((serverAddress.equalsIgnoreCase(address)||serverAddress.equalsIgnoreCase("*"))&& checkPortAccessibility(port,serverPort))
				return true;
			else if ( ! serverAddress.equalsIgnoreCase(address) && checkPortAccessibility(port,serverPort) && address.equalsIgnoreCase("localhost") && loopbackClient)
				return true;
			else if ( ! serverAddress.equalsIgnoreCase(address) && checkPortAccessibility(port,serverPort) && serverAddress.equalsIgnoreCase("*"))
				return true;
			else return false;
		}
		else
		{
			if(checkPortAccessibility(port,mapping)) return true;
		}
		return false;
	}
	
	private boolean checkPortAccessibility(String port, String allowedPorts)
	{
		// Splitting on '[', ',' and ']' turns "[8080,8443]" into 8080 and 8443; an empty list such
		// as "[]" allows every port, and so does a "*" entry.
		StringTokenizer ports = new StringTokenizer(allowedPorts, "[,]");
		if (!ports.hasMoreTokens()) return true;
		else
		{
			while(ports.hasMoreTokens())
			{
				String allowedPort = ports.nextToken();
				if(allowedPort.equalsIgnoreCase("*")) return true;
				else if(allowedPort.equalsIgnoreCase(port)) return true;
			}
		}		
		return false;
	}
	
	// proc for looking through the registered webapps for the specified context
	// root. Returns the matched context root or null if no bundle or service is
	// found in the extension registry.
	private String searchForContext(String contextRoot) throws BundleException, WebAppNotLoadedException
	{
		// Roots registered earlier return at once without touching the registry or any bundle.
		if(activeBundles.contains(contextRoot)) return contextRoot;
		boolean found = false;
		String contentLocation = null;
		
		IExtensionRegistry registry = Platform.getExtensionRegistry ();
		IExtensionPoint point = registry.getExtensionPoint(WebContainerConstants.WEBCONTAINER_EXTENSION_ID);
		if (point != null)
		{
			
			// we found the webapp extension point so attempt to load it
			IExtension[] extensions = point.getExtensions();
			IConfigurationElement el;
	
			if (extensions != null)
			{
				for (int i = 0; i < extensions.length; ++i)
				{
					IConfigurationElement[] els = extensions[i].getConfigurationElements();
					// Each extension is scanned on its own: a context-root element equal to the
					// requested root marks it as found, and a content-location element value is
					// kept for the module.
					for (int j=0; j < els.length; ++j)
					{
						el = els[j];
						if (WebContainerConstants.PARAM_CONTEXT_ROOT.equals(el.getName()))
						{
							if (contextRoot.equals(el.getValue()))
							{
								found = true;
							}
						}
						else if (WebContainerConstants.PARAM_CONTENT_LOCATION.equals(el.getName()))
						{
							contentLocation = el.getValue();
						}
					}
					if (found)
					{
						//check activator and start bundle if necessary
						Bundle bundle = Platform.getBundle(extensions[i].getContributor().getName());
						// A contributor with no installed bundle ends the search with no root.
						if(bundle == null)  
							return null;
						// Only bundles that declare an activator are started explicitly; other
						// bundles are used in whatever state they are in.
						if(bundle.getHeaders().get("Bundle-Activator")!=null && bundle.getState() != Bundle.ACTIVE){
							BundleManager.start(bundle.getSymbolicName());
						}
						
						// it's possible that an automatically started bundle
						// contains this webapp.
						WebApplication service = getWebApplicationService(contextRoot);
						// service is null when no matching web application service exists; the
						// module is registered regardless.
						registerWebApplication(bundle, service, contextRoot, contentLocation);
						activeBundles.add(contextRoot);
						return contextRoot;
					}
					// The content location is reset so one extension's value never carries over
					// into the next.
					contentLocation = null;
				}				
			}
		}
		return null;
	}
	
	/**
	 * Fallback root made of the first non-empty path segment, so "//a/b" gives "/a", while "/" or
	 * "///" gives "/".
	 */
	private String getContextRoot(String requestURI)
	{
		if(requestURI==null)return null;
		StringTokenizer elements = new StringTokenizer(requestURI, "/");
		// "/" and a path of slashes only
		if(!elements.hasMoreTokens())
			return "/";
		return "/".concat(elements.nextToken());
	}
	
	/**
	 * SAXParserFactory class, cached after the first lookup and shared by later registrations.
	 */
	static Class saxParserFactoryClass;
	private void registerWebApplication(Bundle bundle, WebApplication service, String contextRoot, String contentLocation) throws WebAppNotLoadedException
	{

		Class cls = saxParserFactoryClass;
		if (cls == null) {
			try {
				cls = Class.forName("javax.xml.parsers.SAXParserFactory");
				saxParserFactoryClass = cls;
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		// The parser factory is borrowed from the service registry to build the module and handed
		// back in the finally block.
		ServiceReference ref = context.getServiceReference(cls.getName());
        SAXParserFactory saxParserFactory =  (SAXParserFactory)context.getService(ref);
        BundleDeployedModule deployedModule = null;
		if (contextRoot != null)
		{
			// create the deployed module for the bundle
			try
			{
				deployedModule = new BundleDeployedModule(activator, service, bundle, contextRoot, contentLocation, saxParserFactory);
				// A found application whose context path is "/" does not block registering the new
				// module.
				WebApp webapp = (WebApp)findContext(contextRoot);
				// register unless another web application already serves this context root
				if(webapp == null || (webapp!=null &&  webapp.getContextPath().equalsIgnoreCase("/") ) ){
					if (tc.isDebugEnabled()) Tr.debug(tc, new StringBuffer().append( "Registering web application ").append(contextRoot).toString());	
					WebContainer.getWebContainer(null).addWebApplication(deployedModule, true);
				}
			}
			catch (WebAppNotLoadedException e)
			{
				throw e;
			}
			finally
			{
				context.ungetService(ref);
			}
		}
		else
		{
			Tr.warning(tc, "ERROR_NO_CONTEXT_ROOT");
		}
	}

	
	/**
	 * Returns the first registered WebApplication service whose "webapp.context" property equals
	 * the root, ignoring case, or null otherwise. Any failure during the lookup, including a null
	 * reference array when no such service is registered, is swallowed and also yields null.
	 */
	private WebApplication getWebApplicationService(String contextRoot)
	{
		WebApplication service = null;
		try{
			Class cls = webApplicationClass;
			if (cls == null) {
				try {
					cls = Class.forName("org.osgi.service.webapplication.WebApplication");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				webApplicationClass = cls;
			}
			ServiceReference[] ref = context.getServiceReferences(cls.getName(),null);
	
			for(int i =0;i<ref.length;i++){
				String root = (String)ref[i].getProperty("webapp.context");
				if(contextRoot.equalsIgnoreCase(root)){
					 service = (WebApplication)context.getService(ref[i]);
					 break;
				}
			 }
		} catch (Throwable e) {
		}
		return service;
	}
	/**
	 * WebApplication class, cached after the first lookup in getWebApplicationService.
	 */
	static Class webApplicationClass;
 
}
