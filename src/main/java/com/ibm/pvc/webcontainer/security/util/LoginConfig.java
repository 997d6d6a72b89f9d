package com.ibm.pvc.webcontainer.security.util;

/**
 * The &lt;login-config&gt; of a web application: the authentication method (BASIC or FORM), the
 * realm name for BASIC, and the login and error pages for FORM.
 */
public class LoginConfig {

	private String authMethod;
	private String realmName;
	private String formLoginPage;
	private String formErrorPage;

	public LoginConfig(String id) {
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	/** null when no realm is named. */
	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	/** null when there is no login form (BASIC login). */
	public String getFormLoginPage() {
		return formLoginPage;
	}

	public void setFormLoginPage(String formLoginPage) {
		this.formLoginPage = formLoginPage;
	}

	/** null when there is no login error page. */
	public String getFormErrorPage() {
		return formErrorPage;
	}

	public void setFormErrorPage(String formErrorPage) {
		this.formErrorPage = formErrorPage;
	}
}
