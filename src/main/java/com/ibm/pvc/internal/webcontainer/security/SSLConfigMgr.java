package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainerConstants;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

public class SSLConfigMgr 
{
    protected static TraceComponent tc = 
        Tr.register(SSLConfigMgr.class, WebContainerConstants.TRACE_GROUP,
        WebContainerConstants.MSG_FILE);		
   
    /**
     * The configuration is held statically and shared by all callers. It is loaded once and reused
     * until the process ends.
     */
    private static Properties   sslConfig = null;
    private static File         configFile = null;

    private static SSLConfigMgr _instance = null;
    
    private SSLConfigMgr() 
    {
    }
     
    public static SSLConfigMgr getInstance() 
    {
      if(_instance == null)
         _instance = new SSLConfigMgr(); 
      return _instance;
    }
    
    /**
     *  Load the SSL configuration property list from the webcontainer.properties
     *  file in the configuration area or, if that file doesn't exist, from the file
     *  given by the 'com.ibm.pvc.webcontainer.ssl.configfile' system property.
     *  The validate() method does the more fine-grain validation afterwards.
     *
     */
    public Properties initialize() throws Exception
    {
      if (tc.isEntryEnabled())
        Tr.entry(tc, "initialize");
       
      // Load the webcontainer.properties file from the configuration area.
      // If it doesn't exist, fall back to the file given by the system property
      // com.ibm.pvc.webcontainer.ssl.configfile=<your full path>.
      if (sslConfig == null)
      {
        // Loading runs only while nothing is cached; later calls return the same Properties
        // object.
        String regArea = WebContainerUtil.getConfigurationArea();
        configFile = new File(regArea+File.separator+WebContainerConstants.SSL_CONFIG_FILE);
        // Try the system property.
        if (!configFile.exists())
        {
          String localConfigFile = System.getProperty(WebContainerConstants.SSL_CONFIG_FILE_PROPERTY);
          if (localConfigFile != null)
          {
            // Custom SSL config file on the filesystem.
            configFile = new File(localConfigFile);
            // If this file has no sslEnabled entry, it is returned at once and its passwords are
            // not decrypted.
            sslConfig = WebContainerUtil.loadConfigFile(localConfigFile);
            // If sslEnabled is specified, mark it so the file is not regenerated;
            // otherwise initialization is complete.
            if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
            {
              // The "true_noregen" marker makes close() return without rewriting any file.
              sslConfig.put(WebContainerConstants.SSL_ENABLED, "true_noregen");
            }
            else
              return sslConfig;
          }
          else // Custom SSL config file not defined so don't try to setup SSL
            return null;
        }
        else // Configuration file is there so we have a built-in configuration
        {
          // The built-in file holds encrypted passwords, which are decrypted below.
          FileInputStream fis = new FileInputStream(configFile);
          sslConfig = new Properties();
          sslConfig.load(fis);
          fis.close();
        }
      
        // Loop through all the properties and decrypt the passwords.
        Enumeration keys = sslConfig.keys();
        // put() only replaces values of existing keys, so the key set does not change while it is
        // being enumerated.
        while(keys.hasMoreElements())
        {
          String k = (String)keys.nextElement();
          // Matching uses indexOf, so suffixed keys such as "com.ibm.ssl.keyStorePassword.1" are
          // decrypted too.
          if((k.indexOf(WebContainerConstants.KEY_STORE_PASSWORD) != -1) ||
             (k.indexOf(WebContainerConstants.TRUST_STORE_PASSWORD) != -1))
          {
            String val = (String)sslConfig.get(k);
            String decryptedVal = WebContainerUtil.decrypt(val);
            sslConfig.put(k, decryptedVal);
          }
        } // while keys has more elements
      } // if sslConfig is null
      
      if (tc.isEntryEnabled())
        Tr.exit(tc, "initialize");
      return sslConfig;
    }
     
