// Stand-in for an outside part (com.ibm.ws.webcontainer.WebContainerConfiguration): the container's
// configuration - virtual hosts, MIME table, and the process-wide locale ->
// charset and charset alias tables used for request/response encodings.
package com.ibm.ws.webcontainer;

import com.ibm.ws.http.MimeEntry;
import com.ibm.ws.http.VirtualHost;

import java.util.Locale;
import java.util.Properties;

public class WebContainerConfiguration {

    private static Properties localeProps;
    private static Properties converterProps;

    public WebContainerConfiguration() {
    }

    public void setDefaultVirtualHostName(String name) {
    }

    /** Locale (e.g. "ja" or "zh_TW") -> charset. */
    public static void setLocaleProps(Properties props) {
        localeProps = props;
    }

    /** The charset the locale table gives: the full locale first, then its language; else null. */
    public static String getEncodingForLocale(Locale loc) {
        Properties props = localeProps;
        if (props == null)
            return null;
        String enc = props.getProperty(loc.toString());
        if (enc == null)
            enc = props.getProperty(loc.getLanguage());
        return enc;
    }

    /** Charset alias -> charset name. */
    public static void setConverterProps(Properties props) {
        converterProps = props;
    }

    public static Properties getConverterProps() {
        return converterProps;
    }

    /** The base configuration defines no hosts; subclasses describe theirs. */
    public VirtualHost[] getVirtualHosts() {
        return new VirtualHost[0];
    }

    /** The base configuration has no MIME table; subclasses supply one. */
    public MimeEntry[] getMimeMappings() {
        return new MimeEntry[0];
    }
}
