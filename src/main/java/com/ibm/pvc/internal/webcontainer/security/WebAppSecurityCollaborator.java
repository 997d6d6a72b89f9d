package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfigMgr;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.UserAuthContext;
import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.service.provider.IChannelFrameworkProvider;
import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.srt.IPrivateRequestAttributes;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class WebAppSecurityCollaborator {

	protected static TraceComponent tc = 
		Tr.register(com.ibm.pvc.internal.webcontainer.trackers.WebApplicationServiceTracker.class, WebContainerConstants.TRACE_GROUP, WebContainerConstants.MSG_FILE);
	
	private WebAppConfiguration appConfig;
	private WebContainerActivator activator;
	private AuthEngine authEngine;
	
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String AUTHENTICATION_HEADER = "WWW-Authenticate";
		
	public WebAppSecurityCollaborator(WebAppConfiguration config, WebContainerActivator activator){
		
		this.appConfig = config;
		this.activator = activator;
		this.authEngine = WebContainer.getAuthEngine();

	}

    public void preInvoke(HttpServletRequest req, HttpServletResponse res)
    throws IOException, SecurityViolationException {
	
		if (tc.isEntryEnabled()) {
		    Tr.entry(tc, "preInvoke");
		}

		try{
		    if (tc.isDebugEnabled()) {
			Tr.debug(tc, "preInvoke: "+ " contextRoot= " + req.getContextPath() );
			if (req != null)
			    Tr.debug(tc,"Http Header names and values:\n" + WebContainerUtil.debugGetAllHttpHdrs(req));
		    }
		}catch (IllegalArgumentException e) {
			// swallow it
		}
     	    
    		if (req != null) {
    			
    			//	HOST NAME AND CONTEXT PATH ACCESSIBILTY
    			String httpAddress = (String) activator.config.get(WebContainerConfigMgr.KEY_HTTPADDRESS);
			String host = req.getServerName();
			String contextRoot = req.getContextPath();
			if (contextRoot.equalsIgnoreCase(""))
			    contextRoot = getContextRoot(req.getRequestURI());
    			int code = checkAccessibility(contextRoot, host, Integer.toString(req.getServerPort()));
    			// if the ALL is there no need to check for the host and context accessibility
    			if (!httpAddress.equalsIgnoreCase("ALL") ) {
		    	    if(code != 0) {
		    	        if(code == -1)
		    	            throw new SecurityViolationException(null, 404);
		    	        if(httpAddress.equalsIgnoreCase("localhost")) {
		    	            if(!(httpAddress.equals(host)) && !(host.equals("127.0.0.1")))
		    	                throw new SecurityViolationException(null, 403);
		    	        } else if(!(httpAddress.equals(host)))
		    	            throw new SecurityViolationException(null, 403);
		    	    }
    			}

    			StringBuffer path = new StringBuffer(req.getServletPath());
    			String pathInfo = req.getPathInfo();
    			path.append(pathInfo == null ? "" : pathInfo);
    			
    			SecurityConstraints sec = (SecurityConstraints) appConfig.getSecurityConstraints(path.toString());		
    			if (sec == null) {
    				// no security constraints apply to this request
    				return;
    			}
    			else {
    				
				DataConstraint dc = sec.getDataConstraint();
				if (dc != null
				    && (dc.getTransportGuarantee().equalsIgnoreCase("confidential") || dc.getTransportGuarantee().equalsIgnoreCase("integral"))
				    && !req.isSecure()){

				    //  the port is from the getSecurePort method and the host name is from the request
				    Integer sslPort = getSecurePort(req.getContextPath());
	
				    if (sslPort==null){
					// SSL is not configured, return error to browser
					SecurityViolationException ex = 
					    new SecurityViolationException ("SSL port is not configured, request cannot be secured", 500);
					throw ex;
				    }
				    else{

					host = req.getServerName();
	
					StringBuffer redirectURL = new StringBuffer("https://");
					redirectURL.append(host); redirectURL.append(":"); redirectURL.append(sslPort.toString());
					redirectURL.append(req.getRequestURI());
					if (req.getQueryString() != null)
					    redirectURL.append('?').append(req.getQueryString());
		
					// Signal to redirect
					SecurityViolationException ex = new SecurityViolationException ("redirect", 200);
					ex.setRedirectURL(redirectURL.toString());
					throw ex;
				    }
				}
				
				AuthConstraint auth = sec.getAuthConstraint();			
				if (auth == null) {
					// security constraints application to this request without auth constraint
					return;
				}
				List secRoles = auth.getRoleNames();
				
				if (secRoles == null || secRoles.size() == 0) {
					// deny all security constraints application to this request
					throw new SecurityViolationException("Access to this resource is denied.", 403);					
				}
				
				//	Login
				LoginConfig loginConfig;
				loginConfig = appConfig.getLoginConfig();
				String method = req.getMethod();
				
				if (loginConfig != null) {
				    //	Form Login 
				    if(path.toString().equals(loginConfig.getFormLoginPage()))
					return;
				    if(path.toString().equals(loginConfig.getFormErrorPage()))
					return;
				    if(path.toString().equals("/j_security_check") && method!=null && 
				       method.equals("POST"))
					return;
				}
				
				String userName = handleLogin(req, res);

				//	Authorization
				// check if this servlet has security roles role link mapping.
				List roles = sec.getAuthConstraint().getRoleNames();
				if(roles.size() > 0) {
				    //	check if user is found in apps role mapping section.
				    authorizeLogin(req, userName, loginConfig, roles);
				}
			}
		}
    }
    
public void postInvoke() {
	
	// remove context from thread as authentication is now complete    
    SecurityContext.setUser(null);
	
	UserAuthContext context = UserAuthContext.getCurrentContext();
	if (context != null)
		context.clear();
}

public Principal getUserPrincipal(String username) {
    
	return authEngine.getUserPrincipal(username);
}

public boolean isUserInRole(HttpServletRequest request, String roleRef, String username) {

	String servletName = null;
	// If security is not enabled then the user is <assume> in role 
	if (!appConfig.isSecurityEnabled()) {
			return true;
	}
	Map servletMap = this.appConfig.getServletMappings();
	Iterator servletMappings = servletMap.entrySet().iterator();
	while (servletMappings.hasNext()) {
		String urlPattern;
		Map.Entry entry = (Map.Entry) servletMappings.next();
		ArrayList urlPatternList = (ArrayList) entry.getValue();
		for (Iterator urlPatterns = urlPatternList.iterator(); urlPatterns
				.hasNext();) {
			ServletMapping servletMapping = (ServletMapping) urlPatterns.next();
			urlPattern = servletMapping.getUrlPattern();
			if (urlPattern.equalsIgnoreCase(request.getServletPath())) {
				  servletName = servletMapping.getServletConfig().getServletName();
				  break;
			}
		}
	}
	List securityRoleRefs = this.appConfig.getSecurityRoleRefList();
	if (securityRoleRefs != null) {
		for (int i = 0; i < securityRoleRefs.size(); i++) {
			SecurityRoleRef secRoleRef =
				(SecurityRoleRef) securityRoleRefs.get(i);
				if (secRoleRef.getServletName() != null
					&& secRoleRef.getRoleName().equals(roleRef)
					&& secRoleRef.getServletName().equals(servletName)) {
						List roles = new ArrayList(1);
						String secRoleRefLink = secRoleRef.getRoleLink();
						roles.add(secRoleRefLink);
						return authEngine.isUserinRole(appConfig, request,  servletName, username,  roles, roleRef);
				} else if (
					secRoleRef.getServletName() != null &&
					secRoleRef.getRoleName().equals(roleRef) && 
					request.getServletPath().equals("/" + secRoleRef.getServletName())) {
						List roles = new ArrayList(1);
						String secRoleRefLink = secRoleRef.getRoleLink();
						roles.add(secRoleRefLink);
					return authEngine.isUserinRole(appConfig, request,  servletName, username,  roles, roleRef);
				}
			}
	}

	
	List securityRoles = this.appConfig.getSecurityRoles();
	if (securityRoles != null) {
		for (int i = 0; i < securityRoles.size(); i++) {
			SecurityRole secRole = (SecurityRole) securityRoles.get(i);
			if (secRole.getRoleName().equals(roleRef)) {
				List roles = new ArrayList(1);
				roles.add(roleRef);
				return authEngine.isUserinRole(appConfig, request,  servletName, username,  roles, roleRef);
			}
		}
		return false;
	}

	return false;
}

public ExtensionProcessor getFormLoginProcessor(WebApp app) {
			return new FormLoginProcessor(app);
}
		

public ExtensionProcessor getFormLogoutProcessor(WebApp app) {
	return new FormLogoutProcessor(app);
}

	
private Integer getSecurePort(String contextRoot){

    	Integer intval = null;
	Integer [] portArray = null;

	// do either intval or portArray.  this is the
	// case because the property could be defined as either
	// int or array for the SSL port.
		
	try {
	    intval = (Integer) activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT);
	} catch (ClassCastException e) {
	    intval = null;
	    portArray = (Integer []) activator.config.get(WebContainerConfigMgr.KEY_HTTPSPORT);
	}

	//  Also get the SSL ports configured in the channel framework; the
	//  configured secure port(s) are added after them.

	IChannelFrameworkProvider provider = WebContainer.getChannelFwProvider();
	if (provider != null) {
	    Integer [] ports = provider.getSecurePorts("com.ibm.pvc.webcontainer");
	    if (ports != null && ports.length > 0) {
		Integer [] tempArray = null;
		if (intval != null) {
		    tempArray = new Integer[ports.length+1];
		    System.arraycopy(ports, 0, tempArray, 0, ports.length);
		    System.arraycopy(new Integer [] {intval}, 0, tempArray, ports.length, 1);

		    portArray = tempArray;
		    intval = null;

		} else if (portArray != null) {
		    tempArray = new Integer[ports.length+portArray.length];
		    System.arraycopy(ports, 0, tempArray, 0, ports.length);
		    System.arraycopy(portArray, 0, tempArray, ports.length, portArray.length);
		    portArray = tempArray;
		} else {
		    portArray = ports;
		}
	    }
	}
	
	//check if context mappings exists, and get port number from there
		
	WebContainer wc = (WebContainer)WebContainer.getWebContainer();
	Properties contextMapper = wc.getContextMappings();
		
	if (contextMapper == null){
		//if host address is not present for this context root in context.properties,
		// then return secureport from application.properties
	    if (intval != null) {
		return intval;
	    } else if (portArray != null) {
		return portArray[0];
	    }
	}else {
	    String mapping = (String) contextMapper.get(contextRoot);
		
	    if (mapping == null && intval != null) {
		return intval;
	    } else if (mapping == null && portArray != null) {
		return portArray[0];
	    } else if (mapping != null) {

		String allowedPorts = null;
			
		if (mapping.indexOf(':') != -1) {
		    //get all the ports
		    StringTokenizer tempMappings = new StringTokenizer(mapping,":");
		    tempMappings.nextToken();
		    // multiple ports or an asterisk can be specified here
			
		    allowedPorts = tempMappings.nextToken();

		} else {
		    allowedPorts = mapping;
		}

		if (intval != null) {
				
		    if (checkPortAccessibility(intval.toString(), allowedPorts)) {
			return intval;
		    }
		} 
			
		if (portArray != null) {
		    // foreach port in port array we need to check against the allowed ports from
		    // context properties only grab the first one that matches.
		    int i;
		    for (i = 0; i < portArray.length; i++) {
			if (checkPortAccessibility(portArray[i].toString(), allowedPorts)) {
			    return portArray[i];
			}
		    }
		} else {
		    return null;
		}
	    } 
									
	}

	return null;
}
	

