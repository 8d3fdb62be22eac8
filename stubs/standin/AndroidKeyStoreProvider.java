// Stand-in for the device's "AndroidKeyStore" security provider (absent under Robolectric).
// Keeps keys in memory: a KeyStore "AndroidKeyStore" and a KeyPairGenerator "RSA" that is
// initialized with android.security.keystore.KeyGenParameterSpec and stores the pair it makes.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    /** alias -> entry; shared by every KeyStore and generator made from this provider object. */
    private final transient Map<String, StoredEntry> entries =
            Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new SharedService(this, "KeyStore", NAME, StoreSpi.class.getName()));
        putService(new SharedService(this, "KeyPairGenerator", "RSA", RsaGeneratorSpi.class.getName()));
    }

    /** Makes an RSA key pair with the JDK's own generator and stores it under the alias. */
    KeyPair generateAndStore(String alias, int keySize, SecureRandom random) {
        KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException("JDK RSA key pair generator unavailable", e);
        }
        if (random != null) {
            generator.initialize(keySize, random);
        } else {
            generator.initialize(keySize);
        }
        KeyPair pair = generator.generateKeyPair();
        Certificate[] chain = {new PublicKeyCertificate(pair.getPublic())};
        entries.put(alias, new StoredEntry(pair.getPrivate(), chain, null, new Date()));
        return pair;
    }

    private record StoredEntry(Key key, Certificate[] chain, Certificate trusted, Date created) {

        Certificate firstCertificate() {
            if (trusted != null) {
                return trusted;
            }
            return chain != null && chain.length > 0 ? chain[0] : null;
        }
    }

    /** Service whose instances all work on this provider's shared in-memory store. */
    private static final class SharedService extends Provider.Service {

        private final AndroidKeyStoreProvider owner;

        SharedService(AndroidKeyStoreProvider owner, String type, String algorithm, String className) {
            super(owner, type, algorithm, className, null, null);
            this.owner = owner;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new StoreSpi(owner.entries);
                case "KeyPairGenerator":
                    return new RsaGeneratorSpi(owner);
                default:
                    throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }

    /** KeyStore engine over the shared map. Only load(null) is supported; nothing is persisted. */
    static final class StoreSpi extends KeyStoreSpi {

        private final Map<String, StoredEntry> entries;

        StoreSpi(Map<String, StoredEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException(NAME + " can only be loaded with a null stream");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException(NAME + " cannot be stored to a stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredEntry entry = entries.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredEntry entry = entries.get(alias);
            return entry == null || entry.chain() == null ? null : entry.chain().clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredEntry entry = entries.get(alias);
            return entry == null ? null : entry.firstCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredEntry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created().getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("a private key needs a certificate chain");
            }
            Certificate[] copy = chain == null ? null : chain.clone();
            entries.put(alias, new StoredEntry(key, copy, null, new Date()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            StoredEntry old = entries.get(alias);
            if (old != null && old.key() != null) {
                throw new KeyStoreException("alias holds a key entry: " + alias);
            }
            entries.put(alias, new StoredEntry(null, null, cert, new Date()));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            StoredEntry entry = entries.get(alias);
            return entry != null && entry.key() != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            StoredEntry entry = entries.get(alias);
            return entry != null && entry.trusted() != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, StoredEntry> e : entries.entrySet()) {
                    if (cert.equals(e.getValue().firstCertificate())) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /** Like the device key store: entries need no password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws UnrecoverableEntryException {
            StoredEntry entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.trusted() != null) {
                return new KeyStore.TrustedCertificateEntry(entry.trusted());
            }
            if (entry.key() instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key(), entry.chain().clone());
            }
            if (entry.key() instanceof javax.crypto.SecretKey) {
                return new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) entry.key());
            }
            throw new UnrecoverableEntryException("unsupported entry under alias " + alias);
        }
    }

    /** KeyPairGenerator "RSA": initialize(KeyGenParameterSpec), then generateKeyPair stores the pair. */
    static final class RsaGeneratorSpi extends KeyPairGeneratorSpi {

        private final AndroidKeyStoreProvider owner;
        private String alias;
        private int keySize;
        private SecureRandom random;

        RsaGeneratorSpi(AndroidKeyStoreProvider owner) {
            this.owner = owner;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException(
                    "initialize with a KeyGenParameterSpec; a bare key size names no alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "expected KeyGenParameterSpec, got " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            String name = spec.getKeystoreAlias();
            if (name == null || name.isEmpty()) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no alias");
            }
            int size = spec.getKeySize();
            this.alias = name;
            this.keySize = size == -1 ? DEFAULT_RSA_KEY_SIZE : size;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            return owner.generateAndStore(alias, keySize, random);
        }
    }

    /** Minimal "X.509"-typed certificate that only carries a public key; it has no signature. */
    static final class PublicKeyCertificate extends Certificate {

        private static final long serialVersionUID = 1L;

        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            byte[] encoded = publicKey.getEncoded();
            if (encoded == null) {
                throw new CertificateEncodingException("public key has no encoding");
            }
            return encoded;
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("stand-in certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("stand-in certificate carries no signature");
        }

        @Override
        public String toString() {
            return "Stand-in X.509 certificate [" + publicKey.getAlgorithm() + " public key, "
                    + publicKey.getFormat() + "]";
        }
    }
}
