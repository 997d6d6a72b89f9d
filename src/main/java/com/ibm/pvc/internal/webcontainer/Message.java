/*
 * Looks up user-facing text in a resource bundle that is loaded once when the class is
 * initialised, fills placeholders with MessageFormat, and prints results to standard output. Every
 * print overload goes through getString, so a missing key prints the key itself.
 */
package com.ibm.pvc.internal.webcontainer;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {
	private static ResourceBundle messages;
	
	static{
		messages = ResourceBundle.getBundle(WebContainerConstants.MSG_FILE);
	}
	
	public static String getString(String key){
		try{
		// A key absent from the bundle comes back unchanged instead of failing.
		return messages.getString(key);
		}catch(MissingResourceException e){
			return key;
		}
	}

	public static String getString(String key,String arg){
		return getString(key,new Object[] { arg });
	}
	public static String getString(String key,Object arg[]){
		String msg = getString(key);

		// Null arguments skip formatting, so quote and brace characters in the text stay as
		// written.
		if(arg==null){
			return msg;
		}
		// For example, the text "Loaded {0}" with the argument "app" yields "Loaded app".
		MessageFormat fmt = new MessageFormat(msg);
		return fmt.format(arg);
	}
	
	public static void print(String key){
		System.out.println( getString(key));
	}
	public static void printlnString(String s){
		System.out.println(s);
	}
	public static void printString(String s){
		System.out.print(s);
	}

	public static void print(String key, String arg){
		print(key,new Object[] { arg });
	}	
	public static void print(String key, String arg1, String arg2){
		print(key,new Object[] { arg1, arg2 });
	}	
	
	public static void print(String key,Object arg[]){
		System.out.println( getString(key,arg));
	}	
}
