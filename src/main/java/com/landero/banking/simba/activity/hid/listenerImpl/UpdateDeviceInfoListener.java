/*
 * Receives the outcome of a device information update and only logs its state; the result is
 * otherwise unused.
 */
package com.landero.banking.simba.activity.hid.listenerImpl;

import com.landero.banking.simba.activity.hid.helper.HidLog;
import com.landero.banking.simba.activity.hid.listener.CallbackListener;
import com.landero.banking.simba.activity.hid.model.HidResult;

/**
 * HID: implementiran listener iz CallbackListener-a
 */

public class UpdateDeviceInfoListener implements CallbackListener {

    @Override
    public void onResult(HidResult result) {
        // String concatenation prints a null state as "null".
        HidLog.e("TEST", "UpdateDeviceInfoListener -" + result.getState());
    }
}