    /*
     *  Store the SSL configuration file back to the file system
     *  after encrypting the passwords.
     */
    public void close() throws Exception 
    {
      if (tc.isEntryEnabled())
        Tr.entry(tc, "close");
        
      // Nothing was loaded, then simply return.
      if (sslConfig == null)
        return;
    
      // See if we have already came here
      String sslEnabled = (String)sslConfig.get(WebContainerConstants.SSL_ENABLED);
      // First time this is called, we assume SSL is fully enabled and all rest is okay.
      if (sslEnabled == null && configFile != null)
      {
        // On the first close, sslEnabled is set to "true" and the loaded file is deleted, so the
        // write below always finds the file absent.
        sslConfig.put(WebContainerConstants.SSL_ENABLED, "true");
        // Delete the loaded file, it is rebuilt from the running configuration.
        configFile.delete();
      }
      // The file must not be regenerated.
      else 
      if (sslEnabled != null && sslEnabled.equalsIgnoreCase("true_noregen"))
        return;
        
      // Only write the configuration when the file doesn't exist yet.
      String regArea = WebContainerUtil.getConfigurationArea();
      // The file is always written to the configuration area, whichever file it was loaded from.
      configFile = new File(regArea+File.separator+WebContainerConstants.SSL_CONFIG_FILE);
      // An existing file is never overwritten.
      if (!configFile.exists())
      {
        try {
          // Loop through all the properties and encrypt the passwords.
          Properties plain = (Properties)sslConfig.clone();
          Enumeration keys = sslConfig.keys();
          while(keys.hasMoreElements())
          {
            String k = (String)keys.nextElement();
            if((k.indexOf(WebContainerConstants.KEY_STORE_PASSWORD) != -1) ||
               (k.indexOf(WebContainerConstants.TRUST_STORE_PASSWORD) != -1))
            {
              // Passwords are encrypted in place for the file; the plain copy is cached again
              // after writing, so a later start in this process still gets usable values.
              String val = (String)sslConfig.get(k);
              String encryptedVal = WebContainerUtil.encrypt(val);
              sslConfig.put(k, encryptedVal);
            }
          } // while keys has more elements
          FileOutputStream fos = new FileOutputStream(configFile);
          sslConfig.store(fos, WebContainerConstants.SSL_CONFIG_FILE_HEADER);
          fos.close();
          sslConfig = plain;
        } catch(Exception ex) {
          // Write failures are logged and not thrown.
          Tr.error(tc, "ERROR_STORING_SSL_CONFIG_FILE", ex);
        }
      } // if configFile doesn't exist
      if (tc.isEntryEnabled())
        Tr.exit(tc, "close");
    }

    /**
     *  This method checks that the SSL transport properties for the given
     *  configuration id are set correctly and that all necessary properties
     *  are specified. Then it compiles and returns a Properties object,
     *  or null if a property is invalid.
     *
     */
    public Properties validate(String configId) throws Exception 
    {   
      if (tc.isEntryEnabled())
        Tr.entry(tc, "validate");

      // Keys in the result lose the configId suffix. For example, "com.ibm.ssl.protocol.1" is
      // returned as "com.ibm.ssl.protocol".
      Properties props  = new Properties();
      String     protocol;
      String     keyStoreType, keyStorePath, keyStorePwd;
      String     trustStoreType, trustStorePath, trustStorePwd;
      String     authClient;

      // Protocol: optional
      protocol = (String)sslConfig.get("com.ibm.ssl.protocol."+configId);
      // Protocol names are compared case-sensitively against this fixed list.
      if (protocol != null && 
          !protocol.equals("SSL") &&
          !protocol.equals("SSL_TLS") &&
          !protocol.equals("SSLv3") &&
          !protocol.equals("TLS") &&
          !protocol.equals("TLSv1"))
      {
        // When sslEnabled is present, the file was generated or marked by this class, so an
        // invalid value is also reported as tampering.
        if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
          Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
        Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{protocol,WebContainerConstants.PROTOCOL});
        return null;
      }
      else if (protocol != null)
        props.put(WebContainerConstants.PROTOCOL, protocol);

