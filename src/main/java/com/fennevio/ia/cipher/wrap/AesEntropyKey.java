package com.fennevio.ia.cipher.wrap;

import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.a.d.keystore.BaseKeyStore;
import com.fennevio.ia.a.d.keystore.KeyStoreAdapter;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.store.Policy;

import java.security.Key;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password cipher whose AES keys are taken from the key store when TEE is enabled,
 * or else derived from the given entropy bytes and the salt.
 */
public class AesEntropyKey extends PasswordCipher {

    /**
     * The class logger; key lookups log only at debug level, and every failure path logs at error
     * level before throwing.
     */
    private final static Logger log = LoggerFactory.getLogger(AesEntropyKey.class);

    /**
     * Cached after the first call. A null key from the key store is not cached, so the next call
     * asks the key store again.
     */
    private Key primaryKey = null;
    /**
     * Overwritten on every getSecondaryKey call, so this field never serves as a cache.
     */
    private Key secondaryKey = null;
    private byte[] seed;     // Contains the entropy bytes.
    private BaseKeyStore keySource;

    /**
     * Constructor.
     *
     * @param policy The cryptographic policy.
     * @param seed The entropy bytes.
     * @param salt The salt bytes.
     * @param keyStore The key store.
     * @throws NamedException Thrown by the base cipher initialization
     * @throws SecureRandomException Thrown by the base cipher initialization
     */
    public AesEntropyKey(Policy policy, byte[] seed, byte[] salt, BaseKeyStore keyStore)
                                             throws NamedException, SecureRandomException {
        super(policy, salt, "DEVICE".toCharArray());
        // Stored by reference, so reset() zeroes the caller's array too.
        this.seed = seed;
        this.keySource = keyStore;
    }



    /**
     * Encrypts each entry of the array list passed in with the primary key.
     * Null entries stay null.
     *
     * @param input
     *            The array list of bytes to be encrypted.
     * @return bytes The encrypted bytes.
     * @throws ConfigException
     *             Thrown when the key cannot be obtained
     * @throws SecureRandomException
     *             Thrown in case of failure during encryption.
     */
    @Override
    public ArrayList<byte[]> encryptAll (ArrayList <byte[]> input)
                throws ConfigException, SecureRandomException {
        log.debug("-->");

        ArrayList <byte[]> encrypted = new ArrayList<>();

        // Obtained outside the try, so a key lookup failure reaches the caller as thrown, not as
        // SecureRandomException.
        Key key = getPrimaryKey(true);

        try {
            // A null list throws inside the try and becomes SecureRandomException. Null entries
            // stay null, so output index i matches input index i. Any failure drops the whole
            // result.
            for (byte [] block : input) {
                byte[] data = null;
                if (block != null) data = encryptBytes(block, key);
                encrypted.add(data);
            }
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot encrypt", t);
            throw new SecureRandomException("Encryption failure", t);
        }
        log.debug("<-- return bytes");
        return encrypted;
    }

