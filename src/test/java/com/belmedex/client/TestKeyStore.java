package com.belmedex.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's "AndroidKeyStore" for the tests: Robolectric has none, and the app keeps its saved
 * secret encrypted with an RSA key from it (utils/SPUtils). Keys live in memory for the JVM. The
 * JVM loads it as a security provider (src/test/resources/android-keystore.security), before
 * Robolectric creates the app; the key spec comes from the app's class loader, so it is read
 * by reflection.
 */
public final class TestKeyStore extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<>();

    public TestKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding SupportedKeyClasses", KeyStorePrivateKey.class.getName());
    }

    /**
     * The private key as the keystore hands it out: only this provider's cipher takes it, as on a
     * device only the keystore's cipher can use a keystore key.
     */
    static final class KeyStorePrivateKey implements java.security.PrivateKey {
        final java.security.PrivateKey mKey;

        KeyStorePrivateKey(java.security.PrivateKey key) {
            mKey = key;
        }

        @Override public String getAlgorithm() { return "RSA"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /**
     * The keystore's OAEP cipher: given no parameters, MGF1 uses SHA-1 (as the device keystore
     * does), not the digest of the transformation as the host's first provider would.
     */
    public static final class OaepCipher extends javax.crypto.CipherSpi {
        private javax.crypto.Cipher mCipher;

        private void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.GeneralSecurityException {
            mCipher = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
            Key inner = key instanceof KeyStorePrivateKey ? ((KeyStorePrivateKey) key).mKey : key;
            mCipher.init(mode, inner, params != null ? params : new javax.crypto.spec.OAEPParameterSpec("SHA-256", "MGF1",
                    java.security.spec.MGF1ParameterSpec.SHA1, javax.crypto.spec.PSource.PSpecified.DEFAULT), random);
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return mCipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected java.security.AlgorithmParameters engineGetParameters() { return mCipher.getParameters(); }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            try {
                init(mode, key, null, random);
            } catch (java.security.InvalidKeyException e) {
                throw e;
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            try {
                init(mode, key, params, random);
            } catch (java.security.InvalidKeyException | java.security.InvalidAlgorithmParameterException e) {
                throw e;
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, java.security.AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            try {
                engineInit(mode, key, params == null ? null : params.getParameterSpec(javax.crypto.spec.OAEPParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new java.security.InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return mCipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws javax.crypto.ShortBufferException {
            return mCipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return mCipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return mCipher.doFinal(input, offset, len, output, outOffset);
        }
    }

    /** A certificate that only carries the public key, as PrivateKeyEntry needs one. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey mKey;

        KeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }

        @Override public byte[] getEncoded() { return mKey.getEncoded(); }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate"; }
        @Override public PublicKey getPublicKey() { return mKey; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                mAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                synchronized (TestKeyStore.class) {
                    ENTRIES.put(mAlias, new KeyStore.PrivateKeyEntry(new KeyStorePrivateKey(pair.getPrivate()),
                            new Certificate[] {new KeyCertificate(pair.getPublic())}));
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = entry(alias);
            return e == null ? null : e.getPrivateKey();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = entry(alias);
            return e == null ? null : e.getCertificateChain();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = entry(alias);
            return e == null ? null : e.getCertificate();
        }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) {
            synchronized (TestKeyStore.class) {
                ENTRIES.remove(alias);
            }
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (TestKeyStore.class) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return entry(alias) != null; }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entry(alias) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return entry(alias); }

        private static KeyStore.PrivateKeyEntry entry(String alias) {
            synchronized (TestKeyStore.class) {
                return ENTRIES.get(alias);
            }
        }
    }
}
