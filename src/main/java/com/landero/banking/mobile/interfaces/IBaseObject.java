/*
 * Flags whether an object is valid and holds a list of error message strings, both readable and
 * writable.
 */
package com.landero.banking.mobile.interfaces;

import java.util.List;

public interface IBaseObject {

    public boolean getIsValid();
    public void setIsValid(boolean isValid);
    public List<String> getErrorMessage();
    public void setErrorMessage(List<String> errorMessage);
}
