/*
 * Stand-in for an outside part: the static tracing and message logging facade. error, warning
 * and info write the text found under the given key in the component's resource bundle (the key
 * itself is taken as the text when the bundle has no such key), formatted with the arguments, to
 * System.err. entry, exit and debug write only when tracing is on (see TraceComponent).
 */
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Tr {

	public static TraceComponent register(Class cls, String group, String bundleName) {
		return new TraceComponent(cls.getName(), bundleName);
	}

	public static TraceComponent register(String className, String group, String bundleName) {
		return new TraceComponent(className, bundleName);
	}

	public static void entry(TraceComponent tc, String methodName) {
		if (tc.isEntryEnabled())
			trace(tc, "> " + methodName + " Entry", null);
	}

	public static void entry(TraceComponent tc, String methodName, Object arg) {
		if (tc.isEntryEnabled())
			trace(tc, "> " + methodName + " Entry", arg);
	}

	public static void exit(TraceComponent tc, String methodName) {
		if (tc.isEntryEnabled())
			trace(tc, "< " + methodName + " Exit", null);
	}

	public static void exit(TraceComponent tc, String methodName, Object result) {
		if (tc.isEntryEnabled())
			trace(tc, "< " + methodName + " Exit", result);
	}

	public static void debug(TraceComponent tc, String text) {
		if (tc.isDebugEnabled())
			trace(tc, "d " + text, null);
	}

	public static void debug(TraceComponent tc, String text, Object arg) {
		if (tc.isDebugEnabled())
			trace(tc, "d " + text, arg);
	}

	public static void info(TraceComponent tc, String key) {
		log(tc, "I", key, null);
	}

	public static void info(TraceComponent tc, String key, Object args) {
		log(tc, "I", key, args);
	}

	public static void warning(TraceComponent tc, String key) {
		log(tc, "W", key, null);
	}

	public static void error(TraceComponent tc, String key) {
		log(tc, "E", key, null);
	}

	public static void error(TraceComponent tc, String key, Object args) {
		log(tc, "E", key, args);
	}

	/**
	 * Looks the key up in the component's bundle and formats it with the arguments (an Object[]
	 * is taken as the argument list, anything else as the single argument {0}). A Throwable
	 * argument also has its stack trace written.
	 */
	private static void log(TraceComponent tc, String type, String key, Object args) {
		String text = key;
		ResourceBundle bundle = tc.getResourceBundle();
		if (bundle != null && key != null) {
			try {
				text = bundle.getString(key);
			} catch (MissingResourceException e) {
				text = key;
			}
		}
		Object[] params = null;
		if (args instanceof Object[])
			params = (Object[]) args;
		else if (args != null)
			params = new Object[] { args };
		if (params != null && text != null) {
			try {
				text = MessageFormat.format(text, params);
			} catch (IllegalArgumentException e) {
				// the text is no valid pattern: keep it as it is
			}
		}
		synchronized (System.err) {
			System.err.println(prefix(tc, type) + text);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if (params[i] instanceof Throwable)
						((Throwable) params[i]).printStackTrace(System.err);
				}
			}
		}
	}

	private static void trace(TraceComponent tc, String text, Object arg) {
		synchronized (System.err) {
			StringBuffer sb = new StringBuffer(prefix(tc, "T")).append(text);
			if (arg instanceof Object[]) {
				Object[] a = (Object[]) arg;
				for (int i = 0; i < a.length; i++)
					sb.append(i == 0 ? " " : ", ").append(a[i]);
			} else if (arg != null && !(arg instanceof Throwable)) {
				sb.append(" ").append(arg);
			}
			System.err.println(sb.toString());
			if (arg instanceof Throwable)
				((Throwable) arg).printStackTrace(System.err);
		}
	}

	private static String prefix(TraceComponent tc, String type) {
		return "[" + new Date() + "] " + Thread.currentThread().getName() + " "
				+ tc.getName() + " " + type + " ";
	}
}
