package com.fennevio.ia.service.transaction;

/**
 * Criteria for Device.searchTransactionHistory.
 */
public interface TransactionFilter {
}
