/*
 * Checks that items written to a secure store survive a simulated app restart. restart() empties
 * the static map caches of KeyStoreRegistry, ProtectorFactory and PolicyManager by reflection, so
 * the next open and getDefaultProtector calls build their objects again. The test writes one data
 * item and one key item tagged KeyUsage=otp, restarts, then finds both by label and attribute and
 * reads back the same bytes.
 */
package com.fennevio.ia.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.token.SecureToken;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureStoreTest {

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        SecureRandomHolder.getInstance().setSecureRandom(new SecureRandom());
    }

    /** As after an app restart: the SDK's in-memory caches are gone, its files and the device keystore stay. */
    static void restart() throws Exception {
        // Only static fields whose declared type is a Map are cleared; other static fields and all
        // instance fields keep their values.
        for (Class<?> c : new Class<?>[] {KeyStoreRegistry.class, ProtectorFactory.class, PolicyManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType()) && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    // setAccessible lets private cache fields be read; clear() empties each map in
                    // place, so the field keeps the same map object.
                    f.setAccessible(true);
                    ((Map<?, ?>) f.get(null)).clear();
                }
            }
        }
    }

    @Test
    public void dataAndKeyItemsAreFoundAndReadAfterReopen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        SecureStore store = KeyStoreRegistry.openDefaultKeystore(ctx, "store_reopen");
        SecureToken protector = ProtectorFactory.getDefaultProtector(ctx, "store_reopen");
        store.addDataItem("PROPERTY_greeting", null, "hello".getBytes(StandardCharsets.UTF_8), protector);
        // The key item gets one attribute, KeyUsage=otp, which the listing after the restart
        // searches for.
        store.addKeyItem("otpKey", new Attribute2[] {new Attribute2("KeyUsage", "otp".toCharArray())}, new SecretKeySpec(secret, "AES"), protector);

        // The store and protector are fetched again after the caches are cleared, so the checks
        // below do not reuse the objects created above.
        restart();
        store = KeyStoreRegistry.openDefaultKeystore(ctx, "store_reopen");
        protector = ProtectorFactory.getDefaultProtector(ctx, "store_reopen");
        // Each lookup must find exactly one id; the reads then pass the same names used when
        // adding as item ids.
        assertEquals(1, store.listDataItemIdsByLabel("PROPERTY_greeting").length);
        assertEquals(1, store.listKeyItemIds(new Attribute2[] {new Attribute2("KeyUsage", "otp".toCharArray())}).length);
        assertEquals("hello", new String(store.readDataItems(new String[] {"PROPERTY_greeting"}, protector)[0].getData(), StandardCharsets.UTF_8));
        assertArrayEquals(secret, store.readKeyItems(new String[] {"otpKey"}, protector)[0].getUsableKey().getEncoded());
    }
}
