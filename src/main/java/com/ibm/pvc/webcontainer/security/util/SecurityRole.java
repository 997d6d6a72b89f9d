package com.ibm.pvc.webcontainer.security.util;

/**
 * A &lt;security-role&gt; declared by a web application.
 */
public class SecurityRole {

	private String id;
	private String description;
	private String roleName;

	public SecurityRole(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
