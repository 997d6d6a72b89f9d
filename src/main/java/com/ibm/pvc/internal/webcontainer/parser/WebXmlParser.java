/*
 * Acts as a SAX content handler that turns one web.xml stream into a WebAppConfiguration, which
 * getWebAppConfig returns after parsing. startElement creates a fresh holder object for each
 * container element and records which one is open in currentElement, characters collects text into
 * chars, and endElement trims that text and routes it to the holder currentElement points at.
 * Finished servlets, filters, filter mappings, JSP files, security objects and taglibs are kept in
 * the instance's maps and lists, and are joined into the configuration only when the closing
 * web-app tag arrives. resolveEntity serves the known web-app DTDs and schema from classpath
 * resources and records the version it saw.
 */
package com.ibm.pvc.internal.webcontainer.parser;

import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.webapp.TagLibConfiguration;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.jsp.translator.utils.NameMangler;
import com.ibm.ws.webcontainer.filter.FilterConfig;
import com.ibm.ws.webcontainer.filter.FilterMapping;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Parses WEB-INF/web.xml. Populates corresponding data structures from
 * web.xml contents
 * </p>
 *
 */

public class WebXmlParser extends DefaultHandler {	

	// All known dtd public identifiers and corresponding resource path
    public static final String WEBAPP_DTD_PUBLIC_ID_22 = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
    /**
     * Each public identifier is matched in resolveEntity and mapped to the classpath resource
     * beside it; the 2.4 identifier is a namespace URI and a schema file name separated by a
     * space.
     */
    public static final String WEBAPP_DTD_RESOURCE_PATH_22 = "/javax/servlet/resources/web-app_2_2.dtd";
    public static final String WEBAPP_DTD_PUBLIC_ID_23 = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
    public static final String WEBAPP_DTD_RESOURCE_PATH_23 = "/javax/servlet/resources/web-app_2_3.dtd";
    public static final String WEBAPP_DTD_PUBLIC_ID_24 = "http://java.sun.com/xml/ns/j2ee web-app_2_4.xsd";   
    public static final String WEBAPP_DTD_RESOURCE_PATH_24 = "/javax/servlet/resources/web-app_2_4.xsd";

    // element types
    public static final byte CURR_ELEM_WEBAPP = 0;
    /**
     * Codes held in currentElement so that an ambiguous child such as display-name, description,
     * servlet-name, url-pattern or role-name is routed to its enclosing element; WEBAPP is also
     * the state restored when a servlet, servlet-mapping, filter or filter-mapping closes.
     */
    public static final byte CURR_ELEM_SERVLET = 1;
    public static final byte CURR_ELEM_SERVLET_MAPPING = 2;
    public static final byte CURR_ELEM_FILTER = 3;
    public static final byte CURR_ELEM_FILTER_MAPPING = 4;
    public static final byte CURR_ELEM_SEC_CONSTRAINTS = 5; 
    public static final byte CURR_ELEM_WEB_RES_COLL = 6;
    public static final byte CURR_ELEM_AUTH_CONSTRAINTS = 7;
    public static final byte CURR_ELEM_DATA_CONSTRAINTS = 8;
    public static final byte CURR_ELEM_SEC_ROLE = 9;
    public static final byte CURR_ELEM_SEC_ROLE_REF = 10;
    public static final byte CURR_ELEM_TAGLIB = 11;

    /**
     * -1 means no tracked element, both before web-app opens and after it closes; each tracked
     * start tag overwrites it.
     */
    private byte currentElement = -1;

    /**
     * Sax parser for web.xml parsing
     */
    protected SAXParser saxParser = null;

    /**
     * version ID for web.xml
     */
    private int versionID = -1;


	/**
	 * string buffer for tag contents
	 */
	protected StringBuffer chars = null;

	/**
	 * web.xml info object
	 */
	private WebAppConfiguration webxml;
		
	/**
	 * servlet map for web.xml
	 */
	private HashMap servletInfos = new HashMap();
	
	/**
	 * filter map for web.xml
	 */
	private HashMap filterInfos = new HashMap();

	/**
	 * current servlet configuration
	 */
	private ServletConfig currServletConfig;
	
	/**
	 * current servlet mapping
	 */
	private ServletMapping currServletMapping;
	
