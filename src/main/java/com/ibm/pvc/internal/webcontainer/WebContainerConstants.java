/*
 * Gathers the fixed strings the web container shares: extension-point ids with the element and
 * attribute names read from them, configuration and SSL property keys, default configuration-file
 * and archive directory paths, cookie and token names, and a default TLS protocol with its cipher
 * list. The class holds only public static final fields and no logic. The String fields are
 * compile-time constants, so a changed value reaches other classes only after they are recompiled.
 */
package com.ibm.pvc.internal.webcontainer;

/**
 * Constants class for the Web Container.
 */

public class WebContainerConstants {


	public static final String WEBCONTAINER_PID = "com.ibm.pvc.webcontainer";
	public static final String WEBCONTAINER_NAME = "Lotus Expeditor Web Container";
	public static final String WEBCONTAINER_ACCEPTOR_ID="com.ibm.ws.runtime.WebContainerImpl";
	public static final String PORTLETCONTAINER_ID="com.ibm.rcp.portletcontainer";
	public static final String WEBCONTAINER_EXTENSION_ID = "com.ibm.pvc.webcontainer.application";
	public static final String PARAM_CONTEXT_ROOT = "contextRoot";
	public static final String PARAM_CONTENT_LOCATION = "contentLocation";
	public static final String PARAM_PORTLET_OPTIONS = "portletOptions";
	/**
	 * Each extension id is followed by the element that carries an implementation class and the
	 * attribute naming it; both attribute constants have the same value, class.
	 */
	public static final String AUTHENGINE_EXTENSION_ID = "com.ibm.pvc.webcontainer.authengine";
	public static final String AUTHENGINE_ELEMENT = "authEngine";
	public static final String AUTHENGINE_ATTRIBUTE = "class";
	public static final String JSPCOMPILER_EXTENSION_ID = "com.ibm.pvc.webcontainer.jspcompiler";
	public static final String JSPCOMPILER_ELEMENT = "jspCompiler";
	public static final String JSPCOMPILER_ATTRIBUTE = "class";
	public static final String CHFWPROVIDER_EXTENSION_ID="com.ibm.rcp.channelframework.provider";
	/**
	 * TRACE_GROUP and MSG_FILE are passed together to Tr.register by
	 * BundleDefaultExtensionProcessor; MSG_FILE is a dotted name, not a file path.
	 */
	public static final String TRACE_GROUP = "Web Container";
	public static final String MSG_FILE = "com.ibm.pvc.webcontainer.resources.messages";
	/**
	 * Only the key strings are fixed here; the values and their units come from wherever these
	 * keys are read.
	 */
	public static final String MAX_KEEP_ALIVE_REQUESTS = "MaxKeepAliveRequests";
	public static final String MAX_KEEP_ALIVE_CONNECTIONS = "MaxKeepAliveConnections";
	public static final String CONNECTION_KEEP_ALIVE_TIMEOUT = "ConnectionKeepAliveTimeout";
	public static final String CONNECTION_IO_TIMEOUT = "ConnectionIOTimeout";
	public static final String SSL_CONFIG_FILE = "webcontainer.properties";
	public static final String SSL_CONFIG_FILE_HEADER = "Web Container SSL configuration properties"; 
	public static final String SSL_CONFIG_FILE_PROPERTY = "com.ibm.pvc.webcontainer.ssl.configfile";
	public static final String SSL_ENABLED = "sslEnabled";
	public static final String KEY_STORE = "com.ibm.ssl.keyStore";
	public static final String KEY_STORE_PASSWORD = "com.ibm.ssl.keyStorePassword";
	public static final String KEY_STORE_TYPE = "com.ibm.ssl.keyStoreType";
	public static final String TRUST_STORE = "com.ibm.ssl.trustStore";
	public static final String TRUST_STORE_PASSWORD = "com.ibm.ssl.trustStorePassword";
	public static final String TRUST_STORE_TYPE = "com.ibm.ssl.trustStoreType";
	public static final String PROTOCOL = "com.ibm.ssl.protocol";
	public static final String CLIENT_AUTHENTICATION = "com.ibm.ssl.clientAuthentication";
	/**
	 * Each *_CONFIG_FILE is a default path under META-INF, paired with a separate
	 * *_CONFIG_FILE_PROPERTY key; the virtual host and channel framework entries have a key but no
	 * default path here.
	 */
	public static final String MIMEMAP_CONFIG_FILE = "META-INF/mimemap.properties";
	public static final String MIMEMAP_CONFIG_FILE_PROPERTY = "com.ibm.pvc.webcontainer.mimemap.configfile";
	public static final String ENCODING_CONFIG_FILE = "META-INF/encoding.properties";
	public static final String ENCODING_CONFIG_FILE_PROPERTY = "com.ibm.pvc.webcontainer.encoding.configfile";
	public static final String CONVERTER_CONFIG_FILE = "META-INF/converter.properties";
	public static final String CONVERTER_CONFIG_FILE_PROPERTY = "com.ibm.pvc.webcontainer.converters.configfile";
	public static final String VHOST_CONFIG_FILE_PROPERTY = "com.ibm.pvc.webcontainer.vhost.configfile";
	public static final String CHANNELFW_CONFIG_FILE_PROPERTY = "com.ibm.rcp.channelframework.configfile";
	public static final String AUTO_CACHECONTROL = "com.ibm.pvc.webcontainer.autoCacheControl";
	public static final String CACHERESPONSE_DIRECTIVE = "com.ibm.pvc.webcontainer.cacheResponseDirective";
	/**
	 * These directory names end with a slash, and WEB_CLASSES_DIR repeats WEB_INF_DIR as its
	 * prefix, so changing one means changing the other.
	 */
	public static final String META_INF_DIR = "META-INF/";
	public static final String WEB_INF_DIR = "WEB-INF/";
	public static final String WEB_CLASSES_DIR = "WEB-INF/classes/";
	public static final String AUTO_RESPONSE_ENCODING = "autoResponseEncoding";
	public static final String AUTO_REQUEST_ENCODING = "autoRequestEncoding";
	public static final String TRANSPORT_SECURITY_ENABLED = "transportSecurityEnabled";
	public static final String FILE_SERVING_ENABLED = "fileServingEnabled";
	public static final String SSO_ENABLED = "com.ibm.pvc.webcontainer.ssoEnabled";
	public static final String COOKIE_PATH = "com.ibm.pvc.webcontainer.sso.cookiePath";
	public static final String COOKIE_DOMAIN = "com.ibm.pvc.webcontainer.sso.cookieDomain";
	public static final String LTPA_TOKEN = "LtpaToken";
	public static final String SESSION_TOKEN_DELIMITER = "[#AV96XX?]";

	/**
	 * A generic JSSE protocol name rather than a single TLS version.
	 */
	public static final String DEFAULT_PROTOCOL = "TLS";
	/**
	 * Six standard JSSE suite names, all AES-GCM with ephemeral ECDHE or DHE key exchange; as an
	 * array, only the reference is final.
	 */
	public static final String[] DEFAULT_CIPHERS = {
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"};

}
