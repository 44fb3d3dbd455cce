package com.fennevio.ia.text;

//----------------------------------------------------------------------------
/**
 * Indicates that a validation error occurred.
 * 
 */
//----------------------------------------------------------------------------

public final class ValidatorException extends Exception {

   /**
    * Constructs an exception.
    * 
    * @param message
    *           the error message.
    */
   // -------------------------------------------------------------------------
   public ValidatorException(final String message) {

      // Every caller shown passes fixed text, so messages never carry the validated input.
      super(message);
   }
}
