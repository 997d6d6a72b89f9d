// Stand-in for an outside part (com.ibm.ws.webcontainer.servlet.ServletConfig): one servlet of
// web.xml - name, class or jsp-file, init parameters, load-on-startup weight - and the
// javax.servlet.ServletConfig handed to the servlet's init.
package com.ibm.ws.webcontainer.servlet;

import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

public class ServletConfig implements IServletConfig {

    private String servletName;
    private String className;
    private String fileName;
    private Integer startUpWeight;
    private Map initParameters = new LinkedHashMap();
    private ServletContext servletContext;

    public ServletConfig(String id) {
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This stub drops the display name and the description it is given, unlike the real class,
     * which keeps them for later use.
     */
    public void setDisplayName(String displayName) {
    }

    public void setDescription(String description) {
    }

    /** The load-on-startup value, null when not given. */
    public Integer getStartUpWeight() {
        return startUpWeight;
    }

    public void setStartUpWeight(Integer weight) {
        this.startUpWeight = weight;
    }

    public void addInitParameter(String name, String value) {
        initParameters.put(name, value);
    }

    public String getInitParameter(String name) {
        return (String) initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext ctx) {
        this.servletContext = ctx;
    }
}
