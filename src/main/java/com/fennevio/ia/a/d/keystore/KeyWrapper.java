package com.fennevio.ia.a.d.keystore;

import com.fennevio.ia.crypto.provider.CryptoEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class wraps a java.security.Key so that it can be converted to and rebuilt from a byte array.
 */
public final class KeyWrapper {
  private Key key;

  /**
   * This constructor wraps the java.security.Key parameter.
   *
   * @param k
   *          The java.security.Key to be wrapped.
   */
  public KeyWrapper(Key k) {
    this.key = k;
  }

  /**
   * This constructor rebuilds the key during deserialization.
   *
   * @param keyData
   *          The serialized key as produced by {@link #toBytes()}
   * @throws IOException
   *           if the data cannot be read or the key cannot be created
   */
  public KeyWrapper(byte[] keyData) throws IOException {
    // Read in the key details
    ByteArrayInputStream bais = new ByteArrayInputStream(keyData);
    DataInputStream dis = new DataInputStream(bais);
    // The layout written by toBytes is: int flavour, UTF provider name, UTF format, UTF algorithm,
    // int length, then the encoded bytes. The stored provider name is skipped and the current
    // CryptoEngine provider is used instead.
    int keyFlavour = dis.readInt();
    dis.readUTF();
    String provName = CryptoEngine.providerName;
    String fmt = dis.readUTF();
    String algo = dis.readUTF();
    // Each UTF string takes two length bytes plus its characters, so RAW takes 5 bytes. Truncated
    // data makes readFully throw EOFException.
    int len = dis.readInt();
    byte[] encoded = new byte[len];
    dis.readFully(encoded);
    dis.close();
    // Initialise the key
    EncodedKeySpec ks;
    if (fmt.equals("PKCS#8") || fmt.equals("PKCS8")) {
      ks = new PKCS8EncodedKeySpec(encoded);
    } else if (fmt.equals("X.509") || fmt.equals("X509")) {
      ks = new X509EncodedKeySpec(encoded);
    } else if (fmt.equals("RAW")) {
      // RAW keys become a SecretKeySpec directly, and the flavour is never checked.
      this.key = new SecretKeySpec(encoded, algo);
      return;
    } else {
      throw new IOException("Key format " + fmt + " not recognised!");
    }
    try {
      // Flavours match toBytes: 1 public, 2 private, 3 secret. Any factory failure is rethrown as
      // IOException carrying only its text.
      if (keyFlavour == 2) {
        // Private key
        KeyFactory kf = KeyFactory.getInstance(algo, provName);
        this.key = kf.generatePrivate(ks);
      } else if (keyFlavour == 1) {
        // Public key
        KeyFactory kf = KeyFactory.getInstance(algo, provName);
        this.key = kf.generatePublic(ks);
      } else if (keyFlavour == 3) {
        // Secret key
        SecretKeyFactory kf = SecretKeyFactory.getInstance(algo, provName);
        this.key = kf.generateSecret(ks);
      } else {
        throw new IOException("Key type " + keyFlavour + " not recognised!");
      }
    } catch (Throwable t) {
      throw new IOException("Exception creating key: " + t.toString());
    }
  }

  /**
   * This function returns the contents of the wrapper as a byte array
   *
   * @return the contents of the wrapper as a byte array
   * @throws IOException
   *           if there is a problem reading any keydata
   */
  public final byte[] toBytes() throws IOException {
    byte[] encoded = key.getEncoded();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // Any key that is neither private nor public is written as flavour 3, a secret key.
    if (this.key instanceof PrivateKey) {
      dos.writeInt(2);
    } else if (this.key instanceof PublicKey) {
      dos.writeInt(1);
    } else {
      dos.writeInt(3);
    }
    dos.writeUTF(CryptoEngine.providerName);
    dos.writeUTF(key.getFormat());
    dos.writeUTF(key.getAlgorithm());
    dos.writeInt(encoded.length);
    dos.write(encoded);
    dos.close();
    return baos.toByteArray();
  }

  /**
   * This function returns the contained key
   *
   * @return the contained key
   */
  public final Key getKey() {
    return this.key;
  }

}
