/*
 * Marks an internal transfer as an IPayment that adds no members of its own.
 */
package com.landero.banking.mobile.interfaces;

public interface IPaymentInternalTransfer extends IPayment {
}