	/**
	 * current filter config
	 */
	private FilterConfig currFilterConfig;
	
	/**
	 * current init parameter name
	 */
	private String currParamName;
	
	/**
	 * current init parameter value
	 */
	private String currParamValue;
	
	/**
	 * current file extension
	 */
	private String currExtension;
	
	/**
	 * current error code
	 */
	private Integer currErrorCode;
	
	/**
	 * current exception type
	 */
	private String currExceptionType;
	
	/**
	 * current locale
	 */
	private String currLocale;
	
	/**
	 * current servlet name
	 */
	private String currServletName;

	/**
	 * current filter mapping
	 */
	private FilterMappingData currFilterMapping;
	
	/**
	 * current filter mapping list
	 */
	private List filterMappingList = new ArrayList();

	/**
	 *  current Security Constraints
	 */
	private SecurityConstraints currSecConstraint;

	/**
	 *  current Security Resource Collection for a SecurityConstraint
	 */
	private List secResCollection;

	/**
	 *  current Security Resource Collection 
	 */
	private WebResourceCollection currWebResColl;

	/**
	 *  current Authorization Constraints 
	 */
	private AuthConstraint currAuth;

	/**
	 *  current User Data Constraints  
	 */
	private DataConstraint currDataConst;

	/**
	 *  Role names for the current Auth Constraints  
	 */
	private List authConstraintRoleList;

	/**
	 *  Security Roles defined in this webxml 
	 */
	private List secRoleList;

	/**
	 *  Security Roles Refs defined in this webxml 
	 */
	private List secRoleRefList;

	/**
	 * url patterns for a web resource collection
	 */
	private List secUrlPatterns;

	/**
	 * http methods for a web resource collection
	 */
	private List secHttpMethods;
	/**
	 *  all security constraints defined in this webxml 
	 */
	private List secContraintsList = new ArrayList();
	
	/**
	 *  Current LOGIN Configuration
	 */
	private LoginConfig currLoginConfig;

	/**
	 *  Current Security Role
	 */
	private SecurityRole currSecRole;

	/**
	 *  Current Security Role Ref
	 */
	private SecurityRoleRef currSecRoleRef;
	
	/**
	 * Current tag lib configuration
	 */
	private TagLibConfiguration currTagLibConfig;
	
    /*
	 *  Tag Libs defined in this webxml 
	 */
	private List tagLibsList;

	
	/**
	 * Map for jsp file names and corresponding servlet names.
	 */
	private HashMap jspFileInfos = new HashMap();
	
	/**
	 * constructor
	 */
	public WebXmlParser(SAXParserFactory saxParserFactory) throws Exception {
		super();
		// With namespace awareness off, the parser reports the raw tag name as elementName, and
		// that argument is the one every comparison in the handlers uses.
		saxParserFactory.setNamespaceAware(false);
		// The parser is created once here and reused by each parseWebXml call.
		saxParser = saxParserFactory.newSAXParser();
	}

