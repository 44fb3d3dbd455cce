package com.fennevio.ia.text;

import java.util.List;

//-----------------------------------------------------------------------------
/**
 * Validates string inputs to prevent unauthorized inputs, missing inputs,
 * etc.
 * 
 * 
 */
//-----------------------------------------------------------------------------
public interface Validator {

   /**
    * Validates that the input is one of the accepted values.
    * 
    * @param input
    *           the input text.
    * @param acceptedValues
    *           requires validation of input against accepted list of values.
    * @return <tt>true</tt> if the input is valid.
    * @throws ValidatorException
    *            if input validation failed.
    */
   public boolean isInAllowedList(CharSequence input,
         List<CharSequence> acceptedValues) throws ValidatorException;

   /**
    * Validates input to ensure it is a valid integer.
    * 
    * @param input
    *           the input text.
    * @param min
    *           the minimum.
    * @param max
    *           the maximum.
    * @param acceptEmpty
    *           whether empty input is acceptable.
    * @return <tt>true</tt> if the input is valid.
    * @throws ValidatorException
    *            if input validation failed.
    */
   public boolean isValidInteger(CharSequence input, int min, int max,
         boolean acceptEmpty) throws ValidatorException;

   /**
    * Validates input to ensure it has a valid format
    * 
    * @param input
    *           the input to validate
    * @param dataType
    *           the data type for which to validate the input against.
    * @param min
    *           the minimum input length.
    * @param max
    *           the maximum input length.
    * @param acceptEmpty
    *           <code>true</code> if the input can be empty.
    * @return <code>true</code> if the input is valid.
    * @throws ValidatorException
    *            if an error occurs.
    */
   public boolean matchesPattern(CharSequence input, String dataType, int min,
         int max, boolean acceptEmpty) throws ValidatorException;
}
