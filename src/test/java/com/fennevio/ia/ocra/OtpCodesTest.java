/*
 * Each test stores an OTP seed under its own keystore alias, with attributes that select the
 * algorithm and its inputs, wraps the stored item in a SecureKey and asks its default generator
 * for codes. store() builds the seed and the attribute list, and ocra() sends a challenge and an
 * optional PIN hash to an OCRA generator. Where a test asks twice with the same input, the
 * differing expected codes show that the stored counter moves on between calls.
 */
package com.fennevio.ia.ocra;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.container.impl.SecureKey;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.service.otp.AsyncOTPGenerator;
import com.fennevio.ia.service.otp.SyncOTPGenerator;
import com.fennevio.ia.service.otp.parameters.InputOCRAParameters;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.SecureRandomHolder;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * OTP keys stored as key derivation stores them, codes read through SecureKey's default generator
 * and checked against the test vectors of RFC 4226, 6238 and 6287.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtpCodesTest {

    /**
     * Seeds are prefixes of this ASCII string, so each seed byte is a character code.
     */
    private static final String KEY64 = "1234567890123456789012345678901234567890123456789012345678901234";
    // SHA-1 of the PIN "1234", as the P input of an OCRA suite takes it
    private static final String PIN_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    private Context context;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        SecureRandomHolder.getInstance().setSecureRandom(new SecureRandom());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Attributes come as alternating name and value arguments; the values passed here are Strings
     * or Longs.
     */
    private SecureKey store(String alias, int seedLength, Object... attributes) throws Exception {
        // For seedLength 20 the seed is the 20 bytes of 12345678901234567890; 32 and 64 take
        // longer prefixes, matching the digest sizes of SHA-256 and SHA-512 in the suites that use
        // them.
        byte[] seed = KEY64.substring(0, seedLength).getBytes(StandardCharsets.US_ASCII);
        // An odd trailing argument is dropped by the integer division, e.g. five arguments give
        // two attributes.
        Attribute2[] attrs = new Attribute2[attributes.length / 2];
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = ParameterUtils.createParameter((String) attributes[2 * i], attributes[2 * i + 1]);
        }
        // The seed is passed both as an AES key spec and as raw bytes, and the item is stored with
        // the label otp under the alias's default protector.
        KeyItem item = KeyStoreRegistry.openDefaultKeystore(context, alias).addKeyItemFromBytes("otp", attrs,
                new SecretKeySpec(seed, "AES"), seed, ProtectorFactory.getDefaultProtector(context, alias));
        // SecureKey finds the item again by its id in the store opened for the same alias.
        return new SecureKey(context, alias, item.getKeyItemId());
    }

    private static String ocra(SecureKey key, String question, String pin) throws Exception {
        // The null first argument and a null pin are accepted by the suites tested here; the
        // response chars become a String for comparison.
        return new String(((AsyncOTPGenerator) key.getDefaultOTPGenerator()).computeResponse(null, question.toCharArray(),
                new InputOCRAParameters(pin, null)));
    }

    @Test
    public void hotpCodesFollowTheStoredCounter() throws Exception {
        // Counter 0 starts the sequence at its first value; six digits are asked for, without
        // checksum.
        SecureKey key = store("hid_hotp", 20, "KeyOTPAlgo", "hotp", "Counter", 0L, "CodeDigits", 6L,
                "AddCheckSum", "false", "TrucationOffset", -1L);
        assertEquals("755224", new String(((SyncOTPGenerator) key.getDefaultOTPGenerator()).getOTP(null)));
        // The same call again yields a different code, so the generator kept the counter advanced
        // by the first call.
        assertEquals("287082", new String(((SyncOTPGenerator) key.getDefaultOTPGenerator()).getOTP(null)));
    }

    @Test
    public void totpCodeOfAGivenTime() throws Exception {
        // ClockSecs pins the clock, so the eight-digit code is the same on every run.
        SecureKey key = store("hid_totp", 20, "KeyOTPAlgo", "totp", "TimeStepX", 30L, "StartTimeT0", 0L,
                "CodeDigits", 8L, "AddCheckSum", "false", "TrucationOffset", -1L, "ClockSecs", 1111111109L);
        assertEquals("07081804", new String(((SyncOTPGenerator) key.getDefaultOTPGenerator()).getOTP(null)));
    }

    @Test
    public void ocraNumericChallenge() throws Exception {
        SecureKey key = store("hid_ocra_qn", 20, "KeyOTPAlgo", "ocra", "OCRASuiteServer", "OCRA-1:HOTP-SHA1-6:QN08", "Counter", 0L);
        assertEquals("243178", ocra(key, "11111111", null));
    }

    @Test
    public void ocraCounterAndPin() throws Exception {
        // The 32-byte seed goes with a SHA-256 suite whose inputs are the counter, an eight-digit
        // numeric question and a SHA-1 PIN hash.
        SecureKey key = store("hid_ocra_cp", 32, "KeyOTPAlgo", "ocra", "OCRASuiteServer", "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", "Counter", 0L);
        assertEquals("65347737", ocra(key, "12345678", PIN_SHA1));
        // Identical inputs give a new code because the suite's C input is the stored counter,
        // which moved after the first response.
        assertEquals("86775851", ocra(key, "12345678", PIN_SHA1));
    }

    @Test
    public void ocraTimeStep() throws Exception {
        // The clock is read in milliseconds: 0x132d0b6 minutes.
        SecureKey key = store("hid_ocra_t", 64, "KeyOTPAlgo", "ocra", "OCRASuiteServer", "OCRA-1:HOTP-SHA512-8:QN08-T1M", "Counter", 0L,
                "ClockSecs", 0x132d0b6L * 60000L);
        assertEquals("95209754", ocra(key, "00000000", null));
    }

    @Test
    public void ocraMutualAlphanumericChallenges() throws Exception {
        SecureKey key = store("hid_ocra_qa", 32, "KeyOTPAlgo", "ocra", "OCRASuiteServer", "OCRA-1:HOTP-SHA256-8:QA08", "Counter", 0L);
        // One generator answers both directions of the mutual challenge, with both
        // InputOCRAParameters arguments null.
        AsyncOTPGenerator generator = (AsyncOTPGenerator) key.getDefaultOTPGenerator();
        InputOCRAParameters none = new InputOCRAParameters(null, null);
        // Server and client responses take the same two challenges in the same order, yet each
        // gives a different code.
        assertEquals("28247970", new String(generator.computeServerResponse(null, "CLI22220".toCharArray(), "SRV11110".toCharArray(), none)));
        assertEquals("15510767", new String(generator.computeClientResponse(null, "CLI22220".toCharArray(), "SRV11110".toCharArray(), none)));
    }
}
