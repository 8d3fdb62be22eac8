// Stand-in for the device's "AndroidKeyStore" security provider (absent under Robolectric).
// Keeps keys in memory: a KeyStore "AndroidKeyStore" and a KeyPairGenerator "RSA" that is
// initialized with android.security.keystore.KeyGenParameterSpec and stores the pair it makes.
// Runs and tests install it as the device would: Security.addProvider(new AndroidKeyStoreProvider()).
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    /** alias -> key pair; shared by every KeyStore and generator of this provider. */
    private final transient Map<String, KeyPair> pairs = new ConcurrentHashMap<>();

    /**
     * Keys live only in this provider's map and die with the process, whereas the device's key
     * store keeps them across restarts.
     */
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(pairs);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new RsaGenerator(pairs);
            }
        });
    }

    /** KeyStore over the shared pairs; load(null) opens it, entries need no password. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyPair> pairs;

        Store(Map<String, KeyPair> pairs) {
            this.pairs = pairs;
        }

        /**
         * Both arguments are ignored here, while the device's key store rejects a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public boolean engineContainsAlias(String alias) {
            return pairs.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = pairs.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = pairs.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = pairs.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(pairs.keySet());
        }

        @Override
        public int engineSize() {
            return pairs.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return pairs.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            pairs.remove(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * This throws, while the device's key store returns the entry's creation date.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** KeyPairGenerator "RSA": makes the pair with the JDK's generator and stores it under the spec's alias. */
    static final class RsaGenerator extends KeyPairGeneratorSpi {
        private final Map<String, KeyPair> pairs;
        private KeyGenParameterSpec spec;

        RsaGenerator(Map<String, KeyPair> pairs) {
            this.pairs = pairs;
        }

        /**
         * The device's generator throws IllegalArgumentException here instead.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The JDK pair's private key exports its encoding, unlike device key store keys,
                // whose getEncoded gives null; of the spec only the alias and key size are used,
                // so purposes, digests, paddings and validity go unenforced.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() == -1 ? 2048 : spec.getKeySize());
                KeyPair pair = generator.generateKeyPair();
                pairs.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key; it has no signature. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        /**
         * Unlike the self-signed X509Certificate the device's key store returns, this is not an
         * X509Certificate, so casts to one fail and verify always throws.
         */
        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("no signature");
        }

        @Override
        public String toString() {
            return "Stand-in certificate of a " + publicKey.getAlgorithm() + " public key";
        }
    }
}
