// Stand-in for an outside part (com.ibm.ws.webcontainer.filter.FilterMapping): one
// <filter-mapping> of web.xml - a URL pattern or a servlet, and the dispatch modes it applies to.
package com.ibm.ws.webcontainer.filter;

import com.ibm.ws.webcontainer.servlet.ServletConfig;

public class FilterMapping {

    private String urlPattern;
    private FilterConfig filterConfig;
    private ServletConfig servletConfig;
    /** Dispatch mode codes REQUEST 0, FORWARD 1, INCLUDE 2, ERROR 3; unwritten slots are -1. */
    private int[] dispatchMode = {-1, -1, -1, -1};

    /** Either config may be null; the pattern is null for a servlet-name mapping. */
    public FilterMapping(String urlPattern, FilterConfig filterConfig, ServletConfig servletConfig) {
        this.urlPattern = urlPattern;
        this.filterConfig = filterConfig;
        this.servletConfig = servletConfig;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    public void setDispatchMode(int[] modes) {
        this.dispatchMode = modes;
    }

    /**
     * Whether the mapping applies to a dispatch type: a slot holds its code, or no slot is
     * written (a mapping without <dispatcher>) and the type is REQUEST.
     */
    public boolean appliesTo(int dispatchType) {
        boolean any = false;
        for (int i = 0; i < dispatchMode.length; i++) {
            if (dispatchMode[i] == dispatchType)
                return true;
            any |= dispatchMode[i] != -1;
        }
        return dispatchType == 0 && !any;
    }
}
