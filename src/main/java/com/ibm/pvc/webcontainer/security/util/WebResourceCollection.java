package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * A &lt;web-resource-collection&gt;: its URL patterns. The name, description and HTTP methods are
 * not kept (the constraint covers every method).
 */
public class WebResourceCollection {

	private List urlPatterns;

	public WebResourceCollection(String id) {
	}

	public void setResourceName(String resourceName) {
	}

	public void setDescription(String description) {
	}

	/** The URL patterns (String). */
	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(List urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public void setHttpMethods(List httpMethods) {
	}
}
