package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * An &lt;auth-constraint&gt;: the role names allowed to access the constrained resources. An empty
 * list allows nobody.
 */
public class AuthConstraint {

	private String id;
	private String description;
	private List roleNames;

	public AuthConstraint(String id) {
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

	/** The role names (String). */
	public List getRoleNames() {
		return roleNames;
	}

	public void setRoleNames(List roleNames) {
		this.roleNames = roleNames;
	}
}
