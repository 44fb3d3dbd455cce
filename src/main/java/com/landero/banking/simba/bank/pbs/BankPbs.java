package com.landero.banking.simba.bank.pbs;

import com.landero.banking.mobile.interfaces.IBankIntegration;
import com.landero.banking.mobile.interfaces.ISessionManager;
import com.landero.banking.simba.bank.Bank;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class BankPbs extends Bank {

	@Inject
	public BankPbs(@Named("Pbs") IBankIntegration bankIntegration, ISessionManager sessionManager) {
		mBankName = "Pbs";
		mBankIntegration = bankIntegration;
		mSession = sessionManager.getSessionByBankId(mBankName);
	}
	
	@Override
	public String getBankGUIName() {
		return "Poštna banka";
	}
}
