/*
 * Stand-in for an outside part: the legacy web application service interface. It extends
 * WebApplication, because the container handles both kinds of service with one tracker.
 */
package com.ibm.osg.webapp;

import org.osgi.service.webapplication.WebApplication;

public interface WebApplicationService extends WebApplication {
}
