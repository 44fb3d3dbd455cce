package com.fennevio.ia.crypto.provider;

import com.fennevio.ia.error.SecureRandomException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;

/**
 * Encryption/decryption engine. This could support FIPS or non-FIPS implementations.
 */
public abstract class CryptoEngine {

    /**
     * default cryptoengine.
     */
    private static CryptoEngine instance;

    /**
     * Gets default crypto engine.
     *
     * @return the default crypto engine
     */
    public static CryptoEngine getDefault() {
        // Runs during this class's own static initialization, because providerName calls
        // getDefault. Since instance has no initializer, the value set here is not overwritten
        // afterwards. The chosen engine is cached, so every later call returns the same object.
        if (instance == null) {
            try {
                // Only probes whether the CryptoComply provider class loads. Success selects the
                // FIPS engine; a missing class falls through to CryptoHelper.
                Class.forName("com.safelogic.cryptocomply.jcajce.provider.CryptoComplyFipsProvider");
                instance = FipsCrypto.getInstance();
            } catch (ClassNotFoundException eex) {
                // Fallback engine used when the FIPS library is not on the classpath.
                instance = CryptoHelper.getInstance();
            }
        }
        return instance;
    }

    /**
     * The constant providerName.
     */
    public static final String providerName = getDefault().getProviderName();

    /**
     * Encrypt byte [ ].
     *
     * @param original the original
     * @param key the key
     * @return byte [ ]
     * @throws Exception the exception
     */
    public abstract byte[] encrypt(byte[] original, Key key) throws Exception;

    /**
     * Decrypt byte [ ].
     *
     * @param encrypted the encrypted
     * @param key the key
     * @return the byte [ ]
     * @throws GeneralSecurityException the general security exception
     */
    public abstract byte[] decrypt(byte[] encrypted, Key key) throws GeneralSecurityException;

    /**
     * Hex encode bytes.
     *
     * @param bytes the bytes
     * @return the bytes
     */
    public abstract byte[] hexEncode(byte[] bytes);

    /**
     * Base64-encodes provided bytes.
     *
     * @param encoded the encoded
     * @return the bytes base64-encoded
     */
    public abstract byte[] base64Encode(byte[] encoded);

    /**
     * base64-decodes bytes.
     *
     * @param decoded the decoded
     * @return byte [ ] base64-decoded bytes
     */
    public abstract byte[] base64Decode(byte[] decoded);

    /**
     * Derive key byte [ ].
     *
     * @param password the password
     * @param salt the salt
     * @return the derived key
     * @throws SecureRandomException the secure random exception
     */
    public abstract byte[] deriveKey(byte[] password, byte[] salt) throws SecureRandomException;

    /**
     * Converts characters to bytes, one byte per character.
     *
     * @param srcBytes the source characters
     * @return the array of bytes
     */
    public abstract byte[] charsToBytes(char[] srcBytes);

    /**
     * Gets provider.
     *
     * @return provider provider
     */
    public abstract Provider getProvider();

    /**
     * Gets provider name.
     *
     * @return provider provider name
     */
    public abstract String getProviderName();

    /**
     * Gets provider algorithm name
     *
     * @return provider algorithm name
     */
    public abstract String getAlgorithmName();

    /**
     * Derive key from characters [ ].
     *
     * @param userPassword the user password
     * @param derivationSalt the derivation salt
     * @return the derived key
     * @throws SecureRandomException the secure random exception
     */
    public abstract byte[] deriveKeyFromChars(char[] userPassword, byte[] derivationSalt) throws
            SecureRandomException;

    /**
     * Encrypt with given key byte [ ].
     *
     * @param privateKey the key pair
     * @param payload the payload
     * @return the encrypted payload
     * @throws Exception the exception
     */
    public abstract byte[] encryptWithKey(KeyPair privateKey, byte[] payload) throws Exception;

    /**
     * Unwraps key
     *
     * @param wrapped the playload to be unwrapped (decrypted)
     * @param rsaKey the rsa key
     * @return Unwrapped Key
     * @throws IOException the io exception
     * @throws NoSuchAlgorithmException no such algorithm
     * @throws NoSuchPaddingException no such padding
     * @throws NoSuchProviderException no such provider
     */
    public abstract Key unwrapKey(Key wrapped, KeyPair rsaKey) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException;

    /**
     * Generates new SecureRandom
     * @return new SecureRandom
     */
    public abstract SecureRandom newSecureRandom();

    /**
     * Signs the given data with the private part of the given key.
     *
     * @param data, data to sign
     * @param keyPair RSA key pair
     * @return signed data
     * @throws SecureRandomException if any error occurs
     */
    public abstract byte[] sign(byte[] data, KeyPair keyPair) throws NoSuchAlgorithmException,
            NoSuchPaddingException, SecureRandomException;
}
