/*
 * Gathers pending transactions reported through a run of callback results into a list, and hands
 * that list to a listener when the run finishes, showing a progress dialog in the meantime. The
 * state string of each HidResult picks the step: "started" begins a fresh list and shows progress,
 * and each "inprogress" result that carries transaction info adds one PENDING entry. "finished"
 * closes progress and delivers the list, and "error" reports a running error count. onResult is
 * synchronized, so results delivered from several threads update the list and the counter one at a
 * time.
 */
package com.landero.banking.simba.activity.hid.listenerImpl;

import android.app.Activity;

import com.landero.banking.simba.activity.hid.helper.HidLog;
import com.landero.banking.simba.activity.hid.listener.CallbackListener;
import com.landero.banking.simba.activity.hid.listener.RetrievePendingTransactionCallbackListener;
import com.landero.banking.simba.activity.hid.model.HidResult;
import com.landero.banking.simba.activity.hid.model.TxIdListData;
import com.landero.banking.simba.utils.ProgressDialogUtils;

import java.util.List;
import java.util.Vector;

public class RetrieveTransactionListListener implements CallbackListener {
    protected static final String STATUS_PENDING = "PENDING";
    /**
     * Null until the first "started" or "inprogress" result, so a "finished" that comes first
     * hands null to finish. "finished" does not clear the list, so entries added later without a
     * new "started" go into the list already delivered.
     */
    private List<TxIdListData> transactionList;
    private ProgressDialogUtils progressDialogUtils;
    private RetrievePendingTransactionCallbackListener listener;
    private Activity activity;

    /**
     * Counts errors since the last "finished"; "started" does not reset it, so two errors in a row
     * give onError(1) and then onError(2).
     */
    private int counterError = 0;

    public RetrieveTransactionListListener(Activity activity, ProgressDialogUtils progressDialogUtils, RetrievePendingTransactionCallbackListener listener) {
        this.activity = activity;
        this.progressDialogUtils = progressDialogUtils;
        this.listener = listener;
    }

    @Override
    public synchronized void onResult(HidResult result) {
        HidLog.e("TEST", " synchronized void onResult");
        switch (result.getState()) {
            case "started":
                HidLog.e("TEST", "ConstantsHID.STATE_STARTED");
                transactionList = new Vector<>();

                // runOnUiThread posts the dialog call to the UI thread, whichever thread delivers
                // the result.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialogUtils.showProgress();
                    }
                });
                break;

            case "finished":
                HidLog.e("TEST", "ConstantsHID.STATE_FINISHED-> pending transaction");
                counterError = 0;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialogUtils.closeProgress();
                    }
                });
                if (this.listener != null) {
                    this.listener.finish(transactionList);
                }
                break;

            case "inprogress":
                HidLog.e("TEST", "ConstantsHID.STATE_INPROGRESS");
                if (transactionList == null) {
                    HidLog.e("TEST", "transactionList == null");
                    transactionList = new Vector<>();
                }
                if (result.getTransactionInfo() != null) {
                    HidLog.e("TEST", "result.getTransactionID():" + result.getTransactionID());
                    HidLog.e("TEST", "result.getTransactionUID():" + result.getTransactionUID());
                    // The constructor takes (id, txid, status), so the transaction ID becomes id
                    // and the info's unique identifier becomes txid; the logged UID is not stored.
                    TxIdListData transactionData = new TxIdListData(result.getTransactionID(),
                            result.getTransactionInfo().getUniqueIdentifier(), STATUS_PENDING);
                    transactionList.add(transactionData);
                } else {
                    HidLog.e("TEST", "result.getTransactionInfo() in null");
                }
                break;

            case "error":
                HidLog.e("TEST", "ConstantsHID.STATE_ERROR");
                counterError++;
                if (this.listener != null) {
                    this.listener.onError(counterError);
                }
                break;

            default:
                HidLog.e("TEST", "default case");
                break;
        }
    }
}
