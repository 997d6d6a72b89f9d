package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.trackers.UserAdminServiceTracker;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.UserAdminPrincipal;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * AuthEngine backed by the OSGi UserAdmin service.
 */
public class UserAdminAuthEngine implements AuthEngine
{
    private static TraceComponent trace = Tr.register(UserAdminAuthEngine.class,
                                                             WebContainerConstants.TRACE_GROUP,
                                                             WebContainerConstants.MSG_FILE);

    public UserAdminAuthEngine()
    {}

    /*
     * @see com.ibm.pvc.webcontainer.security.AuthEngine#authenticate(String, String)
     */
    public boolean authenticate(final String username, final String password)
    {
        // The service is fetched on every call, so one that registers after startup is used
        // without a restart.
        final UserAdmin userAdminService = UserAdminServiceTracker.getUserAdminService();
         
        //If the UserAdminService is not available => we deny access
        if (userAdminService == null) {
            Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
            return false;
        }
                
        Boolean authenticated = null;
        try {
            // The UserAdmin lookups run privileged, so only this class's protection domain, not
            // the caller's, needs the UserAdmin permissions.
            authenticated = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception
                {
                    //Use the String username as our username
                    Role role = userAdminService.getRole(username);
                    // Starts as false, so any path that does not reach a match denies.
                    Boolean conclusion = new Boolean(false);
                        
                    //If no role with the specified username exists then return false
                    if ((role != null) && (role instanceof User)) {
                            
                        User user = (User) role;
                        Object stored = user.getCredentials().get("password");
                        String pass = (stored instanceof String) ? (String) stored : null;
                     
                        if ((pass != null) && (pass.equals(password))) {
		                    conclusion = new Boolean(true);
                        }
                        else {
                            // When no String is stored under "password", the comparison is handed
                            // to hasCredential, which can match a stored value that getCredentials
                            // does not give back as a String.
                            if ((pass == null) && (user.hasCredential("password", password))) {
                                conclusion = new Boolean(true);
                            }
                            else { //If the password does not match => return false
                                Tr.error(trace, "ERROR_INVALID_PASSWORD");
                            }
                        }
                    }
                    else { //If the user name does not exist
                        Tr.error(trace, "ERROR_INVALID_USERNAME");
                    }
                    return conclusion;
                }
            }); 
        }
        catch (PrivilegedActionException e) {
             // Any exception from the lookup denies access instead of propagating to the caller.
             return false;   
        }
        // Never null here, because every path through run returns a Boolean.
        return authenticated.booleanValue();
    }

    /* @see com.ibm.pvc.webcontainer.security.AuthEngine#authorize(String, java.util.List)
     */
    public boolean authorize(final String username, final List roles)
    {
        final UserAdmin userAdminService = UserAdminServiceTracker.getUserAdminService();
         
        //If the UserAdminService is not available => we deny access
        if (userAdminService == null) {
            Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
            return false;
        }
                
        Boolean authorized = null;
        try {
            authorized = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run()
                {
                //Use the String username as our username
                Role role = userAdminService.getRole(username);
                       
                //If no role with the specified username exists then return false
                if ((role != null) && (role instanceof User)) {
                    User user = (User) role;

                    //This code is a convoluted way to determine if a user is part of a role
                    String[] basicUsersGroups = userAdminService.getAuthorization(user).getRoles();
                    // The implied role names come back as null when the user implies no roles, so
                    // this pass is skipped and the group scan below decides.
                    if (basicUsersGroups != null) {
                        for (int i = 0; i < basicUsersGroups.length; i++) {
                            //If the roles parameter != null
                            if (roles != null) {
                                // A null roles list skips matching entirely, so the user can never
                                // be authorized.
                                for (int j = 0; j < roles.size(); j++) {
                                    String groupName = (String) roles.get(j);
                                    if (basicUsersGroups[i].equals(groupName)) {
                                        Tr.info(trace, "INFO_USER_IN_ROLE", new Object[] { groupName });
                                        // The first requested role found among the implied roles
                                        // ends the search.
                                        return new Boolean(true);
                                    }
                                }
                            }
                        }
                    }   
                    //Looks for this user in each of the groups
                    Role[] groupRoles;
                        try {
                            // A null filter returns every role, so InvalidSyntaxException cannot
                            // come from the filter here; if it is thrown anyway, the result is a
                            // denial.
                            groupRoles = userAdminService.getRoles(null);
                        
                            if (groupRoles != null) {
                                // Only groups that directly list the user by name count;
                                // membership through a nested group is not followed here.
                                for (int i = 0; i < groupRoles.length; i++) {
                                    //If this is a group object (ie. org.osgi.service.useradmin.Role.GROUP=2)
                                    if (groupRoles[i].getType() == Role.GROUP) { 
                                        //Match up if the roles parameter != null
				                        if (roles != null) { 
				                            for (int j = 0; j < roles.size(); j++) {
                                                String roleName = (String) roles.get(j);
						                        //If this group is the same as the roles 
						                        if (groupRoles[i].getName().equals(roleName)) {
						                            //Check within the group if this user is there 
		                                //get basic members
                        Role[] basicMembers = ((Group) groupRoles[i]).getMembers();
                        boolean member = false;
                        if (basicMembers != null) {
                            for (int k = 0; k < basicMembers.length; k++) {
                                // The user must be a basic member of the group
                                if (basicMembers[k].getName().equals(username)) {
                                    member = true;
                                }
                            }
                        }
                        //get required members
                        Role[] reqMembers = ((Group) groupRoles[i]).getRequiredMembers();
                        if (member && reqMembers != null) {
                            for (int l = 0; l < reqMembers.length; l++) {
                                // and imply each required member: be it, or hold it among the
                                // implied roles (being only a required member grants nothing)
                                String reqName = reqMembers[l].getName();
                                if (!reqName.equals(username) && !reqName.equals(Role.USER_ANYONE)
                                    && (basicUsersGroups == null || !Arrays.asList(basicUsersGroups).contains(reqName))) {
                                    member = false;
                                }
                            } 
                        }
                        if (member) {
                            Tr.info(trace, "INFO_USER_IN_ROLE", new Object[] { roleName });
                            return new Boolean(true);
                        }
                    }
                }
            }}}}
            
            //Fail safe: If we are nowhere near a group and this user is not found, then deny access
            return new Boolean(false);                
            } catch (InvalidSyntaxException e1) { }
            // Reached only when getRoles throws InvalidSyntaxException.
            return new Boolean(false);
         } else {
            // A name that resolves to nothing, or to a role that is not a User such as a Group, is
            // rejected.
            Tr.error(trace, "ERROR_INVALID_USERNAME");
            return new Boolean(false);
         }
         }
         });
         } catch (PrivilegedActionException e) {
             return false;
         }
         return authorized.booleanValue();
    }
   
    /*
     * @see com.ibm.pvc.webcontainer.security.AuthEngine#authorize(com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration, javax.servlet.http.HttpServletRequest, java.lang.String, java.util.List)
     */
    public boolean authorize(SecureWebAppConfiguration secureconfig, HttpServletRequest req, String userName,
            List roles)
 {	
        // The configuration and request are ignored; the decision rests only on the user name and
        // the role list.
        return authorize(userName, roles);
    }    
    
    /*
     * @see com.ibm.pvc.webcontainer.security.AuthEngine#getUserPrincipal(java.lang.String)
     */
