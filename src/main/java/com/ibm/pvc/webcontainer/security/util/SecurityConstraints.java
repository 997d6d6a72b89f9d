package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * A &lt;security-constraint&gt; of a web application: the web resource collections it covers, its
 * authorization constraint and its user data constraint.
 */
public class SecurityConstraints {

	private List resourceCollection;
	private AuthConstraint authConstraint;
	private DataConstraint dataConstraint;

	public SecurityConstraints(String id) {
	}

	public void setDisplayName(String displayName) {
	}

	/** The WebResourceCollection objects of the constraint. */
	public List getResourceCollection() {
		return resourceCollection;
	}

	public void setResourceCollection(List resourceCollection) {
		this.resourceCollection = resourceCollection;
	}

	/** null when the constraint has no auth-constraint. */
	public AuthConstraint getAuthConstraint() {
		return authConstraint;
	}

	public void setAuthConstraint(AuthConstraint authConstraint) {
		this.authConstraint = authConstraint;
	}

	/** null when the constraint has no user-data-constraint. */
	public DataConstraint getDataConstraint() {
		return dataConstraint;
	}

	public void setDataConstraint(DataConstraint dataConstraint) {
		this.dataConstraint = dataConstraint;
	}
}
