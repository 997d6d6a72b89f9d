// Stand-in for an outside part (com.ibm.ws.webcontainer.VirtualHostConfiguration): a virtual
// host's name, aliases and MIME table (extension -> type), read by the web applications of the host.
package com.ibm.ws.webcontainer;

import com.ibm.ws.http.Alias;
import com.ibm.ws.http.MimeEntry;

import java.util.HashMap;
import java.util.Map;

public class VirtualHostConfiguration {

    private String name;
    private Alias[] aliases;
    private Map mimeTypes = new HashMap();   // lower-case extension -> type

    public VirtualHostConfiguration(String name, Alias[] aliases, MimeEntry[] mimeEntries) {
        this.name = name;
        this.aliases = aliases;
        if (mimeEntries != null) {
            for (int i = 0; i < mimeEntries.length; i++) {
                MimeEntry e = mimeEntries[i];
                if (e == null || e.getExtensions() == null)
                    continue;
                String[] exts = e.getExtensions();
                for (int j = 0; j < exts.length; j++)
                    if (exts[j] != null)
                        mimeTypes.put(exts[j].trim().toLowerCase(), e.getType());
            }
        }
    }

    public String getName() {
        return name;
    }

    public Alias[] getAliases() {
        return aliases;
    }

    /** The MIME type of a file extension (without the dot), or null. */
    public String getMimeType(String extension) {
        return (String) mimeTypes.get(extension.toLowerCase());
    }
}
