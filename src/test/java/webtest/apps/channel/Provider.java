/*
 * Channel framework provider used as a probe: each call appends one line to channel.log, and the
 * config from initChannelFramework is kept to answer the secure port lookup.
 */
package webtest.apps.channel;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeMap;

import com.ibm.pvc.webcontainer.service.provider.IChannelFrameworkProvider;

/** Records its calls in channel.log (working directory); its secure port is "securePort" of the config. */
public class Provider implements IChannelFrameworkProvider {
    private Properties config;

    static void record(String line) {
        // The file is opened in append mode on each call, so lines from all calls pile up in
        // order. An IO failure is rethrown unchecked because the callers declare no checked
        // exceptions.
        try (FileWriter out = new FileWriter("channel.log", true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void initChannelFramework(Properties config) {
        this.config = config;
        // A TreeMap sorts the keys so the logged line is stable.
        record("init " + new TreeMap<>(config));
    }

    public void startChainsByAcceptorID(String acceptorId) {
        record("start " + acceptorId);
    }

    public void stopChainsByAcceptorID(String acceptorId) {
        record("stop " + acceptorId);
    }

    public Integer[] getSecurePorts(String acceptorId) {
        record("securePorts " + acceptorId);
        // Works only after initChannelFramework. A missing or non-numeric securePort makes valueOf
        // throw.
        return new Integer[] {Integer.valueOf(config.getProperty("securePort"))};
    }
}
