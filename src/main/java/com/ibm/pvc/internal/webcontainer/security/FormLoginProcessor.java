package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * This class handles form based authentication.
 *
 */
public class FormLoginProcessor implements ExtensionProcessor 
{
  private static TraceComponent  tc = Tr.register(FormLoginProcessor.class, 
                                      null, "com.ibm.pvc.webcontainer.security");	
  private String                 loginErrorPage;
  private WebAppConfiguration    wac;

	/**
	 * Ctor.
	 */
  public FormLoginProcessor(WebApp webapp) 
  {
    wac = (WebAppConfiguration) webapp.getConfiguration();
    loginErrorPage = wac.getReloginURL();
    // The relogin URL is forced to start with "/" so that the context path can be put in front of
    // it. For example, "relogin.html" becomes "/relogin.html".
    if (loginErrorPage != null && !loginErrorPage.startsWith("/"))
      loginErrorPage = new StringBuffer("/").append(loginErrorPage).toString();
  }  
  
	/**
   * No patterns are provided by this processor.
   *
   * @return  always null
   *
   */
  public List getPatternList() 
  {
    return null;
	}

	/**
	 * This method stores the user name and password given in the login form
	 * in the HTTP session. If both are present the user agent is then redirected
	 * to the original resource they requested, otherwise to the login error page.
	 * 
	 */
  public void handleRequest(ServletRequest req, ServletResponse rsp) throws Exception
  {
    HttpServletRequest  request  = (HttpServletRequest)  req;
    HttpServletResponse response = (HttpServletResponse) rsp;
    HttpSession         session  = null;
    String              errorPage = null;

    // If a relogin page was specified, build its absolute URL.
    if (loginErrorPage != null)
    {
      // Replace everything after the host part of the request URL with the error page.
      StringBuffer currentURL = HttpUtils.getRequestURL(request);
      String urlString        = currentURL.toString();
      String contextPath      = request.getContextPath();
      // A root context reported as "/" is dropped, so the error page does not start with a double
      // slash.
      if (contextPath.equals("/"))
        contextPath = "";
      
      int startIndex = urlString.indexOf("//");
      startIndex     = urlString.indexOf("/", startIndex + 2);
      int endIndex   = urlString.length();
      
      errorPage   = new StringBuffer(contextPath).append(loginErrorPage).toString();
      currentURL  = currentURL.replace(startIndex, endIndex, errorPage);
      errorPage   = currentURL.toString();
    }
    
    // Get the user name and password given. These can be null.
    String username = request.getParameter("j_username");
    String password = request.getParameter("j_password");
	  
    // If both are present, then this is fine
    if (username != null && password != null)
    {
      if (tc.isDebugEnabled()) 
        Tr.debug(tc, "Form based login: userid/password present in the form. User is: "+username);
        
      session = request.getSession(true);
      String refURL = null;
      if (session != null)
      {
        // Store the auth data in the session
        if(tc.isDebugEnabled())
          Tr.debug(tc,"Form based login: Store auth data in the HTTP Session");
          
        FormLoginInfo sInfo = (FormLoginInfo)((IHttpSession)session).getSecurityInfo();
        // Existing security info is reused, so the referer URL stored in it is kept and only the
        // credentials are replaced.
        if (sInfo == null)
          sInfo= new FormLoginInfo(username, password);
        else { 
          sInfo.setUsername(username);
          sInfo.setPassword(password);
        }
        ((IHttpSession)session).putSecurityInfo(sInfo);
        
        // The leading "/" is stripped, so the redirect resolves relative to the current request
        // URL instead of the server root. "/" alone becomes "".
        refURL = sInfo.getRefererURL();
        // Prepare the URL for redirect: remove leading / 
        if (refURL != null) {
          if (refURL.equals("/")) 
            refURL = "";
          else {
            if (refURL.startsWith("/"))
              refURL = refURL.substring(1);
          }
        }
      }
      // With no stored referer, the redirect goes to the empty relative URL.
      if (refURL == null)
        refURL = "";
      
      response.sendRedirect(response.encodeURL(refURL));
    }    
    else 
    {      
      // Unauthorized login
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.sendRedirect(response.encodeURL(errorPage));
    }
  }
 
 
 
  
}
