package com.fennevio.ia.crypto;

import com.fennevio.ia.error.SecureRandomException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Non-FIPS CryptoProvider on the BouncyCastle provider; the same operations as FipsCryptoProvider.
 */
final class CertificateCryptoUtil extends CryptoProvider {

    private static CertificateCryptoUtil instance;

    private final Provider provider = new BouncyCastleProvider();

    private CertificateCryptoUtil() {
    }

    public static CryptoProvider getInstance() {
        if (instance == null) {
            instance = new CertificateCryptoUtil();
        }
        return instance;
    }

    @Override
    public String getProviderName() {
        return provider.getName();
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    /** Counter-mode KDF (SP 800-108, 32-bit counter) with AES-CMAC, HMAC-SHA256 or HMAC-SHA384; iterations is the output length. */
    @Override
    public byte[] deriveKey(final String algorithm, final int option, final int div, final byte[] salt, final byte[] key, final int iterations) throws SecureRandomException {
        final Mac prf;
        if (option == -1 || algorithm.equalsIgnoreCase("CMAC_AES")) {
            prf = new CMac(AESEngine.newInstance());
        } else if (algorithm.equalsIgnoreCase("HMAC_SHA256") || algorithm.equalsIgnoreCase("HMAC_SHA384")) {
            prf = new HMac(algorithm.equalsIgnoreCase("HMAC_SHA256") ? new SHA256Digest() : new SHA384Digest());
        } else {
            throw new SecureRandomException("Unsupported algorithme");
        }
        final KDFCounterBytesGenerator kdf = new KDFCounterBytesGenerator(prf);
        kdf.init(new KDFCounterParameters(key, null, salt, 32));
        final byte[] result = new byte[iterations];
        kdf.generateBytes(result, 0, iterations);
        return result;
    }

    /** Self-signed SHA512withRSA certificate, serial 1, valid for validity years. */
    @Override
    public char[] generateCertificateChars(final KeyPair keyPair, final String subjectDn, final int validity, final String signatureAlgorithm)
            throws Exception {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, validity);
        final X500Name name = new X500Name(subjectDn);
        return CharArrayCodec.encodeToChars(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), cal.getTime(), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA512withRSA").setProvider(provider).build(keyPair.getPrivate())).getEncoded());
    }

    /** Base64 of a PKCS#10 request signed with the algorithm of OID sigAlg. */
    @Override
    public String generateCertificate(final KeyPair keyPair, final String subjectDn, final String sigAlg, final String signatureAlgorithm)
            throws Exception {
        try {
            return Base64.toBase64String(new SignedRequestBuilder(new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlg)),
                    new X500Principal(subjectDn.replace('+', '-').replace('/', '_')).getEncoded(), keyPair).buildSignedRequest());
        } catch (Throwable e) {
            throw new SecureRandomException(e.getMessage());
        }
    }

    /** SHA-512 Hash DRBG, 256-bit strength. */
    @Override
    public SecureRandom createDrbg(final byte[] personalizationString, final byte[] nonce) {
        return new SP800SecureRandomBuilder(getSecureRandom(), false).setSecurityStrength(256).setPersonalizationString(personalizationString)
                .setEntropyBitsRequired(256).buildHash(new SHA512Digest(), nonce, false);
    }

    @Override
    public ECParameterSpec getCurveParameters(final String curve) {
        return EC5Util.convertToSpec(ECNamedCurveTable.getByName(curve));
    }

    @Override
    public char[] toHexChars(final byte[] bytes) {
        return Hex.toHexString(bytes).toCharArray();
    }

    /** The subject key identifier extension, else the SHA-1 of the subject public key bits. */
    @Override
    public byte[] getKeyIdentifier(final Certificate cert) {
        try {
            final byte[] ext = cert instanceof X509Certificate ? ((X509Certificate) cert).getExtensionValue(Extension.subjectKeyIdentifier.getId()) : null;
            return (ext != null ? SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext))
                    : new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey())).getKeyIdentifier();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] decodeBase64(final String data) {
        return Base64.decode(data);
    }

    @Override
    public byte[] encodeBase64(final byte[] data) {
        return Base64.encode(data);
    }
}