    /**
     * Decrypts each entry of the array list passed in with the primary key.
     * Null entries stay null.
     *
     * @param input
     *            The array list of bytes to be decrypted.
     * @return bytes The decrypted bytes.
     * @throws ConfigException
     *             Thrown when the key cannot be obtained
     * @throws SecureRandomException
     *             Thrown in case of failure during decryption.
     * @throws CodedCryptoException
     *             Thrown in case of a padding failure during decryption
     */
    @Override
    public ArrayList<byte[]> signAll (ArrayList <byte[]> input)
                throws ConfigException, SecureRandomException, CodedCryptoException {
            log.debug("-->");

        ArrayList <byte[]> signed = new ArrayList<>();

        Key key = getPrimaryKey(false);

        // A padding failure maps to CodedCryptoException with a wrong-password message. Every
        // other failure, a null list included, becomes SecureRandomException.
        try {
            for (byte [] block : input) {
                byte[] data = null;
                if (block != null) data = decryptBytes(block, key);
                signed.add(data);
            }
        } catch(BadPaddingException badpadding) {
            log.error("<-- AuthenticationExcetpion: Cannot decrypt", badpadding);
            throw new CodedCryptoException("Invalid password given");
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
        log.debug("<-- return bytes");
        return signed;
    }

    /**
     * Decrypts each entry of the array list passed in with the secondary key.
     * Null entries stay null.
     *
     * @param input
     *            The data to be decrypted.
     * @return bytes The decrypted data.
     * @throws ConfigException
     *             Thrown when the key cannot be obtained
     * @throws CodedCryptoException
     *             Thrown in case of a padding failure during decryption
     * @throws SecureRandomException
     *             Thrown in case of failure during decryption.
     */
    @Override
    public final ArrayList<byte[]> decryptAll (ArrayList <byte[]> input)
                throws ConfigException, SecureRandomException, CodedCryptoException {
            log.debug("-->");

        ArrayList <byte[]> decrypted = new ArrayList<>();

        // Not cached: in non-TEE mode the key store data is read and hashed again on each call.
        Key key = getSecondaryKey(false);

        try {
            for (byte [] block : input) {
                byte[] data = null;
                if (block != null) data = decryptBytes(block, key);
                decrypted.add(data);
            }
        } catch(BadPaddingException badpadding) {
            log.error("<-- AuthenticationExcetpion: Cannot decrypt", badpadding);
            throw new CodedCryptoException("Invalid password given");
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
        log.debug("<-- return bytes");
        return decrypted;
    }

    /**
     * Encrypts the bytes passed in with the primary key.
     *
     * @param bytes
     *            The data to be encrypted.
     * @return bytes The encrypted data.
     * @throws SecureRandomException
     *             Thrown in case of failure during encryption.
     */
    @Override
    public byte[] decryptBlock(byte[] bytes) throws ConfigException, SecureRandomException,
    		    	ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");

        byte[] retval = new byte[0];

        try {
            // This method encrypts, with the primary key. The key lookup sits inside the try, so
            // its failures are wrapped as well.
            retval = encryptBytes(bytes, getPrimaryKey(true));
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot encrypt", t);
            throw new SecureRandomException("Encryption failure", t);
        }
        log.debug("<-- returned bytes");
        return retval;
    }

    /**
     * Decrypts the bytes passed in with the primary key.
     *
     * @param bytes
     *            The data to be decrypted.
     * @return bytes The decrypted data.
     * @throws SecureRandomException
     *             Thrown in case of failure during decryption.
     */
    @Override
    public byte[] verifyBlock(byte[] bytes) throws ConfigException, CodedCryptoException,
    				SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        log.debug("-->");

        byte[] retval = new byte[0];

        try {
            // Every failure here becomes SecureRandomException, a padding failure included, unlike
            // encryptBlock.
            retval = decryptBytes(bytes, getPrimaryKey(false));
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
        log.debug("<-- returned bytes");
        return retval;
    }

    /**
     * Decrypts the bytes passed in with the secondary key.
     *
     * @param bytes
     *            The data to be decrypted.
     * @return bytes The decrypted data.
     * @throws CodedCryptoException
     *             Thrown in case of a padding failure during decryption
     * @throws SecureRandomException
     *             Thrown in case of any other failure during decryption.
     */
    @Override
    public final byte[] encryptBlock(byte[] bytes) throws ConfigException, CodedCryptoException,
                         			 SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        log.debug("-->");

        byte[] retval = new byte[0];

        try {
            // Decrypts with the secondary key. A padding failure maps to CodedCryptoException.
            retval = decryptBytes(bytes, getSecondaryKey(false));
        } catch(BadPaddingException badpadding) {
            log.error("<-- AuthenticationExcetpion: Cannot decrypt", badpadding);
            throw new CodedCryptoException("Invalid password given");
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
        log.debug("<-- returned bytes");
        return retval;
    }

    /**
     * Generates the entry password from the salt and the salted entropy hash,
     * encrypted with the primary key.
     *
     * @return pwd The password as char array
     * @throws SecureRandomException
     *             Thrown in case of failure during password generation.
     */
    @Override
    public char[] getPassword() throws ConfigException, SecureRandomException,
                    ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");
        byte[] pwdBytes = null;
        byte[] ivBytes = null;
        char[] pwd = null;
        try {
            // When CharArrayCodec.isNull(seed) holds, no entropy is hashed and the hash covers the
            // salt alone.
            SecretKeySpec hashKey = (!CharArrayCodec.isNull(seed)) ? new SecretKeySpec(seed, "AES") : null;
            byte[] randomArray = salt;
            // 32 bytes from SHA-256, or empty if hashing failed. inputBytes is salt followed by
            // uidBytes, so a 16-byte salt gives 48 bytes.
            byte[] uidBytes = computeHash(hashKey);
            byte[] inputBytes = new byte[randomArray.length + uidBytes.length];

            // Concatenate and hash them.
            System.arraycopy(randomArray, 0, inputBytes, 0, randomArray.length);
            System.arraycopy(uidBytes, 0, inputBytes, randomArray.length, uidBytes.length);

            MessageDigest md = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
            md.update(inputBytes);
            // This is a 32-byte digest. AES/CBC/PKCS5Padding adds a whole 16-byte padding block to
            // block-aligned input, so the encrypted output is 48 bytes.
            byte[] sourceBytes = md.digest();

            byte[] plainTextBytes = sourceBytes;

            // In non-TEE mode this needs a non-empty seed. new SecretKeySpec rejects a null or
            // empty key with IllegalArgumentException, which the catch below wraps.
            Key secretKey = getPrimaryKey(true);
            // The salt must hold at least 16 bytes or the copy throws. With a fixed IV the output
            // is deterministic: the same salt, seed and key always give the same password.
            ivBytes = new byte[16];

            // The first 16 salt bytes serve as IV.
            System.arraycopy(salt, 0, ivBytes, 0, 16);

            IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", CryptoEngine.providerName);
            c.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            pwdBytes = c.doFinal(plainTextBytes);
            pwd = CharArrayCodec.toChars(pwdBytes);
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot generate entry password", t);
            throw new SecureRandomException("Entry password generation failure", t);
        } finally {
            // pwd already holds the converted chars, so the byte forms can be cleared.
            if (null != pwdBytes) Arrays.fill(pwdBytes, (byte) 0x0);
            if (null != ivBytes) Arrays.fill(ivBytes, (byte) 0x0);
        }

        return pwd;
    }

