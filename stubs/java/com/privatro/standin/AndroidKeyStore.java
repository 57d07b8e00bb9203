// Stand-in for the Android device key store: a JCA provider named "AndroidKeyStore" (Robolectric
// has none) offering KeyStore "AndroidKeyStore" and KeyGenerator "AES" with a KeyGenParameterSpec.
// Its secret keys live in memory, in this JVM.
// The keys are plain AES keys, usable with the default provider's ciphers. Call install() first.
package com.privatro.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> secrets = Collections.synchronizedMap(new LinkedHashMap<>());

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

    /** Holds secret keys only; there are no certificates and passwords are not used. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return secrets.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return secrets.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return secrets.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public int engineSize() { return secrets.size(); }
        @Override public Enumeration<String> engineAliases() { synchronized (secrets) { return Collections.enumeration(new ArrayList<>(secrets.keySet())); } }
        @Override public void engineDeleteEntry(String alias) { secrets.remove(alias); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) throw new UnsupportedOperationException("Only secret keys are kept here.");
            secrets.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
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
            secrets.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
