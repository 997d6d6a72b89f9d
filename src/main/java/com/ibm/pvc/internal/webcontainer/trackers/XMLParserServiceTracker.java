/*
 * Starts and stops an embedded web container according to whether a SAXParserFactory OSGi service
 * is available. When the first factory arrives, addingService records it and calls
 * startWebcontainer, which builds the HTTP server, SSL, transports, channel providers, session
 * manager, processors, encoding and converter tables, service trackers and service registrations
 * in that order. When the factory in use goes away, removedService calls stopWebcontainer to tear
 * that state down and restarts on another tracked factory if one remains. The lock guards both
 * callbacks, and a non-null sessionManager marks the container as running.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfigMgr;
import com.ibm.pvc.internal.webcontainer.WebContainerConfiguration;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.extension.JSPLiteExtensionFactory;
import com.ibm.pvc.internal.webcontainer.security.SSLConfigMgr;
import com.ibm.pvc.internal.webcontainer.service.SocketConfigServiceImpl;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.pvc.webcontainer.service.SocketConfigService;
import com.ibm.pvc.webcontainer.service.provider.IChannelFrameworkProvider;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.http.HttpTransport;
import com.ibm.ws.jsp.JSPStrBufferFactory;
import com.ibm.ws.jsp.JSPStrBufferImpl;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.http.HttpServer;
import com.ibm.ws.webcontainer.httpsession.SessionContext;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Customizer for a tracker of SAXParserFactory services; whatever addingService returns is the
 * object the tracker keeps and later passes back to removedService.
 */
public class XMLParserServiceTracker implements ServiceTrackerCustomizer {
    private WebContainerActivator activator;
    private BundleContext context;
    private WebContainerConfigMgr config;
    /**
     * Serializes addingService and removedService, which the tracker may call from different
     * threads, so start and stop never overlap.
     */
    private Object lock = new Object();
    /**
     * Factory the running container was started with; removedService compares against it by
     * identity, and initializeTrackers hands it to WebApplicationServiceTracker.
     */
    private SAXParserFactory currentParserFactory = null;

    private HttpServer httpServer;
    /**
     * Acts as the running flag: assigned part way through startWebcontainer and set back to null
     * at the end of stopWebcontainer, so a start that fails before assignment leaves it null and
     * the next added factory retries the start.
     */
    private SessionMgrComponentImpl sessionManager;
    private SSLConfigMgr sslConfigMgr;
    /**
     * Transport settings built in initializeTransports and later shared with
     * SocketConfigServiceImpl; once a plain http transport initializes it no longer holds
     * MAX_KEEP_ALIVE_CONNECTIONS.
     */
    private Properties httpProperties;
    private Properties sslConfig;
    /**
     * Every HttpTransport that initialized without throwing; stopWebcontainer shuts each one down
     * and empties the set.
     */
    private HashSet transports = new HashSet();
    /**
     * Created on first use in initializeChannels and reused for each provider, with SSL settings
     * merged in.
     */
    private Properties channelFwConfig;

    /**
     * These trackers are opened in initializeTrackers and closed and nulled in stopWebcontainer.
     */
    private ServiceTracker webAppServiceTracker;
    private ServiceTracker userAdminTracker;
    private ServiceTracker legacyWebAppServiceTracker;
    private ServiceTracker settingListenerTracker;
    private ServiceTracker extensionFactoryTracker;

    /**
     * Handles from registerServices, unregistered in stopWebcontainer.
     */
    private ServiceRegistration managedServiceReg;
    private ServiceRegistration socketConfigServiceReg;

    protected static TraceComponent tc;

    static {
        // Trace component used by every entry, exit and error call in this class.
        tc = Tr.register(XMLParserServiceTracker.class, WebContainerConstants.TRACE_GROUP,
                WebContainerConstants.MSG_FILE);
    }

    /**
     * Only captures the bundle context and the activator's configuration manager; nothing is
     * started until a parser service is added.
     */
    public XMLParserServiceTracker(WebContainerActivator activator) {
        this.activator = activator;
        context = WebContainerActivator.getBundleContext();
        config = activator.config;
    }

    public Object addingService(ServiceReference reference) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addingService");

