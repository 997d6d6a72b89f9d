/*
 * Stand-in for an outside part: the JSP translator's name mangling. It turns JSP paths into Java
 * package and class names: handlePackageName("/a/b-c/") gives "a.b_c." and
 * mangleClassName("/a/b-c/x.jsp") gives "_x". Characters not allowed in Java identifiers become
 * '_'; a package part that starts with a digit or is a Java keyword gets a leading '_'.
 */
package com.ibm.ws.jsp.translator.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class NameMangler {

	private static final Set keywords = new HashSet(Arrays.asList(new String[] {
		"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
		"const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
		"final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
		"int", "interface", "long", "native", "new", "null", "package", "private", "protected",
		"public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
		"this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while" }));

	/**
	 * Maps a directory path such as "/a/b-c/" to a package name followed by one '.', "a.b_c.".
	 * Empty path elements are skipped; "\" counts as a separator too.
	 */
	public static String handlePackageName(String dir) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(dir, "/\\");
		while (st.hasMoreTokens()) {
			String part = mangleChars(st.nextToken());
			if (Character.isDigit(part.charAt(0)) || keywords.contains(part))
				part = "_" + part;
			sb.append(part).append('.');
		}
		return sb.toString();
	}

	/**
	 * Maps a file path such as "/a/b-c/x.jsp" to the class name "_x": the last path element
	 * without its extension, mangled, with a leading '_'.
	 */
	public static String mangleClassName(String path) {
		String name = path;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash != -1)
			name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		if (dot != -1)
			name = name.substring(0, dot);
		return "_" + mangleChars(name);
	}

	private static String mangleChars(String s) {
		if (s.length() == 0)
			return "_";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(Character.isJavaIdentifierPart(c) && c != '$' ? c : '_');
		}
		return sb.toString();
	}
}
