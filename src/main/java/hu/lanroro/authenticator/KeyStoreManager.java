/*
 * A single shared instance that MainApplication hands the application context, which every method
 * needs, so it must be set before any call. Each alias has its own PKCS12 file in the files
 * directory, and a certificate store file lists every alias. Both are protected by a master
 * password that is generated once and kept in private shared preferences. The trust store is read
 * from a raw resource. createKeyStore writes both files, and MainActivity later lists the
 * certificate store's entries.
 */
package hu.lanroro.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import org.apache.commons.io.IOUtils;

/**
 * The app's key stores, in its private files: the certificate store with every enrolled
 * certificate under its alias, and a PKCS12 key store per alias with its private key and chain.
 */
public class KeyStoreManager {

    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String CERT_STORE_FILE = "certstore.p12";
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();
    private static final String PREFERENCES = "keystore";
    private static final String MASTER_PASSWORD = "master_password";

    private static final KeyStoreManager INSTANCE = new KeyStoreManager();

    private Context context;

    public static KeyStoreManager getInstance() {
        return INSTANCE;
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two first calls cannot generate and store two different passwords. The
     * 24 random bytes encode to exactly 32 Base64 characters with no padding. commit writes
     * synchronously, so the password is stored before any file is encrypted with it.
     */
    public synchronized char[] getMasterPassword() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String password = preferences.getString(MASTER_PASSWORD, null);
        if (password == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            password = Base64.encodeToString(random, Base64.NO_WRAP);
            preferences.edit().putString(MASTER_PASSWORD, password).commit();
        }
        return password.toCharArray();
    }

    /** Every enrolled certificate under its alias; empty while none is enrolled. */
    public KeyStore getCertStore() throws Exception {
        File file = new File(context.getFilesDir(), CERT_STORE_FILE);
        // A missing file gives a null stream, which load turns into an empty store that
        // createKeyStore later fills and saves.
        return load(file.exists() ? new FileInputStream(file) : null, getMasterPassword());
    }

    public KeyStore getTrustStore() throws Exception {
        return load(context.getResources().openRawResource(R.raw.truststore), TRUST_STORE_PASSWORD);
    }

    public KeyStore getKeyStore(String alias) throws Exception {
        // Throws when no key store file exists for the alias.
        return load(new FileInputStream(keyStoreFile(alias)), getMasterPassword());
    }

    /** Saves the key and chain under the alias, and adds the certificate to the certificate store. */
    public synchronized KeyStore createKeyStore(String alias, PrivateKey privateKey, Certificate[] chain,
            char[] password) throws Exception {
        // Starts from an empty store, so the alias file holds exactly this one entry and replaces
        // any earlier file for the alias.
        KeyStore keyStore = load(null, null);
        keyStore.setKeyEntry(alias, privateKey, password, chain);
        save(keyStore, keyStoreFile(alias), password);

        KeyStore certStore = getCertStore();
        // The chain must hold at least one certificate. Its first one is listed under the alias
        // and replaces any earlier entry with that alias.
        certStore.setCertificateEntry(alias, chain[0]);
        save(certStore, new File(context.getFilesDir(), CERT_STORE_FILE), getMasterPassword());
        return keyStore;
    }

    private File keyStoreFile(String alias) {
        return new File(context.getFilesDir(), alias + ".p12");
    }

    /** Loads a PKCS12 key store from the stream and closes it; a null stream gives an empty one. */
    private static KeyStore load(InputStream in, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        try {
            keyStore.load(in, password);
        } finally {
            // Closes the stream even when loading fails, for example on a wrong password; a null
            // stream is skipped.
            IOUtils.closeQuietly(in);
        }
        return keyStore;
    }

    private static void save(KeyStore keyStore, File file, char[] password) throws Exception {
        // Truncates the file and rewrites it in full.
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }
}
