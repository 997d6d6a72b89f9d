/*
 * Builds a deployable web module from an OSGi bundle: the constructor reads the bundle's WEB-INF
 * descriptors into a web app configuration, then wraps that configuration in a web group and a web
 * app object. web.xml must be parsed first, because the extension, tag library and portlet steps
 * all change the configuration it creates, and the portlet step replaces it outright. Each
 * descriptor is looked up under the content location when one is given, else at the bundle root,
 * then on the bundle class path. Any failure during construction is logged and rethrown as
 * WebAppNotLoadedException.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfigMgr;
import com.ibm.pvc.internal.webcontainer.WebContainerConfiguration;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.parser.PortletXmlParser;
import com.ibm.pvc.internal.webcontainer.parser.TagLibParser;
import com.ibm.pvc.internal.webcontainer.parser.WebExtXmlParser;
import com.ibm.pvc.internal.webcontainer.parser.WebXmlParser;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.http.Alias;
import com.ibm.ws.http.MimeEntry;
import com.ibm.ws.http.VirtualHost;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.ws.webcontainer.webapp.WebGroupConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.service.webapplication.WebApplication;
import org.xml.sax.SAXParseException;

public class BundleDeployedModule extends DeployedModule {

	/**
	 * Trace component used for the startup error in the constructor and for the debug message when
	 * a TLD fails to parse.
	 */
	private static TraceComponent		tc						= Tr.register(
																		BundleDeployedModule.class,
																		WebContainerConstants.TRACE_GROUP,
																		WebContainerConstants.MSG_FILE);

	WebContainerActivator				activator;
	private WebAppConfiguration			webAppConfig;
	private WebApp						webApp;
	/**
	 * Listener class names collected from TLD files by processListeners, kept free of duplicates,
	 * then added to the configuration by processTlds.
	 */
	private ArrayList					webAppListeners			= new ArrayList();
	private WebGroup					webGroup;
	private WebGroupConfiguration		webGroupConfig;
	private String						contextRoot;
	private ClassLoader					classLoader;
	private Bundle						bundle;
	private String						contentLocation;
	/**
	 * Set from the web.xml parser in processWebXml and copied into the web group configuration in
	 * initializeWebGroup, so those two must run in that order.
	 */
	private int							versionId;
	private SAXParserFactory			parserFactory;

	public BundleDeployedModule(WebContainerActivator activator,
								WebApplication webAppService,
								Bundle bundle,
								String moduleId,
								String contentLocation,
								SAXParserFactory parserFactory,
								boolean enableFileServing) throws WebAppNotLoadedException {

		// The flag is applied only after the delegated constructor has finished, so it overrides
		// any false file-serving value already taken from ibm-web-ext.xmi.
		this(activator, webAppService, bundle, moduleId, contentLocation, parserFactory);

		if (webAppConfig != null)
			webAppConfig.setFileServingEnabled(new Boolean(enableFileServing));

	}

	public BundleDeployedModule(WebContainerActivator activator,
								WebApplication webAppService,
								Bundle bundle,
								String moduleId,
								String contentLocation,
								SAXParserFactory parserFactory) throws WebAppNotLoadedException {
		super();
		this.activator = activator;
		this.contextRoot = moduleId;
		this.classLoader = new BundleWebAppClassLoader(bundle);
		this.bundle = bundle;
		this.contentLocation = contentLocation;
		this.parserFactory = parserFactory;
		// The steps are ordered: the container must be initialized before the web group looks up
		// its virtual host, and web.xml must be parsed before later steps use webAppConfig and
		// versionId.
		try {
			//init web container
			initializeWebContainer();
			// parse web.xml, create webapp configuration
			processWebXml();
			processWebExtXml();
			// process tld listeners
			processTlds();
			//process portlet.xml
			processPortletXml();
			// create webgroup
			initializeWebGroup();
			// create the webapp object
			Class legacyAPIClass = null;
			// services implementing the legacy WebApplicationService API get a LegacyBundleWebApp
			try {
				// Loading by name means the legacy API need not be present; when the class is
				// missing, legacyAPIClass stays null and a plain BundleWebApp is built.
				legacyAPIClass = Class.forName("com.ibm.osg.webapp.WebApplicationService");
			} catch (ClassNotFoundException e) {
			}
			if (legacyAPIClass == null || !legacyAPIClass.isInstance(webAppService)) {
				// A null service is allowed here and simply supplies no servlet context
				// attributes; the legacy branch never sees null, because isInstance(null) is
				// false.
				if (webAppService != null) this.webApp = new BundleWebApp(activator, webAppConfig, webAppService.getServletContextAttributes(), getWebGroup(), bundle, contentLocation);
				else this.webApp = new BundleWebApp(activator, webAppConfig, null, getWebGroup(), bundle, contentLocation);
			}
			else {
				this.webApp = new LegacyBundleWebApp(activator, webAppConfig, webAppService.getServletContextAttributes(), getWebGroup(), bundle, null, contentLocation);
			}
		} catch (Throwable t) {
			Tr.error(tc, "ERROR_STARTING_WEBAPPLICATION", t);
			throw new WebAppNotLoadedException(t);
		}
	}

	public com.ibm.ws.webcontainer.webapp.WebAppConfiguration getWebAppConfig() {
		return webAppConfig;
	}

	public WebApp getWebApp() {
		return webApp;
	}

	/**
	 * Fixed name that initializeWebContainer sets as the container default and that
	 * initializeWebGroup uses to look up the virtual host.
	 */
	public String getVirtualHostName() {
		return "default_host";
	}

	/**
	 * A new array is built on each call, holding one host with a single "*" alias and no MIME
	 * entries.
	 */
	public VirtualHost[] getVirtualHosts() {
		Alias as[] = {new Alias("*", "*")};
		MimeEntry mes[] = {};
		VirtualHost v = new VirtualHost("defaultHost", as, mes);
		VirtualHost vs[] = {v};
		return vs;
	}

	public WebGroup getWebGroup() {
		return webGroup;
	}

	public WebGroupConfiguration getWebGroupConfig() {
		return webGroupConfig;
	}

	public String getContextRoot() {
		return contextRoot;
	}
	
	/**
	 * Relies on webAppConfig, which is set only once processWebXml has succeeded.
	 */
	public String getDisplayName() {
		return webAppConfig.getDisplayName();
	}
	
	public String getName() {
		return webApp.getName();
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}



	// private methods

	private void initializeWebContainer() {
		WebContainerConfiguration webContainerConfig = new WebContainerConfiguration(activator);
		webContainerConfig.setDefaultVirtualHostName(getVirtualHostName());
		WebContainer wc = (WebContainer) WebContainer.getWebContainer(activator);
		// Only the first module to find the container uninitialized supplies its configuration;
		// otherwise the configuration built above is discarded.
		if (!wc.isInitialized()) {
			wc.initialize(webContainerConfig);
		}
	}

	private void initializeWebGroup() throws Exception {

		// build webgroup
		webGroupConfig = new WebGroupConfiguration(webAppConfig.getId());
		webGroupConfig.setContextRoot(contextRoot);
		webGroupConfig.setVersionID(versionId);
		// Looks the host up through the static container accessor and casts it to this package's
		// VirtualHost type; this depends on initializeWebContainer having run first.
		com.ibm.pvc.internal.webcontainer.VirtualHost v = (com.ibm.pvc.internal.webcontainer.VirtualHost) com.ibm.ws.webcontainer.WebContainer.getWebContainer().getVirtualHost(getVirtualHostName());
		this.webGroup = new WebGroup(webGroupConfig.getId(), v);

	}

	private void processWebXml() throws Exception {
		WebXmlParser parser = new WebXmlParser(parserFactory);

		URL webxml = null;
		if (contentLocation != null) {
			webxml = bundle.getEntry(contentLocation + "/WEB-INF/web.xml");
		} else {
			webxml = bundle.getEntry("/WEB-INF/web.xml");
		}
		// fall back to the bundle class path
		if (webxml == null) webxml = bundle.getResource("/WEB-INF/web.xml");
		// web.xml is the only required descriptor; without it construction fails.
		if (webxml == null) throw new Exception("Could not find web.xml");
		InputStream is = webxml.openStream();
		try {
			parser.parseWebXml(is);
		} finally {
			// The stream is closed even when parsing throws.
			is.close();
		}
		webAppConfig = parser.getWebAppConfig();
		versionId = parser.getVersionID();

		// A global session timeout in the activator configuration overrides the web.xml value; a
		// non-numeric value makes parseInt throw and construction fail.
		String globalTimeout = (String) activator.config.get(WebContainerConfigMgr.KEY_SESSIONGLOBALTIMEOUT);
		if (globalTimeout != null) webAppConfig.setSessionTimeout(Integer.parseInt(globalTimeout));
	}

	private void processWebExtXml() throws Exception {
		URL webExtXml = null;
		if (contentLocation != null) {
			webExtXml = bundle.getEntry(contentLocation + "/WEB-INF/ibm-web-ext.xmi");
		} else {
			webExtXml = bundle.getEntry("/WEB-INF/ibm-web-ext.xmi");
		}
		// fall back to the bundle class path
		if (webExtXml == null) webExtXml = bundle.getResource("/WEB-INF/ibm-web-ext.xmi");

		// The extension file is optional; when it is absent, the configuration keeps its web.xml
		// values.
		if (webExtXml != null) {

			WebExtXmlParser eparser = new WebExtXmlParser(parserFactory);
			InputStream eis = webExtXml.openStream();
			try {
				eparser.parseWebExtXml(eis);
			} finally {
				eis.close();
			}

			// Only false values are applied, so the extension file can switch these features off
			// but never switches them on.
			boolean isAutoResponseEncoding = eparser.isAutoResponseEncoding();
			if (isAutoResponseEncoding == false) {
				this.webAppConfig.setAutoResponseEncoding(isAutoResponseEncoding);
			}

			boolean isAutoRequestEncoding = eparser.isAutoRequestEncoding();
			if (isAutoRequestEncoding == false){
				this.webAppConfig.setAutoRequestEncoding(isAutoRequestEncoding);
			}

			boolean isFileServingEnabled = eparser.isFileServingEnabled();
			if (isFileServingEnabled == false){
				this.webAppConfig.setFileServingEnabled(isFileServingEnabled);
			}
		}				
	}

	private void processPortletXml() throws Exception {
		URL portletxml = null;
		if (contentLocation != null) {
			portletxml = bundle.getEntry(contentLocation + "/WEB-INF/portlet.xml");
		} else {
			portletxml = bundle.getEntry("/WEB-INF/portlet.xml");
		}
		// fall back to the bundle class path
		if (portletxml == null) portletxml = bundle.getResource("/WEB-INF/portlet.xml");
		if (portletxml != null) {
			// The parser is given the current configuration, and its result replaces the field.
			PortletXmlParser parser = new PortletXmlParser(parserFactory, this.webAppConfig);
			InputStream is = portletxml.openStream();
			try {
				parser.parsePortletXml(is);
			} finally {
				is.close();
			}
			this.webAppConfig = parser.getWebAppConfig();
		}
	}

	private void processTlds() throws Exception {
		List taglibMap = new ArrayList();
		List pathList = new ArrayList();

		// Bundle entry paths have no leading slash and directories end in '/'. The WEB-INF of the
		// content location is searched; found files are stored from "/WEB-INF/" on (the path
		// processListeners reads under the content location), for example
		// "WebContent/WEB-INF/tags/a.tld" becomes "/WEB-INF/tags/a.tld".
		findTlds(contentLocation != null ? contentLocation + "/WEB-INF" : "WEB-INF", true, pathList);
		if (pathList.size() == 0) {
		} else {
			String pathArray[] = (String[]) pathList.toArray(new String[pathList.size()]);
			for (int i = 0; i < pathArray.length; ++i) {
				taglibMap.add(pathArray[i].substring(pathArray[i].indexOf("/WEB-INF/")));
			}
		}
		// Locations declared in web.xml are made relative to /WEB-INF/: "tags/b.tld" becomes
		// "/WEB-INF/tags/b.tld", while "/WEB-INF/c.tld" is kept as is. The same TLD may be listed
		// twice, but listener deduplication in processListeners prevents it from adding a listener
		// twice.
		List taglibs = webAppConfig.getTagLibs();
		if (taglibs != null) {
			for (int i = 0; i < taglibs.size(); i++) {
				com.ibm.pvc.internal.webcontainer.webapp.TagLibConfiguration taglib = (com.ibm.pvc.internal.webcontainer.webapp.TagLibConfiguration) taglibs.get(i);
				String location = taglib.getTaglibLocation();
				if (location != null) {
					if (location.startsWith("/WEB-INF/"))
						taglibMap.add(location);
					else
						taglibMap.add("/WEB-INF/" + location);
				}
			}
		}

		for (int i = 0; i < taglibMap.size(); i++) {
			processListeners((String) taglibMap.get(i));
		}

		// Listeners are added only after every TLD has been read, so each name reaches the
		// configuration once.
		for (int j = 0; j < webAppListeners.size(); j++) {
			webAppConfig.addListener((String) webAppListeners.get(j));
		}
	}

	/**
	 * getEntryPaths lists only the direct children of path, and null means the directory does not
	 * exist. For example, "WEB-INF" may yield "WEB-INF/tags/", which is searched in turn, where
	 * "WEB-INF/tags/a.tld" is stored as "/WEB-INF/tags/a.tld".
	 */
	private void findTlds(String path, boolean recurse, List pathList) {

		Enumeration entryPaths = bundle.getEntryPaths(path);
		if (entryPaths == null) return;
		while (entryPaths.hasMoreElements()) {
			String entry = (String) entryPaths.nextElement();
			int slashIndex = entry.lastIndexOf('/');
			String fileName = slashIndex < 0 ? entry : entry.substring(slashIndex + 1);

			//Check for tld entries
			if (!pathList.contains(entry)) {
				// Any name containing ".tld" matches, not only names ending in it.
				if (fileName.indexOf(".tld") != -1) {
					pathList.add("/" + entry);
				}
			}

			//If recursive, look deeper for tlds
			//descend into entries whose last character is a slash (directories)
			if (recurse && !entry.equals(path)) {
				if ((entry.length() > 0)) {
					// A slash as the last character marks a directory entry, and only those are
					// descended into.
					if (slashIndex == entry.length() - 1) {
						findTlds(entry, recurse, pathList);
					}
				}
			}

		}
	}

	/**
	 * Uses the same lookup order as the other descriptors; a TLD that cannot be found is skipped
	 * without error.
	 */
	private void processListeners(String tldPath) throws Exception {
		TagLibParser parser = new TagLibParser(parserFactory);
		
		URL tld = null;
		if (contentLocation != null) {
			tld = bundle.getEntry(contentLocation + tldPath);
		} else {
			tld = bundle.getEntry(tldPath);
		}
		// fall back to the bundle class path
		if (tld == null) tld = bundle.getResource(tldPath);

		if (tld == null) {
			return;
		}
		
		try {
			InputStream is = tld.openStream();
			try {
				parser.parseTLD(is);
			} finally {
				is.close();
			}
		}
		catch (SAXParseException e) {
			// A malformed TLD is logged at debug level and skipped, so it does not stop the module
			// from loading; I/O errors are not caught here and do abort construction.
			Tr.debug(tc, "Unable to parse tag library in file " + tld.getPath(), e);
			return;
		}

		// A linear scan keeps webAppListeners free of duplicates, with names kept in the order
		// first seen across all TLDs.
		List eventListeners = parser.getEventListeners();
		for (int i = 0; i < eventListeners.size(); i++) {
			boolean found = false;
			String eventListener = (String) eventListeners.get(i);
			for (int j = 0; j < webAppListeners.size(); j++) {
				String webAppListener = (String) webAppListeners.get(j);
				if (webAppListener.equals(eventListener)) found = true;
			}
			if (found == false) webAppListeners.add(eventListener);
		}

	}

}