public Principal getUserPrincipal(final String userName) {
        final UserAdmin userAdminService = UserAdminServiceTracker.getUserAdminService();
        
        //If the UserAdminService is not available => we deny access
        if (userAdminService == null) {
            Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
            return null;
        }
          
        Principal princ = null;
        try  {
            princ = (Principal) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run()
                {
                Role role = userAdminService.getRole(userName);
                
                if ((role != null) && (role instanceof User)) {
                    // The principal carries only the name; group names and unknown names yield
                    // null.
                    return new UserAdminPrincipal(userName);
                } else {
                    Tr.error(trace, "ERROR_INVALID_USERNAME");
                    return null;
                }
                }
             }); 
        } catch (PrivilegedActionException e) {
            return null;
        }  
        return princ;
    }  

    /*
     * @see com.ibm.pvc.webcontainer.security.AuthEngine#isUserinRole(com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration, javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, java.util.List, java.lang.String)
     */
    public boolean isUserinRole (SecureWebAppConfiguration secureconfig, HttpServletRequest req, String servletName, String userName, List roles, String role)
 	{             
        // The single role argument and the servlet name are not consulted; the user must hold one
        // of the roles in the list.
        return authorize(userName,roles);
    }   
    
    public String generateToken(String username, String password) 
    {
        // Token handling is not supported by this engine; both token methods always throw.
        throw new UnsupportedOperationException();
    }

    public boolean validateToken(String username, String password)
    {
        throw new UnsupportedOperationException();
    }
}
