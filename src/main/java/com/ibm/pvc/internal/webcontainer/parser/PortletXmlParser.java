/*
 * Reads a portlet deployment descriptor with a SAX parser and copies its security settings into
 * the WebAppConfiguration given to the constructor. parsePortletXml drives the parse, and the
 * startElement, characters and endElement callbacks build security constraints, data constraints,
 * web resource collections and role references in member fields as elements open and close.
 * currentElement records which enclosing section is active, so that child elements that appear in
 * several sections, such as portlet-name and role-name, reach the right object. When portlet-app
 * closes, the collected lists are handed to the configuration and the fields are cleared.
 */
package com.ibm.pvc.internal.webcontainer.parser;

import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortletXmlParser extends DefaultHandler {

	/**
	 * Created once in the constructor and reused by every call to parsePortletXml.
	 */
	protected SAXParser saxParser = null;

	private WebAppConfiguration webAppConfig = null;

	/**
	 * Matched in resolveEntity so that the descriptor's declared schema is read from the classpath
	 * resource below.
	 */
	public final static String PORTLET_DTD_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD PortletApplication 1.0//EN";

	public final static String PORTLETAPP_DTD_RESOURCE_PATH = "/com/ibm/ws/portletcontainer/xml/portlet-app_1_0.xsd";


	private static final byte CURR_ELEM_PORTLETAPP = 0;
    private static final byte CURR_ELEM_PORTLET	= 1;
	private static final byte CURR_ELEM_SEC_CONSTRAINTS = 2;
	private static final byte CURR_ELEM_DATA_CONSTRAINTS = 3;
	private static final byte CURR_ELEM_SEC_ROLE_REF = 4;
	private static final byte CURR_ELEM_PORTLET_COLLECTION	= 5;
    private static final byte CURR_ELEM_SEC_ROLE = 6;
	/**
	 * Holds -1 until the first recognised element opens. Only startElement sets a section, and
	 * only the end of portlet resets it to CURR_ELEM_PORTLETAPP, so after other sections close it
	 * keeps their value until the next recognised start tag.
	 */
	private byte currentElement = -1;

	/**
	 * New buffer at every start tag and null after every end tag, so characters collects only the
	 * text of the innermost element. Text between an end tag and the next start tag is dropped.
	 */
	private StringBuffer chars = null;
	/** for Security constraints **/
	private SecurityConstraints currSecConstraint;
	private SecurityRole currSecRole;
	private SecurityRoleRef currSecRoleRef;
	private DataConstraint currDataConst;
	private WebResourceCollection currWebResColl;

	/**
	 * Working lists for the constraint or role reference being built. Each is created lazily in
	 * startElement and set back to null in endElement once its contents have been attached
	 * elsewhere.
	 */
	private List current_portletCollection;
	private List current_securePortlets;
	private List secUrlPatterns;
	private List secConstraintsList;
	private List secRoleList;
	private List secRoleRefList;
	private String current_portlet;


	/**
	 * Namespace awareness is turned off so that endElement and startElement can compare the raw
	 * qualified element name with plain strings. Parser setup failures are rethrown wrapped in a
	 * plain Exception.
	 */
	public PortletXmlParser(SAXParserFactory saxParserFactory, WebAppConfiguration config) throws Exception {

		webAppConfig = config;

		try {
			saxParserFactory.setNamespaceAware(false);
			saxParser = saxParserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new Exception(e);
		} catch (SAXException e) {
			throw new Exception(e);
 		}
	}


	/**
	 * The stream is closed in every case. A SAXException that carries a cause, such as a
	 * configuration failure wrapped in endElement, is rethrown wrapping that cause rather than the
	 * SAXException itself.
	 */
	public void parsePortletXml(InputStream is) throws Exception {

		try {
			ParserFactory.parseDocument(saxParser, is, this);

		} catch (SAXException e) {

			if (e.getCause() != null)
				throw new Exception(e.getCause());
			else
				throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}


	public void startElement(String namespaceURI, String localName, String elementName, Attributes attrs) throws SAXException {

		// Replacing the buffer here discards any text already gathered for a parent element, so
		// only leaf elements yield usable text.
		chars = new StringBuffer();
		if (elementName.equals("portlet-app")) {
			currentElement = CURR_ELEM_PORTLETAPP;

		} else if (elementName.equals("portlet")) {
			currentElement = CURR_ELEM_PORTLET;

		} else if (elementName.equals("security-constraint")) {
			currentElement = CURR_ELEM_SEC_CONSTRAINTS;

			if(secConstraintsList == null){
				secConstraintsList = new ArrayList();
			}
			if(currSecConstraint == null){
				// Uses the id attribute when present; otherwise builds a name from the prefix
				// followed by the current time in milliseconds. The object is created only when
				// none is pending, and endElement of security-constraint clears it.
				currSecConstraint = new SecurityConstraints(((attrs.getValue("id") == null) ? new StringBuffer("SecurityConstraint").append(System.currentTimeMillis()).toString() : attrs.getValue("id")));
			}

		} else if (elementName.equals("user-data-constraint")) {
			currentElement = CURR_ELEM_DATA_CONSTRAINTS;

			if(currDataConst == null){
				currDataConst = new DataConstraint(((attrs.getValue("id") == null) ? new StringBuffer("UserDataConstraint").append(System.currentTimeMillis()).toString() : attrs.getValue("id")));
			}

		} else if (elementName.equals("security-role-ref")) {
			currentElement = CURR_ELEM_SEC_ROLE_REF;

			if(secRoleRefList == null){
				secRoleRefList = new ArrayList();
			}
			if(currSecRoleRef == null){
				currSecRoleRef = new SecurityRoleRef(((attrs.getValue("id") == null) ? new StringBuffer("SecurityRoleRef").append(System.currentTimeMillis()).toString() : attrs.getValue("id")));
			}

		} else if (elementName.equals("portlet-collection")) {
				currentElement = CURR_ELEM_PORTLET_COLLECTION;

			// A portlet-collection needs three lists: the resource collections for the enclosing
			// constraint, the portlet names, and the URL patterns derived from them.
			if(current_portletCollection == null){
				current_portletCollection = new ArrayList();
			}
			if(secUrlPatterns == null){
				secUrlPatterns = new ArrayList();
			}
			if(current_securePortlets == null){
				current_securePortlets = new ArrayList();
			}
			if(currWebResColl == null){
				currWebResColl = new WebResourceCollection(((attrs.getValue("id") == null) ? new StringBuffer("WebResourceCollection").append(System.currentTimeMillis()).toString() : attrs.getValue("id")));
			}

		}

	}


	public void characters(char[] ch, int start, int length) throws SAXException {

		// SAX may split one element's text across several calls, so each call appends to the
		// buffer.
		for (int i = 0; i < length; i++)
		    if (chars != null) chars.append(ch[start + i]);

	}


	public void endElement(String namespaceURI, String localName, String elementName) throws SAXException {

		if (elementName.equals("portlet-name")) {

			// The same portlet-name element either names the enclosing portlet or adds a portlet
			// to the secured set, depending on the active section.
			switch(currentElement){
			case CURR_ELEM_PORTLET:
				current_portlet = chars.toString().trim();
				break;
			case CURR_ELEM_PORTLET_COLLECTION:
				if(current_securePortlets != null){
					current_securePortlets.add(chars.toString().trim());
				}
				break;

			}
		} else if (elementName.equals("portlet")) {
			currentElement = CURR_ELEM_PORTLETAPP;
			current_portlet = null;

		} else if (elementName.equals("portlet-app")) {
			try{
				// Each list is passed on only if at least one matching element created it.
				if(secConstraintsList != null){
					webAppConfig.setSecurityConstraint(secConstraintsList, true);
				}
				if(secRoleRefList != null){
					webAppConfig.setSecurityRoleRefList(secRoleRefList);
				}
				if(secRoleList != null){
					webAppConfig.setSecurityRoles(secRoleList);
				}
			} catch (Exception e) {
				throw new SAXException(e);
			}

			// Clearing the lists lets the same handler parse another document without carrying
			// constraints or roles over.
			secConstraintsList = null;
			secRoleRefList = null;
			secRoleList = null;

		} else if (elementName.equals("security-constraint")) {
			if(current_portletCollection != null){
				try{
					currSecConstraint.setResourceCollection(current_portletCollection);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}
			if(secConstraintsList != null){
				secConstraintsList.add(currSecConstraint);
			}

			current_portletCollection = null;
			currSecConstraint = null;

		}else if (elementName.equals("portlet-collection")) {
			if(current_securePortlets != null){
				String portletName;
				Iterator iter = current_securePortlets.iterator();
				while(iter.hasNext()){
					portletName = (String)iter.next();
					secUrlPatterns.add(new StringBuffer("/").append(portletName).append("/*").toString());
				}
			}
			if(secUrlPatterns != null){
				currWebResColl.setUrlPatterns(secUrlPatterns);
			}
			// The finished collection is added to the list that endElement of security-constraint
			// attaches to the enclosing constraint.
			current_portletCollection.add(currWebResColl);

			currWebResColl = null;
			current_securePortlets = null;
			secUrlPatterns = null;

		} else if (elementName.equals("transport-guarantee")) {
			currDataConst.setTransportGuarantee(chars.toString().trim());

		} else if (elementName.equals("user-data-constraint")) {
			currSecConstraint.setDataConstraint(currDataConst);

			currDataConst = null;

		} else if (elementName.equals("role-name")) {
			// role-name goes to a security role or to a role reference depending on the active
			// section. In any other section it is ignored.
			if(currentElement == CURR_ELEM_SEC_ROLE){
				currSecRole.setRoleName(chars.toString().trim());

			}else if(currentElement == CURR_ELEM_SEC_ROLE_REF){
				currSecRoleRef.setRoleName(chars.toString().trim());
			}


		} else if (elementName.equals("role-link")) {
			if(currentElement == CURR_ELEM_SEC_ROLE_REF){
				currSecRoleRef.setRoleLink(chars.toString().trim());
			}

		} else if (elementName.equals("security-role-ref")) {
			// Ties the role reference to the enclosing portlet through the servlet name. When the
			// reference lies outside any portlet, current_portlet is null and no name is set.
			if(current_portlet != null){
				currSecRoleRef.setServletName(current_portlet);
			}
			secRoleRefList.add(currSecRoleRef);
			currSecRoleRef = null;

		} else if (elementName.equals("security-role")) {
			secRoleList.add(currSecRole);
			currSecRole = null;

		}
		chars = null;

	}


	/**
	 * For the known public ID, returns a stream over the bundled schema and throws if the resource
	 * is missing. Any other public ID returns null, which leaves the parser to resolve the entity
	 * in its default way.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {

		InputSource isrc = null;
		String resourcePath = null;

		if (publicId.equals(PORTLET_DTD_PUBLIC_ID)) {

			resourcePath = PORTLETAPP_DTD_RESOURCE_PATH;

			if (resourcePath != null) {

				InputStream input = this.getClass().getResourceAsStream(resourcePath);

				if (input == null)
					throw new SAXException("jsp error internal dtd not found");
				isrc = new InputSource(input);
			}
			return isrc;
		} else {
			return null;
		}

	}

	public WebAppConfiguration getWebAppConfig() {
		return webAppConfig;

	}

}
