package com.landero.banking.simba.classes;

import com.landero.banking.mobile.interfaces.IAccountDetails;

import java.util.Comparator;

/**
 * Sorts account details by currency code, alphabetically; details without a currency come last.
 */
public class CurrencySorter implements Comparator<IAccountDetails> {

	@Override
	public int compare(IAccountDetails lhs, IAccountDetails rhs) {
		String c1 = lhs.getCurrency(), c2 = rhs.getCurrency();
		if (c1 == null || c2 == null) {
			return c1 == null ? (c2 == null ? 0 : 1) : -1;
		}
		return c1.compareTo(c2);
	}
}
