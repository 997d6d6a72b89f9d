// Stand-in for an outside part (com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper): the
// wrapper type for files served out of archives. This engine serves no archives, so it is empty.
package com.ibm.ws.webcontainer.servlet;

public class ZipFileServletWrapper {
}
