/*
 * Checks that ProtectorFactory builds a protector for each kind of policy the store holds, and
 * that a key wrapped by one protector is read back by another built for the same policy. setUp
 * registers the stub keystore provider and a fresh SecureRandom first. The test collects four
 * policies: the system one read by its id and three created in the store from device, password and
 * biometric-password drafts. One random 32-byte AES secret is stored under each policy and
 * compared byte for byte after reading.
 */
package com.fennevio.ia.cipher.wrap;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.Context;

import com.fennevio.ia.a.d.policy2.BioPasswordPolicy2;
import com.fennevio.ia.a.d.policy2.DevicePolicy2;
import com.fennevio.ia.a.d.policy2.NoLockPolicy2;
import com.fennevio.ia.a.d.policy2.PasswordPolicy2;
import com.fennevio.ia.a.d.policy2.SystemInternalPolicy;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.token.SecureToken;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtectorFactoryTest {

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        SecureRandomHolder.getInstance().setSecureRandom(new SecureRandom());
    }

    @Test
    public void eachProtectorWrapsAndUnwrapsAKey() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SecureStore store = KeyStoreRegistry.openDefaultKeystore(ctx, "store_wrap");
        // All three drafts use NoLockPolicy2; the two password drafts take the same password that
        // createProtector is given below.
        DevicePolicy2 device = new DevicePolicy2(null, null, new NoLockPolicy2());
        PasswordPolicy2 password = new PasswordPolicy2(ctx, "store_wrap", null, null, new NoLockPolicy2(), "Secret1!".toCharArray());
        BioPasswordPolicy2 bio = new BioPasswordPolicy2(ctx, "store_wrap", null, null, new NoLockPolicy2(), "Secret1!".toCharArray());
        // Only policies created or read through the store are passed on; the drafts themselves
        // never reach ProtectorFactory.
        Policy[] policies = {store.readPolicy(SystemInternalPolicy.SYSTEM_POLICY_ID), store.createPolicy(device.getName(), device.getSetting(), device.getAttributeArray()),
                store.createPolicy(password.getName(), password.getSetting(), password.getAttributeArray()),
                store.createPolicy(bio.getName(), bio.getSetting(), bio.getAttributeArray())};
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        for (Policy policy : policies) {
            // the store keeps the key as the protector wraps it and unwraps it with a protector built anew
            String name = "key" + policy.getPolicyId().getIdentifier();
            store.addKeyItem(name, null, new SecretKeySpec(secret, "AES"), ProtectorFactory.createProtector(ctx, "store_wrap", policy, "Secret1!".toCharArray()));
            SecureToken protector = ProtectorFactory.createProtector(ctx, "store_wrap", policy, "Secret1!".toCharArray());
            // The protector's class name is the assertion message, so a failure shows which
            // protector did not return the secret.
            assertArrayEquals(protector.getClass().getSimpleName(), secret, store.readKeyItems(new String[] {name}, protector)[0].getUsableKey().getEncoded());
        }
    }
}
