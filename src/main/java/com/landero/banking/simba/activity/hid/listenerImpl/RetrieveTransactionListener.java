/*
 * Routes each HidResult to a SignTransactionCallbackListener by its state: "error" goes to onError
 * with the result, "signed" goes to signedTransaction, and "ok" goes to retrieveTransaction with
 * the result. Other states are dropped, and so is every result when the listener is null.
 */
package com.landero.banking.simba.activity.hid.listenerImpl;

import com.landero.banking.simba.activity.hid.listener.CallbackListener;
import com.landero.banking.simba.activity.hid.listener.SignTransactionCallbackListener;
import com.landero.banking.simba.activity.hid.model.HidResult;

/**
 * HID: implementiran listener iz CallbackListener-a
 */
public class RetrieveTransactionListener implements CallbackListener {
    private SignTransactionCallbackListener listener;

    public RetrieveTransactionListener(SignTransactionCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(HidResult result) {
        // Comparing from the literal side lets a null state reach the else branch, where switching
        // on a null string throws NullPointerException.
        if("error".equals(result.getState())) {
            if(this.listener != null){
                this.listener.onError(result);
            }
        } else {
            switch (result.getState()) {
                case "signed":
                    if(this.listener != null){
                        this.listener.signedTransaction();
                    }
                    break;
                case "ok":
                    if(this.listener != null){
                        this.listener.retrieveTransaction(result);
                    }
                    break;
                case "error":
                    if(this.listener != null){
                        this.listener.onError(result);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
