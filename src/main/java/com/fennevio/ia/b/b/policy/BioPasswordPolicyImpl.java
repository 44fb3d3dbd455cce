/*
 * Implements a biometric-capable password policy by putting a session object on top of the
 * inherited password policy. Nearly every operation casts the inherited session field to
 * BioPasswordPolicy2, forwards the call and turns the session's checked exceptions into the
 * service exceptions declared by BioPasswordPolicy. changePassword validates its inputs outside
 * any lock, then calls the session while holding a lock shared by all instances. verifyPassword
 * checks the caller's password through the parent class, or, when none is given, checks the value
 * the session returns.
 */
package com.fennevio.ia.b.b.policy;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.fennevio.ia.a.d.policy2.BioPasswordPolicy2;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.ExpiringException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.ItemException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.exception.IdentifierException;
import com.fennevio.ia.exception.ParameterException;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordNotYetUpdatableException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.protectionpolicy.BioAuthenticationState;
import com.fennevio.ia.service.protectionpolicy.BioPasswordPolicy;
import com.fennevio.ia.service.protectionpolicy.LockPolicy;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicyId;
import com.fennevio.ia.text.InputValidator;
import com.fennevio.ia.text.StringTable;
import com.fennevio.ia.text.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class BioPasswordPolicyImpl represents a password policy which can
 * also be unlocked with biometric authentication.
 */
public class BioPasswordPolicyImpl extends PasswordPolicyImpl implements BioPasswordPolicy {

    /**
     * Static, so one monitor is shared by every instance in the process; in this class only
     * changePassword synchronizes on it, so two password changes never pass through the session at
     * the same time, even on different policy objects.
     */
    private static Object sLock = new Object();

    private static final Logger LOGGER = LoggerFactory.getLogger(BioPasswordPolicyImpl.class);

    /**
     * Set to an InputValidator by the constructor and used only to check the key identifier and
     * both passwords in changePassword.
     */
    private Validator passwordValidator = null;

    /**
     * Both fields keep the objects last passed to enableFingerprintManager; they are read only to
     * hand the same objects on to the session in that method.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintManager.AuthenticationCallback authenticationCallback;

    /**
     * Passes a null password to the session's hashPasswordV1, where enableBioAuthentication passes
     * the caller's password, and maps errors the same way: random-source failures become
     * InternalException, configuration errors UnsupportedDeviceException, missing enrolment
     * FingerprintNotEnrolledException, coded crypto errors AuthenticationException keeping their
     * code, and expiry PasswordExpiredException carrying the expiry time in milliseconds.
     */
    @Override
    public void disableBioAuthentication() throws UnsupportedDeviceException, FingerprintNotEnrolledException, FingerprintAuthenticationRequiredException, InternalException, LostCredentialsException, AuthenticationException, PasswordExpiredException {
        try {
        ((BioPasswordPolicy2)session).hashPasswordV1((char[])null);
        } catch (SecureRandomException e) {
            throw new InternalException(e.getMessage());
        } catch (ConfigException e) {
            throw new UnsupportedDeviceException(e.getMessage());
        } catch (BiometricEnrollmentException e) {
            throw new FingerprintNotEnrolledException(e.getMessage());
        } catch (CodedCryptoException e) {
            throw new AuthenticationException(e.getMessage(), e.getCode());
        } catch (ExpiringException e) {
            throw new PasswordExpiredException(e.getMessage(), e.getDate().getTime());
        }
    }

    /**
     * Constructs a BioPasswordPolicyImpl object.
     *
     * @param session               private session
     */
    public BioPasswordPolicyImpl(
            final Context context,
            final String applicationName,
            final ProtectionPolicyId id,
            final LockPolicy lockPolicy,
            final int minLength,
            final int maxLength,
            final int minDigits,
            final int minLowerCase,
            final int minSpecial,
            final int minUpperCase,
            final int minNonAlphabetic,
            final int minLetters,
            final int minStatistic,
            final int maxRepetitiveChar,
            final int minFailedAttempts,
            final int minInactivityTimeOut,
            final int maxInactivityTimeOut,
            final int passwordExpiryStrategy,
            final long maxPasswordValidity,
            final int minPasswordRemainingTime,
            final boolean userFingerprintValued,
            final int passwordHistoryLen,
            final BioPasswordPolicy2 session
    ) {
        // All password rules go unchanged to the parent; this class adds only the session, the
        // validator and the policy type.
        super(
                context,
                applicationName,
                id,
                lockPolicy,
                minLength,
                maxLength,
                minDigits,
                minLowerCase,
                minSpecial,
                minUpperCase,
                minNonAlphabetic,
                minLetters,
                minStatistic,
                maxRepetitiveChar,
                minFailedAttempts,
                minInactivityTimeOut,
                maxInactivityTimeOut,
                passwordExpiryStrategy,
                maxPasswordValidity,
                minPasswordRemainingTime,
                userFingerprintValued,
                passwordHistoryLen
        );
        // Sets the inherited type field to BIOPASSWORD after the parent constructor has run, so
        // the stored name is that of this subclass.
        type = ProtectionPolicy.PolicyType.BIOPASSWORD.name();

        this.passwordValidator = new InputValidator();
        // The session is stored only here; every delegating method calls through it after a cast,
        // so a null session makes those methods fail with a NullPointerException.
        this.session = session;
    }

