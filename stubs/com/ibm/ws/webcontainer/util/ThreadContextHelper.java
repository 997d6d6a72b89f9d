// Stand-in for an outside part (com.ibm.ws.webcontainer.util.ThreadContextHelper): reads and sets
// the current thread's context class loader.
package com.ibm.ws.webcontainer.util;

public class ThreadContextHelper {

    public static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    public static void setClassLoader(ClassLoader loader) {
        Thread.currentThread().setContextClassLoader(loader);
    }
}
