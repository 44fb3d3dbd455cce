/*
 * Mutable settings for a counter-based code: counter, digit count, checksum flag, truncation
 * offset and MAC algorithm name, on top of the version and modes from AlgorithmParameters. No
 * setter validates its input, so a zero digit count or a negative counter is stored as given.
 */
package com.fennevio.ia.service.otp.parameters;

public class HOTPParameters extends AlgorithmParameters
{
    private long counter = 0L;
    private int codeDigits = 0;
    private boolean useCheckSum = false;
    private int truncationOffset = 0;
    /**
     * Null until setMACAlgo is called; no default algorithm is chosen here.
     */
    private String algo = null;

    public int getCodeDigits()
    {
        return this.codeDigits;
    }

    public long getCounter()
    {
        return this.counter;
    }

    public String getMACAlgo()
    {
        return this.algo;
    }

    /**
     * The plural getter and setter names both act on the single int field.
     */
    public int getTruncationOffsets()
    {
        return this.truncationOffset;
    }

    public boolean isCheckSumUsed()
    {
        return this.useCheckSum;
    }

    public void setCodeDigits( int codeDigits )
    {
        this.codeDigits = codeDigits;
    }

    public void setCounter( long counter )
    {
        this.counter = counter;
    }

    public void setMACAlgo( String algo )
    {
        this.algo = algo;
    }

    public void setTruncationOffsets( int truncationOffset )
    {
        this.truncationOffset = truncationOffset;
    }

    /**
     * Setter for the checksum flag, despite lacking the set prefix that
     * TOTPParameters.setUseChecksum has.
     */
    public void useCheckSum( boolean useCheckSum )
    {
        this.useCheckSum = useCheckSum;
    }
}
