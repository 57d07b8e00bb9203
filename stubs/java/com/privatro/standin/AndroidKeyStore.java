// Stand-in for the Android device key store: a JCA provider named "AndroidKeyStore" (Robolectric
// has none) offering KeyStore "AndroidKeyStore" and KeyGenerator "AES" with a KeyGenParameterSpec.
// Its secret keys live in this JVM and, when the system property androidkeystore.file names a
// file, in that file too, so an app started again (a later JVM) finds them, as a phone keeps them.
// The keys are plain AES keys, usable with the default provider's ciphers. Call install() first.
package com.privatro.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static Map<String, SecretKey> secrets;

    private AndroidKeyStore() {
        super(NAME, "1.0", "Device key store stand-in");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /**
     * Adds the provider after the others, as Android does, once per class loader: a provider
     * left by another class loader (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStore) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStore());
    }

    /** The keys by alias, read from the file on first use. */
    private static synchronized Map<String, SecretKey> secrets() {
        if (secrets == null) {
            secrets = new LinkedHashMap<>();
            File file = file();
            if (file != null && file.exists()) {
                Properties stored = new Properties();
                try (InputStream in = new FileInputStream(file)) { stored.load(in); } catch (IOException e) { throw new UncheckedIOException(e); }
                for (String alias : stored.stringPropertyNames()) {
                    String[] value = stored.getProperty(alias).split(":", 2);
                    secrets.put(alias, new SecretKeySpec(Base64.getDecoder().decode(value[1]), value[0]));
                }
            }
        }
        return secrets;
    }

    private static synchronized void keep(String alias, SecretKey key) { secrets().put(alias, key); persist(); }
    private static synchronized void forget(String alias) { if (secrets().remove(alias) != null) persist(); }

    private static File file() {
        String name = System.getProperty("androidkeystore.file");
        return name == null || name.isEmpty() ? null : new File(name);
    }

    /** Replaces the file as a whole, so it never holds half a write. */
    private static void persist() {
        File file = file();
        if (file == null) return;
        Properties stored = new Properties();
        for (Map.Entry<String, SecretKey> e : secrets.entrySet()) {
            stored.setProperty(e.getKey(), e.getValue().getAlgorithm() + ":" + Base64.getEncoder().encodeToString(e.getValue().getEncoded()));
        }
        try {
            File absolute = file.getAbsoluteFile(), temporary = new File(absolute.getParentFile(), absolute.getName() + ".tmp");
            absolute.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(temporary)) { stored.store(out, null); }
            Files.move(temporary.toPath(), absolute.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Holds secret keys only; there are no certificates and passwords are not used. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { secrets(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return secrets().get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return secrets().containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return secrets().containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public int engineSize() { return secrets().size(); }
        @Override public Enumeration<String> engineAliases() { synchronized (AndroidKeyStore.class) { return Collections.enumeration(new ArrayList<>(secrets().keySet())); } }
        @Override public void engineDeleteEntry(String alias) { forget(alias); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) throw new UnsupportedOperationException("Only secret keys are kept here.");
            keep(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
        }

        /** Android passes a KeyProtection, not a password, so any protection is accepted. */
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new UnsupportedOperationException("Only secret keys are kept here.");
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }

    /** Generates an AES key (256 bits unless the spec names a size) kept under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized.");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keep(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