      // Key store type: optional
      keyStoreType = (String)sslConfig.get("com.ibm.ssl.keyStoreType."+configId);
      if (keyStoreType != null && !keyStoreType.equals("JKS") &&
                                  !keyStoreType.equals("JCEKS") &&
                                  !keyStoreType.equals("PKCS12"))
      {
        if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
           Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
        Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{keyStoreType,WebContainerConstants.KEY_STORE_TYPE});
        return null;
      }
      else if (keyStoreType != null)
        props.put(WebContainerConstants.KEY_STORE_TYPE, keyStoreType);

      // Key store location: this is absolutely required in order to have a valid SSL keystore
      keyStorePath = (String)sslConfig.get("com.ibm.ssl.keyStore."+configId);
      if (keyStorePath == null)
      {
        if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
           Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
        Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{keyStorePath,WebContainerConstants.KEY_STORE});
        return null;
      }
      else
      {
        // This resolves the store to an absolute path, or null if no file is found, which makes
        // the configuration invalid.
        keyStorePath = checkKeyStorePath(keyStorePath);
        if (keyStorePath == null)
        {
            Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{sslConfig.get("com.ibm.ssl.keyStore."+configId),WebContainerConstants.KEY_STORE});
            return null;
        }
        else
          props.put(WebContainerConstants.KEY_STORE, keyStorePath);
      }
      
      // Key store password: this is absolutely required in order to have a valid SSL keystore
      keyStorePwd = (String)sslConfig.get("com.ibm.ssl.keyStorePassword."+configId);
      if (keyStorePwd == null)
      {
          if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
             Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
          Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{keyStorePwd,WebContainerConstants.KEY_STORE_PASSWORD});
          return null;
      }
      else  
           try {
             // The resolved path from props is used, not the raw configured value.
             keyStorePath = (String)props.get(WebContainerConstants.KEY_STORE);
             // Loading the store with the password throws on a wrong password or an unreadable
             // store. The exception is rethrown after the tamper check.
             checkKeyStorePassword(keyStoreType, keyStorePath, keyStorePwd);
             props.put(WebContainerConstants.KEY_STORE_PASSWORD, keyStorePwd);
           } catch(Exception ex) {
              if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
                 Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
             throw ex;
           }
      // Trust store type: optional
      trustStoreType = (String)sslConfig.get("com.ibm.ssl.trustStoreType."+configId);
      if (trustStoreType != null && !trustStoreType.equals("JKS") &&
                                    !trustStoreType.equals("JCEKS") &&
                                    !trustStoreType.equals("PKCS12"))
      {
          if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
             Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
          Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{trustStoreType,WebContainerConstants.TRUST_STORE_TYPE});
          return null;
      }
      else if (trustStoreType != null)
        props.put(WebContainerConstants.TRUST_STORE_TYPE, trustStoreType);
      
      // Trust store location: this is absolutely required in order to have a valid SSL truststore
      trustStorePath = (String)sslConfig.get("com.ibm.ssl.trustStore."+configId);
      if (trustStorePath == null)
      {
          if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
             Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
          Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{trustStorePath,WebContainerConstants.TRUST_STORE});
          return null;
      }
      else
      {    
          trustStorePath = checkKeyStorePath(trustStorePath);
          if (trustStorePath == null)
          {
              if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
                 Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
              Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{sslConfig.get("com.ibm.ssl.trustStore."+configId),WebContainerConstants.TRUST_STORE});
              return null;
          }
          else
            props.put(WebContainerConstants.TRUST_STORE, trustStorePath);
      }          
     
      // Trust store password: this is absolutely required in order to have a valid SSL truststore
      trustStorePwd = (String)sslConfig.get("com.ibm.ssl.trustStorePassword."+configId);
      if (trustStorePwd == null)
      {
          if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
             Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
          Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{trustStorePwd,WebContainerConstants.TRUST_STORE_PASSWORD});
          return null;
      }
      else  
          try {
            trustStorePath = (String)props.get(WebContainerConstants.TRUST_STORE);
            // The resolved trust store path from props is used here, not the raw configured value.
            checkKeyStorePassword(trustStoreType, trustStorePath, trustStorePwd);
            props.put(WebContainerConstants.TRUST_STORE_PASSWORD, trustStorePwd);
          } catch(Exception ex) {
            if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
               Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
            throw ex;
        }
      // Client authentication
      authClient = (String)sslConfig.get("com.ibm.ssl.clientAuthentication."+configId);
      // Client authentication is required and must be "true" or "false" in any case. A missing
      // value is invalid.
      if (authClient != null && (authClient.equalsIgnoreCase("true") || authClient.equalsIgnoreCase("false")))
      {
        if (authClient != null)
          props.put(WebContainerConstants.CLIENT_AUTHENTICATION, authClient);
      }
      else
      {
          if (sslConfig.get(WebContainerConstants.SSL_ENABLED) != null)
             Tr.error(tc, "ERROR_TAMPERED_SSL_CONFIG");
          Tr.error(tc, "ERROR_INVALID_SSL_PROPERTY", new Object[]{authClient,WebContainerConstants.CLIENT_AUTHENTICATION});
          return null;
      }
      if (tc.isEntryEnabled())
        Tr.exit(tc, "validate");
      return props;
    }
    
    /**
     *  Make an easy check to see if we got a valid key store file.
     *  Returns the absolute path of the store file, or null if no
     *  such file was found.
     */
    private static String checkKeyStorePath(String kspath)
    {
        File f;
        
        // If the keyStorePath doesn't start with / and contains no \ then this is a relative
        // path to the working directory, so we prepend the / to the path.
        if (!kspath.startsWith("/") && kspath.indexOf('\\') == -1)
            kspath = "/".concat(kspath);
            
        // Lets make an assumption that at this point we might be
        // dealing with a full path.
        f = new File(kspath);
        if (!f.exists() && !f.isFile())
        {
          // No, then since we have a relative path we begin the
          // appropriate file reading from the working dir.
          String wd = new File("").getAbsolutePath();
          // The second try treats the path as relative to the working directory. With a working
          // directory of "/opt/app", this gives "/opt/app/keys/ks.jks".
          f = new File(wd+kspath);
          if (!f.exists() && !f.isFile())
            return null;
        }
        if (f != null)
          return f.getAbsolutePath();
        else
          return null;
    }
    
    /**
     *  Check if the password is valid by loading the keystore file
     *  using the specified keystore password.
     */
    private  static void checkKeyStorePassword(String kst, String ksp, String kspwd) throws Exception
    {
        // With no store type configured, "jks" is used, and KeyStore.getInstance accepts it in any
        // case.
        if (kst == null)
          kst = "jks";
        KeyStore ks = KeyStore.getInstance(kst);
        
        InputStream is = new FileInputStream(ksp);
        // The password is the only check made here; load() throws if it does not open the store.
        ks.load(is, kspwd.toCharArray());
        is.close();
    }
}
