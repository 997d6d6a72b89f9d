package com.ibm.pvc.internal.webcontainer.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a tag library descriptor (TLD) and collects the class names of its listeners
 * (&lt;listener&gt;&lt;listener-class&gt;), in document order. External DTDs are never fetched.
 */
public class TagLibParser extends DefaultHandler {

	private SAXParser saxParser;
	private List eventListeners = new ArrayList();
	private boolean inListener = false;
	private StringBuffer chars;

	public TagLibParser(SAXParserFactory saxParserFactory) throws ParserConfigurationException, SAXException {
		saxParser = saxParserFactory.newSAXParser();
	}

	/**
	 * Parses the TLD. A malformed document throws SAXParseException, unwrapped. The caller closes
	 * the stream.
	 */
	public void parseTLD(InputStream is) throws SAXException, IOException {
		ParserFactory.parseDocument(saxParser, is, this);
	}

	/** The listener class names (String) found so far. */
	public List getEventListeners() {
		return eventListeners;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		String name = elementName(localName, qName);
		if (name.equals("listener")) {
			inListener = true;
		} else if (inListener && name.equals("listener-class")) {
			chars = new StringBuffer();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (chars != null)
			chars.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = elementName(localName, qName);
		if (name.equals("listener-class") && chars != null) {
			String listenerClass = chars.toString().trim();
			if (listenerClass.length() > 0)
				eventListeners.add(listenerClass);
			chars = null;
		} else if (name.equals("listener")) {
			inListener = false;
		}
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		// the listener elements need no DTD: never fetch external entities
		return new InputSource(new StringReader(""));
	}

	/** The element name without a namespace prefix, whether or not the parser is namespace aware. */
	private static String elementName(String localName, String qName) {
		String name = (qName != null && qName.length() > 0) ? qName : localName;
		if (name == null)
			return "";
		int colon = name.indexOf(':');
		return colon == -1 ? name : name.substring(colon + 1);
	}
}
