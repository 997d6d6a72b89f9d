/*
 * Serves static resources of a bundle-based web application by resolving the request path through
 * the servlet context. Requests for the application root are redirected or forwarded to a welcome
 * file. handleRequest builds the path from the servlet path and path info, or from the include
 * attributes. It refuses WEB-INF, META-INF, denied patterns and traversal-like paths with 403. It
 * then wraps the resource in an anonymous FileServletWrapper that reads content, length and
 * modification time through BundleWebApp and brackets serving with the security collaborator. That
 * wrapper is then registered as a mapping target for the path. The superclass's file and zip
 * wrapper factories are overridden to throw.
 */
package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.security.SecurityViolationException;
import com.ibm.pvc.internal.webcontainer.servlet.FileServletWrapper;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebApp;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * The default implementation of IExtensionProcessor interface.
 */

public class BundleDefaultExtensionProcessor extends DefaultExtensionProcessor
{

	/**
	 * Unlike WebContainerConstants.WEB_INF_DIR, this has no trailing slash, so the substring test
	 * also catches a path ending in WEB-INF, and matches anywhere, e.g. /docs/WEB-INF-notes.html
	 * is refused.
	 */
	private static final String WEB_INF_DIR = "WEB-INF";
	private static final String META_INF_DIR = "META-INF";
	private static TraceComponent tc = Tr.register(BundleDefaultExtensionProcessor.class.getName(), WebContainerConstants.TRACE_GROUP, WebContainerConstants.MSG_FILE);

	/**
	 * Later cast to BundleWebApp when a file is served, so the app given to the constructor must
	 * be one by then, or a ClassCastException follows.
	 */
	private WebApp webApp;


