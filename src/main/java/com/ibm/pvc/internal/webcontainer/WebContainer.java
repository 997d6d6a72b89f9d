/*
 * Singleton web container for the OSGi runtime, built on the first getWebContainer call that
 * passes an activator. Construction installs VirtualHostMapper, creates the configuration with a
 * default host named "default_host" and runs initialize. initialize loads the virtual hosts,
 * starts the channel chains and only then marks the container initialized, and VirtualHost rejects
 * requests until that happens. The authentication engine, JSP compiler and context mappings are
 * loaded lazily and cached after the first success; the channel provider is set from outside.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.pvc.internal.webcontainer.security.UserAdminAuthEngine;
import com.ibm.pvc.webcontainer.jspcompiler.IJspCompiler;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.service.provider.IChannelFrameworkProvider;
import com.ibm.ws.container.Container;
import com.ibm.ws.http.Alias;
import com.ibm.ws.webcontainer.VirtualHostConfiguration;
import com.ibm.ws.webcontainer.VirtualHostConfigurationHelper;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;

import java.util.Properties;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class WebContainer extends com.ibm.ws.webcontainer.WebContainer {

	private WebContainerActivator activator = null;
	private static AuthEngine authEngine = null;
	private static IJspCompiler compiler = null;
	/**
	 * Static, so setChannelFwProvider must run before the container initializes if chains are to
	 * start during construction.
	 */
	private static IChannelFrameworkProvider provider = null;
	private boolean initialized;
	private Properties contextMapper = null;
	/**
	 * Holds one connection context per thread; releaseConnectionContext does nothing, so each
	 * thread keeps reusing its own context.
	 */
	private static ThreadLocal _threadLocal = new ThreadLocal();
	
	private WebContainer(WebContainerActivator bundleActivator, String name, Container parent) {

		super(name, parent);
		activator = bundleActivator;
		requestMapper = new VirtualHostMapper();
		WebContainerConfiguration webContainerConfig= new WebContainerConfiguration(activator);
		webContainerConfig.setDefaultVirtualHostName("default_host");

		if (! isInitialized()) {
			initialize(webContainerConfig);
		}
	}
	
	public void initialize(WebContainerConfiguration config){
		super.initialize(config);
		loadVirtualHosts(config);
		startChains();
		initialized = true;
	}
	
	public void destroy(){

		super.destroy();
		stopChains();
	}
	
	public SRTConnectionContext getConnectionContext() {
		com.ibm.pvc.internal.webcontainer.srt.SRTConnectionContext srt = null;
		
		srt = (com.ibm.pvc.internal.webcontainer.srt.SRTConnectionContext) _threadLocal.get();
		if (srt == null) {
			srt = new com.ibm.pvc.internal.webcontainer.srt.SRTConnectionContext();
			_threadLocal.set(srt);
		}
		
		return srt;
	}
	
	public void releaseConnectionContext(SRTConnectionContext ctx) {
		
	}

	/**
	 * The first call creates the instance with the given activator; later calls return that
	 * instance and ignore the argument.
	 */
	public static com.ibm.ws.webcontainer.WebContainer getWebContainer( WebContainerActivator bundleActivator ){
		if (self == null)
			self = new WebContainer(bundleActivator, "Was.webcontainer", null);

		return self;
	}
	

	public void loadVirtualHosts(WebContainerConfiguration wconfig ) {
			VirtualHostConfiguration config=null;
			Alias[] aliases=null;
			VirtualHost virtualHost;
			StringBuffer vHostKey = new StringBuffer();
			String aliasName=null;
			String aliasPort=null;
			Alias alias;
			int j;
			
			com.ibm.ws.http.VirtualHost[] virtualHosts = wconfig.getVirtualHosts();
			

			for (int i = 0; i < virtualHosts.length; i++) {
				com.ibm.ws.http.VirtualHost vHost = virtualHosts[i];
				virtualHost = new VirtualHost(vHost.getName(), this, activator );
				virtualHost.setName(vHost.getName());
				
				config = VirtualHostConfigurationHelper.createConfiguration(vHost);
				
				virtualHost.init(config);
				
				aliases=vHost.getAliases();
				// Each alias is registered as the lowercase host name, ':' and the port; an alias
				// without a port uses the configured HTTP port, so "MyHost" with port 8080 maps as
				// "myhost:8080".
				for (j = 0; j < aliases.length; ) {
					alias = aliases[j];
					aliasName = alias.getHostname().toLowerCase();

					aliasPort = alias.getPort();
					if(aliasPort==null)
						aliasPort=activator.config.get(WebContainerConfigMgr.KEY_HTTPPORT).toString();
						
					// The buffer is reused for every alias, so it is cleared first.
					vHostKey.setLength(0);
					vHostKey.append(aliasName);
					vHostKey.append(":");
					vHostKey.append(aliasPort);
					
					try {

						// j advances only after addMapping succeeds; any failure is rethrown
						// unchecked and ends loading.
						requestMapper.addMapping(vHostKey.toString(), virtualHost);

						j++;

					} catch (Exception exc) {
						throw new RuntimeException(exc);
					}

				}
				
			}
			
	}

	/**
	 * Chains start only when a provider has been set; failures are logged rather than thrown, so
	 * initialize still completes and marks the container ready.
	 */
	public synchronized void startChains(){

		if (tc.isEntryEnabled())
			Tr.entry(tc, "startChains");

		try {
			if(provider!=null){
				// chains are started by the fixed acceptor id of this bundle
				provider.startChainsByAcceptorID("com.ibm.pvc.webcontainer");
			}
		} catch (Throwable t) {
			Tr.error(tc, "ERROR_STARTING_CHANNEL_CHAINS", t);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "startChains");
	}


	/**
	 * Counterpart of startChains for shutdown, with errors logged rather than thrown.
	 */
	public synchronized void stopChains() {

		if (tc.isEntryEnabled())
			Tr.entry(tc, "stopChains");

		try {
			if(provider!=null) {			
				provider.stopChainsByAcceptorID("com.ibm.pvc.webcontainer");
			}
		
		} catch (Throwable t) {
			Tr.error(tc, "ERROR_STOPPING_CHANNEL_CHAINS", t);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "stopChains");
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * SSO is on only when the system property equals "true", ignoring case.
	 */
	public static boolean isSSOEnabled() {
		String ssoEnabled = System.getProperty(WebContainerConstants.SSO_ENABLED);
		if (ssoEnabled ==null) {
			return false;
		} else if (ssoEnabled.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the properties file named by a system property on first use and caches it. With no
	 * property set, the result is null, which VirtualHost treats as no restrictions. A load
	 * failure is logged, returns null and is retried on the next call.
	 */
	public Properties getContextMappings(){
		String path;
		if(contextMapper!=null){
			return contextMapper;
		}
		else {
			path = System.getProperty(WebContainerConstants.VHOST_CONFIG_FILE_PROPERTY);
			if (path != null) {
				try{
					contextMapper = WebContainerUtil.loadConfigFile(path );
				} catch (Throwable t) {
					//register error message
					Tr.error(tc, "ERROR_LOADING_VHOST_CONFIG_FILE", t);
					return null;
				}
			}
			return contextMapper;
		}
	}
	
	/**
	 * Returns the cached engine or searches the extension point. Having no extensions at all
	 * selects UserAdminAuthEngine; otherwise the first element with the engine element name
	 * creates the implementation. A missing extension point or a creation failure is logged and
	 * leaves the result null, so the search runs again on the next call.
	 */
	public static AuthEngine getAuthEngine(){
		if(authEngine != null)
			return authEngine;
		else{
			IExtensionRegistry registry = Platform.getExtensionRegistry ();
			IExtensionPoint point = registry.getExtensionPoint(WebContainerConstants.AUTHENGINE_EXTENSION_ID);
			try{
			IExtension[] extensions = point.getExtensions();
			IConfigurationElement[] elements;
			IConfigurationElement element;
			IExtension extension;
			if(extensions == null || extensions.length == 0){
				authEngine = new UserAdminAuthEngine();
				return authEngine;
			}else{
				for(int i =0;i<extensions.length && authEngine == null;i++){
					 extension = extensions[i];
					 elements  = extension.getConfigurationElements();
					 for (int j =0;j<elements.length && authEngine == null;j++) {
					 	element = elements[j];
					 	if(element.getName().equalsIgnoreCase(WebContainerConstants.AUTHENGINE_ELEMENT)){
					 		authEngine = (AuthEngine)element.createExecutableExtension(WebContainerConstants.AUTHENGINE_ATTRIBUTE);
					 	}
					 }		
				}
			}	
			}catch(Throwable t){
				//register error message
				Tr.error(tc, "ERROR_LOADING_AUTHENGINE_IMPL", t);
			}

			
			return authEngine;
			
		}	
			
	}
	
	/**
	 * Works like getAuthEngine but has no default: a missing registry, extension point or matching
	 * element returns null, and only a successful creation is cached.
	 */
	public static IJspCompiler getJspCompiler(){
		if(compiler != null) return compiler;
		else{
			try {
				IExtensionRegistry registry = Platform.getExtensionRegistry ();
				if (registry == null) 
					return null;
				IExtensionPoint point = registry.getExtensionPoint(WebContainerConstants.JSPCOMPILER_EXTENSION_ID);
				if (point == null) 
					return null;
				IExtension[] extensions = point.getExtensions();
				IConfigurationElement el;

				if (extensions != null) {
					for (int i = 0; i < extensions.length; ++i) {
						IConfigurationElement[] els = extensions[i].getConfigurationElements();
						for (int j = 0; j < els.length; ++j) {
							el = els[j];
							if (WebContainerConstants.JSPCOMPILER_ELEMENT.equals(el.getName())) {

								compiler = (IJspCompiler) el.createExecutableExtension(WebContainerConstants.JSPCOMPILER_ATTRIBUTE);
								
								return compiler;
							}
						}
					}
				}
			} catch (Throwable e) {
				Tr.error(tc, "ERROR_CANNOT_PERFORM_OPERATION", e);
			}
			return null;
		}
	}
	
	public static void setChannelFwProvider(IChannelFrameworkProvider chfwProvider){
		provider = chfwProvider;
	}
	
	public static IChannelFrameworkProvider getChannelFwProvider(){
		return provider;
	}
	
	}
