package com.fennevio.ia.text;

import java.io.Serializable;
import java.util.Arrays;

//-----------------------------------------------------------------------------
/**
 * A secure string class. This class is similar to <code>char[]</code>, except this class implements the CharSequence interface.
 * This class is mutable.
 */
//-----------------------------------------------------------------------------

public class b implements Serializable, CharSequence, Comparable {

   /**
    * Orders by length first, so any shorter value sorts before any longer one whatever its content
    * ("z" before "aa"). Only values of equal length are compared char by char. A null argument
    * yields this length, and a non-b argument throws ClassCastException.
    */
   @Override
   public int compareTo(Object obj) {
      b other = (b) obj;
      if(obj == null) {
         return chars.length;
      }
      if(chars.length != other.length()) {
         return (chars.length - other.length());
      }
      if(Arrays.equals(chars, other.chars)) {
         return 0;
      }
      for(int i = 0; i < chars.length; i++) {
         if(chars[i] > other.chars[i]) {
            return 1;
         } else if(chars[i] < other.chars[i]) {
            return -1;
         }
      }
      return -1;
   }

   /**
    * Never null: every constructor leaves a non-null array, so length(), wipe() and equals() need
    * no null check.
    */
   private char[] chars = new char[0];

   // ------------------------------------------------------------------------
   /**
    * Default constructor.
    */
   // ------------------------------------------------------------------------
   public b() {

      // Do nothing
   }

   // ------------------------------------------------------------------------
   /**
    * Constructor that accepts input data.
    * 
    * @param chars
    *            the characters forming this data.
    */
   // ------------------------------------------------------------------------
   public b(final char[] chars) {

      // If there is nothing, then bail.
      if(chars == null) {
         // Null becomes an empty value. Otherwise the caller's array is copied, so wipe() never
         // clears the caller's array.
         this.chars = new char[0];
         return;
      }

      // Allocate the underlying storage. Only the data can be changed, not
      // the size.
      this.chars = Arrays.copyOf(chars, chars.length);
   }

   // ------------------------------------------------------------------------
   /** Wipes out the memory of this crypto data. */
   // ------------------------------------------------------------------------
   public final void wipe() {

      // Zero out this memory.
      Arrays.fill(this.chars, '\0');
   }

   // ------------------------------------------------------------------------
   /** @return an internal reference to the data. */
   // ------------------------------------------------------------------------
   public final char[] getChars() {

      // This is the live array, not a copy: writes through it change this value, and wipe() clears
      // what the caller holds.
      return this.chars;
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.CharSequence#charAt(int)
    */
   // ------------------------------------------------------------------------
   @Override
   public char charAt(final int index) {

      // An index out of range throws ArrayIndexOutOfBoundsException, which is an
      // IndexOutOfBoundsException.
      return this.chars[index];
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   // ------------------------------------------------------------------------
   @Override
   public boolean equals(final Object obj) {

      if(this == obj) {
         return true;
      }
      if(obj instanceof b) {
         // Equal only to another b with the same chars; a String with the same text is never
         // equal.
         return Arrays.equals(this.chars, ((b) obj).chars);
      }
      return false;
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.Object#hashCode()
    */
   // ------------------------------------------------------------------------
   @Override
   public int hashCode() {

      // Matches equals(), but the hash changes if the chars are changed or wiped after the value
      // is put in a hash-based collection.
      return Arrays.hashCode(this.chars);
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.CharSequence#length()
    */
   // ------------------------------------------------------------------------
   @Override
   public int length() {

      return this.chars.length;
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.CharSequence#subSequence(int, int)
    */
   // ------------------------------------------------------------------------
   @Override
   public CharSequence subSequence(final int start, final int end) {

      char[] chars = null;
      chars = Arrays.copyOfRange(this.chars, start, end);
      final b temp = new b(chars);
      // The constructor made its own copy, so this temporary is zeroed and only the returned value
      // holds the chars.
      Arrays.fill(chars, '\0');
      return temp;
   }

   // ------------------------------------------------------------------------
   /**
    * @see java.lang.Object#toString()
    */
   // ------------------------------------------------------------------------
   @Override
   public String toString() {

      // A fixed label keeps the contents out of logs and string concatenation.
      final String s = "SecureString";
      return s;
   }
}