        // The service is fetched before taking the lock, for every reference, and is released by
        // the ungetService in removedService.
        SAXParserFactory parserFactory = (SAXParserFactory) context
                .getService(reference);

        synchronized (lock) {
            // Starts only when the container is not running; later factories are tracked but left
            // unused until the current one is removed.
            if (sessionManager == null) {
                try {
                    // Assigned before starting because initializeTrackers passes this field to the
                    // web application tracker.
                    currentParserFactory = parserFactory;
                    startWebcontainer();
                } catch (Throwable t) {
                    Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
                    // Returning null tells the ServiceTracker not to track this reference, so
                    // removedService will not be called for it.
                    return null;
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "addingService");

        // This becomes the tracked object that removedService later receives as its service
        // argument.
        return parserFactory;
    }

    /**
     * Property changes on a parser service are ignored.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "removedService");

        // Same object that addingService returned for this reference.
        SAXParserFactory parserFactory = (SAXParserFactory) service;

        synchronized (lock) {
            // Removing a factory other than the one in use only releases it; the container keeps
            // running.
            if (parserFactory == currentParserFactory) {
                try {
                    // Cleared before the stop so the field stays null if no replacement factory is
                    // found.
                    currentParserFactory = null;
                    // Skips the stop when an earlier start never reached the session manager step.
                    if (sessionManager != null) {
                        stopWebcontainer();
                    }
                    // find another bundle that provides xml parser implementation
                    Object[] parsers = activator.getXmlParserTracker().getServices();
                    if (parsers != null && parsers.length > 0) {
                        // Whichever factory comes first in the array is used; the container is
                        // then rebuilt from scratch around it.
                        currentParserFactory = (SAXParserFactory) parsers[0];
                        startWebcontainer();
                    }
                } catch (Throwable t) {
                    Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
                    FFDCFilter.processException(t, "removedService", "500");
                }
            }
        }
        // Balances the getService call in addingService, whether or not this factory was the
        // current one.
        context.ungetService(reference);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "removedService");
    }

    /**
     * Start order matters: SSL is initialized before transports because https ports are validated
     * through sslConfigMgr, and sslConfig must exist before initializeChannels merges it. Every
     * throwable is caught and logged here, so a failure leaves whatever fields were set before it.
     */
    private void startWebcontainer() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "startWebcontainer");
        try {
            // Create a new HTTP Server
            Integer minthreads = (Integer) config.get(WebContainerConfigMgr.KEY_MINTHREADS);
            Integer maxthreads = (Integer) config.get(WebContainerConfigMgr.KEY_MAXTHREADS);
            // Thread bounds come straight from config, e.g. min 5 and max 50 gives a pool named
            // HttpServer that grows from 5 to 50 threads.
            httpServer = new HttpServer(new ThreadPool("HttpServer", minthreads
                    .intValue(), maxthreads.intValue()));

            // Initialize SSL
            sslConfigMgr = SSLConfigMgr.getInstance();
            sslConfig = sslConfigMgr.initialize();

            // Initialize Transports
            initializeTransports();

            // Initialize Channels and Sessions
            initializeChannels();
            // Closed only after transports and channels, which are its only users in this method.
            sslConfigMgr.close();
            sessionManager = new SessionMgrComponentImpl();
            sessionManager.start((WebContainer) WebContainer
                    .getWebContainer(activator));
            String customSessionCookie = (String) config
                    .get(WebContainerConfigMgr.KEY_SESSIONCOOKIENAME);

            // A null setting leaves the session cookie name at its default.
            if (customSessionCookie != null) {
                SessionContext.setStaticCookieName(customSessionCookie);
            }

            // Initialize Processors
            initializeProcessors();

            // Loads Encoding Configuration
            loadEncodingConfiguration();

            // Loads Converter Configuration
            loadConverterConfiguration();

            // Opened after currentParserFactory is set, so the web application tracker is built
            // with the factory in use.
            initializeTrackers();

            // Register Services
            registerServices();

            // Enables Web container Security
            SecurityContext.setSecurityEnabled(true);
        } catch (Throwable t) {
            Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
            FFDCFilter.processException(t, "startWebcontainer", "500");
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "startWebcontainer");
    }

    /**
     * Expects a completed start: every tracker and registration field is dereferenced without a
     * null check. Trackers are closed and services unregistered first, then transports, the HTTP
     * bundle, the server and the session manager.
     */
    private void stopWebcontainer() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stopWebcontainer");

        webAppServiceTracker.close();
        webAppServiceTracker = null;

        legacyWebAppServiceTracker.close();
        legacyWebAppServiceTracker = null;

        settingListenerTracker.close();
        settingListenerTracker = null;

        extensionFactoryTracker.close();
        extensionFactoryTracker = null;

        userAdminTracker.close();
        userAdminTracker = null;

        socketConfigServiceReg.unregister();
        socketConfigServiceReg = null;

        managedServiceReg.unregister();
        managedServiceReg = null;

        // Each transport is shut down with true and the set cleared, so a later start begins with
        // an empty set.
        if (transports != null) {
            Iterator iter = transports.iterator();
            while (iter.hasNext()) {
                HttpTransport transport = (HttpTransport) iter.next();
                transport.shutdown(true);
            }
            transports.clear();
        }

        // Stops the HTTP bundle that registerServices started, only if it is currently ACTIVE; a
        // BundleException is ignored.
        Bundle bundle = Platform.getBundle("org.eclipse.equinox.http");
        if (bundle != null && bundle.getState() == Bundle.ACTIVE) {
            try {
                bundle.stop();
            } catch (BundleException be) {
            }
        }
        // Nulling sessionManager marks the container stopped, which lets the next addingService
        // start it again.
        httpServer.shutdown();
        sessionManager.stop();
        sessionManager = null;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "stopWebcontainer");
    }

    /**
     * Builds shared HTTP settings from four integer config values, then creates one transport per
     * configured port; each of KEY_HTTPPORT and KEY_HTTPSPORT may hold either a single Integer or
     * an Integer array.
     */
    private void initializeTransports() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initializeTranports");

        // Set the OOTB Transport settings.
        httpProperties = new Properties();
        // Properties values must be strings, so each Integer is converted with toString.
        httpProperties.setProperty(WebContainerConstants.MAX_KEEP_ALIVE_REQUESTS, ((Integer) config
                .get(WebContainerConfigMgr.KEY_MAXKEEPALIVEREQUESTS)).toString());
        httpProperties.setProperty(WebContainerConstants.MAX_KEEP_ALIVE_CONNECTIONS,
                ((Integer) config.get(WebContainerConfigMgr.KEY_MAXKEEPALIVECONNECTIONS))
                        .toString());
        httpProperties.setProperty(WebContainerConstants.CONNECTION_KEEP_ALIVE_TIMEOUT,
                ((Integer) config.get(WebContainerConfigMgr.KEY_MAXKEEPALIVETIMEOUT)).toString());
        httpProperties.setProperty(WebContainerConstants.CONNECTION_IO_TIMEOUT, ((Integer) config
                .get(WebContainerConfigMgr.KEY_HTTPTIMEOUT)).toString());

        Integer[] portArray_http = null;

        // Initialize the OOTB http transport
        if (config.get(WebContainerConfigMgr.KEY_HTTPPORT) != null) {
            if (config.get(WebContainerConfigMgr.KEY_HTTPPORT) instanceof Integer) {
                Integer httpPort = (Integer) config.get(WebContainerConfigMgr.KEY_HTTPPORT);
                portArray_http = new Integer[1];
                portArray_http[0] = httpPort;
            } else {
                // Any value that is neither Integer nor Integer[] throws ClassCastException here,
                // which escapes this method and is caught by startWebcontainer.
                portArray_http = (Integer[]) config.get(WebContainerConfigMgr.KEY_HTTPPORT);
            }
            if (portArray_http != null && portArray_http.length > 0) {
                // Ports are handled one at a time; a failure on one port is logged and the loop
                // moves to the next, e.g. ports 8080 and 8081 give two transports even if a third
                // fails.
                for (int i = 0; i < portArray_http.length; i++) {
                    try {
                        HttpTransport httpTransport = new HttpTransport();
                        httpTransport.setPort(portArray_http[i].toString());
                        httpTransport.initialize(httpServer, httpProperties,
                                null);
                        transports.add(httpTransport);
                        // Removal follows a successful initialize, so if port 8080 throws during
                        // initialize, port 8081 still receives the keep-alive connection limit.
                        if (httpTransport != null) {
                            // Only the first initialized transport receives
                            // the MaxKeepAliveConnections setting.
                            httpProperties.remove(WebContainerConstants.MAX_KEEP_ALIVE_CONNECTIONS);
                        }
                    } catch (Throwable t) {
                        Tr.error(tc, "ERROR_INITIALIZING_TRANSPORT", t);
                    }
                }
            }
        }
        // Initialize the OOTB https transport
        if (config.get(WebContainerConfigMgr.KEY_HTTPSPORT) != null) {
            // The array variable is reused for https ports.
            portArray_http = null;
            if (config.get(WebContainerConfigMgr.KEY_HTTPSPORT) instanceof Integer) {
                Integer httpsPort = (Integer) config.get(WebContainerConfigMgr.KEY_HTTPSPORT);
                portArray_http = new Integer[1];
                portArray_http[0] = httpsPort;
            } else {
                portArray_http = (Integer[]) config.get(WebContainerConfigMgr.KEY_HTTPSPORT);
            }
            if (portArray_http != null && portArray_http.length > 0) {
                for (int i = 0; i < portArray_http.length; i++) {
                    try {
                        // validate returns the SSL settings for this port; a null or empty result
                        // is treated as invalid, and the thrown Exception routes into the catch so
                        // only this port is skipped.
                        Properties httpsProperties = sslConfigMgr
                                .validate(portArray_http[i].toString());
                        if (httpsProperties == null || httpsProperties.isEmpty()) {
                            Tr.error(tc, "ERROR_INVALID_SSL_CONFIG");
                            throw new Exception();
                        }
                        HttpTransport httpsTransport = new HttpTransport();
                        httpsTransport.setPort(portArray_http[i].toString());
                        // Uses the same shared httpProperties, which by now lack
                        // MAX_KEEP_ALIVE_CONNECTIONS if any http transport initialized.
                        httpsTransport.initialize(httpServer, httpProperties,
                                httpsProperties);
                        transports.add(httpsTransport);
                    } catch (Throwable t) {
                        Tr.error(tc, "ERROR_INITIALIZING_TRANSPORT", t);
                    }
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "initializeTranports");

    }

    /**
     * Looks up the channel framework extension point and, for each provider element, instantiates
     * its class and initializes it with the shared channel configuration. A missing registry,
     * point or extension list returns quietly.
     */
    private void initializeChannels() {
        try {
            IExtensionRegistry registry = Platform.getExtensionRegistry();

            if (registry == null) {
                return;
            }

            IExtensionPoint point = registry.getExtensionPoint(WebContainerConstants.CHFWPROVIDER_EXTENSION_ID);

            if (point == null) {
                return;
            }

            IExtension[] extensions = point.getExtensions();

            if (extensions == null) {
                return;
            }

            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] els = extensions[i].getConfigurationElements();
                for (int j = 0; j < els.length; j++) {
                    // Configuration elements with any other name are ignored.
                    if ("provider".equals(els[j].getName())) {
                        IChannelFrameworkProvider provider = (IChannelFrameworkProvider) els[j]
                                .createExecutableExtension("class");
                        // The file is read once; if the system property is unset or loading fails,
                        // the empty Properties created here is used.
                        if (channelFwConfig == null) {
                            channelFwConfig = new Properties();
                            // Load Channel Framework configuration file.
                            String path = System.getProperty(WebContainerConstants.CHANNELFW_CONFIG_FILE_PROPERTY);
                            if (path != null) {
                                try {
                                    channelFwConfig = WebContainerUtil.loadConfigFile(path);
                                } catch (Throwable t) {
                                    Tr.error(tc, "ERROR_LOADING_CHANNELFW_CONFIG_FILE", t);
                                }
                            }
                        }
                        // SSL settings are merged on each pass; putAll overwrites equal keys, so
                        // repeated merging gives the same result.
                        if (sslConfig != null && !sslConfig.isEmpty())
                            channelFwConfig.putAll(sslConfig);

                        if (provider != null) {
                            // Each provider found is set on WebContainer and initialized with the
                            // same configuration.
                            WebContainer.setChannelFwProvider(provider);
                            provider.initChannelFramework(channelFwConfig);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable stops the scan, so providers after the failing one are not
            // initialized.
            Tr.error(tc, "ERROR_INITIALIZING_CHANNEL", t);
            FFDCFilter.processException(t, "initializeChannels", "500");
        }
    }

    /**
     * Registers the JSP extension factory and string buffer class, then starts the portlet
     * container bundle when it is installed.
     */
    private void initializeProcessors() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initializeProcessors");

        try {
            JSPLiteExtensionFactory jspExtensionFactory = new JSPLiteExtensionFactory();
            WebContainer.addExtensionFactory(jspExtensionFactory);
            JSPStrBufferFactory.set(JSPStrBufferImpl.class);

            // Start the portlet container bundle if it is installed
            Bundle portletContainerBundle = Platform
                    .getBundle(WebContainerConstants.PORTLETCONTAINER_ID);
            if (portletContainerBundle == null) {
                // Absence of the portlet container bundle is normal and leaves the JSP setup above
                // in place.
                return;
            }
            BundleManager.start(portletContainerBundle.getSymbolicName());

        } catch (Throwable t) {
            Tr.error(tc, "ERROR_INITIALIZING_EXT_PROCESSOR", t);
            FFDCFilter.processException(t, "initializeProcessors", "500");
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initializeProcessors");
    }

    /**
     * Opens one tracker each for extension factories, web applications, HTTP setting listeners and
     * UserAdmin; opening calls each customizer for services already registered.
     */
    private void initializeTrackers() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initializeTrackers");

        // Initialize the Extension Factory Tracker
        ExtensionFactoryTracker extensionFactoryTrackerCustomizer = new ExtensionFactoryTracker(
                WebContainerActivator.context);
        extensionFactoryTracker = new ServiceTracker(
                context,
                ExtensionFactory.class.getName(), extensionFactoryTrackerCustomizer);
        extensionFactoryTracker.open();

        // Initialize the Web Application Tracker
        WebApplicationServiceTracker webAppServiceTrackerCustomizer = new WebApplicationServiceTracker(
                activator, currentParserFactory);
        // One customizer serves both the current and legacy web application interface names, so
        // applications registered under either are handled by the same object.
        webAppServiceTracker = new ServiceTracker(context,
                "org.osgi.service.webapplication.WebApplication",
                webAppServiceTrackerCustomizer);
        webAppServiceTracker.open();
        legacyWebAppServiceTracker = new ServiceTracker(context,
                "com.ibm.osg.webapp.WebApplicationService",
                webAppServiceTrackerCustomizer);
        legacyWebAppServiceTracker.open();

        // Initialize the Web Container Http Setting Tracker
        settingListenerTracker = new ServiceTracker(
                context,
                HttpSettingListener.class.getName(), new HttpSettingListenerTracker(
                        activator));
        settingListenerTracker.open();

        // Initialize the UserAdminService Tracker
        userAdminTracker = new ServiceTracker(context,
                UserAdmin.class.getName(),
                new UserAdminServiceTracker(context));
        userAdminTracker.open();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initializeTrackers");
    }

    /**
     * Registers the configuration manager itself as a ManagedService and a socket configuration
     * service that shares httpServer and httpProperties, then starts the HTTP bundle.
     */
    private void registerServices() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerServices");

        // Register the Managed Service to allow modification of the Web
        // Container Configuration.
        managedServiceReg = context
                .registerService(
                        ManagedService.class.getName(),
                        config, config.getProperties());

        // Register the Socket Config Service to allow the modification of the
        // Socket (transport) configuration.
        Hashtable regProperties = new Hashtable(7);
        regProperties.put(Constants.SERVICE_VENDOR, "IBM");
        regProperties.put(Constants.SERVICE_DESCRIPTION,
                "Socket Configuration Service for Web Container - IBM Implementation");

        regProperties.put(
                Constants.SERVICE_PID,
                SocketConfigService.class.getName());
        SocketConfigServiceImpl socketConfigService = new SocketConfigServiceImpl(
                httpServer, httpProperties);
        socketConfigServiceReg = context
                .registerService(
                        SocketConfigService.class.getName(),
                        socketConfigService, regProperties);
        try {
            // A BundleException is ignored so the container still counts as started;
            // stopWebcontainer stops this bundle again.
            BundleManager.start("org.eclipse.equinox.http");
        } catch (BundleException e) {
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerServices");
    }

    /**
     * Loads locale encoding properties from the file named by a system property, falling back to
     * the file bundled with this bundle when the property is unset, loading fails or the file is
     * empty.
     */
    private void loadEncodingConfiguration() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "loadEncodingConfiguration");

        Properties encodingProps = new Properties();
        // Load Encoding Configuration File
        String path = System
                .getProperty(WebContainerConstants.ENCODING_CONFIG_FILE_PROPERTY);
        if (path != null) {
            try {
                // On failure encodingProps stays the empty Properties created above, which
                // triggers the fallback below.
                encodingProps = WebContainerUtil.loadConfigFile(path);
            } catch (Throwable t) {
                Tr.error(tc, "ERROR_LOADING_ENCODING_CONFIG_FILE", t);
                FFDCFilter.processException(t, "loadEncodingConfiguration",
                        "500");
            }
        }
        if (encodingProps.isEmpty()) {
            try {
                Bundle bundle = context.getBundle();
                // Try getResource first and fall back to getEntry
                URL url = bundle
                        .getResource(WebContainerConstants.ENCODING_CONFIG_FILE);
                // getResource searches through the bundle's class loader, while getEntry reads
                // only the bundle's own entries; if both return null, openStream throws and the
                // error is logged.
                if (url == null)
                    url = bundle
                            .getEntry(WebContainerConstants.ENCODING_CONFIG_FILE);
                InputStream is = url.openStream();
                encodingProps.load(is);
                is.close();
            } catch (Throwable t) {
                Tr.error(tc, "ERROR_CONFIGURING_WEBCONTAINER", t);
                FFDCFilter.processException(t, "loadEncodingConfiguration",
                        "500");
            }
        }
        // Set even when both sources failed, in which case the table is empty.
        WebContainerConfiguration.setLocaleProps(encodingProps);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "loadEncodingConfiguration");

    }

    /**
     * Same lookup as loadEncodingConfiguration, applied to the converter properties: system
     * property path first, then the bundled file.
     */
    private void loadConverterConfiguration() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "loadEncodingConfiguration");

        Properties converterProps = new Properties();
        // Load Converter Configuration File
        String path = System
                .getProperty(WebContainerConstants.CONVERTER_CONFIG_FILE_PROPERTY);
        if (path != null) {
            try {
                // On failure converterProps stays empty, which triggers the fallback below.
                converterProps = WebContainerUtil.loadConfigFile(path);
            } catch (Throwable t) {
                Tr.error(tc, "ERROR_LOADING_ENCODING_CONFIG_FILE", t);
                FFDCFilter.processException(t, "loadConverterConfiguration",
                        "500");
            }
        }
        if (converterProps.isEmpty()) {
            try {
                Bundle bundle = context.getBundle();
                // Try getResource first and fall back to getEntry
                URL url = bundle
                        .getResource(WebContainerConstants.CONVERTER_CONFIG_FILE);
                // getEntry is used only when getResource finds nothing; a null from both ends in
                // the catch below.
                if (url == null)
                    url = bundle
                            .getEntry(WebContainerConstants.CONVERTER_CONFIG_FILE);
                InputStream is = url.openStream();
                converterProps.load(is);
                is.close();
            } catch (Throwable t) {
                Tr.error(tc, "ERROR_CONFIGURING_WEBCONTAINER", t);
                FFDCFilter.processException(t, "loadConverterConfiguration",
                        "500");
            }
        }
        // Set even when both sources failed, in which case the table is empty.
        WebContainerConfiguration.setConverterProps(converterProps);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "loadEncodingConfiguration");

    }
}