	/**
	 * process the given InputStream
	 */
	public void parseWebXml(InputStream is) throws Exception {
		// The stream is closed in the finally block whether parse returns or throws, and an
		// IOException on close is ignored so that it cannot replace a parse exception.
		try {
		    // Passing this as the handler drives startElement, characters, endElement and
		    // resolveEntity; SAXExceptions, including those wrapped in endElement, reach the
		    // caller.
		    saxParser.parse(is, this);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
			}
		}
	}

	/**
	 * event handler
	 */
	public void startElement(String namespaceURI, String localName,
				 String elementName, Attributes attrs) throws SAXException {
		
		// init the buffer to store the element value
	    chars = new StringBuffer();
	    
		// Id-bearing elements take their id attribute, or else a prefix plus the current time in
		// milliseconds; for example, a web-app without an id started at time 1000 is named
		// WebApp1000.
		if(elementName.equals("web-app")) {
			currentElement = CURR_ELEM_WEBAPP;
			webxml = new WebAppConfiguration(attrs.getValue("id") == null ? 
					"WebApp" + System.currentTimeMillis() : attrs.getValue("id")); 
		} else if (elementName.equals("distributable")) {
	        // This and most handlers below assume web-app has already opened, because webxml stays
	        // null until then.
	        webxml.setDistributable(true);
		} else if (elementName.equals("servlet")) {
			// create a new ServletConfig instance
			currentElement = CURR_ELEM_SERVLET;
			// Only the id is set here; the servlet's name, class and parameters arrive from its
			// children in endElement.
			currServletConfig = new ServletConfig(attrs.getValue("id") == null ?
					"Servlet" + System.currentTimeMillis() : attrs.getValue("id"));
		} else if (elementName.equals("servlet-mapping")) {
			// remember the new found servlet configurations
			webxml.setServletInfos(servletInfos);
			// create a new ServletMapping instance
			currentElement = CURR_ELEM_SERVLET_MAPPING;
			// The servlet map is handed to webxml again at each mapping, so servlets closed before
			// this point are visible; it is set once more when web-app closes.
			currServletMapping = new ServletMapping();
		} else if (elementName.equals("filter")) {
			// create a new FilterConfig instance
			currentElement = CURR_ELEM_FILTER;
            currFilterConfig = new FilterConfig(attrs.getValue("id") == null ?
                    "Filter" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("filter-mapping")) {
            // remember the new found filter configurations
			webxml.setFilterInfos(filterInfos);
			// create a new FilterMapping instance
			currentElement = CURR_ELEM_FILTER_MAPPING;
            // Only names are recorded for a filter mapping; lookup of the filter and servlet
            // objects waits until web-app closes, so a mapping may appear before the filter it
            // names.
            currFilterMapping = new FilterMappingData();
        } else if (elementName.equals("security-constraint")) {
        	currentElement = CURR_ELEM_SEC_CONSTRAINTS;
        	// A new collection list is started per constraint, and each web-resource-collection
        	// inside it is appended to this list.
        	secResCollection = new ArrayList();
            currSecConstraint = new SecurityConstraints(attrs.getValue("id") == null ?
                    "SecurityConstraint" + System.currentTimeMillis() : attrs.getValue("id"));
            
            // start the related bundles
            try {
            	// The named bundle is started on every security-constraint; a BundleException is
            	// ignored so parsing continues either way.
            	BundleManager.start("org.eclipse.equinox.useradmin");           	            	
            } catch (BundleException e) {
            	// ignored
            }
        } else if (elementName.equals("web-resource-collection")) {
        	currentElement = CURR_ELEM_WEB_RES_COLL;
        	// Method and pattern lists are fresh for each collection, and they are attached to it
        	// when the collection closes.
        	secHttpMethods = new ArrayList();
        	secUrlPatterns = new ArrayList();
        	currWebResColl = new WebResourceCollection(attrs.getValue("id") == null ?
                    "WebResourceCollection" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("auth-constraint")) {
        	currentElement = CURR_ELEM_AUTH_CONSTRAINTS;
        	// Role names from role-name children accumulate here until auth-constraint closes.
        	authConstraintRoleList = new ArrayList();
        	currAuth = new AuthConstraint(attrs.getValue("id") == null ?
                    "AuthConstraint" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("user-data-constraint")) {
        	currentElement = CURR_ELEM_DATA_CONSTRAINTS;
        	// The data constraint later receives its description and transport-guarantee, and it
        	// is attached to the current constraint when its element closes.
        	currDataConst = new DataConstraint(attrs.getValue("id") == null ?
                    "UserDataConstraint" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("login-config")) {
        	// login-config leaves currentElement unchanged, so its children are routed purely by
        	// tag name to currLoginConfig.
        	currLoginConfig = new LoginConfig(attrs.getValue("id") == null ?
                    "LoginConfig" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("security-role")) {
        	currentElement = CURR_ELEM_SEC_ROLE;
        	// Role, role-ref and taglib lists are created lazily on first use, so they remain null
        	// when the document has none, and null is what is handed to webxml at the end.
        	if (secRoleList == null)
        	    secRoleList = new ArrayList();
        	currSecRole = new SecurityRole(attrs.getValue("id") == null ?
        		"SecurityRole" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("security-role-ref")) {
        	currentElement = CURR_ELEM_SEC_ROLE_REF;
        	if (secRoleRefList == null)
        		secRoleRefList = new ArrayList();
        	currSecRoleRef = new SecurityRoleRef(attrs.getValue("id") == null ?
        		"SecurityRoleRef" + System.currentTimeMillis() : attrs.getValue("id"));
        } else if (elementName.equals("taglib")) {
        	currentElement = CURR_ELEM_TAGLIB;
        	if(tagLibsList == null) {
        		tagLibsList = new ArrayList();	
        	}
        	currTagLibConfig = new TagLibConfiguration(attrs.getValue("id") == null ?
    	    	    "TagLib" + System.currentTimeMillis() : attrs.getValue("id"));
        }
	}


	public void characters(char[] ch, int start, int length) 
						throws SAXException {
		// SAX may split one text node over several calls, so content is appended rather than
		// replaced. Text arriving after an end tag has set chars to null is dropped. Because the
		// buffer is also replaced at every start tag, a parent element only ever sees text that
		// follows its last child.
		for (int i=0; i<length; i++)	//remember the contents
			if (chars!=null)
				chars.append(ch[start+i]);
	}

	/**
	 * event handler
	 */
	public void endElement(String namespaceURI, String localName,
						   String elementName) throws SAXException {
		// A display-name in any other state, for example inside a security-role, matches no case
		// and is discarded.
		if (elementName.equals("display-name")) {
			// in web-app, servlet, filter or security-constraint context
			switch (currentElement) {
				case CURR_ELEM_SEC_CONSTRAINTS:
					currSecConstraint.setDisplayName(chars.toString().trim());
					break;
				case CURR_ELEM_WEBAPP:
					webxml.setDisplayName(chars.toString().trim());
					break;	
				case CURR_ELEM_SERVLET:
					currServletConfig.setDisplayName(chars.toString().trim());
					break;	
				case CURR_ELEM_FILTER:
					currFilterConfig.setDisplayName(chars.toString().trim());
					break;	
			}
		} else if (elementName.equals("description")) {
			// A description in a state not listed here, such as a filter or a servlet-mapping, is
			// discarded.
			switch (currentElement) {
				case CURR_ELEM_WEB_RES_COLL:
					currWebResColl.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_AUTH_CONSTRAINTS:
					currAuth.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_DATA_CONSTRAINTS:
					currDataConst.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_SEC_ROLE:
					currSecRole.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_SEC_ROLE_REF:
					currSecRoleRef.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_WEBAPP:
					webxml.setDescription(chars.toString().trim());
					break;
				case CURR_ELEM_SERVLET:
					currServletConfig.setDescription(chars.toString().trim());
					break;
			}
		} else if (elementName.equals("servlet-name")) {
			// currServletName stays set after this element closes; security-role-ref and jsp-file
			// later read it as the enclosing servlet's name.
			currServletName = chars.toString().trim();

			switch (currentElement) {
				case CURR_ELEM_SERVLET_MAPPING:
					// if it is servlet-name in servlet-mapping tag
					ServletConfig config = (ServletConfig)
						servletInfos.get(currServletName);
						// The servlet must have closed before its mapping, since the map is keyed
						// by the servlet-name stored when a servlet ends; otherwise config is null
						// here.
						currServletMapping.setServletConfig(config);
					break;																		
				case CURR_ELEM_FILTER_MAPPING:
					// Only the name is kept; it is resolved against servletInfos when web-app
					// closes.
					currFilterMapping.servletName = currServletName;
					break;
				case CURR_ELEM_SERVLET:
					currServletConfig.setServletName(currServletName);
					break;
			}
		} else if (elementName.equals("filter-name")) {
			switch (currentElement) {
				case CURR_ELEM_FILTER:
					currFilterConfig.setName(chars.toString().trim());
					break;
				case CURR_ELEM_FILTER_MAPPING:
					currFilterMapping.filterName = chars.toString().trim();
					break;
			}
		} else if (elementName.equals("filter-class")) {
			// A filter-class is assumed to sit inside a filter, because currFilterConfig is null
			// outside one.
			currFilterConfig.setFilterClassName(chars.toString().trim());
		} 
		else if (elementName.equals("url-pattern")) {
			// The same tag fills a servlet mapping, a filter mapping or a resource collection,
			// depending on which of the three is open.
			if (currentElement == CURR_ELEM_SERVLET_MAPPING){
				currServletMapping.setUrlPattern(chars.toString().trim());
			}
			else if (currentElement == CURR_ELEM_FILTER_MAPPING){
				currFilterMapping.uriPattern = chars.toString().trim();
			}
			else if(currentElement == CURR_ELEM_WEB_RES_COLL){
				secUrlPatterns.add(chars.toString().trim());
			}
		} else if (elementName.equals("dispatcher")) {
			// dispatch mode codes: REQUEST 0, FORWARD 1, INCLUDE 2, ERROR 3
			String dispatcher = chars.toString().trim();
			// Each recognized value writes one fixed slot of the four-slot array, and any other
			// value is ignored. A slot that is never written stays -1.
			if (dispatcher.equals("FORWARD")) 
				currFilterMapping.dispatchMode[0] = 1;
			else if (dispatcher.equals("INCLUDE"))
				currFilterMapping.dispatchMode[1] = 2;
			else if (dispatcher.equals("REQUEST"))
				currFilterMapping.dispatchMode[2] = 0;
			else if (dispatcher.equals("ERROR"))
				currFilterMapping.dispatchMode[3] = 3;
		} else if (elementName.equals("servlet-class")) {
			// A servlet-class is assumed to sit inside a servlet; a jsp-file servlet instead
			// receives a generated class name when web-app closes.
			currServletConfig.setClassName(chars.toString().trim());
		} 
		else if (elementName.equals("servlet")) {
			// add the new servlet configuration info to map
			servletInfos.put(currServletConfig.getServletName(), currServletConfig);
			// Servlets are keyed by servlet-name, so a later servlet with the same name replaces
			// the earlier one. Returning to WEBAPP makes a later display-name or description apply
			// to the web-app.
			currServletConfig = null;
			currentElement = CURR_ELEM_WEBAPP;
		} else if (elementName.equals("servlet-mapping")) {
			// add the servlet mapping info to webxml info object
			webxml.addServletMapping(currServletMapping.getServletConfig().getServletName(),
									 currServletMapping.getUrlPattern());
			// Only the servlet name and URL pattern are passed to webxml; the ServletMapping
			// object is dropped afterwards.
			currServletMapping = null;
			currentElement = CURR_ELEM_WEBAPP;
		} else if (elementName.equals("filter")) {
			// add the new filter configuration info to map
			filterInfos.put(currFilterConfig.getName(), currFilterConfig);
			// Filters are keyed by filter-name, and a later duplicate replaces the earlier entry.
			currFilterConfig = null;
			currentElement = CURR_ELEM_WEBAPP;
		} else if (elementName.equals("filter-mapping")) {
			// add the new filter mapping in to list
			filterMappingList.add(currFilterMapping);
			// The mapping is queued here and resolved after every filter and servlet has been
			// read.
			currFilterMapping = null;
			currentElement = CURR_ELEM_WEBAPP;
		} else if (elementName.equals("session-timeout")) {
			// An empty element leaves the timeout unchanged. Whitespace-only content passes this
			// length check, and then parseInt of the trimmed empty string throws
			// NumberFormatException.
			if (chars.length() != 0)
				webxml.setSessionTimeout(Integer.parseInt(chars.toString().trim()));
		} else if (elementName.equals("web-app")) {
			// also hands on the servlets of a web.xml without any servlet-mapping
			webxml.setServletInfos(servletInfos);
			// build all JSP servlet configurations
			Iterator jspIter = jspFileInfos.keySet().iterator();	
			// Each servlet that named a jsp-file is matched against the servlet names ignoring
			// case. The match gets a class name built from the JSP path and records the path as
			// its file name.
			while (jspIter.hasNext()) {
				String servletName = (String) jspIter.next();
				String jspFile = (String) jspFileInfos.get(servletName);
				Iterator servletIter = servletInfos.keySet().iterator();
				while (servletIter.hasNext()) {
					if (servletName.equalsIgnoreCase((String) servletIter.next())) {
						ServletConfig servletConfig = (ServletConfig) servletInfos.get(servletName);
						// The class name joins getPackageName and getClassName with a dot; for
						// /admin/home.jsp the package comes from "/admin/" and the class from
						// "/admin/home.jsp".
						String servletClass = getPackageName(jspFile) + "." + getClassName(jspFile);
						servletConfig.setClassName(servletClass);
						servletConfig.setFileName(jspFile);
					}
				}
			}
			
			// fill in the filter-mapping configuration
			Iterator itr = filterMappingList.iterator();
			// Filter and servlet objects are resolved only now, when all of them are known. A name
			// with no entry, such as the servlet name of a URL-pattern-only mapping, is passed as
			// null.
			while (itr.hasNext()) {
				FilterMappingData fmd =  (FilterMappingData) itr.next();
				FilterConfig fconfig = (FilterConfig) filterInfos.get(fmd.filterName);
				ServletConfig sconfig = (ServletConfig) servletInfos.get(fmd.servletName);
				FilterMapping fm = new FilterMapping(fmd.uriPattern,
													fconfig, sconfig);
				// The four dispatch slots are passed as collected, with -1 in any slot no
				// dispatcher element set.
				fm.setDispatchMode(fmd.dispatchMode);
				webxml.getFilterMappings().add(fm);
			}
			
			// Clearing the queue means the same mappings are not added again if another web-app
			// end tag is processed.
			filterMappingList.clear();
			
			currentElement = -1;			
			
			// Setter exceptions are wrapped in a SAXException so they can leave through
			// endElement's signature.
			try {
				// web.xml has been read completely; hand the collected
				// security info to the webxml info object
				webxml.setSecurityConstraint(secContraintsList, false);
				// The role, role-ref and taglib lists may be null when the document has none, and
				// currLoginConfig is null without a login-config.
				webxml.setSecurityRoles(secRoleList);
				webxml.setSecurityRoleRefList(secRoleRefList);
				
				webxml.setLoginConfig(currLoginConfig);				

                //set taglib elements
				webxml.setTagLibs(tagLibsList);				

			}  catch (Exception e) {
				// rethrow as SAX exception
				throw new SAXException(e);
			} 			
		} else if (elementName.equals("listener-class")) {
		    // Listeners are added by class name in document order.
		    webxml.addListener(chars.toString().trim());
		} else if (elementName.equals("init-param")) {
			// in servlet or filter scope
			switch (currentElement) {
				case CURR_ELEM_FILTER:
					// param-name and param-value close before init-param, so both fields are
					// filled here; clearing them afterwards keeps a later parameter from
					// inheriting stale values.
					currFilterConfig.addInitParameter(currParamName, currParamValue);
					break;
				case CURR_ELEM_SERVLET:
					currServletConfig.addInitParameter(currParamName, currParamValue);
					break;
			}
			currParamName = null;
			currParamValue = null;
		} else if (elementName.equals("load-on-startup")) {
			if (chars.length() != 0)
				currServletConfig.setStartUpWeight(new Integer(chars.toString().trim()));
		} else if (elementName.equals("context-param")) {
			// add the new context param to map
			webxml.getContextParams().put(currParamName, currParamValue);
			// After the parameter is stored, a name equal to the transport-security constant with
			// the value "false", in any case, turns security off. A context-param without a
			// param-name leaves currParamName null, and this equals call then throws.
			if (currParamName.equals(WebContainerConstants.TRANSPORT_SECURITY_ENABLED) &&
				"false".equalsIgnoreCase(currParamValue))
				webxml.setSecurityEnabled(false);
			currParamName = null;
			currParamValue = null;
		} else if (elementName.equals("param-name")) {
			// The value is held until the enclosing init-param or context-param closes.
			currParamName = chars.toString().trim();
		} else if (elementName.equals("param-value")) {
			currParamValue = chars.toString().trim();
		} else if (elementName.equals("extension")) {
			// The extension is held until the next mime-type closes, and the two form one mapping.
			currExtension = chars.toString().trim();
		} else if (elementName.equals("mime-type")) {
			// add the new mime type to map
			webxml.getMimeMappings().put(currExtension, chars.toString().trim());
			currExtension = null;
		} else if (elementName.equals("welcome-file")) {
			// Welcome files are appended in document order.
			webxml.getWelcomeFileList().add(chars.toString().trim());
		} else if (elementName.equals("error-code")) {
			// Non-numeric content throws NumberFormatException out of the handler.
			currErrorCode = new Integer(chars.toString().trim());
		} else if (elementName.equals("exception-type")) {
			currExceptionType = chars.toString().trim();
		} else if (elementName.equals("location")) {
			// add error page info to map
			if (currErrorCode != null)
				webxml.addCodeErrorPage(currErrorCode,								  chars.toString().trim());
			else if (currExceptionType != null)
				webxml.addExceptionErrorPage(currExceptionType,								    chars.toString().trim());
			// An error code takes priority over an exception type when both are set. Both are
			// cleared so that the next error-page starts empty.
			currErrorCode = null;
			currExceptionType = null;
		} else if (elementName.equals("locale")) {
			currLocale = chars.toString().trim();
		} else if (elementName.equals("encoding")) {
			// add locale/encoding mapping to webxml info object
			webxml.addLocaleEncodingMap(currLocale, chars.toString().trim());
			// The locale is paired with the encoding that follows it and then cleared.
			currLocale = null;
		} else if (elementName.equals("transport-guarantee")) {
			// transport-guarantee assumes an open user-data-constraint, because currDataConst is
			// null before the first one.
			currDataConst.setTransportGuarantee(chars.toString().trim());
		} else if (elementName.equals("role-name")) {
			// A role name goes to the auth constraint, the security role or the role ref,
			// depending on which is open; in any other state it is ignored.
			if(currentElement == CURR_ELEM_AUTH_CONSTRAINTS)
				authConstraintRoleList.add(chars.toString().trim());
			else if(currentElement == CURR_ELEM_SEC_ROLE)
				currSecRole.setRoleName(chars.toString().trim()); 
			else if(currentElement == CURR_ELEM_SEC_ROLE_REF) 
				currSecRoleRef.setRoleName(chars.toString().trim());
		} else if (elementName.equals("role-link")) {
			if(currentElement == CURR_ELEM_SEC_ROLE_REF) 
				currSecRoleRef.setRoleLink(chars.toString().trim());
		} else if (elementName.equals("web-resource-name")) {
			// web-resource-name assumes an open collection.
			currWebResColl.setResourceName(chars.toString().trim());
		} else if (elementName.equals("url-pattern")) {
			secUrlPatterns.add(chars.toString().trim());
		} else if (elementName.equals("http-method")) {
			// add to the list
			secHttpMethods.add(chars.toString().trim());
		} else if (elementName.equals("web-resource-collection")) {
		    try {
			    // The method and pattern lists become the collection's own. The constraint's
			    // collection list is set again after each append, so once the last collection
			    // closes it holds all of them.
			    currWebResColl.setHttpMethods(secHttpMethods);	
			    currWebResColl.setUrlPatterns(secUrlPatterns);

				secResCollection.add(currWebResColl);			
			    currSecConstraint.setResourceCollection(secResCollection);
			} catch (Exception e) {
				// rethrow as SAX exception
				throw new SAXException(e);
			} 
	    } else if (elementName.equals("security-constraint")) {
	    	// The finished constraint joins the list that is handed to webxml when web-app closes.
	    	secContraintsList.add(currSecConstraint);
	    	currSecConstraint = null;
	    } else if (elementName.equals("auth-method")) {
	    	currLoginConfig.setAuthMethod(chars.toString().trim());
	    } else if (elementName.equals("realm-name")) {
	    	currLoginConfig.setRealmName(chars.toString().trim());
    	} else if (elementName.equals("user-data-constraint")) {
	    	// The data constraint is attached to whichever security constraint is still open.
	    	currSecConstraint.setDataConstraint(currDataConst);
	    } else if (elementName.equals("form-login-page")) {
	    	currLoginConfig.setFormLoginPage(chars.toString().trim());
	    } else if (elementName.equals("form-error-page")) {
	    	currLoginConfig.setFormErrorPage(chars.toString().trim());
	    } else if (elementName.equals("auth-constraint")) {
	    	// The collected role names go onto the auth constraint, which is then attached to the
	    	// open security constraint.
	    	currAuth.setRoleNames(authConstraintRoleList);
	    	currSecConstraint.setAuthConstraint(currAuth);
	    } else if (elementName.equals("security-role")) {
	    	// then add to global list
	    	secRoleList.add(currSecRole);
	    } else if (elementName.equals("security-role-ref")) {
			// use the name of the enclosing servlet, if known
			if(currServletName != null)
				currSecRoleRef.setServletName(currServletName);
	    	// Because currServletName holds the last servlet-name read, a role ref inside a
	    	// servlet carries that servlet's name, as the servlet-name element comes first.
	    	secRoleRefList.add(currSecRoleRef);			
	    } else if (elementName.equals("taglib-location")) {
	        // The taglib's location and URI are both set on the current taglib before it is added
	        // to the list when the taglib closes.
	        currTagLibConfig.setTaglibLocation(chars.toString().trim());
	    } else if (elementName.equals("taglib-uri")) {
	        currTagLibConfig.setTaglibURI(chars.toString().trim());
	    } else if (elementName.equals("taglib")) {
	        tagLibsList.add(currTagLibConfig);
	    } else if (elementName.equals("jsp-file")) {
			// A jsp-file is recorded only inside a servlet, keyed by its servlet name, for the
			// class-name pass when web-app closes.
			switch (currentElement) { 
			    case CURR_ELEM_SERVLET: 
					if (currServletName != null)
						jspFileInfos.put(currServletName, chars.toString().trim());
					break;
			}   		
		}

        // Setting chars to null after every end tag makes characters drop the whitespace between
        // elements.
        chars = null;             //forget previous contents
    }

    public InputSource resolveEntity(String publicId,
                     String systemId) throws SAXException {
		InputSource isrc = null;
		String resourcePath = null;
	    // map the known web-app DTD/schema identifiers to bundled resources
		if (WEBAPP_DTD_PUBLIC_ID_22.equals(publicId)) {
			// No versionID is set for the 2.2 DTD, so it stays -1 for such documents.
			resourcePath = WEBAPP_DTD_RESOURCE_PATH_22;
		} else if (WEBAPP_DTD_PUBLIC_ID_23.equals(publicId)) {
			resourcePath = WEBAPP_DTD_RESOURCE_PATH_23;
		    versionID = 23;   
		} else if (WEBAPP_DTD_PUBLIC_ID_24.equals(publicId)) {
			resourcePath = WEBAPP_DTD_RESOURCE_PATH_24;
		    versionID = 24;   
	        }

		if (resourcePath != null) {
			// The path starts with "/", so the resource is found from the class loader root; a
			// missing resource aborts the parse with a SAXException.
			InputStream input = getClass().getResourceAsStream(resourcePath);
			if (input == null) { //consistency checking
	    		throw new SAXException
					("JSP error - internal dtd not found");
			} else {
				isrc = new InputSource(input);
			}
		} else {
			// never fetch unknown external entities
			isrc = new InputSource(new StringReader(""));
		}
		// Returning an empty InputSource for an unknown entity gives the parser no content rather
		// than letting it fetch the system id.
		return isrc;
    }

	/**
	 * Null until a web-app start tag has been seen; the configuration is complete only after
	 * parseWebXml returns.
	 */
	public WebAppConfiguration getWebAppConfig() {
		return webxml;
	}
	
	/**
	 * Returns 23 or 24 once the matching DTD or schema has been resolved, and -1 otherwise,
	 * including for 2.2 documents.
	 */
	public int getVersionID() {
	    return versionID;
	}
	
	/**
	 * The directory part, up to and including the last slash, becomes the package. "/index.jsp"
	 * yields "/" and hence the bare prefix. "/admin/home.jsp" yields "/admin/", which is mangled,
	 * loses its last character and is then prefixed.
	 */
	private String getPackageName(String path) {
		String packageName = path.substring(0, path.lastIndexOf("/") + 1);
		if (!packageName.equals("/")) {
			packageName = NameMangler.handlePackageName(packageName);
			packageName = "_ibmjsp." + packageName.substring(0, packageName.length() - 1);
		} else {
			packageName = "_ibmjsp";
		}
		return packageName;
	}	
	
	/**
	 * A leading slash is added, so "home.jsp" and "/home.jsp" mangle the same way; an empty string
	 * throws at charAt(0).
	 */
	private String getClassName(String s) {
		if (s.charAt(0) != '/')
			s = "/" + s;
		return NameMangler.mangleClassName(s);
	}

	/**
	 * Holds the names and dispatch slots of one filter-mapping until web-app closes, when they are
	 * resolved into a FilterMapping.
	 */
	public class FilterMappingData {
		String uriPattern = null;
		String filterName = null;
		String servletName = null;
		/**
		 * All four slots start at -1, meaning not set; each recognized dispatcher value writes its
		 * code into one fixed slot.
		 */
		int[] dispatchMode = {-1, -1, -1, -1};
	}
}
