package com.fennevio.ia.otp.generator;

import android.content.Context;

import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.token.TokenManager;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.ItemException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.SimpleException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.service.otp.OTPGenerator;
import com.fennevio.ia.service.otp.parameters.AlgorithmParameters;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code BaseGenerator} class is the base class for all
 * OTP generator implementations.
 */
public class BaseGenerator implements OTPGenerator {

    /**
     * Powers of 10, from 10^0 to 10^8.
     */
    protected static final int POWERS_OF_TEN[] = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
    private static final Logger LOG = LoggerFactory.getLogger(BaseGenerator.class);
    private String name = null;
    /**
     * Null unless a subclass assigns it; getType returns it as is.
     */
    protected String type = null;
    private String version = null;
    private AlgorithmParameters algorithmParameters = null;
    protected Context context = null;
    private KeyItem.KeyItemId keyConfig = null;
    protected String profile = null;
    private Policy settings = null;

    /**
     * Constructs a generator without context, profile, key identifier or policy.
     */
    protected BaseGenerator() {
    }

    /**
     * Create a new OTP generator.
     *
     * @param context   Android context.
     * @param profile   profile name used to open the keystore.
     * @param keyConfig key identifier.
     * @param settings  policy passed to the protector.
     */
    public BaseGenerator(final Context context, final String profile, final KeyItem.KeyItemId keyConfig,
                         final Policy settings) throws ConfigException, ProcessingException, WrappingException, NamedException, SecureRandomException, ProtectionException, AuthenticationException2 {
        // Only stores references and validates nothing; each helper below opens the profile's
        // default keystore on its own call.
        this.context = context;
        this.keyConfig = keyConfig;
        this.profile = profile;
        this.settings = settings;
    }

    /**
     * Split a string containing a comma separated list into a set of strings.
     *
     * @param list characters of a comma separated list, may be null or empty
     *
     * @return a string set with no duplicates
     */
    protected static Set<String> splitCommaSeparated(final char[] list) {
        // Returns a new mutable set, empty for null or empty input.
        final Set<String> values = new HashSet<String>();
        if (list != null && list.length != 0) {
            // No trimming, and String.split drops trailing empty tokens but keeps inner ones: "a,
            // b,,a," gives {"a", " b", ""}; duplicates collapse in the set.
            final String[] tokens = String.valueOf(list).split(",");
            for (final String element : tokens) {
                values.add(element);
            }
        }
        return values;
    }

    /**
     * Sets the attributes on the key and binds the key to the token in the profile's default keystore.
     *
     * @param key        the key to store.
     * @param token      the token to bind the key to.
     * @param attributes key attributes.
     */
    protected final void applyOperation(final KeyItem key, final SecureToken token, Attribute2[] attributes)
         throws ConfigException, WrappingException, ProcessingException, AuthenticationException2,
            ProtectionException, NamedException, SecureRandomException, ItemException, CodedCryptoException,
            ServiceException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        // Attributes go onto the key before binding so the bound key carries them; the caller's
        // key is changed even if the keystore then fails to open.
        key.setAttributes(attributes);
        final TokenManager store;
        try {
            store = KeyStoreRegistry.openDefaultKeystore(this.context, profile);
        } catch (SimpleException exception) {
            // Only the message survives; the original cause and its type are dropped.
            // getAttributes and getKey map this failure the same way.
            throw new SecureRandomException(exception.getMessage());
        }
        store.bindToken(key, token);
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param attributes the attributes.
     */
    protected void onAttributesUpdated(Attribute2[] attributes) {
    }

    /**
     * Reads the attributes for the key identifier from the profile's default keystore.
     *
     * @return the attributes returned by the keystore.
     */
    protected final Attribute2[] getAttributes() throws ConfigException, ProcessingException, WrappingException, NamedException, SecureRandomException, ProtectionException, AuthenticationException2 {
        final TokenManager store;
        try {
            store = KeyStoreRegistry.openDefaultKeystore(this.context, profile);
        } catch (SimpleException exception) {
            throw new SecureRandomException(exception.getMessage());
        }
        // Queries by the identifier given at construction, which is null after the no-arg
        // constructor.
        return store.listTokens(this.keyConfig);
    }

    /**
     * Reads the key for the key identifier from the profile's default keystore, using the given token.
     *
     * @param token the token protecting the key.
     *
     * @return the key.
     */
    protected final KeyItem getKey(SecureToken token) throws ProtectionException, NamedException,
        SecureRandomException, ConfigException, ProcessingException, WrappingException, AuthenticationException2,
        ItemException, CodedCryptoException, ServiceException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        LOG.debug("--> getKey");
        final TokenManager store;
        try {
            store = KeyStoreRegistry.openDefaultKeystore(this.context, profile);
        } catch (SimpleException exception) {
            throw new SecureRandomException(exception.getMessage());
        }
        // Looks up by the identifier given at construction; the token is passed through to the
        // keystore.
        return store.createToken(keyConfig, token);
    }

    /**
     * Creates a protector token for the profile and policy from the given passcode.
     *
     * @param passcode the passcode.
     *
     * @return the protector token.
     */
    protected final SecureToken generateKey(final char[] passcode) throws ProtectionException, NamedException,
        SecureRandomException, ConfigException, ProcessingException, WrappingException, AuthenticationException2,
        ItemException, CodedCryptoException, ServiceException {
        try {
            // The passcode is passed on as is and not cleared here, so the caller keeps ownership
            // of the array.
            return ProtectorFactory.createProtector(
                this.context, this.profile, this.settings, passcode);
        } catch (SimpleException se) {
            // Unlike the keystore helpers, a SimpleException here becomes ProcessingException,
            // with only its message kept.
            throw new ProcessingException(se.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.fennevio.ia.service.otp.OTPGenerator#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }

    /* (non-Javadoc)
     * @see com.fennevio.ia.service.otp.OTPGenerator#getType()
     */
    @Override
    public String getType() {
        return this.type;
    }

    /* (non-Javadoc)
     * @see com.fennevio.ia.service.otp.OTPGenerator#getVersion()
     */
    @Override
    public String getVersion() {
        return this.version;
    }

    /* (non-Javadoc)
     * @see com.fennevio.ia.service.otp.OTPGenerator#getStandardVersion()
     */
    @Override
    public String getStandardVersion() {
        // Always null in this class; override to report one.
        return null;
    }

    /* (non-Javadoc)
     * @see com.fennevio.ia.service.otp.OTPGenerator#getAlgorithmParameters()
     */
    @Override
    public AlgorithmParameters getAlgorithmParameters() {
        // Always null in this class; override to supply parameters.
        return null;
    }
}
