package com.fennevio.ia.a.d.policy;

import com.fennevio.ia.store.Attribute2;

/**
 * This is a variant of a string based parameter to allow stores of byte arrays.
 *
 */

public final class ByteParam extends Attribute2 {

  private byte[] value2 = null;

  public ByteParam() {
    super();
  }

  public ByteParam(String key, String dataType, String encoding, byte[] theValue) {
    // The string value of the base attribute is left null; the bytes live only in value2.
    super(key, dataType, encoding, null);
    this.value2 = theValue;
  }

  public final void setValue(byte[] theValue) {
    this.value2 = theValue;
  }

  public final byte[] getValue2() {
    return this.value2;
  }

  /**
   * This outputs a simple description of the bytearray.
   */
  @Override
  public final String toString() {
    // Prints only the length, never the bytes. A 16-byte value ends in =16 bytes and a null value
    // in =-1 bytes.
    return "\"" + this.getName() + "\"=" + ((value2 != null) ? value2.length : -1) + " bytes";
  }
}
