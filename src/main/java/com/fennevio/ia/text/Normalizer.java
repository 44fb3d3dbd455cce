package com.fennevio.ia.text;

//-----------------------------------------------------------------------------
/**
 * Normalizes raw input strings and returns their corresponding normalized
 * form.
 * 
 * 
 */
//-----------------------------------------------------------------------------
public interface Normalizer {
   /**
    * Normalizes an input.
    * 
    * @param raw
    *           the string to normalize.
    * @param singleLine
    *           determines if the text must be a single line of text.
    * @return the normalized string.
    * @throws ValidatorException
    *            if an error occurs.
    */
   public CharSequence normalize(CharSequence raw, boolean singleLine)
         throws ValidatorException;
}
