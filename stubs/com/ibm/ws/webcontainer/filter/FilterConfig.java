// Stand-in for an outside part (com.ibm.ws.webcontainer.filter.FilterConfig): one <filter> of
// web.xml and the javax.servlet.FilterConfig handed to the filter's init.
package com.ibm.ws.webcontainer.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Holds one filter's name, class name, init parameters (enumerated in the order they were added)
 * and servlet context; getName and getFilterName return the same name field.
 */
public class FilterConfig implements javax.servlet.FilterConfig {

    private String name;
    private String filterClassName;
    private Map initParameters = new LinkedHashMap();
    private ServletContext servletContext;

    public FilterConfig(String id) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
    }

    public String getFilterClassName() {
        return filterClassName;
    }

    public void setFilterClassName(String filterClassName) {
        this.filterClassName = filterClassName;
    }

    public void addInitParameter(String name, String value) {
        initParameters.put(name, value);
    }

    public String getFilterName() {
        return name;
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