    /**
     * Returns whatever the session's changePassword returns, but only after the identifier and
     * both passwords have passed validation.
     */
    @Override
    public boolean changePassword(final char[] oldPassword, final char[] newPassword)
        throws AuthenticationException,
        PasswordNotYetUpdatableException,
        InvalidPasswordException,
        LostCredentialsException,
        InternalException,
        FingerprintAuthenticationRequiredException,
        UnsupportedDeviceException,
        FingerprintNotEnrolledException,
        PasswordRequiredException{
        // The guard skips building the log string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("--> KeyId=" + getId());
        }
        // Each password must be 1 to 128 characters drawn from StringTable.ALLOWED_CHARS, so a
        // 129-character new password is out of range; both validation exceptions surface as
        // IllegalArgumentException before the lock is taken or the session is called.
        try {
            ParameterValidator.validateIdentifier(this.passwordValidator, getId());
            ParameterValidator.validateSecret(this.passwordValidator, "OldPassword",
                    oldPassword, StringTable.ALLOWED_CHARS, 1, 128, false);
            ParameterValidator.validateSecret(this.passwordValidator, "NewPassword",
                    newPassword, StringTable.ALLOWED_CHARS, 1, 128, false);
        } catch (ParameterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IdentifierException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        synchronized (sLock) {

            // ValidationException means the biometric step is still needed and
            // InvalidStateException means a password must be supplied; ServiceException and
            // CodedCryptoException are logged before being rethrown. AuthenticationException2
            // becomes LostCredentialsException with a fixed message that the earlier secure data
            // could not be retrieved, and its original error is only logged. Random, number, item
            // and processing failures all become InternalException.
            try {
                return ((BioPasswordPolicy2) session).changePassword(oldPassword, newPassword);
            } catch (SecureRandomException e) {
                throw new InternalException(e.getMessage());
            } catch (ValidationException e) {
                throw new FingerprintAuthenticationRequiredException(e.getMessage());
            } catch (ConfigException e) {
                throw new UnsupportedDeviceException(e.getMessage());
            } catch (BiometricEnrollmentException e) {
                throw new FingerprintNotEnrolledException(e.getMessage());
            } catch (NamedException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            } catch (ServiceException e) {
                LOGGER.error("<-- InvalidPasswordException: Cannot change password", e);
                throw new InvalidPasswordException(e.getMessage());
            } catch (CodedCryptoException e) {
                LOGGER.error("<-- AuthenticationException: Password incorrect", e);
                throw new AuthenticationException(e.getMessage(), e.getCode());
            } catch (ProcessingException e) {
                throw new InternalException(e.getMessage());
            } catch (AuthenticationException2 e) {
                LOGGER.error("<-- WipedKeyStoreException : Cannot change password", e);
                throw new LostCredentialsException("Unable to retrieve previous secure data");
            } catch (NumberFormatException e) {
                throw new InternalException(e.getMessage());
            } catch (ItemException e) {
                throw new InternalException(e.getMessage());
            } catch (WrappingException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            } catch (InvalidStateException e) {
                throw new PasswordRequiredException(e.getMessage());
            }
        }
    }

    /**
     * Hands the caller's password to the session's hashPasswordV1 without the length and character
     * checks used in changePassword, and translates errors with the same mapping as
     * disableBioAuthentication.
     */
    @Override
    public void enableBioAuthentication(char[] password) throws UnsupportedDeviceException,
            FingerprintNotEnrolledException,
            FingerprintAuthenticationRequiredException,
            InternalException,
            LostCredentialsException,
            AuthenticationException,
            PasswordExpiredException {
        try {
            ((BioPasswordPolicy2) session).hashPasswordV1(password);
        } catch (SecureRandomException e) {
            throw new InternalException(e.getMessage());
        } catch (ConfigException e) {
            throw new UnsupportedDeviceException(e.getMessage());
        } catch (BiometricEnrollmentException e) {
            throw new FingerprintNotEnrolledException(e.getMessage());
        } catch (CodedCryptoException e) {
            throw new AuthenticationException(e.getMessage(), e.getCode());
        } catch (ExpiringException e) {
            throw new PasswordExpiredException(e.getMessage(), e.getDate().getTime());
        }
    }

