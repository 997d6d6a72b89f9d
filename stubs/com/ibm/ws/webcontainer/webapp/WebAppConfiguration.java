// Stand-in for an outside part (com.ibm.ws.webcontainer.webapp.WebAppConfiguration): the web.xml
// model of one web application - servlets and their mappings, filters and filter mappings,
// listeners, context parameters, MIME mappings, welcome files, error pages, locale encodings,
// session timeout, and the encoding and file-serving switches.
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebAppConfiguration {

    private String id;
    private String displayName;
    private HashMap servletInfos = new HashMap();          // servlet name -> ServletConfig
    private HashMap filterInfos = new HashMap();           // filter name -> FilterConfig
    private Map servletMappings = new LinkedHashMap();     // servlet name -> ArrayList of ServletMapping
    private List filterMappings = new ArrayList();         // FilterMapping, in web.xml order
    private List listeners = new ArrayList();              // listener class names
    private Map contextParams = new LinkedHashMap();
    private Map mimeMappings = new HashMap();              // extension -> type
    private List welcomeFileList = new ArrayList();
    private Map codeErrorPages = new HashMap();            // Integer -> ErrorPage
    private Map exceptionErrorPages = new LinkedHashMap(); // class name -> ErrorPage
    private Map localeEncodings = new HashMap();           // locale string -> charset
    private Map invokerAttributes = new HashMap();
    private int sessionTimeout = 30;
    private boolean fileServingEnabled = true;
    private boolean autoRequestEncoding = true;
    private boolean autoResponseEncoding = true;

    public WebAppConfiguration(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
    }

    public void setDistributable(boolean distributable) {
    }

    public void setServletInfos(HashMap infos) {
        this.servletInfos = infos;
    }

    /** servlet name -> ServletConfig */
    public Map getServletInfos() {
        return servletInfos;
    }

    public IServletConfig getServletInfo(String servletName) {
        return (IServletConfig) servletInfos.get(servletName);
    }

    public void setFilterInfos(HashMap infos) {
        this.filterInfos = infos;
    }

    /** filter name -> FilterConfig */
    public Map getFilterInfos() {
        return filterInfos;
    }

    public void addServletMapping(String servletName, String urlPattern) {
        ServletMapping m = new ServletMapping();
        m.setServletConfig((ServletConfig) servletInfos.get(servletName));
        m.setUrlPattern(urlPattern);
        ArrayList list = (ArrayList) servletMappings.get(servletName);
        if (list == null) {
            list = new ArrayList();
            servletMappings.put(servletName, list);
        }
        list.add(m);
    }

    /** servlet name -> ArrayList of ServletMapping */
    public Map getServletMappings() {
        return servletMappings;
    }

    public List getServletMappings(String servletName) {
        return (List) servletMappings.get(servletName);
    }

    public List getFilterMappings() {
        return filterMappings;
    }

    public void addListener(String className) {
        listeners.add(className);
    }

    public List getListeners() {
        return listeners;
    }

    public Map getContextParams() {
        return contextParams;
    }

    /** extension (without the dot) -> MIME type */
    public Map getMimeMappings() {
        return mimeMappings;
    }

    public List getWelcomeFileList() {
        return welcomeFileList;
    }

    public void addCodeErrorPage(Integer code, String location) {
        codeErrorPages.put(code, new ErrorPage(location));
    }

    public void addExceptionErrorPage(String exceptionType, String location) {
        exceptionErrorPages.put(exceptionType, new ErrorPage(location));
    }

    /** Integer -> ErrorPage */
    public Map getCodeErrorPages() {
        return codeErrorPages;
    }

    public ErrorPage getErrorPageByErrorCode(Integer code) {
        return (ErrorPage) codeErrorPages.get(code);
    }

    /** The page for the throwable's class or its nearest superclass that has one. */
    public ErrorPage getErrorPageByExceptionType(Throwable t) {
        for (Class c = t.getClass(); c != null; c = c.getSuperclass()) {
            ErrorPage p = (ErrorPage) exceptionErrorPages.get(c.getName());
            if (p != null)
                return p;
        }
        return null;
    }

    /** web.xml 2.5 has no page for every error, so there is none. */
    public Object getDefaultErrorPage() {
        return null;
    }

    public void addLocaleEncodingMap(String locale, String encoding) {
        localeEncodings.put(locale, encoding);
    }

    /** The <locale-encoding-mapping> charset for a locale, then for its language; null if none. */
    public String getLocaleEncoding(Locale locale) {
        String enc = (String) localeEncodings.get(locale.toString());
        if (enc == null)
            enc = (String) localeEncodings.get(locale.getLanguage());
        return enc;
    }

    /** The charset for a locale: getLocaleEncoding, then the container's locale table; else null. */
    public String getEncodingForLocale(Locale locale) {
        String enc = getLocaleEncoding(locale);
        return (enc != null) ? enc : com.ibm.ws.webcontainer.WebContainerConfiguration.getEncodingForLocale(locale);
    }

    /** Settings of the invoker that serves servlets by class name (none in web.xml). */
    public Map getInvokerAttributes() {
        return invokerAttributes;
    }

    /** In minutes; 0 or less means sessions never time out. */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int minutes) {
        this.sessionTimeout = minutes;
    }

    public boolean isFileServingEnabled() {
        return fileServingEnabled;
    }

    public void setFileServingEnabled(boolean enabled) {
        this.fileServingEnabled = enabled;
    }

    public boolean isAutoRequestEncoding() {
        return autoRequestEncoding;
    }

    public void setAutoRequestEncoding(boolean b) {
        this.autoRequestEncoding = b;
    }

    public boolean isAutoResponseEncoding() {
        return autoResponseEncoding;
    }

    public void setAutoResponseEncoding(boolean b) {
        this.autoResponseEncoding = b;
    }
}
