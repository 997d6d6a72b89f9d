/*
 * Builds and keeps the web container's settings as a Hashtable keyed by names such as http.port.
 * It starts from built-in defaults, overlays JVM system properties at construction, and later
 * overlays dictionaries that OSGi ConfigurationAdmin delivers through updated. Both paths run the
 * merged table through validate, which range-checks ports, replaces port 0 (alone or inside a port
 * list) with a free port found by binding a throwaway ServerSocket, and only logs problems with
 * the thread and keep-alive settings. Once any system property has been accepted, later
 * ConfigurationAdmin data is ignored; otherwise a changed configuration is stored and the
 * activator's XML parser tracker is closed and reopened.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * As a ManagedService it receives configuration dictionaries through updated; a null dictionary is
 * ignored, so config keeps the defaults and system property values set at construction.
 */
public class WebContainerConfigMgr implements ManagedService {
	protected static TraceComponent tc =
		Tr.register(
			WebContainerConfigMgr.class,
			WebContainerConstants.TRACE_GROUP,
			WebContainerConstants.MSG_FILE);
	/**
	 * Only used by updated, to close and reopen its xmlParserTracker after a configuration change.
	 */
	private WebContainerActivator activator;
	/**
	 * Effective configuration read by get and getProperties; values are Integer, Integer[] for
	 * port lists, or String, and updated replaces the table as a whole rather than editing it.
	 */
	private Hashtable config;
	// The data of the last update, arrays as lists: the same data handed in again is no change.
	private Hashtable lastUpdate;
	// This flag indicates whether or not at least one property was set by a system property.
	private boolean useEnvironment = false;
	// Static Environment Variable Keys
	protected static final String ENV_KEY_HTTPPORT = "com.ibm.pvc.webcontainer.port";
	protected static final String ENV_KEY_HTTPSPORT = "com.ibm.pvc.webcontainer.port.secure";
	protected static final String ENV_KEY_HTTPTIMEOUT = "com.ibm.pvc.webcontainer.http.timeout";
	protected static final String ENV_KEY_HTTPADDRESS = "com.ibm.pvc.webcontainer.http.address";
	
	protected static final String ENV_KEY_MINTHREADS = "com.ibm.pvc.webcontainer.http.minThreads";
	protected static final String ENV_KEY_MAXTHREADS = "com.ibm.pvc.webcontainer.http.maxThreads";
	protected static final String ENV_KEY_MAXKEEPALIVECONNECTIONS = "com.ibm.pvc.webcontainer.http.maxKeepAliveConnections";
	protected static final String ENV_KEY_MAXKEEPALIVEREQUESTS = "com.ibm.pvc.webcontainer.http.maxKeepAliveRequests";
	protected static final String ENV_KEY_MAXKEEPALIVETIMEOUT = "com.ibm.pvc.webcontainer.http.maxKeepAliveTimeout";
	protected static final String ENV_KEY_SESSIONCOOKIENAME = "com.ibm.pvc.webcontainer.http.sessionCookieName";
	protected static final String ENV_KEY_SESSIONGLOBALTIMEOUT = "com.ibm.pvc.webcontainer.http.sessionGlobalTimeout";
	
	// Static Attribute Keys
	public static final String KEY_HTTPPORT = "http.port";
	public static final String KEY_HTTPSPORT = "https.port";
	public static final String KEY_HTTPTIMEOUT = "http.timeout";
	public static final String KEY_HTTPADDRESS = "http.address";
	
	public static final String KEY_MINTHREADS = "http.minThreads";
	public static final String KEY_MAXTHREADS = "http.maxThreads";
	public static final String KEY_MAXKEEPALIVECONNECTIONS = "http.maxKeepAliveConnections";
	public static final String KEY_MAXKEEPALIVEREQUESTS = "http.maxKeepAliveRequests";
	public static final String KEY_MAXKEEPALIVETIMEOUT = "http.maxKeepAliveTimeout";
	public static final String KEY_SESSIONCOOKIENAME = "http.sessionCookieName";
	public static final String KEY_SESSIONGLOBALTIMEOUT = "http.sessionGlobalTimeout";

