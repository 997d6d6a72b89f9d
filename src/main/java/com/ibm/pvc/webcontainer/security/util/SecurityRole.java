/*
 * Holds only the role name of one security role declared by a web application; the constructor's
 * id and the description are accepted but not stored.
 */
package com.ibm.pvc.webcontainer.security.util;

/**
 * A &lt;security-role&gt; declared by a web application.
 */
public class SecurityRole {

	private String roleName;

	public SecurityRole(String id) {
	}

	public void setDescription(String description) {
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
