/*
 * Host mapper that turns alias patterns into regular expressions and answers lookups without using
 * the requested key. When exactly one host mapping is stored, every key maps to it; otherwise map
 * returns null.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.Iterator;

public class VirtualHostMapper extends com.ibm.ws.webcontainer.util.VirtualHostMapper {
	
	/**
	 * Escapes each '.' and then turns each '*' into ".*", so "*.example.com" becomes
	 * ".*\.example\.com"; each search resumes two characters on to skip the text just inserted.
	 */
	protected String normalize(String alias) {
		String newString = null;
		int index;
		String regExp = new String(alias);
		
		//replace all . with \.
		for (index = regExp.indexOf('.'); 
			 index >= 0; 
			 index = regExp.indexOf('.', index + 2) ) {
				 newString = regExp.substring(0, index);
				 newString += "\\.";
				 newString += regExp.substring(index + 1);
				 regExp = newString;
			}

		//replace all * with .*
		for (index = regExp.indexOf('*'); 
			 index >= 0; 
			 index = regExp.indexOf('*', index + 2) ) {
				 newString = regExp.substring(0, index);
				 newString += ".*";
				 newString += regExp.substring(index + 1);
				 regExp = newString;
			}

		return regExp;
	}
	
	/**
	 * True only when the table holds exactly one entry; the key is not consulted.
	 */
	public boolean exists(String vHostKey) {
		
		Iterator keyIter = vHostTable.keySet().iterator();
		
		if(keyIter.hasNext()){
			if(vHostTable.keySet().size()==1){
				return true;
			}
		}
		
		return false;
	}
	
	public Object getMapping(String vHostKey) {
		
		Iterator keyIter = vHostTable.keySet().iterator();
		String pattern;

		if(keyIter.hasNext()){
			if(vHostTable.keySet().size()==1){
				pattern = (String)keyIter.next();
				if (pattern != null) {
					return vHostTable.get(pattern);
				}	
			}
		}

		return null;
	}
	
	public RequestProcessor map(String vHostKey) {
		
		return (RequestProcessor)getMapping(vHostKey.toLowerCase() );
	}

}
