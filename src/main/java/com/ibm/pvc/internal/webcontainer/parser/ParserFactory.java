package com.ibm.pvc.internal.webcontainer.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document with a given SAX parser and handler. The handler also resolves entities.
 * The caller closes the stream.
 */
public class ParserFactory {

	public static void parseDocument(SAXParser parser, InputStream is, DefaultHandler handler)
			throws SAXException, IOException {
		parser.parse(is, handler);
	}
}