	/**
	 * Starting values for every configuration; it has no port and no session entries, so http.port
	 * comes only from the constructor's forced 0 or a supplied value, and https.port stays absent
	 * unless supplied.
	 */
	private static final Hashtable DEFAULTS = new Hashtable();
	static{
		DEFAULTS.put("service.vendor", "IBM");
		DEFAULTS.put("service.pid", "com.ibm.pvc.webcontainer");
		
		DEFAULTS.put(KEY_HTTPTIMEOUT, new Integer(60000));
		DEFAULTS.put(KEY_HTTPADDRESS, "localhost");
		
		final Integer minThreads = new Integer(4);
		final Integer maxThreads = new Integer(20);
		final Integer maxKeepAliveConnections = new Integer(20);
		final Integer maxKeepAliveRequests = new Integer(50);
		//default max Keep-Alive timeout is 20 seconds
		final Integer maxKeepAliveTimeout = new Integer(20 * 1000);

		DEFAULTS.put(KEY_MINTHREADS, minThreads);
		DEFAULTS.put(KEY_MAXTHREADS, maxThreads);
		DEFAULTS.put(KEY_MAXKEEPALIVECONNECTIONS, maxKeepAliveConnections);
		DEFAULTS.put(KEY_MAXKEEPALIVEREQUESTS, maxKeepAliveRequests);
		DEFAULTS.put(KEY_MAXKEEPALIVETIMEOUT, maxKeepAliveTimeout);

	}
	public WebContainerConfigMgr(WebContainerActivator activator) {
		super();
		this.activator = activator;

		// Collects each set ENV_KEY system property under its short KEY_ name; every value is
		// still a string here and is typed in the loop below.
		Properties envProperties = new Properties();
		if ( System.getProperty(ENV_KEY_HTTPPORT) != null )
			envProperties.setProperty(KEY_HTTPPORT,System.getProperty(ENV_KEY_HTTPPORT));
		if ( System.getProperty(ENV_KEY_HTTPSPORT) != null )
			envProperties.setProperty(KEY_HTTPSPORT,System.getProperty(ENV_KEY_HTTPSPORT));
		if ( System.getProperty(ENV_KEY_HTTPTIMEOUT) != null )
			envProperties.setProperty(KEY_HTTPTIMEOUT,System.getProperty(ENV_KEY_HTTPTIMEOUT));
		if ( System.getProperty(ENV_KEY_HTTPADDRESS) != null )
			envProperties.setProperty(KEY_HTTPADDRESS,System.getProperty(ENV_KEY_HTTPADDRESS));
		
		if ( System.getProperty(ENV_KEY_MINTHREADS) != null)
			envProperties.setProperty(KEY_MINTHREADS,System.getProperty(ENV_KEY_MINTHREADS));
		if ( System.getProperty(ENV_KEY_MAXTHREADS) != null)
			envProperties.setProperty(KEY_MAXTHREADS,System.getProperty(ENV_KEY_MAXTHREADS));
		if ( System.getProperty(ENV_KEY_MAXKEEPALIVECONNECTIONS) != null)
			envProperties.setProperty(KEY_MAXKEEPALIVECONNECTIONS,System.getProperty(ENV_KEY_MAXKEEPALIVECONNECTIONS));
		if ( System.getProperty(ENV_KEY_MAXKEEPALIVEREQUESTS) != null)
			envProperties.setProperty(KEY_MAXKEEPALIVEREQUESTS,System.getProperty(ENV_KEY_MAXKEEPALIVEREQUESTS));
		if ( System.getProperty(ENV_KEY_MAXKEEPALIVETIMEOUT) != null)
			envProperties.setProperty(KEY_MAXKEEPALIVETIMEOUT,System.getProperty(ENV_KEY_MAXKEEPALIVETIMEOUT));
		if ( System.getProperty(ENV_KEY_SESSIONCOOKIENAME) != null)
			envProperties.setProperty(KEY_SESSIONCOOKIENAME,System.getProperty(ENV_KEY_SESSIONCOOKIENAME));
		if ( System.getProperty(ENV_KEY_SESSIONGLOBALTIMEOUT) != null)
			envProperties.setProperty(KEY_SESSIONGLOBALTIMEOUT,System.getProperty(ENV_KEY_SESSIONGLOBALTIMEOUT));

		// A copy, so entries added or changed here never alter DEFAULTS.
		Hashtable envConfig = new Hashtable(DEFAULTS);
		// With neither port given, http.port is forced to 0, which validate later turns into a
		// free port. It goes straight into the config, so it does not count as a system property.
		if( envProperties.getProperty(KEY_HTTPPORT) == null &&
		    envProperties.getProperty(KEY_HTTPSPORT) == null )
			envConfig.put(KEY_HTTPPORT,new Integer(0));
		// Ports accept one number or a list, the six numeric settings must parse as integers, and
		// the rest (the two session settings) stay strings; a value that fails parsing is logged
		// and skipped, leaving the default if one exists.
		Iterator propertyIter = envProperties.entrySet().iterator();
		while( propertyIter.hasNext() ) {
			Map.Entry entry = (Map.Entry) propertyIter.next();
			String propertyKey = (String) entry.getKey();
			String propertyVal = (String) entry.getValue();
			if( propertyKey == null ) continue;
			if( propertyKey.equalsIgnoreCase(KEY_HTTPPORT) || propertyKey.equalsIgnoreCase(KEY_HTTPSPORT)) {
				try {
					//try to store a single port
					envConfig.put(propertyKey, new Integer(propertyVal));
					// Any accepted property makes updated ignore ConfigurationAdmin data for the
					// life of this object.
					useEnvironment = true;
				} catch( NumberFormatException e1 ) {
                    //Not a number so has to be a list; parse it into an array of port values
					Integer[] portArray = getList(propertyVal);
					// Example: "[8080,8443]" becomes {8080, 8443}, while "80x" or "[]" yields null
					// and is only logged; since http.port was given, the forced 0 was not applied
					// either, so http.port ends up absent.
					if (portArray != null) {
						envConfig.put(propertyKey,portArray);
						useEnvironment = true;
					} else {
                        Tr.info(tc, "ERROR_INVALID_CONFIG_PROPERTY", propertyKey);
					}
				}
			}else if( propertyKey.equalsIgnoreCase(KEY_HTTPTIMEOUT) ||
					  propertyKey.equalsIgnoreCase(KEY_MINTHREADS) ||
					  propertyKey.equalsIgnoreCase(KEY_MAXTHREADS) ||
					  propertyKey.equalsIgnoreCase(KEY_MAXKEEPALIVECONNECTIONS) ||
					  propertyKey.equalsIgnoreCase(KEY_MAXKEEPALIVEREQUESTS) ||
					  propertyKey.equalsIgnoreCase(KEY_MAXKEEPALIVETIMEOUT) ) {
				try {
					envConfig.put(propertyKey, new Integer(propertyVal));
					useEnvironment = true;
				} catch( NumberFormatException e2 ) {
                   Tr.info(tc, "ERROR_INVALID_CONFIG_PROPERTY", propertyKey);
				}
			} else {
				// The session cookie name and session global timeout land here as strings;
				// validate does not check them.
				envConfig.put(propertyKey, propertyVal);
				useEnvironment = true;
			}
		}
		// Validated before assignment, so port 0 is already resolved when config first becomes
		// visible.
		validate(envConfig);
		config = envConfig;
	}