	/**
	 * Hands a new empty HashMap to the superclass and turns on redirectToWelcomeFile, so a found
	 * welcome file is reached by a client redirect, not a server-side forward.
	 */
	public BundleDefaultExtensionProcessor(WebApp app) {
		super(app, new HashMap());
		webApp = app;
		redirectToWelcomeFile = true;
	}
	/* (non-Javadoc)
	 * @see com.ibm.wsspi.webcontainer.RequestProcessor#handleRequest(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String contextPath = _webapp.getContextPath();
		Request wasreq=(Request)ServletUtil.unwrapRequest(request);
		WebAppDispatcherContext dispatchContext=(WebAppDispatcherContext)wasreq.getWebAppDispatcherContext();
		try{
			boolean isInclude = false;
			ServletContext context = _webapp;

			StringBuffer path = new StringBuffer();
			String servletPath = null;
			String pathInfo = null;
			
			// During an include the request still carries the outer servlet path, so the included
			// target is read from the include attributes; the presence of request_uri marks an
			// include.
			if (req.getAttribute("javax.servlet.include.request_uri") != null) {
				isInclude = true;
				servletPath = (String)req.getAttribute("javax.servlet.include.servlet_path");
				pathInfo = (String)req.getAttribute("javax.servlet.include.path_info");
			}
			else {
				servletPath = req.getServletPath();
				pathInfo = req.getPathInfo();
			}

			// Example: servlet path /img and path info /a.png give /img/a.png; with no path info
			// only /img is checked.
			path.append(servletPath);
			if (pathInfo != null) {
				path.append(pathInfo);
			}
			// the whole path is checked: under the default mapping it is all servlet path
			if (path.indexOf(WEB_INF_DIR) != -1 || path.indexOf(META_INF_DIR) != -1) {
				resp.sendError(403);
				return;
			}
		
			//ibm security support
			Object matchedURI = denyPatterns.match(path.toString());
			// denyPatterns comes from the superclass; any match refuses the path with 403, and the
			// matched pattern is traced only when debug is on.
			if (matchedURI != null) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Attempted to serve URI that matches denied URL pattern URI =[" 
						+ path.toString() + "] matched [" + matchedURI + "]");
				}
				resp.sendError(403);
				return;
			}


			URL file = null;
			// The bare root / is never looked up as a resource, so it always takes the
			// welcome-file branch below.
			if (!path.toString().equals("/")) {
				file = context.getResource(path.toString());
			}
			if (file == null) {
				if (!path.toString().equals("/")) {

					// Caught at the end of this method, which runs filters and sends 404; the
					// message differs only when the path holds the directory-browsing mapping.
					throw new FileNotFoundException(
						(path.toString().indexOf(WebApp.DIR_BROWSING_MAPPING) != -1) ? 
							"Directory browsing not enabled" : path.toString());
				}

				//dir listing is not supported
				if (contextPath.toString().equals(webApp.getContextPath())) {

					// A root request without a trailing slash, e.g. /app?x=1, is redirected to
					// /app/?x=1 so relative welcome-file links resolve under the context; includes
					// skip this redirect.
					String requestString = getURLWithRequestURIEncoded(req).toString();

					// redirect to the welcome-file in the welcome-file-list, if
					// context path same as application root
					if (!(requestString.endsWith("/")) && isInclude==false){
						String tmpURL = requestString + "/";
						String qString;
						if ((qString = req.getQueryString()) != null)
							tmpURL += "?" + qString;
						resp.sendRedirect(resp.encodeRedirectURL(tmpURL));
						return;
					}

					// With no welcome files there is nothing to serve at the root, so 404.
					if (welcomeFileList == null || welcomeFileList.size() == 0)
					{
						resp.sendError(404);
						return;
					} else {
						//there may be more than one welcome-file in the list
						//send forward or redirect to the first one found in the list

						Iterator e = welcomeFileList.iterator();
						String page = null;
						URL pageFile = null;
						RequestProcessor rp;
						while (e.hasNext()) {
							page = (String) e.next();

							//if the welcomeFile starts with "/", check for file 
							//with context path removed to support files under /ibm directory
							if (page.charAt(0) == '/')
								page = page.substring(1);

							pageFile = context.getResource(path.toString() + page);
							if (pageFile != null) {
								if (redirectToWelcomeFile) {
									String qString = "";
									if (req.getQueryString() != null) {
										qString =
											"?" + req.getQueryString();
									}
									String rPath = removeLeadingSlashes(path.toString());
									// Falls back to empty so the redirect never begins with the
									// text null; the target is then relative, e.g. index.html?x=1,
									// resolved against the /app/ URL ensured above.
									if (rPath == null)
										rPath = "";
									resp.sendRedirect(resp.encodeRedirectURL(rPath + page + qString));
									return;
								}
								else {
									String uri = path.toString() + page;
									RequestDispatcher rd = context.getRequestDispatcher(uri);
									rd.forward(req, resp);
									return;
								}
							}
							// A page with no resource may still map to a non-default processor; a
							// JSP page counts only if its compiled class loads, otherwise the loop
							// tries the next welcome file.
							rp = _webapp.getRequestMapper().map(path.toString() + page);
							if (!(rp instanceof DefaultExtensionProcessor)){
								if ((rp instanceof JSPLiteExtensionProcessor) == true) {
									JSPLiteExtensionProcessor jspLiteProcessor = (JSPLiteExtensionProcessor) rp;
									boolean available = jspLiteProcessor.isAvailable(path.toString() + page);
									if (available == false)
										continue;
								}

								if (redirectToWelcomeFile) {
									String qString = "";
									if (req.getQueryString() != null) {
										qString =
											"?" + req.getQueryString();
									}
									String rPath = removeLeadingSlashes(path.toString());
									if (rPath == null)
										rPath = "";
									resp.sendRedirect(resp.encodeRedirectURL(rPath + page + qString));
									return;
								}
								else {
									String uri = path.toString() + page;
									RequestDispatcher rd = context.getRequestDispatcher(uri);
									rd.forward(req, resp);
									return;
								}
							}
						}  /* end welcome file found */
					} /* welcome file list not null */
				} /* context is requested*/
				// Reached when the context paths differ or no welcome file matched.
				resp.sendError(404);
				return;
			} /* destination not found for serving a file*/

			String matchString = path.toString();
			// && binds before ||, so the test is (contains .. and not starting with /...) or ends
			// with a backslash or the URI ends with a dot; e.g. /a/../b.txt gets 403.
			if (matchString.lastIndexOf("..") != -1 && !matchString.startsWith("/...") || matchString.endsWith("\\") || req.getRequestURI().endsWith(".")) {
				resp.sendError(403);
				return;
			}

			// Final copies, because the anonymous wrapper below captures them.
			final BundleWebApp finalWebApp =(BundleWebApp) webApp;
			final String finalPath = path.toString();

			//		Serve the resource found above through a file servlet wrapper
		
			FileServletWrapper fwrapper = 
				new FileServletWrapper(webApp, this){
				// Stays 0 when the resource is gone or opening the connection fails, since any
				// exception is swallowed.
				protected int getContentLength(){
					int contentLength = 0;
						try{ 
							URL resource = finalWebApp.getResource(finalPath.toString());
							if(resource!=null)
								contentLength = resource.openConnection().getContentLength();
						}catch (Exception e){
						}
					return contentLength;
				}

				// Recovers the dispatch context from the unwrapped request so both entry points
				// share the three-argument path.
				public void handleRequest(ServletRequest req, ServletResponse res) throws Exception{
					Request wasreq = (Request)ServletUtil.unwrapRequest(req);
					WebAppDispatcherContext dispatchContext = (WebAppDispatcherContext)wasreq.getWebAppDispatcherContext();

					handleRequest(req,res,dispatchContext);
				}

				public void handleRequest(ServletRequest req, ServletResponse res, WebAppDispatcherContext dispatchContext) throws Exception{
					HttpServletRequest hreq= (HttpServletRequest)req;
					HttpServletResponse hres= (HttpServletResponse)res;
					try {
					// preInvoke runs only when the dispatch context enforces security; a
					// SecurityViolationException is turned into a response by processException,
					// and postInvoke in finally uses the same condition.
					if(dispatchContext.isEnforceSecurity())
						finalWebApp.getSecurityCollaborator().preInvoke(hreq, hres);
					super.handleRequest(req,res,dispatchContext);
					}
					catch(SecurityViolationException ex){
						ex.processException(hreq, hres);
					}
					finally {
					if(dispatchContext.isEnforceSecurity())
						finalWebApp.getSecurityCollaborator().postInvoke();
					}
				}	
				
				protected InputStream getInputStream() throws IOException
				{
					return finalWebApp.getResourceAsStream(finalPath.toString());
				}

				// Returns the current time when the resource is missing or its connection fails,
				// so the file always looks freshly modified in that case.
				protected long getLastModified(){
					try{ 
						URL resource = finalWebApp.getResource(finalPath);
						if(resource!=null){
							URLConnection conn = resource.openConnection();
							return conn.getLastModified();
						}
					}catch(Throwable t){
						Tr.error(tc, "ERROR_CANNOT_PERFORM_OPERATION",t);
					}
					return System.currentTimeMillis();
				}

				// Does nothing, so setting a parent context has no effect on this wrapper.
				public void setParent(IServletContext parent){
				}	
			};
			//		set the path elements on the dispatch context before serving
			dispatchContext.setPathElements(path.toString(), null);
			// Path elements are set just before, with no path info, so the wrapper sees the whole
			// path as servlet path.
			fwrapper.handleRequest(req,resp);
			try {
				// After serving, the wrapper is registered for this path so later requests can map
				// straight to it; a failure to register is ignored.
				_webapp.addMappingTarget(path.toString(),fwrapper);
			} catch (Exception e2){
				//			 do nothing
			}			
		} 
		catch (java.io.FileNotFoundException e){
			// invokeFilters is called with a null target before the 404, and any error from
			// sending the 404 is ignored.
			invokeFilters(req, resp, null);
			FFDCFilter.processException(e, "com.ibm.ws.webcontainer.servlet.SimpleFileServlet.doGet", "312", this); 
			try {
				resp.sendError(404);
			} catch (Exception e2) {
				// do nothing
			}
		}
	}




	/* (non-Javadoc)
	 * @see com.ibm.wsspi.webcontainer.extension.IExtensionProcessor#getStaticFileWrapper(com.ibm.wsspi.webcontainer.servlet.IServletContext, com.ibm.wsspi.webcontainer.extension.IExtensionProcessor, java.io.File)
	 */
	protected com.ibm.ws.webcontainer.servlet.FileServletWrapper getStaticFileWrapper(
		IServletContext _webapp,
		DefaultExtensionProcessor processor,
		File file)
	{
		// Both wrapper factories throw, since this processor serves through the anonymous
		// FileServletWrapper built in handleRequest.
		throw new RuntimeException("Should never get called");
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.wsspi.webcontainer.extension.IExtensionProcessor#getZipFileWrapper(com.ibm.wsspi.webcontainer.servlet.IServletContext, com.ibm.wsspi.webcontainer.extension.IExtensionProcessor, java.util.zip.ZipFile, java.util.zip.ZipEntry)
	 */
	protected ZipFileServletWrapper getZipFileWrapper(
		IServletContext _webapp,
		DefaultExtensionProcessor processor,
		ZipFile file,
		ZipEntry entry)
	{
		throw new RuntimeException("Should never get called");
	}

	
	
}
