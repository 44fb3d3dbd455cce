/*
 * Mutable settings for a time-based code: current clock, time step, start time, digit count,
 * checksum flag, truncation offset and MAC algorithm name, on top of AlgorithmParameters. Values
 * are stored as given, with no unit conversion or validation, so a zero time step or a start time
 * later than the clock is kept as set.
 */
package com.fennevio.ia.service.otp.parameters;

public class TOTPParameters extends AlgorithmParameters {
   /**
    * These fields are package-private, unlike those of the other parameter classes, so code in
    * this package can read and write them without the accessors.
    */
   long clock = 0L;
   long timeStep = 0L;
   long startTime = 0L;
   int codeDigits = 0;
   boolean useChecksum = false;
   int truncationOffset = 0;
   /**
    * Only the algorithm name is private; it is null until setMACAlgo is called.
    */
   private String algo = null;

   public long getClock() {
      return this.clock;
   }

   public int getCodeDigits() {
      return this.codeDigits;
   }

   public String getMACAlgo() {
      return this.algo;
   }

   public long getStartTime() {
      return this.startTime;
   }

   public long getTimeStep() {
      return this.timeStep;
   }

   public int getTruncationOffset() {
      return this.truncationOffset;
   }

   /**
    * The field name uses the lowercase "Checksum" spelling, while HOTPParameters spells it
    * isCheckSumUsed.
    */
   public boolean isChecksumUsed() {
      return this.useChecksum;
   }

   public void setClock(long clock) {
      this.clock = clock;
   }

   public void setCodeDigits(int codeDigits) {
      this.codeDigits = codeDigits;
   }

   public void setMACAlgo(String algo) {
      this.algo = algo;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public void setTimeStep(long timeStep) {
      this.timeStep = timeStep;
   }

   public void setTruncationOffset(int truncationOffset) {
      this.truncationOffset = truncationOffset;
   }

   public void setUseChecksum(boolean useChecksum) {
      this.useChecksum = useChecksum;
   }
}
