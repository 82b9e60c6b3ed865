/*
 * Represents one alias in a loaded KeyStore. The private key is set from outside after a lookup,
 * while the certificate, chain and provider are read from the store on every call. isReady tells
 * callers whether the entry can sign, which needs both a key and a certificate.
 */
package ralremex.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * One key entry of a loaded keystore: its private key, certificate, chain and provider.
 */
public class KeystoreEntry {

    /**
     * Only a reference to the store is held, so every certificate read reflects the store's
     * current content.
     */
    private KeyStore keyStore;
    private String alias;
    private PrivateKey privateKey;

    public KeystoreEntry(KeyStore keyStore, String alias) {
        this.keyStore = keyStore;
        this.alias = alias;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            // A keystore error is logged and turned into null, and isReady then reports false.
            return null;
        }
    }

    public Certificate[] getCertificateChain() {
        try {
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Provider getProvider() {
        return keyStore.getProvider();
    }

    public boolean isReady() {
        // isReady is false until setPrivateKey has supplied a key, and also when the alias has no
        // certificate.
        return privateKey != null && getCertificate() != null;
    }
}
