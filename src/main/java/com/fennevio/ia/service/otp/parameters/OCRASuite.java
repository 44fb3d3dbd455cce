/*
 * Immutable description of one challenge-response suite: crypto function, output digit count,
 * whether counter, time, PIN and session inputs apply, and the allowed challenge length and
 * format. Instances come only from the nested Builder, whose fields start with defaults, are set
 * by chained calls and are copied by build(). toString returns the stored suite string as given,
 * and nothing checks that it agrees with the other fields.
 */
package com.fennevio.ia.service.otp.parameters;

public class OCRASuite
{
    /**
     * Single-letter challenge format codes. The Builder defaults to the numeric one.
     */
    public static final String CHALLENGE_FORMAT_ALPHANUM = "a";
    public static final String CHALLENGE_FORMAT_HEX = "h";
    public static final String CHALLENGE_FORMAT_NUMERIC = "n";
    /**
     * Every field is final and is set only by the private constructor, so a suite cannot change
     * after build().
     */
    private final String cryptoFunction;
    private final int codeDigits;
    private final boolean hasCounter;
    private final boolean hasTime;
    /**
     * Holds the Builder's value whether or not hasTime is true; it is 0 by default.
     */
    private final int timeStep;
    /**
     * The length bounds default to 0 and 8, and nothing enforces min <= max.
     */
    private final int minChallengeLength;
    private final int maxChallengeLength;
    private final String challengeFormat;
    private final boolean isPinRequired;
    /**
     * Null unless pinHashAlgo was set, even when isPinRequired is true.
     */
    private final String pinHashAlgo;
    private final boolean isSessionRequired;
    private final int sessionLength;
    private final String ocraSuiteString;

    /**
     * Parameters follow field order and are bound by position from build(). Both lists must stay
     * aligned, or values land in the wrong field.
     */
    private OCRASuite( String suiteCryptoFunction, int suiteCodeDigits, boolean suiteHasCounter, boolean suiteHasTime, int suiteTimeStep, int suiteMinChallengeLength, int suiteMaxChallengeLength, String suiteChallengeFormat, boolean suiteIsPinRequired, String suitePinHashAlgo, boolean suiteIsSessionRequired, int suiteSessionLength, String suiteOcraSuiteString )
    {
        this.cryptoFunction = suiteCryptoFunction;
        this.codeDigits = suiteCodeDigits;
        this.hasCounter = suiteHasCounter;
        this.hasTime = suiteHasTime;
        this.timeStep = suiteTimeStep;
        this.minChallengeLength = suiteMinChallengeLength;
        this.maxChallengeLength = suiteMaxChallengeLength;
        this.challengeFormat = suiteChallengeFormat;
        this.isPinRequired = suiteIsPinRequired;
        this.pinHashAlgo = suitePinHashAlgo;
        this.isSessionRequired = suiteIsSessionRequired;
        this.sessionLength = suiteSessionLength;
        this.ocraSuiteString = suiteOcraSuiteString;
    }

    public String getChallengeFormat()
    {
        return this.challengeFormat;
    }

    public int getCodeDigits()
    {
        return this.codeDigits;
    }

    public String getCryptoFunction()
    {
        return this.cryptoFunction;
    }

    public int getMaxChallengeLength()
    {
        return this.maxChallengeLength;
    }

    public int getMinChallengeLength()
    {
        return this.minChallengeLength;
    }

    public String getPinHashAlgo()
    {
        return this.pinHashAlgo;
    }

    public int getSessionLength()
    {
        return this.sessionLength;
    }

    public int getTimeStep()
    {
        return this.timeStep;
    }

    public boolean hasCounter()
    {
        return this.hasCounter;
    }

    public boolean hasTime()
    {
        return this.hasTime;
    }

    public boolean isPinRequired()
    {
        return this.isPinRequired;
    }

    public boolean isSessionRequired()
    {
        return this.isSessionRequired;
    }

    /**
     * Returns the string given to ocraSuiteString, not one rebuilt from the fields, so it is null
     * if that was never set.
     */
    public String toString()
    {
        return this.ocraSuiteString;
    }

