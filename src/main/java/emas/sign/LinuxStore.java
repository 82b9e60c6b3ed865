/*
 * Finds a PKCS#11 token through the SunPKCS11 provider and serves keys and certificates from it.
 * init tries several driver library configurations in a fixed order and stops at the first whose
 * key store loads with the PIN; the provider, PIN and key store stay in fields. getTableEntries,
 * getPrivateKey, getKeyStoreEntry and getCertificate all read that state, so init must succeed
 * first. Called earlier, they meet a null provider or key store and return null or throw.
 */
package emas.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class LinuxStore {

    /**
     * Type passed to KeyStore.getInstance with the configured provider; PKCS#11 key stores load
     * with a null stream and the PIN.
     */
    private static String keyStoreType = "PKCS11";
    /**
     * Aliases from the last getTableEntries call; null until it succeeds.
     */
    private List<String> aliasesList = null;
    /**
     * Key store used by key and certificate lookups; set by init on a successful load and again by
     * getTableEntries.
     */
    private KeyStore loadedKeyStore = null;
    KeyStore keystore = null;
    char[] pin = null;
    /**
     * True while a configuration attempt is running or after one has succeeded. init resets it to
     * false on each failure so the next configuration is tried. A true value on entry makes init
     * skip every attempt and return the stored status.
     */
    boolean tokenpresent = false;
    /**
     * Starting configuration text; init overwrites it before building any provider.
     */
    String pkcs11ConfigSettings = "name = Aladdin\nlibrary = C:/Windows/System32/eTPKCS11.dll\n";
    String pkcs11ConfigSettingsWs="name = Aladdin\nlibrary = C:/Windows/System32/eTPKCS11.dll\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 2";
    byte[] pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    ByteArrayInputStream confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    byte[] pkcs11ConfigBytesWs = pkcs11ConfigSettingsWs.getBytes();
    ByteArrayInputStream confStreamWs = new ByteArrayInputStream(pkcs11ConfigBytesWs);
    Provider pkcs11Provider = null;
    /**
     * Set to "success" after a successful load in init and to null after a failed one; init
     * returns it.
     */
    String status = null;
     /**
      * Loads a fresh key store from the provider that init configured, using the stored PIN, and
      * passes it to Util.getTableEntries with the expiry and issuer filters. A
      * CertificateException during loading returns null. Any other failure is printed and also
      * returns null, leaving aliasesList and loadedKeyStore unchanged.
      */
     public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String filterData) {
        try {
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            try {
                keystore.load(null, pin);
            } catch (java.security.cert.CertificateException ex) {

                return null;

            }
            TableEntriesBean tableEntries = Util.getTableEntries(keystore, enableExpiryCheck, regexFilterIssuerName, filterData);
            aliasesList = tableEntries.getAliases();
            loadedKeyStore = keystore;
            // Unregisters these provider names from the global Security list once the entries are
            // read; the loaded key store keeps its own provider reference for later key lookups.
            Security.removeProvider(pkcs11Provider.getName());
            Security.removeProvider(keystore.getProvider().getName());
            return tableEntries;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Looks the key up with a null password and relies on the PIN login done when the store
     * loaded. A missing alias gives null, and a non-private key or any lookup error is caught and
     * also gives null.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            Key key = loadedKeyStore.getKey(alias, null);
            if (key == null) {
                return null;
            } else {
                return (PrivateKey) key;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Tries each known PKCS#11 token driver in turn until one loads with the given PIN
    public String init(char[] password)
    {
        System.out.println("inside init");
        KeyStore keystore = null;
        // The PIN stays in this field after init returns, because getTableEntries loads the key
        // store again with it.
        pin = password;
        String errormsg=null;
        System.out.println("Loading inside Linux Store....");
         // First attempt. Each attempt follows the same steps: set tokenpresent, build a config
         // text, and create a provider with configure("--" + text) so the text is read inline
         // rather than as a file name. It then gets and loads a PKCS11 key store and, on success,
         // keeps it and sets status.
         if (!tokenpresent)
         {
             tokenpresent = true;
             System.out.println("Loading windows store inside Linux for watchdata...");
    pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so";
     System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        } catch (Exception e) {
            status = null;
            tokenpresent=false;
            System.out.println("Failed for Watchdata check in Linux - "+e);
            errormsg=e.getMessage();

        }
         }
        if(errormsg=="load failed")
        return errormsg;
        // Second library, tried only if the first attempt failed.
        if(!tokenpresent)
        {

             tokenpresent = true;
             System.out.println("Loading windows store inside Linux for trustkey...");
    pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
     System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
              keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        }
        catch (Exception e) {
            status = null;
            tokenpresent=false;
            System.out.println("Failed for Watchdata check in Linux - "+e);
            errormsg=e.getMessage();

        }
        }
        if(errormsg=="load failed")
        return errormsg;
         // Third library, tried only if both earlier attempts failed; its config asks for slot 1
         // and adds compatibility attributes.
         if (!tokenpresent)
        {
            tokenpresent = true;
            System.out.println("Loading windows store inside Ubuntu for epass2003...");
    //Epass2003

            String pkcs11LibName ="libcastle.so.1.0.0";
            String name="ePass2003";
            String PKCS11Library = "/usr/lib/redist/" + pkcs11LibName;
            String ext =
                    "attributes(*,*,*)=\n" +
                    "{\n" +
                    "CKA_TOKEN=true\n" +
                    "CKA_LOCAL=true\n" +
                    "}";


            // Spaces in the name become underscores; this name has none, so it passes unchanged.
            // The text then lists the library under /usr/lib/redist, slot 1, compatibility mode
            // and the attributes block marking objects as token and local.
            pkcs11ConfigSettings =
                    "name = " +
                    name.replace(' ', '_') +
                    "\n" +
                    "library = " +
                    PKCS11Library +
                    "\n slot = 1 " +
                    "\n attributes = compatibility \n" +
                    ext;


    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
    try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);


            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
          keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        } catch (Exception e) {
            status = null;
                               tokenpresent=false;
             System.out.println("Failed for epass2003 check in Ubuntu 12 - "+e);
            errormsg=e.getMessage();

        }
    }
         if(errormsg=="load failed")
        return errormsg;
        // Last library, tried only if every earlier attempt failed. Inside this block alpresent
        // steps through slots 0, 1, 2 and 3 of the same library, moving on only when the previous
        // slot's load threw.
        if (!tokenpresent)
        {
            tokenpresent = true;
            // Tracks success within the slot sequence only; tokenpresent is reset alongside it on
            // each failure.
            boolean alpresent = true;
    pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 0";
        System.out.println("Loading windows store inside Linux for Aladdin slot 0 ...");
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        }
        catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
             tokenpresent=false;
            status = null;

            errormsg=e.getMessage();
        }
        if(errormsg=="load failed")
        return errormsg;
        if(!alpresent)
        {
         alpresent=true;
     pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 1";
        System.out.println("Loading windows store inside Linux for Aladdin slot 1 ...");
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        }
        catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
             tokenpresent=false;
            status = null;

            errormsg=e.getMessage();
        }
        }
        if(errormsg=="load failed")
        return errormsg;
        if(!alpresent)
        {
         alpresent=true;
     pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 2";
        System.out.println("Loading windows store inside Linux for Aladdin slot 2 ...");
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        }
        catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
             tokenpresent=false;
            status = null;

            errormsg=e.getMessage();
        }
        }
        if(errormsg=="load failed")
        return errormsg;
        // Final slot; if it also fails, init returns a null status and loadedKeyStore keeps
        // whatever value it had before.
        if(!alpresent)
        {
         alpresent=true;
     pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 3";
        System.out.println("Loading windows store inside Linux for Aladdin slot 3 ...");
    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
    pkcs11Provider = null;
        try {
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);

            loadedKeyStore = keystore;
            status="success";
        }
        catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
             tokenpresent=false;
            status = null;

            errormsg=e.getMessage();
        }
        }
        }
        // Trace: if the first library fails and the second loads, status is "success",
        // tokenpresent stays true and the later blocks are skipped. If every attempt fails, null
        // is returned.
        return status;
    }

    /**
     * Null until getTableEntries has run successfully.
     */
    public List<String> getAliasesList() {
        return aliasesList;
    }

    /**
     * Wraps the loaded key store and alias in a KeystoreEntry and attaches the private key from
     * getPrivateKey, which may be null.
     */
    public KeystoreEntry getKeyStoreEntry(String password, String alias, JDialog parentFrame) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the three-argument overload, keyed only by alias.
     */
    public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
        } else {
            return null;
        }
    }

    /**
     * Returns the alias's certificate from the loaded store, or null when the alias is absent or
     * the lookup throws KeyStoreException. A null loadedKeyStore throws NullPointerException.
     */
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }



}
