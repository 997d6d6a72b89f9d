package webtest.jspcompiler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.ibm.pvc.webcontainer.jspcompiler.IJspCompiler;

/**
 * Test JSP compiler (bundle "jspcompiler"): "compiles" /NAME.jsp by writing the prepared class
 * file prepared/_NAME.class of its bundle to WEB-INF/classes/_ibmjsp/_NAME.class under the
 * location; prints "PROBE compile LOCATION PATH" for each call.
 */
public class Compiler implements IJspCompiler {
    private boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        initialized = true;
    }

    public boolean compile(String bundleLocation, String jspPath) {
        System.out.println("PROBE compile " + bundleLocation + " " + jspPath);
        String name = "_" + jspPath.substring(jspPath.lastIndexOf('/') + 1).replace(".jsp", "");
        try (InputStream in = getClass().getResourceAsStream("/prepared/" + name + ".class")) {
            File out = new File(bundleLocation, "WEB-INF/classes/_ibmjsp/" + name + ".class");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