private synchronized int checkAccessibility(String contextRoot, String address, String port) {
	
	//check if host address is present for this context root or not
	WebContainer wc = (WebContainer) WebContainer.getWebContainer();
	Properties contextMapper = wc.getContextMappings();
	
	if (contextMapper == null){
		/*
		 *  There are no Context mappings so there is no limit as to what can access our resources. */
		
		return 1;
	} else {
		
		//get all values for context root in context.properties
		// com.ibm.pvc.webcontainer.context = *:80 , if that is there, we need to look at the name and then port
		// since all we will get in address is  *, or localhost or an ip address, and 
		// in port we get the actual port to which it is making the request.
		//    com.ibm.pvc.webcontainer.context = *:80 LOOK AT
		//    com.ibm.pvc.webcontainer.context = *:80,8081,8082,8083 LOOK AT
		//    com.ibm.pvc.webcontainer.context = *:* DO NOT LOOK AT

		String mapping = (String)contextMapper.get(contextRoot);
		
		if (mapping == null) {
			return 1;
		}
		
		if (mapping.indexOf(':') != -1) {
			
			//get all the ports
			StringTokenizer tempMappings = new StringTokenizer(mapping,":");
			
			String serverAddress = tempMappings.nextToken();
			String serverPort =  tempMappings.nextToken();
			if ((serverAddress.equalsIgnoreCase(address) || serverAddress.equalsIgnoreCase("*")) && checkPortAccessibility(port, serverPort))
				return 0;
			else if (!serverAddress.equalsIgnoreCase(address) && checkPortAccessibility(port, serverPort) && address.equalsIgnoreCase("localhost"))
				return 1;
			else if (!serverAddress.equalsIgnoreCase(address) && checkPortAccessibility(port, serverPort) && serverAddress.equalsIgnoreCase("*")) {
				return 0;
			}
		} else {
			if (checkPortAccessibility(port, mapping))
				return 1;
		}  
		return -1;
	}
}

