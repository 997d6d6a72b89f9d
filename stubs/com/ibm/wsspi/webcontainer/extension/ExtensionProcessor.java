// Stand-in for an outside part (com.ibm.wsspi.webcontainer.extension.ExtensionProcessor): a request
// processor a web application maps to URL patterns (JSP, static files, form login ...).
package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.List;

public interface ExtensionProcessor extends RequestProcessor {

    /** The URL patterns this processor serves; may be null. */
    List getPatternList();
}
