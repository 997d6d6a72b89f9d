package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.ws.jsp.lite.JSPLiteExtProcessor;
import com.ibm.ws.jsp.translator.utils.NameMangler;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

public class JSPLiteExtensionProcessor extends JSPLiteExtProcessor {

	private WebApp webapp;
	
	public JSPLiteExtensionProcessor(IServletContext context)throws Exception{
		super(context);
		this.webapp = (WebApp)context;
	}
	
    private String getPackageName(String path) {
        String packageName;

        packageName = path.substring(0, path.lastIndexOf("/") + 1);
        if (!packageName.equals("/")) {
            // Package names must be valid Java identifiers, so they
            // can't contain '.' or '-'
            packageName = NameMangler.handlePackageName(packageName);
            // we need to do some customization for the package, so
            // remove the trailing separator
            packageName = packageName.substring(0, packageName.length() - 1);
            // Use our JSP package name prefix.
            packageName = "_ibmjsp" + '.' + packageName;
        } else {
            packageName = "_ibmjsp";
        }
        return packageName;
    }

    private String getClassName(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return NameMangler.mangleClassName(path);
    }

	public boolean isAvailable(String servletPath){
		String servletClass =getPackageName(servletPath)+"."+getClassName(servletPath);

		try {
			ClassLoader loader = webapp.getClassLoader();
			if(loader.loadClass(servletClass) == null)
				return false;
		} catch (ClassNotFoundException e) {
			return false;
		}

		return true;

	}
}
