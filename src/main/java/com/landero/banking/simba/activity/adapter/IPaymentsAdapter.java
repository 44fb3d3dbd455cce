package com.landero.banking.simba.activity.adapter;

import com.landero.banking.mobile.interfaces.IPayment;

import java.util.List;

/**
 * Lets callers hand a new payment list to an adapter.
 */
public interface IPaymentsAdapter {
    /**
     * Set payments for adapter
     * @param payments List with payments
     */
    void setPayments(List<IPayment> payments);
}
