package com.fennevio.ia.text;

//----------------------------------------------------------------------------
/**
 * 
 * A data filtering interface.
 * 
 *
 */
//----------------------------------------------------------------------------
public interface Filter2 {
   /**
    * Filters text from the given data.
    * 
    * @param data
    *           the data to filter.
    * @param ignorelist
    *           a list of characters to not filter.
    * @return the filtered data.
    * @throws ValidatorException
    *            if the data fails to filter.
    */
   public CharSequence filter(CharSequence data, char[] ignorelist)
         throws ValidatorException;
}
