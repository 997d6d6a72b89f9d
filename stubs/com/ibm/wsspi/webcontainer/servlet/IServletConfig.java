// Stand-in for an outside part (com.ibm.wsspi.webcontainer.servlet.IServletConfig): a servlet
// definition (web.xml <servlet>) as the container sees it.
package com.ibm.wsspi.webcontainer.servlet;

public interface IServletConfig extends javax.servlet.ServletConfig {

    String getClassName();

    /** The jsp-file of the servlet, null for a servlet class. */
    String getFileName();
}
