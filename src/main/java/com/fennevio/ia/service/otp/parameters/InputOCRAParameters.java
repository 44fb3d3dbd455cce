/*
 * Per-call inputs for the challenge methods: a PIN and a session value held as strings, supplied
 * either through the two-argument constructor or through the setters.
 */
package com.fennevio.ia.service.otp.parameters;

public class InputOCRAParameters extends InputAlgorithmParameters
{
    private String pin = null;
    private String session = null;

    /**
     * Leaves both the PIN and the session null.
     */
    public InputOCRAParameters()
    {
    }

    public InputOCRAParameters( String pin, String session )
    {
        this.pin = pin;
        this.session = session;
    }

    public String getPin()
    {
        return this.pin;
    }

    public String getSession()
    {
        return this.session;
    }

    public void setPin( String pin )
    {
        this.pin = pin;
    }

    public void setSession( String session )
    {
        this.session = session;
    }
}
