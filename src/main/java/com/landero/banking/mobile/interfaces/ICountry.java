/*
 * A country with its name, numeric ISO code and two-letter ISO code, all stored as Strings.
 */
package com.landero.banking.mobile.interfaces;

public interface ICountry {

    String getNumericISOCode();

    void setNumericISOCode(String numericISOCode);

    String getName();

    void setName(String name);

    String getCodeAlpha2ISO();

    void setCodeAlpha2ISO(String codeAlpha2ISO);
}
