package com.ibm.pvc.webcontainer.security;

import java.security.Principal;

/**
 * The principal of a user known to the UserAdmin service; it carries the user name.
 */
public class UserAdminPrincipal implements Principal {

	private String name;

	public UserAdminPrincipal(String userName) {
		this.name = userName;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		if (!(o instanceof UserAdminPrincipal))
			return false;
		String other = ((UserAdminPrincipal) o).name;
		return name == null ? other == null : name.equals(other);
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return name;
	}
}
