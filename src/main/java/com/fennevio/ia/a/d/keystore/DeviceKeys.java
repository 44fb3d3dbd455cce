/*
 * Wraps the Android hardware key store (the "AndroidKeyStore" provider) in static calls: a support
 * probe, then creation, lookup and removal of RSA device keys, and creation and removal of RSA
 * biometric keys. Each method opens its own KeyStore or KeyPairGenerator, so no state is shared
 * beyond the logger. Every failure in the generate, get and delete methods is caught as Throwable
 * and rethrown as SecureRandomException with the cause attached. BaseKeyStore caches the probe
 * result and calls the delete and biometric methods only after that check passes.
 */
package com.fennevio.ia.a.d.keystore;

import android.content.Context;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.fennevio.ia.error.SecureRandomException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the Android platform support for the device hardware backed keys.
 *
 */

public class DeviceKeys {

  private static final Logger logger = LoggerFactory.getLogger(DeviceKeys.class);

  /**
   * Determines if device supports TEE
   *
   * @return true if device supports TEE
   */
  public static boolean isTeeAvailable() {
    boolean teeAvailable = false;
    // Below API 19 the probe is skipped and false is reported; an exception from KeyChain is
    // logged and also leaves the result false.
    if (Build.VERSION.SDK_INT > 18) {
      try {
        teeAvailable = (KeyChain.isBoundKeyAlgorithm((KeyProperties.KEY_ALGORITHM_RSA)));
      } catch (Throwable t) {
        logger.warn("Failed to get KeyChain", t);
      }
    } // else no working android keystore

    logger.info("isTEEPresent=" + teeAvailable);
    return teeAvailable;
  }

  /**
   * Create a device bound key
   *
   * @param aliasName
   *          The alias under which the key is generated.
   * @return generated KeyPair
   */
  public static KeyPair generateDeviceKey(Context context, String aliasName) throws SecureRandomException {
    try {
      // The instance is discarded; this call only makes the method fail early with
      // SecureRandomException if the provider is missing.
      KeyStore.getInstance("AndroidKeyStore");
      Calendar end = Calendar.getInstance();
      // Calendar months count from zero, so month 1 here is February; this sets the self-signed
      // certificate's end date.
      end.set(2030, 1, 1);
      KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
          .setAlias(aliasName)
          .setSubject(new X500Principal("CN=" + aliasName))
          .setSerialNumber(BigInteger.ONE)
          .setStartDate(new Date())
          .setEndDate(end.getTime())
          .setKeySize(2048)
          .build();
      // Generating through this provider stores the pair in the Android key store under aliasName,
      // which is how getDeviceKey and deleteDeviceKey later find it.
      KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      kpGenerator.initialize(spec);
      KeyPair keyPair = kpGenerator.generateKeyPair();
      return keyPair;
    } catch (Throwable t) {
      logger.error("Cannot generate device key! " + t.toString());
      throw new SecureRandomException("Unable to generate DeviceKey", t);
    }
  }

  /**
   * This returns the KeyPair associated with the given alias
   *
   * @param aliasName
   *          The device key (alias) to be retrieved.
   *
   * @return The retrieved device key
   */
  public static KeyPair getDeviceKey(String aliasName) throws SecureRandomException {
    try {
      PrivateKey privateKey = null;
      PublicKey publicKey = null;

      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The Android key store takes no stream or password, but it must be loaded before any lookup
      // or delete.
      keyStore.load(null);

      // From P onward the key and certificate are read separately; a missing alias gives a null
      // certificate, so cert.getPublicKey throws and the catch reports SecureRandomException.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        privateKey = (PrivateKey) keyStore.getKey(aliasName, null);
        Certificate cert = keyStore.getCertificate(aliasName);

        publicKey = cert.getPublicKey();
      } else { // pre-P way of doing
        KeyStore.PrivateKeyEntry ks = (KeyStore.PrivateKeyEntry) keyStore.getEntry(aliasName, null);
        // Before P a missing alias yields a null entry, which is rejected here so the caller gets
        // a clear message.
        if (ks == null) {
          throw new SecureRandomException("DeviceKey is null!");
        }
        Certificate cert = ks.getCertificate();
        publicKey = cert.getPublicKey();
        privateKey = ks.getPrivateKey();
      }
      KeyPair deviceKeyPair = new KeyPair(publicKey, privateKey);
      return deviceKeyPair;
    } catch (Throwable t) {
      logger.error("Cannot find device key! " + t.toString());
      throw new SecureRandomException("Unable to retrieve DeviceKey", t);
    }
  }

  /**
   * Delete device bound key
   *
   * @param aliasName
   *          The alias of the key to be deleted.
   */
  public static void deleteDeviceKey(String aliasName) throws SecureRandomException {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry(aliasName);
    } catch (Throwable t) {
      logger.error("Cannot find device key! " + t.toString());
      throw new SecureRandomException("Unable to clear DeviceKey", t);
    }
  }

  public static KeyPair generateBiometricKey(String alias) throws SecureRandomException {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

      // Unlike the device key, this pair is for encryption and decryption with OAEP padding and a
      // SHA-1 digest, and each use requires user authentication.
      kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setDigests(KeyProperties.DIGEST_SHA1)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
          .setUserAuthenticationRequired(true)
          .setKeySize(2048)
          .build());

      KeyPair keyPair = kpg.generateKeyPair();
      return keyPair;
    } catch (Throwable t) {
      logger.error("Cannot generate device key! " + t.toString());
      throw new SecureRandomException("Unable to generate Biometric Key", t);
    }
  }

  /**
   * Same steps as deleteDeviceKey; only the log and exception messages differ.
   */
  public static void deleteBiometricKey(String aliasName) throws SecureRandomException {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry(aliasName);
    } catch (Throwable t) {
      logger.error("Cannot find biometric key! " + t.toString());
      throw new SecureRandomException("Unable to clear Biometric Key", t);
    }
  }

}