private boolean checkPortAccessibility (String port, String allowedPorts) {
	
	StringTokenizer ports = new StringTokenizer(allowedPorts,"[,]");
	
	// if no ports are specified its like putting the * next to ip address
	if (!ports.hasMoreTokens()){
		return true;
	}
	
	while (ports.hasMoreTokens()) {
		String allowedPort = ports.nextToken();
		if (allowedPort.equalsIgnoreCase("*")) {
			return true;
		} else if (allowedPort.equalsIgnoreCase(port)) {
			return true;
		}
	}
	
	return false;
}


	private String getContextRoot (String requestURI) {

		if (requestURI == null)
			return null;
		
		StringTokenizer elements = new StringTokenizer(requestURI, "/");
		
		// URI is "/" or slashes only
		if(!elements.hasMoreTokens())
			return "/";
		
		String contextRoot = "/".concat(elements.nextToken());
		
		return contextRoot;
	}

private String handleLogin(HttpServletRequest req, HttpServletResponse res) throws IOException, SecurityViolationException {
	  
	//	Get session    
  HttpSession s = req.getSession(true); //get session;
  FormLoginInfo info = (FormLoginInfo) ((IHttpSession) s).getSecurityInfo();
  
  LoginConfig loginConfig = this.appConfig.getLoginConfig();
  // without a login-config, BASIC login applies
  if (loginConfig == null) {
    loginConfig = new LoginConfig(null);
    loginConfig.setAuthMethod("BASIC");
  }
  
  String username = null;
  String password = null;
  String ltpaToken = null;

  //look for LtpaToken first even for basic auth.
  if (WebContainer.isSSOEnabled()){
	  Cookie[] cookies = req.getCookies();
	  for (int i=0; cookies != null && i<cookies.length; i++){
	    if (cookies[i].getName().equalsIgnoreCase(WebContainerConstants.LTPA_TOKEN)){
	      ltpaToken = cookies[i].getValue();
	    }
	  }
  }
  
  //	 get session token
  String sessionId = req.getSession().getId();
  String token = SessionUserRegistry.instance().getSessionToken(sessionId);

  if ( info != null && token == null){
//    override session token with form data
    username = info.getUsername();				
    password = info.getPassword();
		
  } else if (token != null){
    //get session token
    //need to make sure if its a valid token
    int index = token.indexOf(WebContainerConstants.SESSION_TOKEN_DELIMITER);
    //
    username = token.substring(0, index);
    SecurityContext.setUser(username);
	
    // check to see if there is an LTPA token in the session registry
    int ltpaIndex = token.indexOf(WebContainerConstants.SESSION_TOKEN_DELIMITER, index + 10);
    if (ltpaIndex == -1)
      password = token.substring(index + 10);
    else
      password = token.substring(index + 10, ltpaIndex);
    
    // the case where the token in the SessionUserRegistry is not the answer.  
    // however, we'll be optimistic and continue on the assumption that the SessionUserRegistry
    // token is correct
    if (WebContainer.isSSOEnabled()){
      if (ltpaToken == null && ltpaIndex > 0){
	ltpaToken = token.substring(ltpaIndex+10);
      }
    }

    // the case where the info token exists, and is not valid - but
    // the session registry token is, we need to construct the session registry to have the info token data also.
    // so username & password should reflect the info token so we can add it to the session registry. see below
    if (info != null){
      // only need to compare usernames unless they are different then you can compare passwords
      // would get the username & password coming from the session registry up there.

      if (info.getUsername().equalsIgnoreCase(username) && ltpaIndex == -1){
	// they are the same...
	return username;
      }
      else{
	username = info.getUsername();
	password = info.getPassword();
      }
    }
    }

  // Set in the user authentication context for use by authorization framework
  UserAuthContext context = UserAuthContext.getCurrentContext();
  if (context != null) {
    if (username != null) context.setUser(username);
    if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
  } else {
    context = UserAuthContext.getInstance();
    if (username != null) context.setUser(username);
    if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
    UserAuthContext.setCurrentContext(context);
  }

  //	If security is not enabled then the user is <assume> in role
  if (!this.appConfig.isSecurityEnabled()){
    return username;
  }
  if (username != null && password != null){
    return handleFormLogin(req, res, info, loginConfig, username, password, ltpaToken);
  }

  //	FORM LOGIN
  ServletRequest r = ServletUtil.unwrapRequest(req);
  ((IPrivateRequestAttributes)r).setPrivateAttribute("AUTH_TYPE", loginConfig.getAuthMethod());

  String loginPage = loginConfig.getFormLoginPage();
  if (loginPage != null){
    StringBuffer reqURL = HttpUtils.getRequestURL(req);
    if (req.getQueryString() != null){
      reqURL.append("?");
      reqURL.append(req.getQueryString());
    }
    String storedReq = reqURL.toString();
    if (info == null)
      info = new FormLoginInfo();
    info.setRefererURL(storedReq);
    ((IHttpSession)s).putSecurityInfo(info);

    // Signal to redirect
    redirectLogin(loginPage, req.getContextPath(), "redirect", 200);
    return null;
  }
    
////  BASIC LOGIN
  return handleBasicLogin(req, res, loginConfig, username, password, ltpaToken);
}

