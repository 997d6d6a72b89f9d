// Stand-in for an outside part (com.ibm.ws.webcontainer.VirtualHostConfiguration): a virtual
// host's MIME table (extension -> type), read by the web applications of the host.
package com.ibm.ws.webcontainer;

import com.ibm.ws.http.MimeEntry;

import java.util.HashMap;
import java.util.Map;

public class VirtualHostConfiguration {

    private Map mimeTypes = new HashMap();   // lower-case extension -> type

    public VirtualHostConfiguration(MimeEntry[] mimeEntries) {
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

    /** The MIME type of a file extension (without the dot), or null. */
    public String getMimeType(String extension) {
        return (String) mimeTypes.get(extension.toLowerCase());
    }
}
