package com.ibm.pvc.internal.webcontainer;

import com.ibm.rcp.internal.util.BASE64Decoder;
import com.ibm.rcp.internal.util.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for the Web Container.
 */

public class WebContainerUtil {

	// XOR key
	private static final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final String xorTag = "[xor] ";

	// Encrypts a given string using symmetric cipher XOR
	public static String encrypt(String password) throws UnsupportedEncodingException
	{
		byte[] bytes = password.getBytes("8859_1");
		for(int i=0; i<bytes.length; i++)
			bytes[i] = (byte) (  ( key[i%key.length] ^ bytes[i] ) & 0xff );
		
		// Encode the bytes into BASE64 and prepend the confirmation tag.
		return new StringBuffer(xorTag).append(new String(BASE64Encoder.encode(bytes), "8859_1")).toString();
	}

	// Decrypts a given string using symmetric cipher XOR
	public static String decrypt(String ePassword) throws UnsupportedEncodingException
	{
		byte[] bytes = null;
		
		try
		{
			// Extract tag and decode BASE64
			bytes = BASE64Decoder.decode(ePassword.substring(xorTag.length()));
		}
		catch(Exception e)
		{
			return null;
		}

		// Decrypt bytes
		for(int i=0; i<bytes.length; i++)
			bytes[i] = (byte) (  ( key[i%key.length] ^ bytes[i] ) & 0xff );
		return new String(bytes, "8859_1");
	}

	// converts a class name from the Java format to "/" delimited format
	// example: com.ibm -> com/ibm
	public static String convertClassToPath (String classname) {

		String oldString = new String(classname);
		String newString = null;

		// There are no delimiters
		if (oldString.indexOf('.') < 0) {
			return null;
		}

		int index = oldString.indexOf('.');

		// The java package separator is found at "index"
		while (index >= 0) {
			// "newString": gets the first half of the string up
			// to the java package separator "."
			// oldString:	com.ibm
			newString = oldString.substring(0, index);

			// "newString" gets assigned the first half of the string
			// followed by the new delimiter
			// newString:	com/
			newString += "/";

			// "newString" gets assigned the original string
			// but starting past the position of the
			// java package separator, so all that is left
			// after that is the "ibm" substring from the oldString
			// "newString" now contains
			// newString:	com/ibm
			newString += oldString.substring(index + 1);

			// the updated path name now becomes the newly created one
			oldString = newString;

			// we now look for the next delimiter in the updated string
			index = oldString.indexOf('.',index + 2);
		}
		return newString;
	}

	// converts a class path from "/" delimited format to the Java format
	// example: com/ibm -> com.ibm
	public static String convertPathToClass (String path) {

		String oldString = new String(path);
		String newString = null;

		// There are no delimiters
		if (oldString.indexOf('/') < 0) {
			return null;
		}

		int index = oldString.indexOf('/');

		// The "/" delimiter is found at "index"
		while (index >= 0) {
			// "newString": gets the first half of the string up
			// to the delimiter "/"
			// oldString:		com/ibm/tools
			newString = oldString.substring(0, index);

			// "newString" gets assigned the first half of the string
			// followed by the new delimiter
			// newString:		com.
			newString += ".";

			// "newString" gets assigned the original string
			// but starting past the position of the
			// delimiter, so all that is left
			// after that is the "ibm" substring from the oldString
			// "newString" now contains
			// newString:		com.ibm
			newString += oldString.substring(index + 1);

			// the updated path name now becomes the newly created one
			oldString = newString;

			// we now look for the next "/" in the updated string
			index = oldString.indexOf('/',index + 2);
		}
		return newString;
	}
	
