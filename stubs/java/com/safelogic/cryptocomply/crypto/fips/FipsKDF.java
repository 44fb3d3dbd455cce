// A stand-in for the counter-mode KDF (NIST SP 800-108) of the CryptoComply FIPS module (commercial, served by no
// registry), handed on to BouncyCastle's KDFCounterBytesGenerator.
package com.safelogic.cryptocomply.crypto.fips;

import com.safelogic.cryptocomply.crypto.KDFCalculator;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;

public final class FipsKDF {

    public enum PRF {
        AES_CMAC, SHA256_HMAC, SHA384_HMAC;

        /**
         * Each PRF becomes a plain BouncyCastle CMac or HMac, so the derived bytes come from the
         * general BouncyCastle classes rather than the FIPS module's own code.
         */
        Mac createMac() {
            return this == AES_CMAC ? new CMac(AESEngine.newInstance())
                    : new HMac(this == SHA256_HMAC ? new SHA256Digest() : new SHA384Digest());
        }
    }

    public static final CounterModeParameters COUNTER_MODE = new CounterModeParameters(PRF.AES_CMAC, 8, null);

    public static final class CounterModeParameters {
        private final PRF prf;
        private final int r;
        private final KDFCounterParameters params;

        private CounterModeParameters(final PRF prf, final int r, final KDFCounterParameters params) {
            this.prf = prf;
            this.r = r;
            this.params = params;
        }

        public CounterModeParameters withPRFAndR(final PRF prf, final int r) {
            return new CounterModeParameters(prf, r, null);
        }

        public CounterModeParameters using(final byte[] ki, final byte[] fixedInputPrefix, final byte[] fixedInputSuffix) {
            return new CounterModeParameters(prf, r, new KDFCounterParameters(ki, fixedInputPrefix, fixedInputSuffix, r));
        }
    }

    public static final class CounterModeFactory {

        public KDFCalculator createKDFCalculator(final CounterModeParameters parameters) {
            final KDFCounterBytesGenerator generator = new KDFCounterBytesGenerator(parameters.prf.createMac());
            generator.init(parameters.params);
            return generator::generateBytes;
        }
    }
}
