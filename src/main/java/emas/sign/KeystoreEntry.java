package emas.sign;

import java.security.KeyStore;

/**
 * The key entry that emas.sign's stores hand out; the same thing as ralremex.sign.KeystoreEntry.
 */
public class KeystoreEntry extends ralremex.sign.KeystoreEntry {

    /**
     * Adds nothing of its own; the parent constructor does all the work.
     */
    public KeystoreEntry(KeyStore keyStore, String alias) {
        super(keyStore, alias);
    }
}
