// Stand-in for an outside part (com.ibm.ws.webcontainer.util.VirtualHostMapper): maps "host:port"
// keys to virtual hosts. Aliases are stored as regular expressions ("*" matches anything).
package com.ibm.ws.webcontainer.util;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualHostMapper {

    /** Normalized alias (a regular expression) -> virtual host, in the order added. */
    protected Map vHostTable = new LinkedHashMap();

    public synchronized void addMapping(String alias, Object target) {
        vHostTable.put(normalize(alias), target);
    }

    /**
     * Turns an alias such as "*:8080" into a regular expression; only '*' is special.
     */
    protected String normalize(String alias) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int star;
        while ((star = alias.indexOf('*', start)) != -1) {
            if (star > start)
                sb.append(java.util.regex.Pattern.quote(alias.substring(start, star)));
            sb.append(".*");
            start = star + 1;
        }
        if (start < alias.length())
            sb.append(java.util.regex.Pattern.quote(alias.substring(start)));
        return sb.toString();
    }

    public synchronized boolean exists(String key) {
        return getMapping(key) != null;
    }

    /** The target of the first alias whose expression matches the whole key, or null. */
    public synchronized Object getMapping(String key) {
        for (Iterator it = vHostTable.keySet().iterator(); it.hasNext();) {
            String pattern = (String) it.next();
            if (key.matches(pattern))
                return vHostTable.get(pattern);
        }
        return null;
    }

    public RequestProcessor map(String key) {
        return (RequestProcessor) getMapping(key.toLowerCase());
    }

    /** Every target, once each, in the order added. */
    public synchronized Collection getTargets() {
        ArrayList list = new ArrayList();
        for (Iterator it = vHostTable.values().iterator(); it.hasNext();) {
            Object o = it.next();
            if (!list.contains(o))
                list.add(o);
        }
        return list;
    }
}
