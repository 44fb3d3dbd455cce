/*
 * Represents one bank the app can use: id, names, feature list and the IBankIntegration it works
 * through. It exposes the bank's accounts, cards, countries, branch offices, fast payments and UPN
 * purpose codes. login takes ILoginCredentials and returns ILoginResponseData, and logout ends the
 * session.
 */
package com.landero.banking.mobile.interfaces;

import com.landero.android.security.ILoginResponseData;

import java.util.List;

/**
 * Interface class representing bank
 */
public interface IBank {

    int getBankId();

    void setBankId(int bankId);

    String getBankName();

    void setBankName(String bankName);

    List<IFeature> getBankFeatures();

    void setBankFeatures(List<IFeature> bankFeatures);

    String getBankGUIName();

    IBankIntegration getBankIntegration();

    void setBankIntegration(IBankIntegration bankIntegration);

    IAccount getAcocuntById(String accountCode);

    List<IAccount> getAccounts();

    List<ICard> getCards();

    List<ICountry> getCountries();

    List<IBranchOffice> getBranchOffices();

    List<IPaymentTemplate> getFastPayments();

    List<IPaymentUpnPurposeCode> getUpnPurposeCodes();

    void hidMigration();

    ILoginResponseData login(ILoginCredentials loginData);

    void logout();
}
