/*
 * Checks that a password policy with a counter lock of three counts wrong passwords down and then
 * locks. setUp registers the stub keystore provider and puts a SecureRandom into the SDK's holder
 * before any store is opened. The test builds a draft PasswordPolicy2, has the store create the
 * real policy from it, then drives that policy only through attempt(), which turns storePassword's
 * outcome into a number.
 */
package com.fennevio.ia.a.d.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.store.SecureRandomHolder;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.security.SecureRandom;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordPolicy2Test {

    /**
     * Runs before each test; Security.addProvider leaves an already installed provider of the same
     * name in place.
     */
    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        SecureRandomHolder.getInstance().setSecureRandom(new SecureRandom());
    }

    /** The remaining attempts the policy reports for a wrong password, or -1 when it is accepted. */
    private static int attempt(PasswordPolicy2 policy, String password) throws Exception {
        try {
            policy.storePassword(password.toCharArray());
            return -1;
        } catch (CodedCryptoException e) {
            return e.getCode();
        }
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheLock() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SecureStore store = KeyStoreRegistry.openDefaultKeystore(ctx, "store_lock");
        // The draft only carries the name, setting and attributes; the policy under test is the
        // one the store creates from them on the next line.
        PasswordPolicy2 draft = new PasswordPolicy2(ctx, "store_lock", null, null, new CounterLockPolicy2(3), "Secret1!".toCharArray());
        PasswordPolicy2 policy = (PasswordPolicy2) store.createPolicy(draft.getName(), draft.getSetting(), draft.getAttributeArray());

        // Trace with a limit of 3: the right password gives -1, a wrong one 2, and the following
        // right one resets the count, so the next three wrong ones give 2, 1 and 0.
        assertEquals(-1, attempt(policy, "Secret1!"));
        assertEquals(2, attempt(policy, "Wrong1!"));
        assertEquals(-1, attempt(policy, "Secret1!"));
        assertEquals(2, attempt(policy, "Wrong1!"));
        assertEquals(1, attempt(policy, "Wrong2!"));
        assertEquals(0, attempt(policy, "Wrong3!"));
        // With no attempts left even the right password is refused, with the lock message instead
        // of a remaining count.
        try {
            policy.storePassword("Secret1!".toCharArray());
            fail("a locked policy accepted its password");
        } catch (CodedCryptoException e) {
            assertEquals("Access to key is locked", e.getMessage());
        }
    }
}
