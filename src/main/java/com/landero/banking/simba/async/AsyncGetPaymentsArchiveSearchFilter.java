/*
 * Runs a filtered payments archive search in the background. The constructor captures a page
 * number and eight filter strings, and doInBackground forwards them unchanged, in the same order,
 * to the app field of AsyncTaskEx.
 */
package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.mobile.interfaces.IPaymentArchiveSearch;
import com.landero.banking.simba.classes.AsyncCallback;

public class AsyncGetPaymentsArchiveSearchFilter extends AsyncTaskEx<Void, Void, IPaymentArchiveSearch> {
    private int page;

    private String amountFrom;

    private String amountTo;

    private String dateFrom;

    private String dateTo;

    private String recipient;

    private String purpose;

    private String creditAccount;

    private String debitAccount;

    public AsyncGetPaymentsArchiveSearchFilter(AsyncCallback<IPaymentArchiveSearch> mCallback, Context mcontext, int page, String amountFrom, String amountTo, String dateFrom, String dateTo, String recipient, String purpose, String creditAccount, String debitAccount) {
        super(mCallback, mcontext);

        this.page = page;
        this.amountFrom = amountFrom;
        this.amountTo = amountTo;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.recipient = recipient;
        this.purpose = purpose;
        this.creditAccount = creditAccount;
        this.debitAccount = debitAccount;
    }

    @Override
    protected IPaymentArchiveSearch doInBackground(Void... params) {
        // The argument order must match getPaymentsArchiveSearchFilter; swapping two of the String
        // filters, such as creditAccount and debitAccount, still compiles but sends the wrong
        // filter.
        return app.getPaymentsArchiveSearchFilter(page, amountFrom, amountTo, dateFrom, dateTo, recipient, purpose, creditAccount, debitAccount);
    }
}
