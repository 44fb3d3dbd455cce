/*
 * Holds a password rule set as named attributes on the inherited policy store, checks candidate
 * passwords against it, and keeps salted and unsalted hashes of passwords. The constructor creates
 * a random salt, hashes an initial password with it and, when no attributes are given, writes
 * default rules and the change time. verify reads each rule back from the attributes, swapping in
 * a fresh default policy when the stored one is marked initial, then rejects a password on age,
 * reuse, length and character counts, in that order. addToHistory and getPasswordHistory share the
 * numbered pwdHistory attributes and their count, while storePassword and changePassword hand work
 * to the default keystore opened with the held context and account name. Every getter decodes its
 * attribute on each call, so a setter's change is seen by the next read.
 */
package com.fennevio.ia.a.d.policy2;

import android.content.Context;

import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.ItemException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.SimpleException;
import com.fennevio.ia.error.TimestampedException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.BitSetting;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.store.Policy.PolicyId;
import com.fennevio.ia.token.SecureToken;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordPolicy2 extends SaltedPasswordPolicy {
    /**
     * Shared by every instance; the static block at the end of the class creates it together with
     * UTF8.
     */
    private static final Logger logger;
    /**
     * Encoding for turning password chars into bytes before the unsalted SHA-256 in
     * hashPasswordV1, so the same characters always give the same history hash.
     */
    private static final Charset UTF8;
    /**
     * Passed with accountName to KeyStoreRegistry and ProtectorFactory, and copied into the
     * replacement policy that verify builds, so it must be set for storePassword, changePassword
     * and an initial-policy verify to work.
     */
    protected Context context;
    protected String accountName;

    /**
     * The salt must exist before the password is hashed, because hashPassword reads it back
     * through getPasswordSalt; swapping the first two blocks would derive the stored hash with no
     * salt. A null or empty attribute array means a brand new policy, which gets the default rules
     * and the current time as its change time.
     */
    public PasswordPolicy2(final Context context, final String accountName, final PolicyId policyId, final Attribute2[] array, final BitSetting bitSetting, final char[] password) throws SecureRandomException {
        super(policyId, array, bitSetting);
        this.context = null;
        this.accountName = null;
        this.context = context;
        this.accountName = accountName;
        if (CharArrayCodec.isEmpty((Object) this.getPasswordSalt())) {
            // 16 * 4 asks SecureRandom.generateSeed for 64 random bytes. A salt already present in
            // the passed attributes is kept, so reloading a stored policy does not replace it and
            // stored hashes still match.
            this.mergeAttribute(ParameterUtils.createParameter("passwordSalt", SecureRandomHolder.getInstance().getSecureRandom().generateSeed(16 * 4)));
        }
        // Only a missing stored hash is filled in; when the attributes already carry one, the
        // given password is ignored rather than rehashed.
        if (password != null && CharArrayCodec.isEmpty((Object) this.getPassword())) {
            this.mergeAttribute(ParameterUtils.createParameter("password", this.hashPassword(password)));
        }
        // No max-per-class setter is called here, so maxUpperCase and the other class maximums
        // stay unset and their getters fall back to maxLength, 10 with these defaults. Example:
        // "Abcdef!" passes, with length 7, one upper case, one special and six letters.
        if (array == null || array.length == 0) {
            this.setMinLength(6);
            this.setMaxLength(10);
            this.setMinUpperCase(1);
            this.setMinLowerCase(0);
            this.setMinNumeric(0);
            this.setMinNonAlpha(1);
            this.setMinAlpha(1);
            this.setMinAge(0);
            this.setMaxAge(0);
            this.setMaxHistory(0);
            // Writing 0 here is what stops the loop in verify: the replacement policy it builds
            // comes through this branch, so it is never initial itself.
            this.setInitialPolicy(false);
            PasswordPolicy2.logger.debug("--> setCurrentAge");
            this.mergeAttribute(ParameterUtils.createParameter("curAge", System.currentTimeMillis()));
        }
    }

    /**
     * Only verify uses this, to build the default policy that replaces an initial one; the null
     * arrays send it through the default-rules branch and a new random salt is generated.
     */
    private PasswordPolicy2(final Context context, final String accountName, final PolicyId policyId, final BitSetting bitSetting) throws SecureRandomException {
        this(context, accountName, policyId, null, bitSetting, null);
    }

    @Override
    public final boolean verify(char[] policy) throws ServiceException, SecureRandomException {
        // Local alias so the loop can replace the policy whose rules are checked without changing
        // this object.
        PasswordPolicy2 passwordPolicy2 = this;
        char[] array = policy;
        long ageDays;
        int minLength;
        int maxLength;
        int minUpperCase;
        int minLowerCase;
        int minNumeric;
        int minAlpha;
        int minNonAlpha;
        int maxUpperCase;
        int maxLowerCase;
        int maxNumeric;
        int maxAlpha;
        int maxNonAlpha;
        int minAge;
        int maxHistory;
        // An initial policy is replaced by a fresh default policy and its values are read again
        while (true) {
            PasswordPolicy2.logger.debug("-->");
            if (array == null) {
                array = new char[0];
            }
            final Long storedCurAge = (Long)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("curAge"));
            // A missing change time becomes -1 so the age is reported unknown and the minimum-age
            // rule is skipped.
            final long changedAt = (storedCurAge != null) ? (long)storedCurAge : -1L;
            if (changedAt < 0L) {
                ageDays = -1L;
            }
            else {
                // Integer division gives whole days: a change 3.5 days ago is 302400000 ms, and
                // dividing by 86400000 gives 3.
                ageDays = (System.currentTimeMillis() - changedAt) / 86400000L;
            }
            PasswordPolicy2.logger.debug(ageDays + " days since last password change");
            // Missing rules read as 0. With maxLength missing this means every non-empty password
            // fails as too long, while a missing minimum never rejects anything.
            final Integer storedMinLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minLength"));
            if (storedMinLength != null) {
                minLength = (int)storedMinLength;
            }
            else {
                minLength = 0;
            }
            final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
            if (storedMaxLength != null) {
                maxLength = (int)storedMaxLength;
            }
            else {
                maxLength = 0;
            }
            final Integer storedMinUpperCase = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minUpperCase"));
            if (storedMinUpperCase != null) {
                minUpperCase = (int)storedMinUpperCase;
            }
            else {
                minUpperCase = 0;
            }
            final Integer storedMinLowerCase = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minLowerCase"));
            if (storedMinLowerCase != null) {
                minLowerCase = (int)storedMinLowerCase;
            }
            else {
                minLowerCase = 0;
            }
            final Integer storedMinNumeric = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minNumeric"));
            if (storedMinNumeric != null) {
                minNumeric = (int)storedMinNumeric;
            }
            else {
                minNumeric = 0;
            }
            final Integer storedMinAlpha = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minAlpha"));
            if (storedMinAlpha != null) {
                minAlpha = (int)storedMinAlpha;
            }
            else {
                minAlpha = 0;
            }
            final Integer storedMinNonAlpha = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minNonAlpha"));
            if (storedMinNonAlpha != null) {
                minNonAlpha = (int)storedMinNonAlpha;
            }
            else {
                minNonAlpha = 0;
            }
            // Each class maximum that is not stored falls back to the stored maxLength, so an
            // unset maximum can never be tighter than the length limit; only when both are missing
            // does it become 0.
            final Integer storedMaxUpperCase = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxUpperCase"));
            if (storedMaxUpperCase != null) {
                maxUpperCase = (int)storedMaxUpperCase;
            }
            else {
                final Integer fallbackMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
                if (fallbackMaxLength != null) {
                    maxUpperCase = (int)fallbackMaxLength;
                }
                else {
                    maxUpperCase = 0;
                }
            }
            final Integer storedMaxLowerCase = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLowerCase"));
            if (storedMaxLowerCase != null) {
                maxLowerCase = (int)storedMaxLowerCase;
            }
            else {
                final Integer fallbackMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
                if (fallbackMaxLength != null) {
                    maxLowerCase = (int)fallbackMaxLength;
                }
                else {
                    maxLowerCase = 0;
                }
            }
            final Integer storedMaxNumeric = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxNumeric"));
            if (storedMaxNumeric != null) {
                maxNumeric = (int)storedMaxNumeric;
            }
            else {
                final Integer fallbackMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
                if (fallbackMaxLength != null) {
                    maxNumeric = (int)fallbackMaxLength;
                }
                else {
                    maxNumeric = 0;
                }
            }
            final Integer storedMaxAlpha = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxAlpha"));
            if (storedMaxAlpha != null) {
                maxAlpha = (int)storedMaxAlpha;
            }
            else {
                final Integer fallbackMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
                if (fallbackMaxLength != null) {
                    maxAlpha = (int)fallbackMaxLength;
                }
                else {
                    maxAlpha = 0;
                }
            }
            final Integer storedMaxNonAlpha = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxNonAlpha"));
            if (storedMaxNonAlpha != null) {
                maxNonAlpha = (int)storedMaxNonAlpha;
            }
            else {
                final Integer fallbackMaxLength = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxLength"));
                if (fallbackMaxLength != null) {
                    maxNonAlpha = (int)fallbackMaxLength;
                }
                else {
                    maxNonAlpha = 0;
                }
            }
            final Integer storedMinAge = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minAge"));
            if (storedMinAge != null) {
                minAge = (int)storedMinAge;
            }
            else {
                minAge = 0;
            }
            final Integer storedMaxHistory = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("maxHistory"));
            if (storedMaxHistory != null) {
                maxHistory = (int)storedMaxHistory;
            }
            else {
                maxHistory = 0;
            }
            if (!passwordPolicy2.isInitialPolicy()) {
                break;
            }
            passwordPolicy2 = new PasswordPolicy2(passwordPolicy2.context, passwordPolicy2.accountName, new PolicyId(1L), new NoLockPolicy2());
        }
        // Skipped when the age is unknown, when minAge is 0 or when a change before first use is
        // required. Example: minAge 2 and the last change 1 day ago gives 1 < 2, so it throws.
        if (ageDays >= 0L && minAge > 0 && ageDays < minAge && !passwordPolicy2.isChangePwdBeforeFirstUse()) {
            final String s = "Password change is too soon (minimum age " + minAge + ", current " + ageDays + " days)";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            // The exception gets the earliest allowed change time in ms: the stored change time
            // plus minAge days. With a change at T and minAge 2 it carries T + 172800000. The int
            // minAgeDays is widened by the long factor, so the product does not overflow int.
            final Long storedCurAge = (Long)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("curAge"));
            final long changedAt = (storedCurAge != null) ? (long)storedCurAge : -1L;
            final Integer storedMinAge = (Integer)ParameterUtils.decodeValue(passwordPolicy2.findAttribute("minAge"));
            int minAgeDays;
            if (storedMinAge != null) {
                minAgeDays = (int)storedMinAge;
            }
            else {
                minAgeDays = 0;
            }
            throw new TimestampedException(s, changedAt + minAgeDays * 86400000L);
        }
        // Reuse is checked with the unsalted hashPasswordV1 digest, the same one addToHistory
        // stores, not with the salted hashPassword. Entries are compared by content through
        // Arrays.equals, because a HashSet of byte arrays hashes them by identity.
        if (maxHistory > 0) {
            final byte[] hash = hashPasswordV1(array);
            final Iterator<byte[]> iterator = passwordPolicy2.getPasswordHistory().iterator();
            while (iterator.hasNext()) {
                if (Arrays.equals(iterator.next(), hash)) {
                    final String s = "Password cannot be reused (previous " + maxHistory + " passwords prohibited)";
                    PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
                    throw new ServiceException(s);
                }
            }
        }
        // Counted in Java chars, so a character outside the Basic Multilingual Plane counts as
        // two.
        final int length = array.length;
        if (length < minLength) {
            final String s = "Password is too short (minimum length " + minLength + ", counted " + length + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (length > maxLength) {
            final String s = "Password is too long (maximum length " + maxLength + ", counted " + length + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        // Each char lands in exactly one class, tried in the order upper case, lower case, digit,
        // then anything else as special. Letters with no case and spaces count as special.
        // Example: "Ab1!" gives upper 1, lower 1, digits 1, special 1, letters 2.
        int upper = 0;
        int i = 0;
        int lower = 0;
        int digits = 0;
        int special = 0;
        while (i < array.length) {
            final char c = array[i];
            if (Character.isUpperCase(c)) {
                ++upper;
            }
            else if (Character.isLowerCase(c)) {
                ++lower;
            }
            else if (Character.isDigit(c)) {
                ++digits;
            }
            else {
                ++special;
            }
            ++i;
        }
        // Letters are only upper plus lower case, so minAlpha and maxAlpha overlap with the two
        // case rules rather than adding a separate class.
        final int letters = lower + upper;
        if (upper < minUpperCase) {
            final String s = "Password requires more upper case characters (minimum " + minUpperCase + ", counted " + upper + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (lower < minLowerCase) {
            final String s = "Password requires more lower case characters (minimum " + minLowerCase + ", counted " + lower + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (digits < minNumeric) {
            final String s = "Password requires more numeric characters (minimum " + minNumeric + ", counted " + digits + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (letters < minAlpha) {
            final String s = "Password requires more letter characters (minimum " + minAlpha + ", counted " + letters + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (special < minNonAlpha) {
            final String s = "Password requires more special characters (minimum " + minNonAlpha + ", counted " + special + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (upper > maxUpperCase) {
            final String s = "Password requires less upper case characters (maximum " + maxUpperCase + ", counted " + upper + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (lower > maxLowerCase) {
            final String s = "Password requires less lower case characters (maximum " + maxLowerCase + ", counted " + lower + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (digits > maxNumeric) {
            final String s = "Password requires less numeric characters (maximum " + maxNumeric + ", counted " + digits + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (letters > maxAlpha) {
            final String s = "Password requires less letter characters (maximum " + maxAlpha + ", counted " + letters + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        if (special > maxNonAlpha) {
            final String s = "Password requires less special characters (maximum " + maxNonAlpha + ", counted " + special + ")";
            PasswordPolicy2.logger.error("<-- InvalidPasswordException: " + s);
            throw new ServiceException(s);
        }
        PasswordPolicy2.logger.debug("<-- return true");
        return true;
    }

    /**
     * Does not run verify here; the keystore's checkPasswordPolicy gets this policy and the raw
     * chars. A SimpleException keeps only its message and comes out as SecureRandomException, so
     * its type and cause are lost to callers.
     */
    public final void storePassword(final char[] array) throws SecureRandomException, CodedCryptoException, ServiceException, ConfigException, WrappingException, ProcessingException, BiometricEnrollmentException, ValidationException, AuthenticationException2, InvalidStateException {
        try {
            KeyStoreRegistry.openDefaultKeystore(this.context, this.accountName).checkPasswordPolicy(this, array);
        }
        catch (SimpleException ex) {
            throw new SecureRandomException(ex.getMessage());
        }
    }

    /**
     * Unsalted SHA-256 of the UTF-8 bytes, from the provider named by CryptoEngine.providerName.
     * It serves only the reuse history: the same chars always give the same 32 bytes, so old
     * entries can be compared. Any failure, including a missing provider, becomes
     * SecureRandomException.
     */
    private static byte[] hashPasswordV1(final char[] array) throws SecureRandomException {
        try {
            final MessageDigest instance = MessageDigest.getInstance("SHA-256", CryptoEngine.providerName);
            instance.update(new String(array).getBytes(PasswordPolicy2.UTF8));
            return instance.digest();
        }
        catch (Throwable t) {
            PasswordPolicy2.logger.error("<-- InternalErrorException: Cannot calculate hash; " + t);
            throw new SecureRandomException("Unable to calculate password hash v1");
        }
    }

    /**
     * Salted key derivation whose result is stored as the password attribute. It depends on the
     * passwordSalt attribute, so changing the salt makes every earlier result stop matching.
     */
    public final byte[] hashPassword(final char[] array) throws SecureRandomException {
        try {
            return CryptoEngine.getDefault().deriveKeyFromChars(array, this.getPasswordSalt());
        }
        catch (Throwable t) {
            PasswordPolicy2.logger.error("<-- InternalErrorException: Cannot calculate hash; " + t);
            throw new SecureRandomException("Unable to calculate password hash");
        }
    }

    /**
     * Same calculation verify uses: whole days since the stored change time, or -1 when none was
     * recorded.
     */
    public final long getPasswordAgeDays() {
        final Long n = (Long)ParameterUtils.decodeValue(this.findAttribute("curAge"));
        final long changedAt = (n != null) ? (long)n : -1L;
        if (changedAt < 0L) {
            return -1L;
        }
        return (System.currentTimeMillis() - changedAt) / 86400000L;
    }

    /**
     * The raw change time in epoch milliseconds, or -1 when none is stored, unlike
     * getPasswordAgeDays, which converts it to days.
     */
    public final long getCurAge() {
        final Long n = (Long)ParameterUtils.decodeValue(this.findAttribute("curAge"));
        if (n != null) {
            return (long)n;
        }
        return -1L;
    }

    /**
     * Called by the constructor's default branch too. Setting it restarts the minimum-age wait
     * that verify enforces.
     */
    public final void setCurAge() {
        PasswordPolicy2.logger.debug("--> setCurrentAge");
        this.mergeAttribute(ParameterUtils.createParameter("curAge", System.currentTimeMillis()));
    }

    /**
     * Reads pwdHistory1 up to pwdHistory<n> where n is the stored pwdHistoryLength, not
     * maxHistory; a missing length gives an empty set. The set is sized by that count.
     */
    private HashSet<byte[]> getPasswordHistory() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("pwdHistoryLength"));
        int historyLength;
        if (n != null) {
            historyLength = (int)n;
        }
        else {
            historyLength = 0;
        }
        final HashSet<byte[]> set = new HashSet<byte[]>(historyLength);
        for (int i = 1; i <= historyLength; ++i) {
            set.add((byte[])ParameterUtils.decodeValue(this.findAttribute("pwdHistory" + i)));
        }
        return set;
    }

    /**
     * Newest hash goes to pwdHistory1 and older ones move up one slot. The count grows only while
     * below maxHistory - 1. Trace with maxHistory 3, limit 2: first call stores slot 1 and count
     * 1; second moves 1 to 2, stores slot 1, count 2; third skips i = 2, moves 1 over 2, stores
     * slot 1, count stays 2.
     */
    public final void addToHistory(final char[] array) throws SecureRandomException {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxHistory"));
        int maxHistory;
        if (n != null) {
            maxHistory = (int)n;
        }
        else {
            maxHistory = 0;
        }
        // With maxHistory 0 the limit is -1: pwdHistory1 is still written but the count stays 0,
        // so getPasswordHistory and verify see no entries.
        final int limit = maxHistory - 1;
        final Integer storedLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("pwdHistoryLength"));
        int historyLength;
        if (storedLength != null) {
            historyLength = (int)storedLength;
        }
        else {
            historyLength = 0;
        }
        // Shift each stored entry one slot back to make room for the newest one
        for (int i = historyLength; i > 0; --i) {
            if (i < limit) {
                final int next = i + 1;
                final Attribute2 existing = this.findAttribute("pwdHistory" + next);
                if (existing != null) {
                    // The old holder of the target name is removed from the inherited attribute
                    // collection first, so two attributes do not end up named the same slot after
                    // the rename.
                    this.attributes.remove(existing);
                }
                final Attribute2 attribute = this.findAttribute("pwdHistory" + i);
                attribute.setName("pwdHistory" + next);
                this.mergeAttribute(attribute);
            }
        }
        this.mergeAttribute(ParameterUtils.createParameter("pwdHistory1", hashPasswordV1(array)));
        if (historyLength < limit) {
            this.mergeAttribute(ParameterUtils.createParameter("pwdHistoryLength", ++historyLength));
        }
    }

    public final int getMaxHistory() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxHistory"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    /**
     * Negative values are only logged and the stored value stays as it was; the same applies to
     * every minimum, length and age setter below.
     */
    public final void setMaxHistory(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("maxHistory", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MaxPasswordHistory " + n + " is not valid");
    }

    public final int getMinLength() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minLength"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinLength(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minLength", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinLength " + n + " is not valid");
    }

    public final int getMaxLength() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    /**
     * Set this before any class maximum, because those setters clamp to the maxLength stored at
     * the time of the call.
     */
    public final void setMaxLength(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("maxLength", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MaxLength " + n + " is not valid");
    }

    public final int getMinUpperCase() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minUpperCase"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinUpperCase(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minUpperCase", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinUpperCase " + n + " is not valid");
    }

    public final int getMinLowerCase() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minLowerCase"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinLowerCase(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minLowerCase", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinLowerCase " + n + " is not valid");
    }

    public final int getMinNumeric() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minNumeric"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinNumeric(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minNumeric", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinNumeric " + n + " is not valid");
    }

    public final int getMinAlpha() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minAlpha"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinAlpha(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minAlpha", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinAlpha " + n + " is not valid");
    }

    public final int getMinNonAlpha() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minNonAlpha"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinNonAlpha(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minNonAlpha", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinNonAlpha " + n + " is not valid");
    }

    /**
     * Falls back to maxLength when unset, matching what verify uses; the other four class maximum
     * getters follow the same order.
     */
    public final int getMaxUpperCase() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxUpperCase"));
        if (n != null) {
            return (int)n;
        }
        final Integer maxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (maxLength != null) {
            return (int)maxLength;
        }
        return 0;
    }

    /**
     * Out-of-range values are replaced, not ignored. Example: with maxLength 10, 12 or -1 stores
     * 10; with no maxLength stored, any positive value stores 0, which later rejects every upper
     * case letter. The other class maximum setters work the same way.
     */
    public final void setMaxUpperCase(final int n) {
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        int value = n;
        if (n < 0 || n > maxLength) {
            PasswordPolicy2.logger.error("Given MaxUpperCase " + n + " is not valid (using MaxLength " + maxLength + ")");
            value = maxLength;
        }
        this.mergeAttribute(ParameterUtils.createParameter("maxUpperCase", value));
    }

    public final int getMaxLowerCase() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLowerCase"));
        if (n != null) {
            return (int)n;
        }
        final Integer maxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (maxLength != null) {
            return (int)maxLength;
        }
        return 0;
    }

    public final void setMaxLowerCase(final int n) {
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        int value = n;
        if (n < 0 || n > maxLength) {
            PasswordPolicy2.logger.error("Given MaxLowerCase " + n + " is not valid (using MaxLength " + maxLength + ")");
            value = maxLength;
        }
        this.mergeAttribute(ParameterUtils.createParameter("maxLowerCase", value));
    }

    public final int getMaxNumeric() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxNumeric"));
        if (n != null) {
            return (int)n;
        }
        final Integer maxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (maxLength != null) {
            return (int)maxLength;
        }
        return 0;
    }

    public final void setMaxNumeric(final int n) {
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        int value = n;
        if (n < 0 || n > maxLength) {
            PasswordPolicy2.logger.error("Given MaxNumeric " + n + " is not valid (using MaxLength " + maxLength + ")");
            value = maxLength;
        }
        this.mergeAttribute(ParameterUtils.createParameter("maxNumeric", value));
    }

    public final int getMaxAlpha() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxAlpha"));
        if (n != null) {
            return (int)n;
        }
        final Integer maxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (maxLength != null) {
            return (int)maxLength;
        }
        return 0;
    }

    public final void setMaxAlpha(final int n) {
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        int value = n;
        if (n < 0 || n > maxLength) {
            PasswordPolicy2.logger.error("Given maxAlpha " + n + " is not valid (using MaxLength " + maxLength + ")");
            value = maxLength;
        }
        this.mergeAttribute(ParameterUtils.createParameter("maxAlpha", value));
    }

    public final int getMaxNonAlpha() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxNonAlpha"));
        if (n != null) {
            return (int)n;
        }
        final Integer maxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        if (maxLength != null) {
            return (int)maxLength;
        }
        return 0;
    }

    public final void setMaxNonAlpha(final int n) {
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        int value = n;
        if (n < 0 || n > maxLength) {
            PasswordPolicy2.logger.error("Given MaxNonAlpha " + n + " is not valid (using MaxLength " + maxLength + ")");
            value = maxLength;
        }
        this.mergeAttribute(ParameterUtils.createParameter("maxNonAlpha", value));
    }

    public final int getMinAge() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minAge"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMinAge(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("minAge", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MinAge " + n + " is not valid");
    }

    public final int getMaxAge() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxAge"));
        if (n != null) {
            return (int)n;
        }
        return 0;
    }

    public final void setMaxAge(final int n) {
        if (n >= 0) {
            this.mergeAttribute(ParameterUtils.createParameter("maxAge", n));
            return;
        }
        PasswordPolicy2.logger.error("Given MaxAge " + n + " is not valid");
    }

    /**
     * Stored as the int 1 or 0; only exactly 1 counts as set, so a missing or other value reads as
     * false. While set, verify skips the minimum-age rule.
     */
    public final boolean isChangePwdBeforeFirstUse() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("changePwdBeforeFirstUse"));
        return n != null && (int)n == 1;
    }

    public final void setChangePwdBeforeFirstUse(final boolean b) {
        PasswordPolicy2.logger.debug("--> setChangeBeforeFirstUse :  " + b);
        this.mergeAttribute(ParameterUtils.createParameter("changePwdBeforeFirstUse", b ? 1 : 0));
    }

    /**
     * Same 1/0 encoding as above. When true, verify checks a fresh default policy instead of this
     * one.
     */
    public final boolean isInitialPolicy() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("initialPolicy"));
        return n != null && (int)n == 1;
    }

    public final void setInitialPolicy(final boolean b) {
        PasswordPolicy2.logger.debug("--> setChangeBeforeFirstUse :  " + b);
        this.mergeAttribute(ParameterUtils.createParameter("initialPolicy", b ? 1 : 0));
    }

    /**
     * Stored as the text of Boolean.toString and read back as chars; Boolean.valueOf is true only
     * for "true", ignoring case, so a missing or other value reads as false.
     */
    public final boolean isCacheEnabled() {
        final char[] array = (char[])ParameterUtils.decodeValue(this.findAttribute("isCacheEnabled"));
        return array != null && Boolean.valueOf(String.valueOf(array));
    }

    public final void setCacheEnabled(final boolean b) {
        this.mergeAttribute(ParameterUtils.createParameter("isCacheEnabled", Boolean.toString(b)));
    }

    /**
     * 30 is returned when nothing is stored; the setter stores any int unchecked, including zero
     * or negatives.
     */
    public final int getCacheTimeout() {
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("cacheTimeout"));
        if (n != null) {
            return (int)n;
        }
        return 30;
    }

    public final void setCacheTimeout(final int n) {
        this.mergeAttribute(ParameterUtils.createParameter("cacheTimeout", n));
    }

    /**
     * Class maximums are read through their getters, so unset ones take maxLength and are then
     * left out, because a clause is added only when the maximum is below maxLength. With the
     * defaults the text is "Must be between 6-10 characters, with at least 1 uppercase letter,
     * with at least 1 letter, with at least 1 special character", then the setting's own text.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PasswordPolicy (");
        final Integer n = (Integer)ParameterUtils.decodeValue(this.findAttribute("minLength"));
        int minLength;
        if (n != null) {
            minLength = (int)n;
        }
        else {
            minLength = 0;
        }
        final Integer storedMaxLength = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxLength"));
        int maxLength;
        if (storedMaxLength != null) {
            maxLength = (int)storedMaxLength;
        }
        else {
            maxLength = 0;
        }
        final Integer storedMinUpperCase = (Integer)ParameterUtils.decodeValue(this.findAttribute("minUpperCase"));
        int minUpperCase;
        if (storedMinUpperCase != null) {
            minUpperCase = (int)storedMinUpperCase;
        }
        else {
            minUpperCase = 0;
        }
        final Integer storedMinLowerCase = (Integer)ParameterUtils.decodeValue(this.findAttribute("minLowerCase"));
        int minLowerCase;
        if (storedMinLowerCase != null) {
            minLowerCase = (int)storedMinLowerCase;
        }
        else {
            minLowerCase = 0;
        }
        final Integer storedMinNumeric = (Integer)ParameterUtils.decodeValue(this.findAttribute("minNumeric"));
        int minNumeric;
        if (storedMinNumeric != null) {
            minNumeric = (int)storedMinNumeric;
        }
        else {
            minNumeric = 0;
        }
        final Integer storedMinAlpha = (Integer)ParameterUtils.decodeValue(this.findAttribute("minAlpha"));
        int minAlpha;
        if (storedMinAlpha != null) {
            minAlpha = (int)storedMinAlpha;
        }
        else {
            minAlpha = 0;
        }
        final Integer storedMinNonAlpha = (Integer)ParameterUtils.decodeValue(this.findAttribute("minNonAlpha"));
        int minNonAlpha;
        if (storedMinNonAlpha != null) {
            minNonAlpha = (int)storedMinNonAlpha;
        }
        else {
            minNonAlpha = 0;
        }
        final int maxUpperCase = this.getMaxUpperCase();
        final int maxLowerCase = this.getMaxLowerCase();
        final int maxNumeric = this.getMaxNumeric();
        final int maxAlpha = this.getMaxAlpha();
        final int maxNonAlpha = this.getMaxNonAlpha();
        final Integer storedMinAge = (Integer)ParameterUtils.decodeValue(this.findAttribute("minAge"));
        int minAge;
        if (storedMinAge != null) {
            minAge = (int)storedMinAge;
        }
        else {
            minAge = 0;
        }
        final Integer storedMaxAge = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxAge"));
        int maxAge;
        if (storedMaxAge != null) {
            maxAge = (int)storedMaxAge;
        }
        else {
            maxAge = 0;
        }
        final Integer storedMaxHistory = (Integer)ParameterUtils.decodeValue(this.findAttribute("maxHistory"));
        int maxHistory;
        if (storedMaxHistory != null) {
            maxHistory = (int)storedMaxHistory;
        }
        else {
            maxHistory = 0;
        }
        sb.append("Must be between " + minLength + "-" + maxLength + " characters");
        if (minUpperCase > 0) {
            sb.append(", with at least " + minUpperCase + " uppercase letter");
        }
        // The minimum and age clauses add "s" only above 1, while the maximum clauses add it for
        // any value other than 1, so a maximum of 0 reads as "maximum 0 digits".
        if (minUpperCase > 1) {
            sb.append("s");
        }
        if (minLowerCase > 0) {
            sb.append(", with at least " + minLowerCase + " lowercase letter");
        }
        if (minLowerCase > 1) {
            sb.append("s");
        }
        if (minNumeric > 0) {
            sb.append(", with at least " + minNumeric + " digit");
        }
        if (minNumeric > 1) {
            sb.append("s");
        }
        if (minAlpha > 0) {
            sb.append(", with at least " + minAlpha + " letter");
        }
        if (minAlpha > 1) {
            sb.append("s");
        }
        if (minNonAlpha > 0) {
            sb.append(", with at least " + minNonAlpha + " special character");
        }
        if (minNonAlpha > 1) {
            sb.append("s");
        }
        if (maxUpperCase < maxLength) {
            sb.append(", with maximum " + maxUpperCase + " uppercase letter");
        }
        if (maxUpperCase != 1 && maxUpperCase < maxLength) {
            sb.append("s");
        }
        if (maxLowerCase < maxLength) {
            sb.append(", with maximum " + maxLowerCase + " lowercase letter");
        }
        if (maxLowerCase != 1 && maxLowerCase < maxLength) {
            sb.append("s");
        }
        if (maxNumeric < maxLength) {
            sb.append(", with maximum " + maxNumeric + " digit");
        }
        if (maxNumeric != 1 && maxNumeric < maxLength) {
            sb.append("s");
        }
        if (maxAlpha < maxLength) {
            sb.append(", with maximum " + maxAlpha + " letter");
        }
        if (maxAlpha != 1 && maxAlpha < maxLength) {
            sb.append("s");
        }
        if (maxNonAlpha < maxLength) {
            sb.append(", with maximum " + maxNonAlpha + " special character");
        }
        if (maxNonAlpha != 1 && maxNonAlpha < maxLength) {
            sb.append("s");
        }
        if (minAge > 0) {
            sb.append(", password minimum age " + minAge + " day");
        }
        if (minAge > 1) {
            sb.append("s");
        }
        if (maxAge > 0) {
            sb.append(", password maximum age " + maxAge + " day");
        }
        if (maxAge > 1) {
            sb.append("s");
        }
        if (maxHistory > 0) {
            sb.append(", cannot reuse previous " + maxHistory + " password");
        }
        if (maxHistory > 1) {
            sb.append("s");
        }
        if (this.isChangePwdBeforeFirstUse()) {
            sb.append(", password change is required before use");
        }
        return sb.append(")").append(" and with " + this.getSetting().toString()).toString();
    }

    /**
     * Returns true or throws. Both protectors are built from this policy before the keystore swaps
     * them, and a SimpleException is converted to SecureRandomException with only its message.
     */
    public boolean changePassword(final char[] oldPassword, final char[] newPassword) throws SecureRandomException, ConfigException, NamedException, NumberFormatException, ServiceException, CodedCryptoException, ItemException, WrappingException, ProcessingException, BiometricEnrollmentException, ValidationException, AuthenticationException2, InvalidStateException {
        SecureToken oldToken = null;
        SecureToken newToken = null;
        if (PasswordPolicy2.logger.isDebugEnabled()) {
            PasswordPolicy2.logger.debug("--> PolicyId=" + this.getPolicyId());
        }
        try {
            oldToken = ProtectorFactory.createProtector(this.context, this.accountName, this, oldPassword);
            newToken = ProtectorFactory.createProtector(this.context, this.accountName, this, newPassword);
            KeyStoreRegistry.openDefaultKeystore(this.context, this.accountName).changePolicyPassword(oldToken, newToken);
        }
        catch (SimpleException ex) {
            throw new SecureRandomException(ex.getMessage());
        }
        finally {
            if (oldToken != null) {
                oldToken.reset();
            }
            if (newToken != null) {
                newToken.reset();
            }
        }
        PasswordPolicy2.logger.info("Password changed");
        if (PasswordPolicy2.logger.isDebugEnabled()) {
            PasswordPolicy2.logger.debug("<-- true returned");
        }
        return true;
    }

    /**
     * Read on each call so hashPassword picks up the salt written in the constructor; it is null
     * until then.
     */
    private byte[] getPasswordSalt() {
        return (byte[])ParameterUtils.decodeValue(this.findAttribute("passwordSalt"));
    }

    /**
     * The salted hash from hashPassword, not the password chars; null when the policy was made
     * without a password.
     */
    public final byte[] getPassword() {
        return (byte[])ParameterUtils.decodeValue(this.findAttribute("password"));
    }

    /**
     * Stores the bytes as given, without hashing; pair it with hashPassword so the value stays
     * comparable to what the constructor writes.
     */
    public final void setPassword(final byte[] array) {
        this.mergeAttribute(ParameterUtils.createParameter("password", array));
    }

    static {
        logger = LoggerFactory.getLogger(PasswordPolicy2.class);
        // Charset.forName on UTF-8 always succeeds, since the platform must support it.
        UTF8 = Charset.forName("UTF-8");
    }
}