    /**
     * Each setter stores its value and returns this, so calls may come in any order and one
     * Builder can produce several suites. For example, codeDigits(6).hasCounter(true).build()
     * yields 6 digits, counter on, time off, challenge length 0 to 8, numeric format, and a null
     * function and suite string.
     */
    public static class Builder
    {
        /**
         * A null function and 0 digits pass through build() unchanged; nothing rejects an unset
         * suite.
         */
        private String suiteCryptoFunction = null;
        private int suiteCodeDigits = 0;
        private boolean suiteHasCounter = false;
        private boolean suiteHasTime = false;
        private int suiteTimeStep = 0;
        private int suiteMinChallengeLength = 0;
        private int suiteMaxChallengeLength = 8;
        private String suiteChallengeFormat = OCRASuite.CHALLENGE_FORMAT_NUMERIC;
        private boolean suiteIsPinRequired = false;
        private String suitePinHashAlgo = null;
        private boolean suiteIsSessionRequired = false;
        private int suiteSessionLength = 0;
        private String suiteOcraSuiteString = null;

        /**
         * Stores the format without checking it against the three CHALLENGE_FORMAT codes.
         */
        public OCRASuite.Builder challengeFormat( String suiteChallengeFormat )
        {
            this.suiteChallengeFormat = suiteChallengeFormat;
            return this;
        }

        /**
         * Copies all thirteen fields positionally. The adjacent boolean pairs and the three
         * adjacent ints would still compile if swapped, so order mistakes surface only as wrong
         * values.
         */
        public OCRASuite build()
        {
            return new OCRASuite( this.suiteCryptoFunction, this.suiteCodeDigits, this.suiteHasCounter, this.suiteHasTime, this.suiteTimeStep, this.suiteMinChallengeLength, this.suiteMaxChallengeLength, this.suiteChallengeFormat, this.suiteIsPinRequired, this.suitePinHashAlgo, this.suiteIsSessionRequired, this.suiteSessionLength, this.suiteOcraSuiteString );
        }

        public OCRASuite.Builder codeDigits( int suiteCodeDigits )
        {
            this.suiteCodeDigits = suiteCodeDigits;
            return this;
        }

        public OCRASuite.Builder cryptoFunction( String suiteCryptoFunction )
        {
            this.suiteCryptoFunction = suiteCryptoFunction;
            return this;
        }

        public OCRASuite.Builder hasCounter( boolean suiteHasCounter )
        {
            this.suiteHasCounter = suiteHasCounter;
            return this;
        }

        public OCRASuite.Builder hasTime( boolean suiteHasTime )
        {
            this.suiteHasTime = suiteHasTime;
            return this;
        }

        public OCRASuite.Builder isPinRequired( boolean suiteIsPinRequired )
        {
            this.suiteIsPinRequired = suiteIsPinRequired;
            return this;
        }

        public OCRASuite.Builder isSessionRequired( boolean suiteIsSessionRequired )
        {
            this.suiteIsSessionRequired = suiteIsSessionRequired;
            return this;
        }

        /**
         * Not compared with minChallengeLength; a maximum below the minimum is kept as given.
         */
        public OCRASuite.Builder maxChallengeLength( int suiteMaxChallengeLength )
        {
            this.suiteMaxChallengeLength = suiteMaxChallengeLength;
            return this;
        }

        public OCRASuite.Builder minChallengeLength( int suiteMinChallengeLength )
        {
            this.suiteMinChallengeLength = suiteMinChallengeLength;
            return this;
        }

        public OCRASuite.Builder ocraSuiteString( String suiteOcraSuiteString )
        {
            this.suiteOcraSuiteString = suiteOcraSuiteString;
            return this;
        }

        public OCRASuite.Builder pinHashAlgo( String suitePinHashAlgo )
        {
            this.suitePinHashAlgo = suitePinHashAlgo;
            return this;
        }

        public OCRASuite.Builder sessionLength( int suiteSessionLength )
        {
            this.suiteSessionLength = suiteSessionLength;
            return this;
        }

        /**
         * Stored whether or not hasTime(true) was called.
         */
        public OCRASuite.Builder timeStep( int suiteTimeStep )
        {
            this.suiteTimeStep = suiteTimeStep;
            return this;
        }
    }
}
