package com.ibm.pvc.webcontainer.jspcompiler;

/**
 * Compiles JSP pages of a web application bundle into servlet classes. An implementation is
 * contributed through the extension point com.ibm.pvc.webcontainer.jspcompiler (element
 * "jspCompiler", attribute "class"). The class of the page /a/b-c/x.jsp must be
 * _ibmjsp.a.b_c._x (names as NameMangler makes them), written to
 * WEB-INF/classes/&lt;class name as path&gt;.class under the bundle location.
 */
public interface IJspCompiler {

	boolean isInitialized();

	void init();

	/**
	 * Compiles the JSP.
	 *
	 * @param bundleLocation the file-system path of the web content root of the bundle
	 * @param jspPath the path of the JSP file (URL path of the bundle entry)
	 * @return false when no class was made
	 */
	boolean compile(String bundleLocation, String jspPath);
}
