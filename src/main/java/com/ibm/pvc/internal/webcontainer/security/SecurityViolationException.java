package com.ibm.pvc.internal.webcontainer.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signals that a request may not go on as it is. It carries either a status to send (401, 403,
 * 404, 500, with or without a message) or a redirect: code 200 with the message "redirect", or
 * 403 (the error page of a denied request), together with a redirect URL.
 */
public class SecurityViolationException extends Exception {
	private static final long serialVersionUID = 5046338221497391517L;

	private int statusCode;
	private String redirectURL;

	public SecurityViolationException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	/**
	 * Writes the violation to the response: a redirect to the redirect URL, or the status code,
	 * with the message when there is one.
	 */
	public void processException(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (redirectURL != null
				&& ((statusCode == HttpServletResponse.SC_OK && "redirect".equals(getMessage()))
						|| statusCode == HttpServletResponse.SC_FORBIDDEN)) {
			res.sendRedirect(res.encodeRedirectURL(redirectURL));
		} else if (getMessage() != null) {
			res.sendError(statusCode, getMessage());
		} else {
			res.sendError(statusCode);
		}
	}
}
