package com.fennevio.ia.cipher.wrap;

import android.content.Context;
import android.provider.Settings;

import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.a.d.keystore.BaseKeyStore;
import com.fennevio.ia.a.d.keystore.KeyWrapper;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.store.Policy;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password cipher whose AES key is derived from the Android ID and the given
 * entropy bytes, or taken from the key store when TEE is supported and no entropy is given.
 */
public class AndroidIdEntropyKey extends PasswordCipher {

    private final static Logger log = LoggerFactory.getLogger(AndroidIdEntropyKey.class);
	private final static Charset utf8 = Charset.forName("UTF-8");

	/**
	 * Cached after the first call. A null key from the key store is not cached.
	 */
	private Key cachedKey = null;
    private byte[] seed;     // Contains the entropy bytes.
    private BaseKeyStore keySource;
    private Context context;

    /**
     * Constructor.
     * @param context The Android application context.
     * @param policy The cryptographic policy.
     * @param seed The entropy bytes.
     * @param salt The salt bytes.
     * @param keySource The key store.
     * @throws NamedException Thrown by the base cipher initialization
     * @throws SecureRandomException Thrown by the base cipher initialization
     */
    public AndroidIdEntropyKey(Context context, Policy policy, byte[] seed, byte[] salt, BaseKeyStore keySource)
                                             throws NamedException, SecureRandomException {
        super(policy, salt, "DEVICE".toCharArray());
        // Stored by reference, so reset() zeroes the caller's array. When TEE is supported, a null
        // seed makes getKey pick the key store key.
        this.seed = seed;
        this.context = context;
        this.keySource = keySource;
    }



    /**
     * Encrypts each entry of the array list passed in. Null entries stay null.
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

        // Obtained outside the try, so key errors propagate as thrown.
        Key key = getKey(true);

        try {
            // A null list becomes SecureRandomException. Null entries stay null, so indexes line
            // up. Any failure drops the whole result.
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
     * Decrypts each entry of the array list passed in. Null entries stay null.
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

        Key key = getKey(false);

        // A padding failure maps to CodedCryptoException. Every other failure becomes
        // SecureRandomException.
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
     * Encrypts the bytes passed in.
     *
     * @param bytes
     *            The data to be encrypted.
     * @return bytes The encrypted data.
     * @throws SecureRandomException
     *             Thrown in case of failure during encryption.
     */
    @Override
    public byte[] decryptBlock(byte[] bytes) throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");

        byte[] retval = new byte[0];

