/*
 * Groups the holder's name, address, post code, city, country and phone with the bank's name,
 * city, address, BIC code and a settlement account. IBankIntegration.getAccountShareData returns
 * it. Every field is a plain String with a matching getter and setter, so the interface itself
 * checks no format.
 */
package com.landero.banking.mobile.interfaces;

public interface IAccountShareData {

    String getFirstName();

    String getLastName();

    String getAddress();

    String getPostCode();

    String getCity();

    String getCountry();

    String getPhoneNumber();

    String getBankName();

    String getBankCity();

    String getBankAddress();

    String getBicCode();

    String getSettlementAccount();

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setAddress(String address);

    void setPostCode(String postCode);

    void setCity(String city);

    void setCountry(String country);

    void setPhoneNumber(String phoneNumber);

    void setBankName(String bankName);

    void setBankCity(String bankCity);

    void setBankAddress(String bankAddress);

    void setBicCode(String bicCode);

    void setSettlementAccount(String settlementAccount);
}