	/**
	 * A fresh copy each call, so callers cannot replace entries of config through it; array values
	 * are shared, not copied.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.putAll(config);
		return properties;
	}
	public Object get(String key) {
		return config.get(key);
	}
	//Parse a string port list of the format [port1,port2,port3] into an array of port values;
	//null when it holds no port or an entry is not a number
	public Integer[] getList(String ports) {
		StringTokenizer tokens = new StringTokenizer(ports,"[,]");
		Integer[] portArray;
		int noOfPorts = tokens.countTokens();
		if (noOfPorts > 0 ) {
			portArray = new Integer[noOfPorts];
		} else {
			return null;
		}
		int i = 0;
		while(tokens.hasMoreTokens()){
			String port = tokens.nextToken();
			try {
				portArray[i] = new Integer(port);
			} catch (NumberFormatException e) {
				return null;
			}
			i++;
		}
		return portArray;
	}
	/**
	 * Edits newConfig in place: an out-of-range port, or a list holding one, removes that key, and
	 * each 0 becomes a free port, written into the table for a single value and into the same
	 * array object for a list. The remaining settings are only checked and logged, never
	 * corrected.
	 */
	private static void validate(Hashtable newConfig) {
		
		Integer intval = null;
		Integer[] portArray = (Integer[]) null;
		
		// A port list is stored as Integer[], so the Integer cast fails and the value is read as
		// an array instead.
		try {
			intval = (Integer) newConfig.get(KEY_HTTPPORT);
		} catch (java.lang.ClassCastException cce) {
			intval = null;
            portArray = (Integer[]) newConfig.get(KEY_HTTPPORT);
		}
		if (intval != null) {
			   if( intval.intValue() < 0 || intval.intValue() > 65535) {
				newConfig.remove(KEY_HTTPPORT);
                Tr.debug(tc, KEY_HTTPPORT+" must be in the range 0 to 65535");
			} else
			//if user set http.port=0 in config dictionary, then dynamically find an open port
			if (intval.intValue() == 0){
				Integer port;
				try {
					// Binding port 0 lets the operating system pick a free port; the socket is
					// closed at once, keeping only the number. On failure 0 is kept.
					ServerSocket server = new ServerSocket( 0 );
					port = new Integer(server.getLocalPort());
					server.close();
				} catch( IOException e ) {
					Tr.error(tc, "ERROR_INVALID_PORT");
					port = new Integer(0);
				}
                if( tc.isDebugEnabled() )
                    Tr.debug(tc, "HTTP Port configured to "+port);
                
				newConfig.put(KEY_HTTPPORT,port);
			}
		} else if (portArray != null && portArray.length > 0) {
			// Example: {0, 70000} has index 0 replaced in the array, then 70000 removes http.port
			// from the table entirely, and the loop still runs to the end.
			for (int i = 0; i < portArray.length; i++) {
				intval = portArray[i];
				if( intval.intValue() < 0 || intval.intValue() > 65535) {
					newConfig.remove(KEY_HTTPPORT);
                    Tr.debug(tc, KEY_HTTPPORT+" must be in the range 0 to 65535");
				} else
					//if user set http.port=0 in config dictionary, then dynamically find an open port
					if (intval.intValue() == 0){
						Integer port;
						try { 
							ServerSocket server = new ServerSocket( 0 );
							port = new Integer(server.getLocalPort());
							server.close();
						} catch( IOException e ) {
							Tr.error(tc, "ERROR_INVALID_PORT");
							port = new Integer(0);
						}
						// Written back into the array itself, which updated's newConfig shares
						// with the incoming dictionary.
						portArray[i] = port;
					}
			}
		}
		// Reset so an http.port list is not taken for the HTTPS value when https.port is absent
		// and the Integer cast below yields null.
		portArray = (Integer[]) null;
		try {
			intval = (Integer) newConfig.get(KEY_HTTPSPORT);
		} catch (java.lang.ClassCastException cce) {
			intval = null;
			portArray = (Integer[]) newConfig.get(KEY_HTTPSPORT);
		}
		// Same rules as for http.port, applied to the HTTPS key.
		if (intval != null) {
			if( intval.intValue() < 0 || intval.intValue() > 65535) {
				newConfig.remove(KEY_HTTPSPORT);
                Tr.info(tc, KEY_HTTPSPORT+" must be in the range 0 to 65535");
			} else
			//if user set https.port=0 in config dictionary, then dynamically find an open port
			if (intval.intValue() == 0){
				Integer port;
				try {
					ServerSocket server = new ServerSocket( 0 );
					port = new Integer(server.getLocalPort());
					server.close();
				} catch( IOException e ) {
					Tr.error(tc, "ERROR_INVALID_PORT");
					port = new Integer(0);
				}
                if( tc.isDebugEnabled() )
                    Tr.info(tc, "HTTPS Port configured to "+port);
				newConfig.put(KEY_HTTPSPORT,port);
			}
		} else if (portArray != null && portArray.length > 0) {
			for (int i = 0; i < portArray.length; i++) {
				intval = portArray[i];
				if( intval.intValue() < 0 || intval.intValue() > 65535) {
					newConfig.remove(KEY_HTTPSPORT);
					Tr.info(tc, KEY_HTTPSPORT+" must be in the range 0 to 65535");
				} else
					//if user set https.port=0 in config dictionary, then dynamically find an open port
					if (intval.intValue() == 0){
						Integer port;
						try { 
							ServerSocket server = new ServerSocket( 0 );
							port = new Integer(server.getLocalPort());
							server.close();
						} catch( IOException e ) {
							Tr.error(tc, "ERROR_INVALID_PORT");
							port = new Integer(0);
						}
						portArray[i] = port;
					}
			}
		}
			
		// From here on nothing is removed or fixed; a missing or negative value is logged and
		// stays as it is.
		intval = (Integer) newConfig.get(KEY_HTTPTIMEOUT);
		if( intval == null || intval.intValue() < 0 ) {
			Tr.info(tc, KEY_HTTPTIMEOUT+" must be greater than 0");
		}
		
		intval = (Integer) newConfig.get(KEY_MINTHREADS);
		// Example: minThreads 64 or maxThreads 1 is logged but kept in newConfig.
		if ( intval == null || intval.intValue() < 0 || intval.intValue() > 63) {
			Tr.info(tc, KEY_MINTHREADS+" must be in the range 0 to 63");
		}
		
		intval = (Integer) newConfig.get(KEY_MAXTHREADS);
		if ( intval == null || intval.intValue() <= 1 || intval.intValue() > 63) {
			Tr.info(tc, KEY_MAXTHREADS+" must be in the range 2 to 63");
		}
			
		// The keep-alive settings are checked only for presence, with no range test.
		intval = (Integer) newConfig.get(KEY_MAXKEEPALIVECONNECTIONS);
		if ( intval == null ) {
			Tr.info(tc, KEY_MAXKEEPALIVECONNECTIONS+" must be greater than 0");
		}
		
		intval = (Integer) newConfig.get(KEY_MAXKEEPALIVEREQUESTS);
		if ( intval == null ) {
			Tr.info(tc, KEY_MAXKEEPALIVEREQUESTS+" must be greater than 0");
		}
		
		intval = (Integer) newConfig.get(KEY_MAXKEEPALIVETIMEOUT);
		if ( intval == null ) {
			Tr.info(tc, KEY_MAXKEEPALIVETIMEOUT+" must be greater than 0");
		}		
	}
	/**
	 * Entries in the dictionary overwrite those in a copy of config, so keys it omits keep their
	 * current values.
	 */
	public void updated(Dictionary newConfigDictionary) throws ConfigurationException {
		if( newConfigDictionary == null) return;
		// A shallow clone: config itself is untouched unless the change is accepted below.
		Hashtable newConfig = (Hashtable) config.clone();
		Hashtable update = new Hashtable();
		Enumeration keys = newConfigDictionary.keys();
		while( keys.hasMoreElements() ) {
			Object key = keys.nextElement();
			Object value = newConfigDictionary.get(key);
			newConfig.put(key, value);
			// Arrays are wrapped as lists of a cloned copy, because lists compare by content where
			// arrays compare by identity, and the copy keeps the original 0 entries that validate
			// overwrites in the shared array. Example: http.port {0, 8080} is recorded as [0,
			// 8080] even after validate turns the first entry into a free port.
			update.put(key, value instanceof Object[] ? Arrays.asList(((Object[]) value).clone()) : value);
		}
		// Reopening the tracker registers the ManagedService again, and ConfigurationAdmin then
		// hands in the same data, which validate may turn into other ports (0, port lists).
		if( update.equals(lastUpdate) ) return;
		// Recorded before validate; on the first call lastUpdate is null, so the check above
		// cannot match.
		lastUpdate = update;
		validate(newConfig);
		
		// if the configuration has changed and we are not relying on system properties handle it
		if( !newConfig.equals(config) && !useEnvironment ) {
			config = newConfig;
			// config is assigned before the tracker is reopened, so code run on reopening sees the
			// new values.
			activator.xmlParserTracker.close();
			activator.xmlParserTracker.open();
			return;
		}
	    // Reached when system properties were accepted at construction, or when the validated data
	    // equals config.
	    Tr.debug(tc, "Web Container configured using system properties, ignoring ConfigurationAdmin data");
	}
}
