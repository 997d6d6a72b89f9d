package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * An &lt;auth-constraint&gt;: the role names allowed to access the constrained resources. An empty
 * list allows nobody.
 */
public class AuthConstraint {

	private List roleNames;

	public AuthConstraint(String id) {
	}

	public void setDescription(String description) {
	}

	/** The role names (String). */
	public List getRoleNames() {
		return roleNames;
	}

	public void setRoleNames(List roleNames) {
		this.roleNames = roleNames;
	}
}
