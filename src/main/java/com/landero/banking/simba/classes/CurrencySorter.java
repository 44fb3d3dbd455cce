package com.landero.banking.simba.classes;

import com.landero.banking.mobile.interfaces.IAccountDetails;

import java.util.Comparator;

/**
 * Sorts account details by currency: the home currency (EUR, the one Balance expands into booking balance,
 * reservations and limit) first, the others alphabetically; details without a currency come last.
 */
public class CurrencySorter implements Comparator<IAccountDetails> {

	@Override
	public int compare(IAccountDetails lhs, IAccountDetails rhs) {
		String c1 = lhs.getCurrency(), c2 = rhs.getCurrency();
		if (c1 == null || c2 == null) {
			return c1 == null ? (c2 == null ? 0 : 1) : -1;
		}
		return ("EUR".equals(c1) ? "" : c1).compareTo("EUR".equals(c2) ? "" : c2);
	}
}
