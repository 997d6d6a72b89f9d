// Stand-in for an outside part (com.ibm.wsspi.webcontainer.RequestProcessor): anything a request
// can be mapped to (virtual host, web group, web application, servlet wrapper, extension processor).
package com.ibm.wsspi.webcontainer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface RequestProcessor {

    void handleRequest(ServletRequest req, ServletResponse res) throws Exception;
}
