package com.fennevio.ia.service.transaction;

/**
 * KeySpec specifies the encoding of a key together with its format,
 * and optionally its algorithm, usage and label.
 *
 */
public class KeySpec {
  /**
   * Algorithm, usage and label stay null unless they are set. Key and format can only be given
   * through the constructor.
   */
  private byte[] key = null;
  private String format = null;
  private String algorithm = null;
  private String usage = null;
  private String label = null;

  /**
   * Create a KeySpec with arguments.
   * @param key - the byte array encoding of the key to be instantiated
   * @param format - the encoding format
   */
  public KeySpec(byte[] key, String format) {
    // The array is stored without a copy, so later changes by the caller show through
    // getKeyEncoded.
    this.key = key;
    this.format = format;
  }

  /**
   * Returns the algorithm of the key to be imported. Defaults to null.
   */
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the encoding format that this key is supposed to be imported from. 
   */
  public String getFormat() {
    return format;
  }

  /**
   * Gets the encoded key material of this key specification.
   * Note that this method returns the internal array and not a copy.
   *
   * @return byte array.
   */
  public byte[] getKeyEncoded() {
    return this.key;
  }
  
  /**
   * Return the key label, if any
   */
  public String getLabel() {
	  return label;
  }
  /**
   * Return the key usage tags, if any
   */
  public String getUsage() {
	  return usage;
  }

  /**
   * Specify the key algorithm. 
   */
  public void setAlgorithm(String algorithm) {
    // The setters accept null and overwrite the value without any check.
    this.algorithm = algorithm;
  }

  /** specify the label for the key once added
   * 
   */
  public void setLabel(String label) {
	  this.label = label;
  }
  
  /** specify the usage tags for the key once added
   */
  public void setUsage(String usage) {
	  this.usage = usage;
  }
  
}