    /**
     * Generates the entry password from the salt and the key store based hash,
     * encrypted with the secondary key.
     *
     * @return ret The password as char array
     * @throws SecureRandomException
     *             Thrown in case of failure during password generation.
     */
    @Override
    public char[] getSecret() throws ConfigException, SecureRandomException,
                    ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");
        byte[] pwdBytes = null;
        byte[] ivBytes = null;
        char[] ret = null;
        try {
            // This uses the same scheme as getPassword. The inner hash covers the key store's key
            // data plus the seed, and the secondary key encrypts.
            SecretKeySpec hashKey = (!CharArrayCodec.isNull(seed)) ? new SecretKeySpec(seed, "AES") : null;
            byte[] randomArray = salt;
            byte[] uidBytes = computeUid(hashKey);
            byte[] inputBytes = new byte[randomArray.length + uidBytes.length];

            // Concatenate and hash them.
            System.arraycopy(randomArray, 0, inputBytes, 0, randomArray.length);
            System.arraycopy(uidBytes, 0, inputBytes, randomArray.length, uidBytes.length);

            MessageDigest md = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
            md.update(inputBytes);
            byte[] sourceBytes = md.digest();

            byte[] plainTextBytes = sourceBytes;

            // Recomputed on every call in non-TEE mode. The salt again needs at least 16 bytes for
            // the IV.
            Key secretKey = getSecondaryKey(true);
            ivBytes = new byte[16];

            // The first 16 salt bytes serve as IV.
            System.arraycopy(salt, 0, ivBytes, 0, 16);

            IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", CryptoEngine.providerName);
            c.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            pwdBytes = c.doFinal(plainTextBytes);
            ret = CharArrayCodec.toChars(pwdBytes);
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot generate entry password", t);
            throw new SecureRandomException("Entry password generation failure", t);
        } finally {
            if (null != pwdBytes) Arrays.fill(pwdBytes, (byte) 0x0);
            if (null != ivBytes) Arrays.fill(ivBytes, (byte) 0x0);
        }
		return ret;
	}

    /**
     * Computes the SHA-256 hash of the key store's key data followed by the
     * entropy bytes, if given.
     *
     * @param entropy
     *            The entropy value, may be null.
     * @return uid The hash, or an empty array if hashing fails.
     */
    private byte[] computeUid(SecretKey entropy) throws ConfigException {
        log.debug("-->");
        byte[] uid = new byte[0];
        byte[] entropyBytes = new byte[0];
        if (null != entropy) {
            entropyBytes = entropy.getEncoded();
        } else {
        	log.debug("Entropy bytes not given");
        }
        // Key data comes first, then entropy; swapping them changes every derived key and
        // password. Null key data throws before the try.
        byte[] deviceKeyBytes = keySource.getKeyData();
        byte[] inputBytes = new byte[deviceKeyBytes.length + entropyBytes.length];
        // Concatenate the key data and the entropy bytes.
        System.arraycopy(deviceKeyBytes, 0, inputBytes, 0, deviceKeyBytes.length);
        System.arraycopy(entropyBytes, 0, inputBytes, deviceKeyBytes.length, entropyBytes.length);
        // A hashing failure is logged and yields an empty array instead of an exception, so
        // callers go on with an empty value.
        try {
            // Hash them.
            MessageDigest md = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
            md.update(inputBytes);
            uid = md.digest();
            if (log.isDebugEnabled()) {
                log.debug("<-- returned uid");
            }
        } catch (Throwable t) {
            log.error("Unable to hash input", t);
            log.debug("<-- returned empty uid");
        }
        return uid;
    }

    /**
     * Computes the SHA-256 hash of the salt followed by the entropy bytes, if given.
     *
     * @param entropy
     *            The entropy value, may be null.
     * @return uid The hash, or an empty array if hashing fails.
     */
    private byte[] computeHash(SecretKey entropy) throws ConfigException {
        log.debug("-->");
        byte[] uid = new byte[0];
        byte[] entropyBytes = new byte[0];
        if (null != entropy) {
            entropyBytes = entropy.getEncoded();
        } else {
        	log.debug("Entropy bytes not given");
        }
        // Salt first, then entropy. A 16-byte salt and a 32-byte seed give 48 input bytes and a
        // 32-byte digest.
        byte[] inputBytes = new byte[salt.length + entropyBytes.length];
        // Concatenate the salt and the entropy bytes.
        System.arraycopy(salt, 0, inputBytes, 0, salt.length);
        System.arraycopy(entropyBytes, 0, inputBytes, salt.length, entropyBytes.length);
        try {
            // Hash them.
            MessageDigest md = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
            md.update(inputBytes);
            uid = md.digest();
            if (log.isDebugEnabled()) {
                log.debug("<-- returned uid");
            }
        } catch (Throwable t) {
            log.error("Unable to hash input", t);
            log.debug("<-- returned empty uid");
        }
        return uid;
    }

    /**
     * Generates a new key.
     *
     * @return The generated key.
     * @throws ProcessingException Thrown if key generation fails
     */
    public static Key createKey() throws ProcessingException {
        log.debug("-->");
        Key key = null;
        try {
            // Any failure, unchecked ones included, is rethrown as ProcessingException.
            key = generateRandomKey();
            log.debug("<-- returned key");
        } catch (Throwable t) {
            log.error("<-- InitializationException: Cannot generate AES EntropyKey", t);
            throw new ProcessingException("EntropyKey initialization failed", t);
        }
        return key;
    }

    
    
    /**
     * Returns the primary key, cached after the first call: the key store's key when
     * TEE is enabled, else a key derived from the salted entropy hash.
     * @param isEnc Flag set if keys to be used for encryption
     * @return Secret key
     */
    protected final Key getPrimaryKey(boolean isEnc) throws ConfigException, SecureRandomException {
        Key key = primaryKey;
        // Once set, the key is returned without touching the key store or the seed.
        if (null != key) { return key; }
        Logger loggerDebug = log;
        if (loggerDebug.isDebugEnabled()) {
            loggerDebug.debug("--> isEnc=" + isEnc);
        }
        // Precondition: the key store must be a KeyStoreAdapter, else ClassCastException.
        KeyStoreAdapter adapter = (KeyStoreAdapter)keySource;
        if (adapter.isTeeEnabled()) {
            primaryKey = adapter.getPrivateKey();
        } else {
            // Derived from computeHash(seed) and the salt. A null or empty seed makes
            // SecretKeySpec throw IllegalArgumentException, which leaves this method unwrapped.
            byte[] k = computeHash(new SecretKeySpec(seed, "AES"));
            key = deriveAesKey(k, salt);
            primaryKey = key;
            loggerDebug.debug("<-- returned secretkey");
        }
        return primaryKey;
    }

    
    /**
     * Returns the secondary key: the key store's key when TEE is enabled, else a key
     * derived from the key store based entropy hash.
     * @param isEnc Flag set if encryption key is requested
     * @return Cryptographic key
     */
    private Key getSecondaryKey(boolean isEnc) throws ConfigException, SecureRandomException {
        Logger loggerDebug = log;
        if (loggerDebug.isDebugEnabled()) {
            loggerDebug.debug("--> isEnc=" + isEnc);
        }
        KeyStoreAdapter adapter = (KeyStoreAdapter)keySource;
        if (adapter.isTeeEnabled()) {
            // In TEE mode both the primary and the secondary key come from getPrivateKey.
            secondaryKey = adapter.getPrivateKey();
        } else {
            byte[] k = computeUid(new SecretKeySpec(seed, "AES"));
            secondaryKey = deriveAesKey(k, salt);
            loggerDebug.debug("<-- returned secretkey");
        }
        return secondaryKey;    	
    }
    
    /**
     * Destructor that erases sensitive data.
     */
    @Override
    public final void reset() {
        log.debug("-->");
        super.reset();
        // Zeroes the seed in place. Later non-TEE derivations in getSecondaryKey read these
        // cleared bytes.
        if (!CharArrayCodec.isNull(seed)) { Arrays.fill(seed, (byte) 0x0); }
        log.debug("--<");
    }

    @Override
    public Key wrapKey(Key baseKey) throws SecureRandomException, CodedCryptoException, ConfigException,
    						ValidationException, BiometricEnrollmentException, InvalidStateException {
    	// Identity: this cipher returns keys unchanged on both wrap and unwrap.
    	return baseKey;
    }

    @Override
    public Key unwrapKey(Key wrappedKey) throws SecureRandomException, ConfigException,
    							BiometricEnrollmentException, ValidationException, InvalidStateException {
    	return wrappedKey;
    }
}
