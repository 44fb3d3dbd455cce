// A stand-in for the SHA-512 Hash DRBG (NIST SP 800-90A) of the CryptoComply FIPS module (commercial, served by no
// registry), handed on to BouncyCastle's SP800SecureRandomBuilder.
package com.safelogic.cryptocomply.crypto.fips;

import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public final class FipsDRBG {

    public static final FipsDRBG SHA512 = new FipsDRBG();

    public Builder fromEntropySource(final SecureRandom entropySource, final boolean predictionResistant) {
        return new Builder(new SP800SecureRandomBuilder(entropySource, predictionResistant));
    }

    public static final class Builder {
        private final SP800SecureRandomBuilder builder;

        private Builder(final SP800SecureRandomBuilder builder) {
            this.builder = builder;
        }

        public Builder setSecurityStrength(final int bits) {
            builder.setSecurityStrength(bits);
            return this;
        }

        public Builder setPersonalizationString(final byte[] personalizationString) {
            builder.setPersonalizationString(personalizationString);
            return this;
        }

        public Builder setEntropyBitsRequired(final int bits) {
            builder.setEntropyBitsRequired(bits);
            return this;
        }

        /**
         * Returns BouncyCastle's own SP 800-90A Hash DRBG over SHA-512 as a plain SecureRandom,
         * not a generator from the FIPS module.
         */
        public SecureRandom build(final byte[] nonce, final boolean predictionResistant) {
            return builder.buildHash(new SHA512Digest(), nonce, predictionResistant);
        }
    }
}
