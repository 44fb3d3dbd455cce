package com.fennevio.ia.otp.generator;

import android.content.Context;

import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.service.otp.SyncOTPGenerator;

/**
 * The type comes from the getType override, not the inherited field, which stays null for this
 * branch.
 */
public abstract class SyncGenerator extends BaseGenerator
    implements SyncOTPGenerator {
    /**
     * Create a new OTP generator.
     *
     * @param context   Android context.
     * @param profile   profile name used to open the keystore.
     * @param keyConfig key identifier.
     * @param settings  policy passed to the protector.
     */
    public SyncGenerator(final Context context, final String profile, final KeyItem.KeyItemId keyConfig,
                         final Policy settings) throws ConfigException, ProcessingException, WrappingException, NamedException, SecureRandomException, ProtectionException, AuthenticationException2 {
        super(context, profile, keyConfig, settings);
    }

    /**
     * Returns a constant, so any value a subclass assigns to type is ignored by getType.
     */
    @Override
    public String getType() {
        return "Synchronous";
    }
}
