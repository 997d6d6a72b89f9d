/*
 * Reads a web application extension descriptor with a SAX parser and records three boolean
 * switches from attributes of its webappext:WebAppExtension element. Each switch starts true and
 * becomes false only when the matching attribute equals "false", ignoring case. Callers read the
 * switches through the getters after parseWebExtXml returns.
 */
package com.ibm.pvc.internal.webcontainer.parser;

import com.ibm.pvc.internal.webcontainer.WebContainerConstants;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebExtXmlParser extends DefaultHandler{

	protected SAXParser saxParser = null;

	private boolean isAutoResponseEncoding = true;
	private boolean isAutoRequestEncoding = true;
	private boolean isFileServingEnabled = true;


	/**
	 * Namespace awareness is off, so the prefixed name "webappext:WebAppExtension" arrives intact
	 * as elementName. Parser setup exceptions propagate unwrapped.
	 */
	public WebExtXmlParser(SAXParserFactory saxParserFactory) throws Exception {
		
			saxParserFactory.setNamespaceAware(false);			
			saxParser = saxParserFactory.newSAXParser();			
		
	}	

	/**
	 * Closes the stream in every case. A SAXException with a cause is rethrown wrapping that
	 * cause, and I/O failures are wrapped in a plain Exception.
	 */
	public void parseWebExtXml(InputStream is) throws Exception{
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
	
	
	public void startElement(String uri, String localName, String elementName, Attributes attrs)
		throws SAXException {

		if (elementName.equals("webappext:WebAppExtension")) {
			if (attrs.getLength() > 0) {
				int idx = attrs.getIndex(WebContainerConstants.AUTO_RESPONSE_ENCODING);
				// A missing attribute, or any value other than "false", leaves the default in
				// place. Nothing sets a switch back to true, so a false value persists if the
				// handler is reused.
				if (idx != -1 && "false".equalsIgnoreCase(attrs.getValue(idx))) {
					this.isAutoResponseEncoding = false;
				}

				idx = attrs.getIndex(WebContainerConstants.AUTO_REQUEST_ENCODING);
				if (idx != -1 && "false".equalsIgnoreCase(attrs.getValue(idx))) {
					this.isAutoRequestEncoding = false;
				}

				idx = attrs.getIndex(WebContainerConstants.FILE_SERVING_ENABLED);
				if (idx != -1 && "false".equalsIgnoreCase(attrs.getValue(idx))) {
					this.isFileServingEnabled = false;
				}
				
			}
		} 
	} // end of startElement


	public boolean isAutoResponseEncoding() {	
		return this.isAutoResponseEncoding;
	}

	public boolean isAutoRequestEncoding() {
		return this.isAutoRequestEncoding;
	}
	
	public boolean isFileServingEnabled() {
		return this.isFileServingEnabled;
	}
} // end of class