    /**
     * The interface types both arguments as Object and they are cast here, so anything other than
     * a FingerprintManager.AuthenticationCallback and a CancellationSignal fails with
     * ClassCastException before the session is called.
     */
    @Override
    public void enableFingerprintManager(Object callback, Object cancellationSignal) throws InternalException {
        this.authenticationCallback = (FingerprintManager.AuthenticationCallback) callback;
        this.cancellationSignal = (CancellationSignal) cancellationSignal;
        ((BioPasswordPolicy2)session).setFingerprintCallback(authenticationCallback, this.cancellationSignal);
    }

    @Override
    public Object getAuthenticationCallback() throws InternalException {
        return ((BioPasswordPolicy2) session).getPasswordSalt();
    }

    /**
     * Converts the session's status to the public enum one-to-one for the four known values; both
     * checked errors from reading the status become InternalException.
     */
    @Override
    public BioAuthenticationState getBioAuthenticationState() throws InternalException {
        try {
            BioPasswordPolicy2.Status2 status = ((BioPasswordPolicy2) session).getStatus();
            switch (status) {
                case ENABLED:
                    return BioAuthenticationState.ENABLED;

                case NOT_ENABLED:
                    return BioAuthenticationState.NOT_ENABLED;

                case NOT_CAPABLE:
                    return BioAuthenticationState.NOT_CAPABLE;

                case NOT_ENROLLED:
                    return BioAuthenticationState.NOT_ENROLLED;
                // Any status value beyond the four handled above is reported as NOT_ENABLED rather
                // than raising an error.
                default:
                    return BioAuthenticationState.NOT_ENABLED;
            }
        } catch (ConfigException e) {
            throw new InternalException(e.getMessage());
        } catch (SecureRandomException e) {
            throw new  InternalException(e.getMessage());
        }
    }

    @Override
    public Object getCancellationSignal() throws InternalException {
        return ((BioPasswordPolicy2) session).generateSalt();
    }

    /**
     * Delegates to the session's reset2; the callback and signal fields of this class are left as
     * they are.
     */
    @Override
    public void resetBiometricPrompt() {
        ((BioPasswordPolicy2) session).reset2();
    }

    /**
     * Two overloads let the prompt be hosted by either an Activity or a Fragment; both forward the
     * three arguments unchanged to the session.
     */
    @Override
    public void setBiometricPrompt(Activity activity, BiometricPrompt.AuthenticationCallback callback, BiometricPrompt.PromptInfo info) {
        ((BioPasswordPolicy2) session).setBiometricPrompt(activity,callback,info);
    }

    @Override
    public void setBiometricPrompt(Fragment fragment, BiometricPrompt.AuthenticationCallback callback, BiometricPrompt.PromptInfo info) {
        ((BioPasswordPolicy2) session).setBiometricPrompt(fragment,callback,info);
    }

    /**
     * Verify the supplied password.
     * <p/>
     * When no password is supplied, the password held by the session for
     * biometric authentication is verified instead.
     *
     * @param password The password to verify.
     * @throws AuthenticationException {@inheritDoc}
     * @throws InternalException       {@inheritDoc}
     */
    @Override
    public void verifyPassword(final char[] password) throws InternalException, UnsupportedDeviceException,
            LostCredentialsException,
            AuthenticationException,
            PasswordExpiredException,
            FingerprintAuthenticationRequiredException,
            FingerprintNotEnrolledException,
            PasswordRequiredException {

        // A password with content goes straight to the parent check; otherwise the value returned
        // by the session's getPasswordHistory is checked through the same parent method.
        if(!CharArrayCodec.isEmpty((Object)password)) {
            super.verifyPassword(password);
        } else {
            try {
                // Secure-random, validation and invalid-state errors are rethrown without their
                // message, while configuration and enrolment errors keep it.
                super.verifyPassword(((BioPasswordPolicy2)session).getPasswordHistory());
            } catch (SecureRandomException e) {
                throw new InternalException();
            } catch (ValidationException e) {
                throw new FingerprintAuthenticationRequiredException();
            } catch (ConfigException e) {
                throw new UnsupportedDeviceException(e.getMessage());
            } catch (BiometricEnrollmentException e) {
                throw new FingerprintNotEnrolledException(e.getMessage());
            } catch (InvalidStateException e) {
                throw new PasswordRequiredException();
            }
        }
    }
}
