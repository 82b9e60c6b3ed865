/*
 * Wraps one loaded KeyStore for the signing dialogs. By default it is the Windows "Windows-MY"
 * store; subclasses can pass their own type and stream to load. init must succeed first.
 * getTableEntries then builds the table through Util and remembers the alias order, which
 * getAliasesList hands back so a selected row can be mapped to an alias. getKeyStoreEntry and
 * getCertificate read from the same store, and getKeyStoreEntry uses the password kept from
 * loading.
 */
package emas.sign;

import java.awt.Component;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * The Windows certificate store (KeyStore "Windows-MY"); runs on Windows only.
 */
public class WindowsStore {

    private KeyStore loadedKeyStore = null;
    /**
     * The password given at load time is kept here and reused as the key password in
     * getKeyStoreEntry.
     */
    private char[] password = null;
    /**
     * Stays null until a table has been built successfully; after that it follows the row order of
     * the last table built.
     */
    private List<String> aliasesList = null;

    // returns "success", or null when the store cannot be loaded
    protected String load(String keyStoreType, InputStream stream, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(stream, password);
            // The fields change only after load succeeds, so a failed load leaves any store loaded
            // earlier in place.
            loadedKeyStore = keyStore;
            this.password = password;
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String init(InputStream stream, char[] password) {
        // For the system store, both stream and password are passed as null.
        return load("Windows-MY", stream, password);
    }

    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName,
            String certificateType) {
        return getTableEntries(enableExpiryCheck, regexFilterIssuerName, certificateType, null);
    }

    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName,
            String certificateType, String certificateClass) {
        TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck,
                regexFilterIssuerName, certificateType, certificateClass);
        // A failed listing keeps the previous alias list, so it cannot be matched against the
        // error table that replaces the rows.
        if (tableEntries != null) {
            aliasesList = tableEntries.getAliases();
        }
        return tableEntries;
    }

    public List<String> getAliasesList() {
        return aliasesList;
    }

    public KeystoreEntry getKeyStoreEntry(String alias, Component parent) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        try {
            // The key is requested with the store password; if it is null, or not a private key,
            // or the lookup fails, the entry comes back with no private key and isReady() reports
            // false.
            Key key = loadedKeyStore.getKey(alias, password);
            keystoreEntry.setPrivateKey((PrivateKey) key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keystoreEntry;
    }

    public Certificate getCertificate(String alias) {
        try {
            return loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
