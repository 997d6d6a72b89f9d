/*
 * Wraps a servlet so that each request runs inside the web app's security checks and so that a JSP
 * whose source is newer than its compiled class is compiled again and reloaded. The two-argument
 * handleRequest takes the dispatch context from the unwrapped container request and hands off to
 * the three-argument form, which brackets the inherited handling with preInvoke and postInvoke.
 * loadServlet returns the cached target unless isModified reports a stale class; otherwise it
 * compiles, installs a fresh BundleWebAppClassLoader on the context and as the target loader, then
 * builds the servlet under that loader as the thread context loader. destroy and setUninitialized
 * share the inherited state field, where -1 marks a servlet that destroy will skip.
 */
package com.ibm.pvc.internal.webcontainer.servlet;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.Message;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.security.SecurityViolationException;
import com.ibm.pvc.internal.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebApp;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebAppClassLoader;
import com.ibm.pvc.webcontainer.jspcompiler.IJspCompiler;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.util.AccessController;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.util.ThreadContextHelper;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.beans.Beans;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletWrapper extends com.ibm.ws.webcontainer.servlet.ServletWrapper {
	private static final long serialVersionUID = -3454778271827672974L;

	
	/**
	 * Trace component registered once in the static block; each trace call below is guarded by its
	 * isEntryEnabled check.
	 */
	protected static TraceComponent tc;
	/**
	 * Taken from the owning web app at construction and used for every secured request.
	 */
	private WebAppSecurityCollaborator secColl;
	/**
	 * May be null; with no compiler isModified always answers false and neither compile path in
	 * loadServlet runs, so a missing class fails with an unavailable error.
	 */
	private IJspCompiler compiler;

	static {
		tc = Tr.register(ServletWrapper.class, WebContainerConstants.TRACE_GROUP, WebContainerConstants.MSG_FILE);
	}
	
	public ServletWrapper(IServletContext parent) {
		super(parent);
		// The parent context must be a BundleWebApp, or this cast throws ClassCastException and no
		// wrapper is built.
		this.secColl = ((BundleWebApp) parent).getSecurityCollaborator();
		this.compiler = WebContainer.getJspCompiler();
	}
	
	
	/**
	 * When the dispatch context enforces security, preInvoke runs before the servlet and
	 * postInvoke after it, also when the request is refused or the servlet throws. A
	 * SecurityViolationException from either step or from the servlet is written to the response
	 * by processException and is not rethrown.
	 */
	public void handleRequest(ServletRequest req, ServletResponse res, WebAppDispatcherContext dispatchContext) throws Exception {
		// Only HTTP requests and responses are accepted, since the security collaborator works on
		// the HTTP types.
		HttpServletRequest  hreq= (HttpServletRequest)req;
		HttpServletResponse hres = (HttpServletResponse)res;
		try {
			if (dispatchContext.isEnforceSecurity())
				secColl.preInvoke(hreq,hres);
			super.handleRequest(req, res, dispatchContext);
		}
		catch(SecurityViolationException ex) {
			ex.processException(hreq, hres);
		}
		finally {
			// The flag is read again here, so postInvoke runs even when preInvoke itself threw.
			if (dispatchContext.isEnforceSecurity())
				secColl.postInvoke();
		}
	}
	

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		// Strips any request wrappers to reach the container's own Request, which holds the
		// dispatch context; the cast fails if the innermost request is not one.
		Request wasreq =(Request) ServletUtil.unwrapRequest(req);
		WebAppDispatcherContext dispatchContext= wasreq.getWebAppDispatcherContext();
		handleRequest(req, res, dispatchContext);
	}

	public void destroy() {
		try {
			// Nothing is torn down when state is -1 or 2, so a second destroy, or one after
			// setUninitialized, skips doDestroy.
			if (state != -1 && state != 2){
				try {
					doDestroy();
				} catch (Throwable th) {
					// Any Throwable from doDestroy is only logged through FFDC, so the state reset
					// and the cache invalidation below still happen.
					FFDCFilter.processException(th,	"com.ibm.ws.webcontainer.servlet.ServletWrapper", "1152", this);
				}
				finally {
					// Set in finally so that a failed doDestroy still leaves the servlet marked,
					// and a later destroy does not call it again.
					state = -1;
				}
			}
		} finally {
			// Runs on every destroy call, including those that skipped doDestroy.
			invalidateCacheWrappers();
		}
	}

	/**
	 * Overridden to do nothing, so calls to it leave the state untouched.
	 */
	protected void setUnavailable() {
		// no-op
	}

	protected void setUninitialized() {
		// A state of -1 makes destroy skip doDestroy for this servlet.
		state = -1;
	}

	/**
	 * Synchronized because it swaps class loaders on the context and on this wrapper; the
	 * recursive call in the not-found branch runs on the same thread and re-enters the monitor.
	 */
	protected synchronized Servlet loadServlet() throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "loadServlet, className-->[" + this.servletConfig.getClassName() + "]," + " servletName[" + this.servletConfig.getServletName() + "]");
		final String className = this.servletConfig.getClassName();
		final String servletName = this.servletConfig.getServletName();

		// A loaded servlet is reused unless its JSP is newer than its class file, so only the
		// first call or a changed JSP reaches the loading code.
		if (target != null && !isModified(servletName,className))
		{
			return target;
		}

		// the JSP is newer than its compiled class: recompile and use a fresh class loader
		if (compiler != null && isModified(servletName,className))
		{
		 	// The servlet name is used as the resource path of the JSP handed to the compiler.
		 	URL servletUrl = this.getWebApp().getResource(servletName);
		 	String bundleLocation = ((BundleWebApp) this.getWebApp()).getLocation();
			if (!this.compiler.isInitialized())
				this.compiler.init();
			this.compiler.compile(bundleLocation, servletUrl.getPath());			
		 	// A new loader is needed because the old one may still hold the stale class;
		 	// registering className with addDynamicClass lets the new loader pick up the freshly
		 	// compiled class.
		 	ClassLoader newLoader = new BundleWebAppClassLoader(((BundleWebApp)this.context).getBundle());
			((BundleWebApp)this.context).setClassLoader(newLoader);
			((BundleWebAppClassLoader)newLoader).addDynamicClass(className);
			this.setTargetClassLoader(newLoader);
		}

		ClassLoader origClassLoader = null;
		try {

			// The thread's loader is saved so the finally block can put it back after
			// instantiation.
			origClassLoader = ThreadContextHelper.getContextClassLoader();
			ClassLoader loader;
			// On the first load no target loader exists yet, so the web app's current loader is
			// adopted and kept for later calls.
			if (this.targetLoader == null) {
				loader = this.context.getClassLoader();
				setTargetClassLoader(loader);
			} else {
				loader = this.targetLoader;
			}
			if (loader != origClassLoader) {
				final ClassLoader fLoader = loader;
				ThreadContextHelper.setClassLoader(fLoader);
			} else {
				// Cleared when no switch happened, so the finally block does not restore anything.
				origClassLoader = null;
			}
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public java.lang.Object run() throws ServletException {
					String errorMsg = null;
					try {
						// Beans.instantiate uses the thread context loader, which at this point is
						// the target loader chosen above.
						Servlet s = (Servlet) Beans.instantiate(ThreadContextHelper.getContextClassLoader(), className);
						createTarget(s);
						// A servlet that createTarget left without a config is marked -1, which
						// destroy treats as nothing to tear down.
						if (target.getServletConfig() == null)
							setUninitialized();
					} catch (ClassNotFoundException e) {
						/*
						 * The servlet may be accessible in a JSP directory.
						 * We need to check first before throwing a runtime
						 * exception
						 */

						try {
							// The resource is looked up by servlet name first, then by the file
							// name in the servlet's configuration; if neither exists the class is
							// reported missing.
							URL servletUrl = getWebApp().getResource(servletName);
							if (servletUrl == null) {
								IServletConfig servletConfig = getWebApp().getConfiguration().getServletInfo(servletName);
								if (servletConfig != null) {
									servletUrl = getWebApp().getResource(servletConfig.getFileName());
								}
								if (servletUrl == null) {
									errorMsg = MessageFormat.format(Message.getString("ERROR_MISSING_SERVLET_CLASS"), className);
									throw new UnavailableException(errorMsg);
								}
							}

							String servletPath = servletUrl.getPath();
							if (servletPath == null) {
								// Returning null leaves target as it was, so loadServlet ends by
								// returning that value, which may be null.
								return null;
							}

							/*
							 * Without a JSP compiler the servlet cannot be
							 * built, so throw an exception.
							 */
							if (compiler == null) {
								errorMsg = MessageFormat.format(Message.getString("ERROR_NO_COMPILER"), servletName);
								throw new UnavailableException(errorMsg);
							}

							// change classloader
							// update context classloader
							// call loadServlet again

							String bundleLocation = ((BundleWebApp) getWebApp()).getLocation();
							if (!compiler.isInitialized())
								compiler.init();
							// No bundle location or a failed compile ends the action quietly with
							// target unchanged.
							if (bundleLocation == null || !compiler.compile(bundleLocation, servletPath)) {
								return null;
							}

							// update target classloader
							ClassLoader newLoader = new BundleWebAppClassLoader(((BundleWebApp)context).getBundle());
							((BundleWebApp)context).setClassLoader(newLoader);
							((BundleWebAppClassLoader)newLoader).addDynamicClass(className);
							setTargetClassLoader(newLoader);
							// The recursive call finds target set and targetLoader now pointing at
							// the new loader, and loads the compiled class through it.
							loadServlet();
							return target;
						} catch (Throwable thr) {
							// Every failure in this fallback, including the UnavailableException
							// thrown above, is rewrapped with only its message kept.
							throw new UnavailableException(thr.getMessage());
						}
					} catch (NoClassDefFoundError e) {
						FFDCFilter.processException(e, "loadServlet", "500");
						errorMsg = MessageFormat.format(Message.getString("ERROR_MISSING_SERVLET_CLASS"), className);
						throw new UnavailableException(errorMsg);
					} catch (java.lang.ClassFormatError e) {
						FFDCFilter.processException(e, "loadServlet", "500");
						errorMsg = MessageFormat.format(Message.getString("ERROR_CORRUPT_SERVLET_CLASS"), className);
						throw new UnavailableException(errorMsg);
					} catch (IOException e) {
						FFDCFilter.processException(e, "loadServlet", "500");
						errorMsg = MessageFormat.format(Message.getString("ERROR_CORRUPT_SERVLET_CLASS"), className);
						throw new ServletException(errorMsg);
					} catch (Throwable t) {
						FFDCFilter.processException(t, "loadServlet", "500");
						errorMsg = MessageFormat.format(Message.getString("ERROR_INVALID_SERVLET_CLASS"), className);
						throw new UnavailableException(errorMsg);
					}
					return null;
				}
			});
		} catch(Throwable t) {
			// Whatever escapes the privileged block is wrapped in a plain Exception, so callers
			// see the cause only through getCause.
			throw new Exception(t);
		} finally {
			// The saved loader is restored on success and on failure, and only when it was
			// actually replaced.
			if (origClassLoader != null) {
				final ClassLoader fOrigClassLoader = origClassLoader;
				ThreadContextHelper.setClassLoader(fOrigClassLoader);
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "loadServlet");

		return target; // returns the target successfully loaded

	}
 	
 	/**
 	 * Returns true only when a compiler exists, both the JSP and its class resource are found,
 	 * both timestamps are positive, and the JSP is newer; for example JSP 2000 and class 1000
 	 * gives true, while an unknown class time of 0 gives false.
 	 */
 	protected boolean isModified(String servletname, String classname) throws Exception{
 		long jspModified = -1L;
 		long classModified = -1L;
 		String servletClassPath;
 		
 			URL servletUrl;
 			if (compiler == null){
 				return false;}
 			else
 			{
			servletUrl = getWebApp().getResource(servletname);
			
 			if (servletUrl != null){		
				URLConnection conn = servletUrl.openConnection();
				jspModified = conn.getLastModified();				
			
 	 			//determine if compiled class exists
 				servletClassPath = WebContainerUtil.convertClassToPath(classname);
 				// The class name is turned into a resource path by WebContainerUtil and looked up
 				// with a .class suffix inside the web app.
 				servletUrl = getWebApp().getResource(servletClassPath + ".class");
 				if (servletUrl != null){			
				conn = servletUrl.openConnection();
				classModified = conn.getLastModified();
 					// URLConnection.getLastModified returns 0 when the time is unknown, so the
 					// positive checks stop an unknown time from causing a recompile.
 					if ( (jspModified > 0L)&& (classModified >0L) 
 						&&  //if time of jsp is later classtime - compile
 						(jspModified > classModified)
 						) {

 						return true;
					}
 				}
			 }
			} 					
		return false;
	}			

}
