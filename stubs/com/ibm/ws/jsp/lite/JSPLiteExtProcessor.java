/*
 * Stand-in for an outside part: the light JSP extension processor. It serves "*.jsp" requests
 * with precompiled page classes: the page /a/b-c/x.jsp is the class _ibmjsp.a.b_c._x and /x.jsp
 * is _ibmjsp._x (names from NameMangler). Each page is served through a servlet wrapper made by
 * the web app's web extension processor, with the page path as servlet name and the page class
 * as class name; the wrappers are kept per page. A page with neither a class nor a source file
 * answers 404.
 */
package com.ibm.ws.jsp.lite;

import com.ibm.ws.jsp.translator.utils.NameMangler;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.servlet.IServletWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPLiteExtProcessor implements ExtensionProcessor {

	private static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
	private static final String INCLUDE_PATH_INFO = "javax.servlet.include.path_info";

	private IServletContext context;
	private Map wrappers = new HashMap();
	private List patterns;

	public JSPLiteExtProcessor(IServletContext context) throws Exception {
		this.context = context;
		patterns = new ArrayList(1);
		patterns.add("*.jsp");
	}

	public List getPatternList() {
		return patterns;
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		HttpServletRequest request = (HttpServletRequest) req;
		String page = getPagePath(request);

		IServletWrapper wrapper;
		synchronized (wrappers) {
			wrapper = (IServletWrapper) wrappers.get(page);
			if (wrapper == null) {
				String className = getPageClassName(page);
				if (!classExists(className) && context.getResource(page) == null) {
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				ServletConfig config = new ServletConfig(page);
				config.setServletName(page);
				config.setClassName(className);
				config.setFileName(page);
				config.setServletContext(context);
				wrapper = context.getWebExtensionProcessor().createServletWrapper(config);
				wrappers.put(page, wrapper);
			}
		}
		wrapper.handleRequest(req, res);
	}

	/**
	 * The page is the servlet path plus path info of the request, or of the included resource
	 * during an include.
	 */
	private String getPagePath(HttpServletRequest request) {
		String servletPath = (String) request.getAttribute(INCLUDE_SERVLET_PATH);
		String pathInfo;
		if (servletPath != null) {
			pathInfo = (String) request.getAttribute(INCLUDE_PATH_INFO);
		} else {
			servletPath = request.getServletPath();
			pathInfo = request.getPathInfo();
		}
		String page = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		if (!page.startsWith("/"))
			page = "/" + page;
		return page;
	}

	/** "_ibmjsp.<package>.<class>" for a page in a directory, "_ibmjsp.<class>" for one in "/". */
	private String getPageClassName(String page) {
		String dir = page.substring(0, page.lastIndexOf('/') + 1);
		String pkg;
		if (dir.equals("/")) {
			pkg = "_ibmjsp";
		} else {
			pkg = NameMangler.handlePackageName(dir);
			pkg = "_ibmjsp." + pkg.substring(0, pkg.length() - 1);
		}
		return pkg + "." + NameMangler.mangleClassName(page);
	}

	private boolean classExists(String className) {
		try {
			ClassLoader loader = context.getClassLoader();
			return loader != null && loader.loadClass(className) != null;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			// the class is there but broken: let the wrapper report it
			return true;
		}
	}
}
