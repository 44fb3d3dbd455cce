// A stand-in for the CryptoComply FIPS JCA provider (commercial, served by no registry): a provider named "CCJ", as
// the SDK looks it up, that offers the services of the served BouncyCastle provider. The configuration string and the
// entropy source of the original are accepted and not used; BouncyCastle seeds its own DRBG.
package com.safelogic.cryptocomply.jcajce.provider;

import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CryptoComplyFipsProvider extends Provider {

    public CryptoComplyFipsProvider(final String config, final SecureRandom entropySource) {
        super("CCJ", 1.0, "BouncyCastle services under the name CCJ");
        putAll(new BouncyCastleProvider());
    }
}
