/*
 * One card statement: a date set as text, read as a Date, and copyable through clone.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface ICardStatement {

    Date getDate();

    void setDate(String date);

    ICardStatement clone();
}
