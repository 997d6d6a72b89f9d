package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives every web application a JSPLiteExtensionProcessor for "*.jsp", which serves the
 * precompiled JSP classes of the application.
 */
public class JSPLiteExtensionFactory implements ExtensionFactory {

	private List patterns;

	public JSPLiteExtensionFactory() {
		patterns = new ArrayList(1);
		patterns.add("*.jsp");
	}

	public List getPatternList() {
		return patterns;
	}

	public ExtensionProcessor createExtensionProcessor(IServletContext webapp) throws Exception {
		return new JSPLiteExtensionProcessor(webapp);
	}
}
