package com.landero.banking.simba.activity.adapter.data;

import com.landero.banking.mobile.interfaces.IAccount;
import com.landero.banking.mobile.interfaces.ICard;

import java.util.Objects;

/**
 * Used for filter account. Only allowed types are shown.
 */
public class AccountTypeFilter {
	private final String[] mAccountType;

	/**
	 * A null array throws at once; an empty one allows no type.
	 */
	public AccountTypeFilter(String... accountType) {
		this.mAccountType = Objects.requireNonNull(accountType);
	}

	/**
	 * Is this account is one of allowed type. 
	 * 
	 * @param obj IAccount or ICard
	 * @return true if the type of the account or card is allowed
	 */
	public boolean isAllowed(Object obj) {
		// Anything other than IAccount or ICard, including null, is not allowed.
		if (obj != null) {
			if (obj instanceof IAccount) {
				return isTypeAllowed(((IAccount) obj).getType());
			}
			if (obj instanceof ICard) {
				return isTypeAllowed(((ICard) obj).getType());
			}
		}
		return false;
	}

	private boolean isTypeAllowed(String type) {
		for (String x : mAccountType) {
			// Exact, case-sensitive match; a null type never matches.
			if (x.equals(type)) {
				return true;
			}
		}
		return false;
	}

}
