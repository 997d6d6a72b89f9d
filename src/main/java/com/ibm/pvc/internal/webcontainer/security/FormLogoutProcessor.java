/*
 * Handles logout by invalidating the caller's HTTP session and its SSO tokens, then clearing the
 * current UserAuthContext. When WebContainer reports SSO enabled, it also expires the LtpaToken
 * cookie by sending back an empty copy. Finally it either redirects to the `logoutExitPage`
 * request parameter, if isLocalURL accepts it, or writes a fixed HTML logout message.
 */
package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.webcontainer.security.UserAuthContext;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormLogoutProcessor implements ExtensionProcessor 
{
  private static TraceComponent   tc = Tr.register(FormLogoutProcessor.class, 
                                       null, "com.ibm.pvc.webcontainer.security");	
  private static String DEFAULT_LOGOUT_MSG = 
    "<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 4.0 Transitional//EN\">"+
    "<HTML><TITLE>Default Logout Page</TITLE><BODY><H2>You have successfully logged out!</H2></BODY></HTML>";
  


  /**
   * Ctor.
   */
  public FormLogoutProcessor(WebApp webapp) 
  {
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

  public void handleRequest(ServletRequest req, ServletResponse rsp) throws Exception
  {
    HttpServletRequest  request  = (HttpServletRequest)  req;
    HttpServletResponse response = (HttpServletResponse) rsp;

    // Invalidate the session
    HttpSession session = request.getSession(false);
    if(session != null){

      // invalidate SSO sessionTokens for this session
      String sessionId = session.getId();
      // The id must be read and its tokens removed before invalidate(), because an invalidated
      // session can no longer be queried.
      SessionUserRegistry.instance().removeSessionToken(sessionId);
      
      session.invalidate();
    }

    // Clear the UserAuthContext
    UserAuthContext logContext = UserAuthContext.getCurrentContext();
    if(logContext != null){
      logContext.clear();
    }

    // Unset LtpaToken cookie if SSO is enabled
    if (WebContainer.isSSOEnabled())
    {
      Cookie[] cookies = request.getCookies();
      if (cookies != null)
      {
        for (int i=0; i<cookies.length; i++)
        {
          // Names match ignoring case. The browser replaces a cookie only when name, domain and
          // path agree, so domain and path come from the system properties, with the path falling
          // back to the context path.
          if(cookies[i].getName().equalsIgnoreCase(WebContainerConstants.LTPA_TOKEN))
          {
            String ssoDomain = System.getProperty(WebContainerConstants.COOKIE_DOMAIN);
            if (ssoDomain != null)
              cookies[i].setDomain(ssoDomain);
            
            String ssoPath = System.getProperty(WebContainerConstants.COOKIE_PATH);
            if (ssoPath != null)
              cookies[i].setPath(ssoPath);
            else
              cookies[i].setPath(request.getContextPath());
            
            // This empty cookie will overwrite the LtpaToken cookie
            cookies[i].setValue("");
            cookies[i].setMaxAge(0); // makes the browser delete the cookie
            response.addCookie(cookies[i]);
          }
        }
      }
    }

    // Redirect to the application's logout exit page, if specified.
    String url = request.getParameter("logoutExitPage");
    if(url != null && url.length() != 0 )
    {
      // Stripping one leading slash makes the redirect relative to the request URL, e.g.
      // "/bye.html" becomes "bye.html", and "/" becomes "".
      if(url.equals("/"))
        url = "";
      else {
        if (url.startsWith("/"))
          url = url.substring(1);
      }
      // A rejected page is nulled so the default message is written instead of a redirect.
      if (!isLocalURL(request, url))
        url = null;
    }
    else
      url = null;

    if(url != null)
    {
      if (tc.isDebugEnabled())
        Tr.debug(tc, "logoutExitPage specified, redirecting to:"+url);
      response.sendRedirect(response.encodeURL(url));
    }
    else 
    {
      // Just print something for logging out
      if (tc.isDebugEnabled()) 
        Tr.debug(tc, "No logout exit page specified, using default logout page");
      PrintWriter out = response.getWriter();
      out.println(DEFAULT_LOGOUT_MSG);
    }
  }

  /**
   * Returns true if the given exit page stays on the host of the request:
   * either a relative path or an http(s) URL naming the same server.
   */
  private static boolean isLocalURL(HttpServletRequest request, String url)
  {
    String u = url.trim();
    // After the earlier strip, an input like "//host/x" arrives as "/host/x" and is refused here,
    // as are backslash-led forms.
    if (u.startsWith("/") || u.startsWith("\\"))
      return false;
    int colon = u.indexOf(':');
    // With no colon there is no scheme, so "bye.html" counts as relative.
    if (colon == -1)
      return true;
    String prefix = u.substring(0, colon);
    // A colon that comes after '/', '?' or '#' belongs to the path, query or fragment, not a
    // scheme, e.g. "a/b:c" is relative.
    if (prefix.indexOf('/') != -1 || prefix.indexOf('?') != -1 || prefix.indexOf('#') != -1)
      return true;
    try {
      URI uri = new URI(u);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // An absolute URL passes only with an http or https scheme and a host equal to the request's
      // server name, ignoring case. The port is not compared.
      return scheme != null && host != null
          && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
          && host.equalsIgnoreCase(request.getServerName());
    } catch (Exception e) {
      // Text that java.net.URI cannot parse is rejected.
      return false;
    }
  }
 
 
 
  
}
