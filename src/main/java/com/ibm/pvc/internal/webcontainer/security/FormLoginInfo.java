package com.ibm.pvc.internal.webcontainer.security;

import java.io.Serializable;

/**
 * Form login data kept in the HTTP session: the user name and password given in the login form,
 * and the URL first requested, where the user goes after logging in.
 */
public class FormLoginInfo implements Serializable {
	private static final long serialVersionUID = -2785415393618473571L;

	private String username;
	private String password;
	private String refererURL;

	public FormLoginInfo() {
	}

	public FormLoginInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRefererURL() {
		return refererURL;
	}

	public void setRefererURL(String refererURL) {
		this.refererURL = refererURL;
	}
}