        try {
            // Encrypts with the cached key. Key lookup failures are wrapped too, since the call is
            // inside the try.
            retval = encryptBytes(bytes, getKey(true));
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot encrypt", t);
            throw new SecureRandomException("Encryption failure", t);
        }
        log.debug("<-- returned bytes");
        return retval;
    }

    /**
     * Decrypts the bytes passed in.
     *
     * @param bytes
     *            The data to be decrypted.
     * @return bytes The decrypted data.
     * @throws SecureRandomException
     *             Thrown in case of failure during decryption.
     */
    @Override
    public byte[] verifyBlock(byte[] bytes) throws ConfigException, CodedCryptoException, SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        log.debug("-->");

        byte[] retval = new byte[0];

        try {
            // Every failure here becomes SecureRandomException, padding failures included.
            retval = decryptBytes(bytes, getKey(false));
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
        log.debug("<-- returned bytes");
        return retval;
    }

    /**
     * Encrypts the encoded form of the given key and returns the result as an AES key.
     *
     * @param wrappedKey The key to be processed.
     * @return AES key made of the encrypted bytes.
     * @throws SecureRandomException
     *             Thrown in case of failure during encryption.
     */
	@Override
	public Key unwrapKey(Key wrappedKey) throws SecureRandomException, ConfigException, BiometricEnrollmentException,
			ValidationException, InvalidStateException {
        log.debug("-->");
        try {
            // The encoded bytes go through decryptBlock, which encrypts them with getKey(true). A
            // null or empty result makes SecretKeySpec throw, and every failure is wrapped below.
            byte[] keyBytes = new KeyWrapper(wrappedKey).toBytes();
            byte[] decrypted = decryptBlock(keyBytes);
            SecretKey key = new SecretKeySpec(decrypted, "AES");
            log.debug("<-- returned secretkey");
            return key;
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot encrypt", t);
            throw new SecureRandomException("Encryption failure", t);
        }
	}

    /**
     * Decrypts the encoded form of the given key and rebuilds a key from the result.
     *
     * @param key The key to be processed.
     * @return Key rebuilt from the decrypted bytes.
     * @throws SecureRandomException
     *             Thrown in case of failure during decryption.
     */
	@Override
	public Key wrapKey(Key key) throws SecureRandomException, CodedCryptoException, ConfigException,
			ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");
        try {
            // Runs the key's encoded bytes through verifyBlock, which decrypts them, then rebuilds
            // a key with KeyWrapper.
            byte[] keyBytes = key.getEncoded();
            byte[] wrapped = verifyBlock(keyBytes);
            Key wrappedKey = new KeyWrapper(wrapped).getKey();
            log.debug("<-- returned key");
            return wrappedKey;
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot decrypt", t);
            throw new SecureRandomException("Decryption failure", t);
        }
	}

    /**
     * Generates the password from the Android ID and the entropy bytes.
     *
     * @return ret The password as char array
     * @throws SecureRandomException
     *             Thrown in case of failure during password generation.
     */
    @Override
    public char[] getPin() throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        log.debug("-->");
        byte[] pinBytes = null;
        char[] ret = null;
        SecretKeySpec hashKey = null;
 
        try {
        	// Unlike getKey, a null seed is accepted here; the hash then covers the Android ID
        	// alone.
        	hashKey = (!CharArrayCodec.isNull(this.seed)) ? new SecretKeySpec(this.seed, "AES") : null;
            // The 32-byte digest itself is turned into the PIN chars. A missing Android ID
            // surfaces as SecureRandomException, wrapping ConfigException.
            pinBytes = computeAndroidHash(hashKey);
            ret = CharArrayCodec.toChars(pinBytes);
            log.debug("<-- returned value");
        } catch(Throwable t) {
            log.error("<-- InternalErrorException: Cannot generate password", t);
            throw new SecureRandomException("Password generation failure", t);
        }
        
        return ret;
    }
    
    /**
     * Computes the SHA-256 hash of the Android ID followed by the entropy bytes, if given.
     *
     * @param entropy
     *            The entropy value, may be null.
     * @return hash The hash, or an empty array if hashing fails.
     * @throws ConfigException
     *             Thrown if the Android ID is not available
     */
    private byte[] computeAndroidHash(SecretKey entropy) throws ConfigException {
        log.debug("-->");
        byte[] hash = new byte[0];
        byte[] entropyBytes = new byte[0];
        byte[] deviceId = new byte[0];
        if (null != entropy) {
            entropyBytes = entropy.getEncoded();
        } else {
            log.debug("Entropy bytes not given");
        }
        try {
            // A null ID makes getBytes throw. The empty catch leaves deviceId empty, so any lookup
            // failure ends in the ConfigException below.
            deviceId = Settings.Secure.getString(this.context.getContentResolver(), "android_id").getBytes(utf8);
        } catch (Throwable t) {
        }
        if (null == deviceId) {
            deviceId = new byte[0];
            log.warn("androidID is null");
        }
        // An empty ID is refused outright rather than hashing the entropy alone.
        if (0 == deviceId.length) {
            log.error("<-- UnsupportedDeviceException: Device not supported");
            throw new ConfigException("Device does not support generation of binding key");
        } else {
            // ID bytes come first, then entropy. A 16-character ID and a 32-byte seed hash 48
            // bytes into a 32-byte digest.
            byte[] inputBytes = new byte[deviceId.length + entropyBytes.length];
            // Concatenate the android id and the entropy bytes.
            System.arraycopy(deviceId, 0, inputBytes, 0, deviceId.length);
            System.arraycopy(entropyBytes, 0, inputBytes, deviceId.length, entropyBytes.length);
            // A hashing failure yields an empty array instead of an exception.
            try {
                // Hash them.
                MessageDigest md = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
                md.update(inputBytes);
                hash = md.digest();
                if (log.isDebugEnabled()) {
                    log.debug("<-- returned uid");
                }
            } catch (Throwable t) {
                log.error("Unable to hash input", t);
                log.debug("<-- returned empty uid");
            }
        }
        return hash;
    }
    
    
    /**
     * Returns the secret key, cached after the first call: the key store's key when TEE is
     * supported and no entropy is given, else a key derived from the Android ID hash.
     * @param isEnc Flag set if keys to be used for encryption
     * @return Secret key
     */
    protected final Key getKey(boolean isEnc) throws ConfigException, SecureRandomException {
        Key key = cachedKey;
        // Once set, the key is returned without reading the Android ID or the key store.
        if (null != key) { return key; }
        Logger loggerDebug = log;
        if (loggerDebug.isDebugEnabled()) {
            loggerDebug.debug("--> isEnc=" + isEnc);
        }
        // The key store key is used only when TEE is supported and the seed is null. A null seed
        // without TEE, or an empty non-null seed, takes the derivation path, where SecretKeySpec
        // throws IllegalArgumentException.
        if (BaseKeyStore.isTeeSupported() && this.seed == null) {
            cachedKey = keySource.getPrivateKey();
        } else {
            // Derivation also needs a readable Android ID, else ConfigException.
            byte[] k = computeAndroidHash(new SecretKeySpec(seed, "AES"));
            key = deriveAesKey(k, salt);
            cachedKey = key;
            loggerDebug.debug("<-- returned secretkey");
        }
        return cachedKey;
    }

   
    /**
     * Destructor that erases sensitive data.
     */
    @Override
    public final void reset() {
        log.debug("-->");
        super.reset();
        // Zeroes the seed in place, clearing the caller's array as well.
        if (!CharArrayCodec.isNull(seed)) { Arrays.fill(seed, (byte) 0x0); }
        log.debug("--<");
    }
}
