/*
 * Generates RSA key pairs and keeps them in a map owned by one provider instance, so the keys are
 * lost with that instance, unlike the device's AndroidKeyStore, which keeps them across processes.
 */
package standin;

import android.security.KeyPairGeneratorSpec;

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
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric does not provide: RSA key pairs
 * generated from a KeyPairGeneratorSpec are kept in memory under the spec's alias, and the
 * "AndroidKeyStore" key store hands them back as private key entries whose certificate carries the
 * public key. Each instance is a new, empty key store.
 */
public class KeyStoreProvider extends Provider {

    final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    public KeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for the device key store");
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
    }

    class Generator extends KeyPairGeneratorSpi {

        KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyPairGeneratorSpec is taken here, while the device provider also accepts a
            // KeyGenParameterSpec.
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec required");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The key is made in software by the JDK's provider, so its private key gives out
                // its encoding, which keys held by the device do not.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Only the calls the app makes: load(null) and getEntry(alias, null). */
    class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        // Not called by the app
        @Override public boolean engineContainsAlias(String alias) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public Key engineGetKey(String alias, char[] password) { throw unused(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
        @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { throw unused(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }

        UnsupportedOperationException unused() {
            return new UnsupportedOperationException("not part of the stand-in");
        }
    }

    /** A certificate that only carries the public key; nothing signs or checks it. */
    static class PublicKeyCertificate extends Certificate {

        final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        /**
         * Nothing is signed here, unlike the device's self-signed certificate, so both verify
         * methods accept any key.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "public key certificate for " + key;
        }
    }
}