private void authorizeLogin(HttpServletRequest request, String username, LoginConfig loginConfig, List roles) 
	throws SecurityViolationException{

	// Set in the user authentication context for use by authorization framework
	UserAuthContext context = UserAuthContext.getCurrentContext();
	if (context != null) {
		if (context.getUser() == null && username != null)
			context.setUser(username);
		if (roles != null)
        	context.setRoles(roles);
	} else {
		context = UserAuthContext.getInstance();
		if (username != null) context.setUser(username);
		if (request.getLocale() != null) context.setProperty("locale", request.getLocale());
		if (roles != null) context.setRoles(roles);
		UserAuthContext.setCurrentContext(context);
	}

	// If security is not enabled then the user is <assume> in role  
	if (!this.appConfig.isSecurityEnabled()) return;

	boolean allowed = false;
	allowed = authEngine.authorize(this.appConfig, request, username, roles);
	if (!allowed) {
		// errorpages maps from error code to pagename; send 403 if no page is configured
		ErrorPage errorPage = (ErrorPage) this.appConfig.getCodeErrorPages().get(new Integer("403")); 
		if (errorPage == null) {
 			throw new SecurityViolationException ("Access to this resource is denied.", 403);
		}
		String location = errorPage.getLocation();
	
		redirectLogin(location, request.getContextPath(), "Access to this resource is denied.",  403);
	}
}

