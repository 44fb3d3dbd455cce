package com.fennevio.ia.a.d.keystore;

import android.content.Context;
import android.os.Build;

import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.error.AccessException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.InternalException2;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.store.KeyItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is the base class of the keystores used by the SDK.
 *
 */

public abstract class BaseKeyStore {

  /** This is the name of the keystore file */
  protected String keystoreFileName = null;
  /** This is the alias of the system device key of the keystore. See also keyData. */
  protected String systemKeyAlias = null;
  /** This is the supplementary key data to the keystore. */
  protected byte[] keyData = null;

  /** The lock to lock the key store object to ensure mutex access */
  protected Object lock = new Object();
  /** This is the instance of the keyStore itself */
  protected KeyStore keyStore = null;
  /** The context allowing access to get java Files for example */
  protected Context context;

  /** Logger */
  protected static final Logger logger = LoggerFactory.getLogger(KeyStoreAdapter.class);

  /* During startup we should check supportTEE */
  private static boolean teeSupported = false;
  /**
   * teeSupported is meaningful only once teeChecked is true. The two are set together in
   * isTeeSupported and never reset, so the first answer lasts for the whole process.
   */
  private static boolean teeChecked = false;

  /**
   * Constructor for BaseKeyStore
   *
   * @param ctx
   *          The context of the calling application
   * @param prefix
   *          The optional prefix to de-multiplex if more than one ID on a device.
   * @param keyData
   *          The optional keyData
   */
  public BaseKeyStore(Context ctx, String prefix, byte[] keyData) {
    logger.debug("-->");

    // Security.addProvider returns -1 and changes nothing when a provider of that name is already
    // installed, so building several stores adds it once.
    Security.addProvider(CryptoEngine.getDefault().getProvider());
    logger.debug("Added " + CryptoEngine.getDefault().getProviderName() + " provider");
    this.context = ctx;
    this.keyData = keyData;
    // A prefix separates several identities on one device. Prefix abc gives abc.keystore and
    // abc.SystemDeviceKey; null gives MobileSDK.keystore and SystemDeviceKey.
    keystoreFileName = ((prefix != null) ? prefix + ".keystore" : "MobileSDK.keystore");
    systemKeyAlias = buildSystemKeyAlias(prefix);
    logger.debug("--<");
  }

