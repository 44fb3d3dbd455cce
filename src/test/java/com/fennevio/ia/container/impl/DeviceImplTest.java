/*
 * Checks a device freshly obtained from DeviceFactory: it holds no containers, and asking it for
 * transaction info throws. setUp registers the stub keystore provider and random source, then
 * builds the device with both optional arguments null.
 */
package com.fennevio.ia.container.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.TransactionContainerInvalidException;
import com.fennevio.ia.service.manager.DeviceFactory;
import com.fennevio.ia.service.transaction.Device;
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
public class DeviceImplTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        SecureRandomHolder.getInstance().setSecureRandom(new SecureRandom());
        device = DeviceFactory.getDevice(RuntimeEnvironment.getApplication(), null, null);
    }

    @Test
    public void newDeviceHasNoContainers() throws Exception {
        // Searching with an empty Parameter array must return an array of length zero, not null.
        assertEquals(0, device.findContainers(new Parameter[0]).length);
    }

    @Test(expected = TransactionContainerInvalidException.class)
    public void transactionFindsNoContainerOnANewDevice() throws Exception {
        // The test passes only if this call throws TransactionContainerInvalidException; no
        // container was created on the device before it.
        device.retrieveTransactionInfo("eyJhbGciOiJkaXIiLCJlbmMiOiJBMjU2R0NNIn0..iv.text.tag".toCharArray());
    }
}
