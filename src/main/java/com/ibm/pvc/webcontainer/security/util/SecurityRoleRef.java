package com.ibm.pvc.webcontainer.security.util;

/**
 * A &lt;security-role-ref&gt; of a servlet: the role name the servlet code uses and the security
 * role it links to.
 */
public class SecurityRoleRef {

	private String roleName;
	private String roleLink;
	private String servletName;

	public SecurityRoleRef(String id) {
	}

	public void setDescription(String description) {
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}

	public void setRoleLink(String roleLink) {
		this.roleLink = roleLink;
	}

	/** The servlet the reference belongs to; may be null. */
	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}
}
