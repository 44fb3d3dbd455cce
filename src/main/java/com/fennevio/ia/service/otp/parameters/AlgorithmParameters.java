/*
 * Base settings every generator's parameters share: a standard version number and the set of
 * supported mode strings.
 */
package com.fennevio.ia.service.otp.parameters;

import java.util.HashSet;
import java.util.Set;

public abstract class AlgorithmParameters
{
    private int standardVersion = 0;
    /**
     * Starts as an empty mutable set. getModes hands out this same set, so adding to it changes
     * this object, and setModes replaces it outright, null included.
     */
    private Set<String> authModes = new HashSet();

    public Set<String> getModes()
    {
        return this.authModes;
    }

    public int getStandardVersion()
    {
        return this.standardVersion;
    }

    public void setModes( Set<String> authModes )
    {
        this.authModes = authModes;
    }

    public void setStandardVersion( int standardVersion )
    {
        this.standardVersion = standardVersion;
    }
}
