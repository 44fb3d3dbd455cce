package com.fennevio.ia.text;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//-----------------------------------------------------------------------------
/**
 * The default normalizer. It runs the input through its filters and removes
 * leading and trailing whitespace.
 * 
 */
// ----------------------------------------------------------------------------
public class DefaultNormalizer implements Normalizer {

   static private final Logger log = LoggerFactory
         .getLogger(DefaultNormalizer.class);

   /**
    * Filters run in insertion order, and each one gets the previous filter's output.
    */
   private Vector<Filter2> filters = new Vector<Filter2>();
   /**
    * Empty, so every filter gets no chars to leave alone.
    */
   private char[] ignoreList = new char[0];

   /** Constructs a default normalizer. */
   public DefaultNormalizer() {
      log.debug("-->");
      this.filters.add(new LoggingFilter());
      log.debug("--<");
   }

   // ------------------------------------------------------------------------
   /**
    * Finds the first non-whitespace character from the input data.
    * 
    * @param data
    *           the data to search.
    * @param findTrailing
    *           <code>true</code> if the last non-whitespace is required.
    * @return the index position of the data or -1 if no non-whitespace
    *         characters was found.
    */
   // ------------------------------------------------------------------------
   private static int findNonWhitespace(final CharSequence data,
         final boolean findTrailing) {

      // If zilch, then bail.
      if(data == null || data.length() == 0) {
         return -1;
      }

      // Setup the initial index and the end boundary. If walking forward, start
      // at the beginning. If walking backwards, start at the end.
      final int offset = 0;
      // Forward scans run from 0 up to length. Backward scans run from length-1 down to the
      // sentinel -1. For "  ab " the forward scan gives 2 and the backward scan gives 3.
      final int increment = (findTrailing ? -1 : 1);
      final int start = (findTrailing ? data.length() - 1 : offset);
      final int end = (findTrailing ? offset - 1 : data.length());

      // Walk the data and find the first non-whitespace character.
      for(int i = start; i != end; i += increment) {
         if(!Character.isWhitespace(data.charAt(i))) {
            return i;
         }
      }

      // If we made it here, then there's no non-whitespace character.
      return -1;
   }

   // ------------------------------------------------------------------------
   /**
    * Applies the list of filters to the given data.
    * 
    * @param data
    *           the data to filter.
    * @return the filtered data.
    */
   // ------------------------------------------------------------------------
   private CharSequence applyFilters(CharSequence data, char[] ignorelist)
         throws ValidatorException {
      if(log.isDebugEnabled()) {
         log.debug("--> input      = " + ((data != null) ? data.length() : -1)
               + " chars");
         log.debug("--> ignorelist = "
               + ((ignorelist != null) ? ignorelist.length : -1) + " chars");
      }

      // go through each filter and filter the data
      for(int i = 0; i < this.filters.size(); i++) {
         final Filter2 filter = this.filters.get(i);
         // An exception from any filter stops the chain and propagates.
         data = filter.filter(data, ignorelist);
      }

      log.debug("<-- returned output " + ((data != null) ? data.length() : -1)
            + " chars");

      return data;
   }

   // ------------------------------------------------------------------------
   /**
    * @see com.fennevio.ia.text.Normalizer#normalize(java.lang.CharSequence,
    *      boolean)
    */
   // ------------------------------------------------------------------------
   @Override
   public final CharSequence normalize(CharSequence input, boolean singleLine)
         throws ValidatorException {

      if(log.isDebugEnabled()) {
         log.debug("--> input = " + ((input != null) ? input.length() : -1)
               + " chars");
         log.debug("--> strict = " + (true));
      }

      // Apply filtering to the input.
      input = this.applyFilters(input, this.ignoreList);

      // Chop off leading and trailing whitespace. This must be done after
      // filtering, whatever singleLine says.

      // Find the beginning and ending non-whitespace characters.
      final int begin = DefaultNormalizer.findNonWhitespace(input, false);
      // Both indexes are -1 only for null, empty or all-whitespace data, and begin is -1 only
      // then.
      final int end = DefaultNormalizer.findNonWhitespace(input, true);

      // Extract the substring without leading and trailing whitespace.
      if(end >= begin && begin != -1) {
         // end is inclusive, hence end + 1: "  ab " becomes subSequence(2, 4), which is "ab". The
         // result keeps the type of the filtered data.
         input = input.subSequence(begin, end + 1);
      } else if(end == begin && begin == -1) {
         // Null or all-whitespace data becomes an empty String, never null.
         input = "";
      }

      // Return the input data.
      log.debug("<-- returned output " + ((input != null) ? input.length() : -1)
            + " chars");
      return input;
   }
}
