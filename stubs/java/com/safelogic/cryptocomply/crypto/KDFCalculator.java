// A stand-in for the KDF calculator interface of the CryptoComply FIPS module (commercial, served by no registry).
package com.safelogic.cryptocomply.crypto;

public interface KDFCalculator {

    void generateBytes(byte[] out, int outOff, int len);
}
