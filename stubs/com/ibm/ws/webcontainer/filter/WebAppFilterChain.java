// Stand-in for an outside part (the servlet engine's filter chain): runs the matched filters in
// order, then the target of the dispatch (a servlet, a static file, or nothing).
package com.ibm.ws.webcontainer.filter;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class WebAppFilterChain implements FilterChain {

    private List filters;
    private RequestProcessor target;
    private int next;

    /** @param target what runs after the last filter; null for none */
    public WebAppFilterChain(List filters, RequestProcessor target) {
        this.filters = filters;
        this.target = target;
    }

    public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        if (next < filters.size()) {
            Filter f = (Filter) filters.get(next++);
            f.doFilter(req, res, this);
            return;
        }
        if (target == null)
            return;
        try {
            target.handleRequest(req, res);
        } catch (IOException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
