/*
 * Generator-level settings for the challenge-response algorithm: separate OCRASuite descriptions
 * for the client and server sides, plus current clock and counter values. Nothing here checks that
 * a clock or counter is set when a suite's hasTime or hasCounter flag is true.
 */
package com.fennevio.ia.service.otp.parameters;

public class OCRAParameters extends AlgorithmParameters {
   /**
    * The client and server suites are independent references; either may be null until set.
    */
   private OCRASuite clientOcraSuite;
   /**
    * Unlike the HOTP and TOTP classes, these fields have no explicit initialisers, so they default
    * to 0 or null.
    */
   private long clock;
   private long counter;
   private OCRASuite serverOcraSuite;

   public OCRASuite getClientOcraSuite() {
      return this.clientOcraSuite;
   }

   public long getClock() {
      return this.clock;
   }

   public long getCounter() {
      return this.counter;
   }

   public OCRASuite getServerOcraSuite() {
      return this.serverOcraSuite;
   }

   public void setClientOcraSuite(OCRASuite clientOcraSuite) {
      this.clientOcraSuite = clientOcraSuite;
   }

   public void setClock(long clock) {
      this.clock = clock;
   }

   public void setCounter(long counter) {
      this.counter = counter;
   }

   public void setServerOcraSuite(OCRASuite serverOcraSuite) {
      this.serverOcraSuite = serverOcraSuite;
   }
}
