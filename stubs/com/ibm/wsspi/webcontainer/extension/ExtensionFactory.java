// Stand-in for an outside part (com.ibm.wsspi.webcontainer.extension.ExtensionFactory): registered
// with WebContainer.addExtensionFactory; every web application deployed afterwards gets one
// processor from it, mapped to the factory's URL patterns.
package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.List;

public interface ExtensionFactory {

    /** The URL patterns of the processors this factory makes, e.g. "*.jsp". */
    List getPatternList();

    ExtensionProcessor createExtensionProcessor(IServletContext webapp) throws Exception;
}
