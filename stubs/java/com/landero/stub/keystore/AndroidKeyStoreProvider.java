// A stand-in for Android's "AndroidKeyStore" JCA provider (the device keystore), which a JVM lacks: RSA key pairs are
// made in software, each with a self-signed certificate as Android gives it, and kept in this process under their
// alias. Generation takes android.security.KeyPairGeneratorSpec or android.security.keystore.KeyGenParameterSpec.
// The start launcher and the tests register it with Security.addProvider(new AndroidKeyStoreProvider()), as Android
// registers its own.
package com.landero.stub.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {

    /** The device keystore: alias -> key pair entry, for the life of the process. */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "Software stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /**
     * Only RSA is registered, and only the alias, subject, serial number, validity dates and key
     * size are read from the spec. Purposes, digests, paddings and user-authentication rules are
     * ignored, while Android enforces them on the generated key.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;
        private int keySize;

        @Override
        public void initialize(final int size, final SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyPairGeneratorSpec or KeyGenParameterSpec");
        }

        @Override
        public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                final KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                start = spec.getStartDate();
                end = spec.getEndDate();
                keySize = spec.getKeySize();
            } else if (params instanceof KeyGenParameterSpec) {
                final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore();
                end = spec.getCertificateNotAfter();
                keySize = spec.getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported spec " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize > 0 ? keySize : 2048);
                final KeyPair pair = generator.generateKeyPair();
                final X500Name name = X500Name.getInstance(subject.getEncoded());
                final Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, serial, start, end,
                        name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                // The private key stored here is an ordinary software key whose encoding can be
                // read, whereas Android's keystore keys do not expose their key material.
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed for " + alias, e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {

        /**
         * Any stream and password are ignored, while Android throws when a non-null stream is
         * passed.
         */
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }

        @Override
        public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            final KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            final KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            final KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            final KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : ((java.security.cert.X509Certificate) entry.getCertificate()).getNotBefore();
        }

        /**
         * Android imports a private key with its certificate chain through this call; this stub
         * refuses every import.
         */
        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are only generated here");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not imported");
        }

        /**
         * Android keeps trusted certificate entries, but here none can be added.
         */
        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            for (final Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }
}
