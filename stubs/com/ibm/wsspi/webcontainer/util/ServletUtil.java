// Stand-in for an outside part (com.ibm.wsspi.webcontainer.util.ServletUtil): peels request
// wrappers off to reach the container's own request object.
package com.ibm.wsspi.webcontainer.util;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;

public class ServletUtil {

    public static ServletRequest unwrapRequest(ServletRequest req) {
        while (req instanceof ServletRequestWrapper)
            req = ((ServletRequestWrapper) req).getRequest();
        return req;
    }
}
