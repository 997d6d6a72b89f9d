package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * A &lt;security-constraint&gt; of a web application: the web resource collections it covers, its
 * authorization constraint and its user data constraint.
 */
public class SecurityConstraints {

	private String id;
	private String displayName;
	private List resourceCollection;
	private AuthConstraint authConstraint;
	private DataConstraint dataConstraint;

	public SecurityConstraints(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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
