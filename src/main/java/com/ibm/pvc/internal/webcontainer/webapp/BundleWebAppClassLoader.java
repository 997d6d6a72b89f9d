package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * Simple classloader that redirects all resource and class requests to the given bundle.
 */
public class BundleWebAppClassLoader extends ClassLoader {

    private Bundle bundle;

    private ClassLoader resourceLoader;

    private ArrayList dynamicClasses;

    public BundleWebAppClassLoader(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    protected Class findClass(String classname) throws ClassNotFoundException {
        //First, see if we can dynamically load the class
        if (getDynamicClasses() != null) {
            // The lock keeps two threads from defining the same class. Defining a name twice
            // throws LinkageError, hence the findLoadedClass check first.
            synchronized (this) {
                if (dynamicClasses.contains(classname)) {
                    //Check to see if this class has already been loaded
                    Class loadedClass = findLoadedClass(classname);
                    if (loadedClass != null)
                        return loadedClass;
                    String servletClassPath = WebContainerUtil.convertClassToPath(classname);
                    // The class file is read as a raw bundle entry, not through the bundle's class
                    // path.
                    URL classUrl = bundle.getEntry(new StringBuffer(WebContainerConstants.WEB_CLASSES_DIR).append(servletClassPath).append(".class").toString());
                    if (classUrl != null) {
                        //Define the class with this classloader
                        try {
                            URLConnection c = classUrl.openConnection();
                            InputStream in = c.getInputStream();

                            ByteArrayOutputStream baous = new ByteArrayOutputStream();
                            byte[] buf = new byte[512];
                            try {
                                for (int read = 0; (read = in.read(buf)) != -1;) {
                                    baous.write(buf, 0, read);
                                }
                            } finally {
                                in.close();
                            }
                            buf = null;
                            byte[] data = baous.toByteArray();
                            Class definedClass = defineClass(classname, data, 0, data.length);
                            if (definedClass != null)
                                return definedClass;
                        } catch (IOException e) {
                            //Ignore and fall back to the bundle loader
                        }
                    }
                }
            }
        }

        //Load the class using a bundle loader
        Class result = bundle.loadClass(classname);
        //Attempt to get the delegate classloader for static resources
        if (resourceLoader == null) {
            // The loader of the first class obtained from the bundle is kept for resource lookups.
            // findResources uses it only after that point.
            resourceLoader = result.getClassLoader();
        }
        return result;
    }

    /**
     * @see java.lang.ClassLoader#findResource(java.lang.String)
     */
    protected URL findResource(String name) {
        // Format the resource name
        name = WebContainerUtil.formatResourceName(name);
        return bundle.getResource(name);
    }

    /**
     * @see java.lang.ClassLoader#findResources(java.lang.String)
     */
    protected Enumeration findResources(String name) throws IOException {
        // Format the resource name
        name = WebContainerUtil.formatResourceName(name);

        // Load using application classloader to retrieve External library
        if (resourceLoader != null) {
            //If not found in classloader, look into the bundle. This will
            //happen if the webcontainer is started with the same classpath
            //which includes external libraries
            if (resourceLoader.getResources(name).hasMoreElements()) {
                // The kept loader wins when it finds anything. Otherwise the bundle is asked, then
                // a loader obtained reflectively, then the default lookup.
                return resourceLoader.getResources(name);
            } else {
                try {
                    return bundle.getResources(name);
                } catch (Throwable e) {
                    // Create a classloader from the bundle's loader and load
                    // the resources from it
                    try {
                        // Get bundle loader
                        Method getBundleLoaderMethod = bundle.getClass().getMethod("getBundleLoader", null);
                        Object bundleLoader = getBundleLoaderMethod.invoke(bundle, null);
                        // Get classloader from bundle loader
                        Method createClassLoaderMethod = bundleLoader.getClass().getDeclaredMethod("createClassLoader", null);
                        createClassLoaderMethod.setAccessible(true);
                        ClassLoader classLoader = (ClassLoader) createClassLoaderMethod.invoke(bundleLoader, null);
                        return classLoader.getResources(name);
                    }
                    catch (Throwable e1) {
                        // Fall back to the default lookup
                        return super.findResources(name);
                    }
                }
            }

        } else {
            // the bundle answers null when it holds no such resource
            Enumeration resources = (bundle == null) ? null : bundle.getResources(name);
            if (resources != null && resources.hasMoreElements())
                return resources;
            return super.findResources(name);
        }
    }

    public synchronized void addDynamicClass(String classname) {
        if (dynamicClasses == null) {
            //Assume that there will be very few dynamic classes
            dynamicClasses = new ArrayList(1);
        }
        // Duplicate names are ignored, and the list is created on first use.
        if (!dynamicClasses.contains(classname))
            dynamicClasses.add(classname);
    }

    public synchronized ArrayList getDynamicClasses() {
        return this.dynamicClasses;
    }

    public synchronized void removeDynamicClass(String classname) {
        if (dynamicClasses == null) {
            return;
        }
        // A class already defined stays defined, and loadClass keeps returning it after removal.
        dynamicClasses.remove(classname);
    }
}
