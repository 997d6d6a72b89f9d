package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * A &lt;web-resource-collection&gt;: URL patterns and the HTTP methods they are protected for (no
 * methods means all methods).
 */
public class WebResourceCollection {

	private String id;
	private String resourceName;
	private String description;
	private List urlPatterns;
	private List httpMethods;

	public WebResourceCollection(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The URL patterns (String). */
	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(List urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	/** The HTTP method names (String); empty or null means every method. */
	public List getHttpMethods() {
		return httpMethods;
	}

	public void setHttpMethods(List httpMethods) {
		this.httpMethods = httpMethods;
	}
}
