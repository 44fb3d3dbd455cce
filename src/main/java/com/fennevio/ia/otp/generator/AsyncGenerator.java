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
import com.fennevio.ia.service.otp.AsyncOTPGenerator;

/**
 * Base class for asynchronous OTP generators; reports the type "Asynchronous".
 */
public abstract class AsyncGenerator extends BaseGenerator
    implements AsyncOTPGenerator {

    /**
     * Constructs a new instance of the AsyncGenerator class.
     */
    protected AsyncGenerator() {
        super();
        // This form leaves context, profile, key identifier and policy null; type is assigned here
        // because getType returns the field.
        type = "Asynchronous";
    }

    /**
     * Create a new OTP generator.
     *
     * @param context   Android context.
     * @param profile   profile name used to open the keystore.
     * @param keyConfig key identifier.
     * @param settings  policy passed to the protector.
     */
    public AsyncGenerator(final Context context, final String profile, final KeyItem.KeyItemId keyConfig,
                          final Policy settings) throws ConfigException, ProcessingException, WrappingException, NamedException, SecureRandomException, ProtectionException, AuthenticationException2 {
        super(context, profile, keyConfig, settings);
        // Must follow super(): the base field initializer sets type to null while the super call
        // runs.
        type = "Asynchronous";
    }

}