	// replaces every "\" in the resource name with "/"
	public static String formatResourceName(String newStr) {
    	
    	int indexBS = newStr.indexOf("\\");
    	
    	// There are no delimiters
    	if (indexBS == -1)
    		return newStr;
    		
    	String tempStr = null;
    	// The "\" delimiter is found at "indexBS"

    	while (indexBS >= 0) {
    		  // "tempStr": gets the first half of the string up
    		  // to the "\" delimiter
    		  tempStr = newStr.substring(0, indexBS);
		      // "tempStr" gets assigned the first half of the string
		        // followed by the new delimiter
		      tempStr += "/";
		        // "tempStr" gets assigned the original string
		        // but starting past the position of the
		        // "\" delimiter
		        tempStr += newStr.substring(indexBS + 1);
		        // the updated path name now becomes the newly created one
	        newStr = tempStr;
	
	        // we now look for the next "\" in the updated string
	        indexBS = newStr.indexOf("\\",indexBS + 1);
    	}  
      
      return newStr;
	}
	
	// Return a property object representing the 
	//  property specified by name
	public static Properties loadConfigFile (String name) throws IOException {

		Properties p = new Properties();

		String filename = name;

		if (!filename.startsWith("/")) {
			if (filename.indexOf('\\') == -1)
				filename = "/".concat(filename);
		}

		// we might have a fully qualified path
		// let's check it out
		File qualF = new File(filename);

		if (!qualF.exists() && !qualF.isFile()) {
			// the config file is probably not fully qualified,
			// so let's look for it in the current working
			// directory
			String currDir = (new File("")).getAbsolutePath();

			qualF =
				new File(currDir + filename);
		}
		FileInputStream is = new FileInputStream(qualF);;
		try {
			p.load(is);
		} finally {
			is.close();
		}

		return p;
	}

	public static String debugGetAllParms(HttpServletRequest req)
	{
		StringBuffer sb = new StringBuffer(512);
		
		Enumeration parmNames = req.getParameterNames();
		
		while(parmNames.hasMoreElements())
		{
			String paramName = (String)parmNames.nextElement();
			
			sb.append(paramName)
			  .append("=");
			  
			// For a given key, there may be many values.
			String parmValues[] = req.getParameterValues(paramName);
			
			if (parmValues.length == 1)
			{
				// Dump a single valued parm.
				String parmValue = parmValues[0];
				
				String tmp = paramName.toLowerCase();
				
				// If its an empty value, don't bother to dump it.
				if (parmValue.length() == 0)
				{
					sb.append("[No Value]\n");
				}
				else
					// If its a password, x-out the value.
					if (tmp.indexOf("password") != -1)
					{
						sb.append("[XXXXXXXX]\n");
					}
					else
					{
						sb.append("[")
						  .append(parmValue)
						  .append("]\n");
					}
			}
			else
			{
				// Dump multiple-valued parameter
				for (int i=0; i < parmValues.length; i++)
				{
					sb.append("[")
					  .append(parmValues[i])
					  .append("] ");
				}
				sb.append("\n");
			}
		}
		
		return sb.toString();
		
	}

	public static String debugGetAllHttpHdrs(HttpServletRequest req)
	{
		StringBuffer sb = new StringBuffer(512);
		
		Enumeration hdrNames = req.getHeaderNames();
		
		while(hdrNames.hasMoreElements())
		{
			String hdrName = (String)hdrNames.nextElement();
			
			sb.append(hdrName)
			  .append("=");
			  
			// Get the http header value and just dump it.
			String hdrValue = req.getHeader(hdrName);
				
			sb.append("[")
			  .append(hdrValue)
			  .append("]\n");

		}
		
		return sb.toString();
		
	}
    
	/**
	 * Returns Configuration Area Directory
	 */
	public static String getConfigurationArea() {
		String configDirectory = System.getProperty("osgi.configuration.area");
		// The configuration area is a URL style path; turn it into a native file path.
		if (System.getProperty("os.name").indexOf("Windows") != -1) {
			// if we are on a windows platform remove the "file:/" piece
			configDirectory = configDirectory.substring(new String("file:/").length());
		} else {
			// else remove the "file:" piece
			configDirectory = configDirectory.substring(new String("file:").length());
		}
		return configDirectory;
	}

}
