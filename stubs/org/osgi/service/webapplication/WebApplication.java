/*
 * Stand-in for an outside part: the service interface through which a bundle offers a web
 * application to the container. The service properties webapp.context,
 * webapp.content.location and webapp.file.serving.enabled describe the application.
 */
package org.osgi.service.webapplication;

import java.util.Dictionary;

public interface WebApplication {

	/** Attributes to put into the servlet context of the application; may be null. */
	Dictionary getServletContextAttributes();

	/** Called by the container when the application could not be deployed. */
	void deploymentException(Exception e);
}