  /**
   * This deletes the keystore for the prefix specified.
   *
   * @param ctx
   *          The android context used for obtaining the handle to the file.
   * @param prefix
   *          The prefix of the keystore
   *
   * @return true if anything was deleted.
   */
  public static boolean deleteKeystore(Context ctx, String prefix) {
    logger.debug("-->");
    // This must derive the file name exactly as the constructor does, or the file deleted is not
    // the keystore built for that prefix.
    String keystoreFileName = (prefix != null) ? prefix + ".keystore" : "MobileSDK.keystore";
    boolean retval = false;
    // deleteFile returns false both when no file exists and when deletion fails, and both cases
    // report false.
    if (ctx.deleteFile(keystoreFileName)) {
      retval = true;
      logger.info("Deleted existing keystore");
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("No existing keystore");
      }
    }
    logger.debug("<-- " + retval + " returned");
    return retval;
  }

  /**
   * See {@link java.security.KeyStore#getKey(String, char[])}
   *
   * @throws KeyStoreException
   *           This is thrown should there be a problem with reading the keystore itself.
   * @throws CodedCryptoException
   *           This is thrown should the password be wrong for retrieving the key. Use instanceof to discover which.
   */
  public abstract Key getKey(String keyAlias, char[] password) throws ProtectionException, CodedCryptoException,
      SecureRandomException, KeyStoreException;

  /**
   * This checks the state of the keyStore
   *
   * @param alias
   *          This is the alias of the key to be found
   *
   * @throws SecureRandomException
   *           If there are any issues with the keystore itself.
   *
   * @return true if the keyalias is present in the keystore.
   */
  public final boolean containsAlias2(String alias) throws SecureRandomException {
    logger.debug("--> alias = " + alias);
    // Access to the keystore is serialised on lock, which the other keystore reads in this class
    // share.
    synchronized (lock) {
      try {
        // Any failure, including getKeyStore failing to open the store, surfaces as
        // SecureRandomException.
        boolean retval = getKeyStore().containsAlias(alias);
        logger.debug("<-- returned " + retval);
        return retval;
      } catch (Throwable e) {
        logger.error("<-- InternalErrorException: " + e.toString());
        throw new SecureRandomException(e.getMessage(), e);
      }
    }
  }

  /**
   * This stores a key in the keyStore.
   *
   * @param keyId
   *          The keyid to be stored.
   * @param theKey
   *          The key itself
   * @param password
   *          The password that will be needed to read out the key
   * @param chain
   *          This is a certification chain (optional).
   * @param autoCommit
   *          This determines if the addition of the key should be followed by a commit.
   *
   * @return false if the add failed.
   *
   * @throws AccessException
   *           If there is already a key with the identifier keyId.
   * @throws SecureRandomException
   *           If there is some error saving the keystore.
   */
  public final boolean storeKey(KeyItem.KeyItemId keyId, Key theKey, char[] password, Certificate[] chain, boolean autoCommit) throws AccessException, SecureRandomException {
    // The keystore entry is named by the key id's alias, the same value that aliasOf returns.
    return this.putKey(keyId.getIdentifier(), theKey, password, chain, autoCommit);
  }

  /**
   * This retrieves the certificate chain from the keystore.
   *
   * @param userId
   *          The certificate
   * @return the cert chain with the certificates in certPath in correct order.
   *
   * @throws SecureRandomException
   *           kystore access errors.
   */
  public final Certificate[] getCertChain(KeyItem.KeyItemId userId) throws SecureRandomException {
    if (logger.isDebugEnabled()) {
      logger.debug("--> KeyId = " + userId);
    }
    Certificate[] certChain = null;
    synchronized (lock) {
      try {
        // Returns null when the alias is unknown or its entry holds no certificate chain.
        certChain = getKeyStore().getCertificateChain(userId.getIdentifier());
      } catch (Throwable e) {
        logger.error("<-- InternalErrorException: Failed to read cert chain from keystore", e);
        throw new SecureRandomException("Unable to read keystore", e);
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("<-- returned chain");
    }
    return certChain;
  }

  /**
   * This adds a key to the keystore. Could throw a keystore exception.
   *
   * @param theAlias
   *          The alias to refer to the key
   * @param theKey
   *          The key to store
   * @param password
   *          The password
   * @param chain
   *          The optional certification chain
   *
   * @param autoCommit
   *          This determines if the addition of the key should be followed by a commit.
   *
   * @return false if the add failed (though may return an error, if autocommitting).
   *
   * @throws AccessException
   *           If there is already a key with the identifier keyId.
   * @throws SecureRandomException
   */
  public abstract boolean putKey(String theAlias,
                                 Key theKey,
                                 char[] password,
                                 Certificate[] chain,
                                 boolean autoCommit) throws AccessException, SecureRandomException;

  /**
   * This checks whether the device supports a hardware backed keystore (TEE). The check is made once and the result is cached.
   */
  public static boolean isTeeSupported() {
    boolean retval = false;
    // The cached answer is returned from the second call on, even when the first answer was false.
    if (teeChecked) {
      retval = teeSupported;
    } else { // Not yet checked
      // No TEE on API level 19 or lower
      if (Build.VERSION.SDK_INT > 19) {
        // This cut is above API 19, stricter than the API 18 cut inside DeviceKeys, so API 19 is
        // always reported without TEE.
        retval = DeviceKeys.isTeeAvailable();
      }
      teeSupported = retval;
      teeChecked = true;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("<-- returned " + retval);
    }
    return retval;
  }

  /**
   * This returns the alias in the keystore with which the store id will be identified in the Keystore.
   *
   * @param keyId
   *          The store id
   *
   * @return the alias associated with the store id.
   */
  public static String aliasOf(KeyItem.KeyItemId keyId) {
    // This is the same value storeKey uses as the entry name.
    return keyId.getIdentifier();
  }

  /**
   * This cleans up a device key alias.
   *
   * @param alias
   *          The alias that has expired.
   */
  public static void cleanupDeviceKey(String alias) {
    logger.debug("--> " + alias);
    // Cleanup never throws. Without TEE it logs and returns, and a failed delete is dropped after
    // DeviceKeys has logged it.
    if (!isTeeSupported()) {
      logger.error("<-- InternalErrorException: No TEE support!");
      return;
    }
    // Remove the device key in the hardware keystore
    try {
      DeviceKeys.deleteDeviceKey(alias);
    } catch (SecureRandomException e) {
      return;
    }
    logger.debug("<-- cleaned keypair");
  }

  /**
   * This generates a biometric specific KeyPair that is distinct from the DeviceKey.
   * <p>
   * The KeyPair is held in the hardware backed keystore and requires user authentication for its use.
   * </p>
   */
  public static KeyPair generateBiometricKey(String alias) throws SecureRandomException {
    logger.debug("-->");
    // Unlike the cleanup methods, generation fails with an exception when there is no TEE.
    if (!isTeeSupported()) {
      logger.error("<-- InternalErrorException: No TEE support!");
      throw new SecureRandomException("Device does not support hardware backed keystore (TEE)");
    }
    // The key is generated under the given alias only; cleanupBiometricKey with the same alias
    // removes it.
    KeyPair retval = DeviceKeys.generateBiometricKey(alias);
    logger.debug("<-- returned biometric key");
    return retval;
  }

  /**
   * This deletes a biometric key alias.
   *
   * @param alias
   *          The alias that has expired.
   */
  public static void cleanupBiometricKey(String alias) {
    logger.debug("--> " + alias);
    // The same rules as cleanupDeviceKey apply: no TEE or a failed delete ends quietly, without an
    // exception.
    if (!isTeeSupported()) {
      logger.error("<-- InternalErrorException: No TEE support!");
      return;
    }
    // Remove the biometric key in the hardware keystore
    try {
      DeviceKeys.deleteBiometricKey(alias);
    } catch (SecureRandomException e) {
      return;
    }
    logger.debug("<-- cleaned biometric key");
  }

  /**
   * @return a key
   * @throws SecureRandomException
   *           if there is a problem with the KeyStore and/or keystore
   */
  public abstract Key getPrivateKey() throws SecureRandomException;

  /**
   * @return the public key as stored with the keystore.
   * @throws SecureRandomException
   *           if there are any problems retrieving the user key
   */
  public abstract Key getPublicKey2() throws SecureRandomException;

  /**
   * This is the method that initialises the KeyStore. This method needs to be over-ridden in derrived classes.
   *
   * @throws FileNotFoundException
   * @throws KeyStoreException
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  protected abstract void initKeyStore() throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, SecureRandomException;

  /**
   * This gets the keyStore.
   *
   * @throws SecureRandomException
   *           This is thrown if there are problems recovering the key.
   * @throws NoSuchProviderException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   * @throws KeyStoreException
   */
  protected abstract KeyStore getKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, SecureRandomException;

  /**
   * This deletes a keystore entry with the given alias.
   *
   * @param alias
   *          The alias that has expired.
   */
  public abstract void deleteKey(String alias);

  /**
   * This indicates if the keystore has been correctly initialized.
   *
   * @return true if the keystore is ready for use.
   */
  public abstract boolean isReady();

  /**
   * This sets the supplementary key data.
   *
   * @param keyData
   *          The key data
   */
  public abstract void setKeyData(byte[] keyData);

  /**
   * This returns any previously stored key data.
   *
   * @return the keyData supplied at time of construction.
   */
  public abstract byte[] getKeyData();

  /**
   * This builds the system device key alias name.
   *
   * @param prefix
   *          The optional prefix determining the keystore environment.
   *
   * @return the keyalias
   */
  public static String buildSystemKeyAlias(String prefix) {
    // Prefix p gives p.SystemDeviceKey, so each keystore prefix has its own device key alias.
    return ((prefix != null) ? prefix + ".SystemDeviceKey" : "SystemDeviceKey");
  }

  /**
   * This checks if the keystore set has been implemented without secure hardware.
   *
   * @return false
   * @throws InternalException2
   */
  public static boolean isSoftwareOnly() throws InternalException2 {
    // The declared InternalException2 is never thrown here.
    return false;
  }
}