// UserName and Password are non-null

	private String handleFormLogin(HttpServletRequest req, HttpServletResponse res, FormLoginInfo info, 
									LoginConfig loginConfig, String username, String password, String ltpaToken) throws SecurityViolationException {

	
	boolean passed = false; 

	// If ltpaToken !=null, then look for a validateLtpaToken call instead
	if (WebContainer.isSSOEnabled() && (ltpaToken != null)){
		passed = authEngine.validateToken(username, ltpaToken);
	}
	// If ltpaToken is null or didn't match username, then allow regular authentication.
	if (!passed){
		ltpaToken = null;     // LTPA token doesn't match username, set to null
		passed = authEngine.authenticate(username, password);
	}
	
	if (!passed) {
		UserAuthContext context = UserAuthContext.getCurrentContext();
		
		// remove the login info "just in case" login failed before
		if (context != null) {
			context.clear();
		}
		
		//	pick up the error page from LoginConfig
		String errorPage = loginConfig.getFormErrorPage();
		if (errorPage == null){
		  // send it as part of the SVE so webcontainer/portal can handle it.
		  SecurityViolationException ex = new SecurityViolationException("Login Failed.", 401);
		  throw ex;
		}
		
		//	Signal to redirect
		redirectLogin(errorPage, req.getContextPath(), "redirect",200);
				
	}
	else {
		
		SecurityContext.setUser(username);
		// Set in the user authentication context for use by authorization framework
		UserAuthContext context = UserAuthContext.getCurrentContext();
		if (context != null) {
			if (username != null) context.setUser(username);
			if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
		} else {
			context = UserAuthContext.getInstance();
			if (username != null) context.setUser(username);
			if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
			UserAuthContext.setCurrentContext(context);
		}
		
		//get session token
		String sessionId = req.getSession().getId();
		//set session token
		String token = username.concat(WebContainerConstants.SESSION_TOKEN_DELIMITER).concat(password);
		if (WebContainer.isSSOEnabled()){
			// If we didn't get an ltpaToken (hence, we didn't validate),
			// then get one if the authentication succeeded and add it to the session token
			// as well as a cookie
			if (ltpaToken == null){
				ltpaToken = authEngine.generateToken(username, password);
				if (ltpaToken != null){
					Cookie ltpaCookie = ltpaTokenToCookie(ltpaToken, req.getContextPath());
					res.addCookie(ltpaCookie);
				}
			}
		}
				
		// If the token is not null, i.e. true validation or true authentication, then insert
		// it into the session token.
		if (ltpaToken != null){
			token = token.concat(WebContainerConstants.SESSION_TOKEN_DELIMITER).concat(ltpaToken);
		}
		SessionUserRegistry.instance().setSessionToken(sessionId,token);
		
		StringBuffer reqURL = HttpUtils.getRequestURL(req);
		if (req.getQueryString() != null) {
			reqURL.append("?");
			reqURL.append(req.getQueryString());
		}
		String storedReq = reqURL.toString();
		if (info != null) {
			info.setRefererURL(storedReq);
		}
	}

	return username;
}

	private String  handleBasicLogin(HttpServletRequest req, HttpServletResponse res, 
						  LoginConfig loginConfig, String username, String password,
						  String ltpaToken)
	    throws IOException, SecurityViolationException {
	
	//	Basic Auth, send 401 
	String hdrValue = req.getHeader(AUTHORIZATION_HEADER);
	if(null != hdrValue && hdrValue.startsWith("Basic ")){
		hdrValue = Base64Coder.base64DecodeNew(hdrValue.substring(6));
		
		int idx = hdrValue.indexOf(':');
		if(idx < 0) { //this case is for forcing challenge
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "Failed to find username/password info -- Sending 401.");			
			}
			res.sendError(401);
			return null;
		}
		
		//get session token
		String sessionId = req.getSession().getId();
		String token = SessionUserRegistry.instance().getSessionToken(sessionId);
		// if there is an authorization header & no session token...
		// just use the username & password from the header.
    	if(null != hdrValue && token == null ) {
    	    username = hdrValue.substring(0, idx);
    	    password = hdrValue.substring(idx+1);
     	// do we have token from session registry, which can be re-constructed to get username & password...
       	} else if (token != null){
   	   	    int index = token.indexOf(WebContainerConstants.SESSION_TOKEN_DELIMITER);
       	    username = token.substring(0, index);
    	    int  ltpaIndex = token.indexOf(WebContainerConstants.SESSION_TOKEN_DELIMITER, index+10);
    	    username = token.substring(0, index);
    	    SecurityContext.setUser(username);
    	    // if there is no LtpaToken the passwordEnd is -1.. so it gets up to the end
    	    if (ltpaIndex == -1) {
    	    	password = token.substring(index+10);
    	    	return username;
    	    }
    	    password = token.substring(index+10, ltpaIndex);
    	   
    	    // in the case where the token has an LTPA token, but not the ltpaToken
    	    // from loginInfo, set it here...
    	    if (WebContainer.isSSOEnabled() && ltpaToken == null && ltpaIndex > 0){
    	    	ltpaToken = token.substring(ltpaIndex+10);
    	    }
    	    
       	} 	       
    	boolean passed = false; 

    	// If ltpaToken !=null, then look for a validateLtpaToken call instead
    	if (WebContainer.isSSOEnabled() && (ltpaToken != null)){
    		passed = authEngine.validateToken(username, ltpaToken);
    	}
    	// If ltpaToken is null or didn't match username, then allow regular authentication.
    	if (!passed){
    		ltpaToken = null;     // LTPA token doesn't match username, set to null
    		passed = authEngine.authenticate(username, password);
    	}

    	if (!passed){
    	    if (tc.isDebugEnabled()) {
    		Tr.debug(tc, "Failed to authenticate username/password info -- Sending 401.");	
    	    }
    	    
    	    UserAuthContext context = UserAuthContext.getCurrentContext();
    	    
    	    // remove the login info "just in case" login failed before
    	    if (context != null) {
    		context.clear();
    	    }
    	  
    	  // send it as part of the SVE so webcontainer/portal can handle it.
    	     SecurityViolationException ex = new SecurityViolationException("Login Failed.", 401);
    	     throw ex;
    	}
    	else {
    		SecurityContext.setUser(username);
    		// Set in the user authentication context for use by authorization framework
    		UserAuthContext context = UserAuthContext.getCurrentContext();
    		if (context != null) {
    			if (username != null) context.setUser(username);
    			if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
    		} else {
    			context = UserAuthContext.getInstance();
    			if (username != null) context.setUser(username);
    			if (req.getLocale() != null) context.setProperty("locale", req.getLocale());
    			UserAuthContext.setCurrentContext(context);
    		}
    		
    		if (WebContainer.isSSOEnabled() && ltpaToken == null){
				ltpaToken = authEngine.generateToken(username, password);
				if (ltpaToken != null){
					Cookie ltpaCookie = ltpaTokenToCookie(ltpaToken, req.getContextPath());
					res.addCookie(ltpaCookie);
				}	
					
    		}
    		//get session token
    		sessionId = req.getSession().getId();
    		//set session token
    		token = username.concat(WebContainerConstants.SESSION_TOKEN_DELIMITER).concat(password);
    		if (ltpaToken != null){
    			token = token.concat(WebContainerConstants.SESSION_TOKEN_DELIMITER).concat(ltpaToken);
    		}
    		SessionUserRegistry.instance().setSessionToken(sessionId,token);
    		return username;
    	}
	}
	else {
		//	add authenticate header // Basic realm="realmName" (the realm is a quoted string)
		if(tc.isDebugEnabled()){
		    Tr.debug(tc, "basic 401");
		}
		String authenticateHdr = null;
		String realm = loginConfig.getRealmName();
		if(null != realm)
		    authenticateHdr = new StringBuffer("Basic realm=\"").append(realm).append('"').toString();
		else authenticateHdr = "Basic";
		
		res.setHeader(AUTHENTICATION_HEADER, authenticateHdr);
		SecurityViolationException ex = new SecurityViolationException(null, 401);
		throw ex;
	}
}

	private void redirectLogin(String errorPage, String contextPath, String errorMessage, int errorCode) throws SecurityViolationException{
		StringBuffer path = new StringBuffer(contextPath);
		path.append( contextPath.equals("/") ? (errorPage.startsWith("/") ? errorPage.substring(1) : errorPage) : errorPage );

		SecurityViolationException ex = new SecurityViolationException(errorMessage, errorCode);
		ex.setRedirectURL(path.toString());
		throw ex;
	}

	private Cookie ltpaTokenToCookie(String ltpaToken, String defaultCookiePath){
		Cookie ltpaCookie = new Cookie(WebContainerConstants.LTPA_TOKEN, ltpaToken);
		String path = System.getProperty(WebContainerConstants.COOKIE_PATH);
		if (path != null && path.length() > 0 ){
			ltpaCookie.setPath(path);
		} else {
			ltpaCookie.setPath(defaultCookiePath);
		}
		String domain = System.getProperty(WebContainerConstants.COOKIE_DOMAIN);
		if(domain != null && domain.length()>0 ){
			ltpaCookie.setDomain(domain);
		}
		return ltpaCookie;		
	}
}
