/*
 * Descriptive contract shared by both generator kinds: identity and version strings plus the
 * AlgorithmParameters the generator reports.
 */
package com.fennevio.ia.service.otp;

import com.fennevio.ia.service.otp.parameters.AlgorithmParameters;

public abstract interface OTPGenerator
{
    public abstract AlgorithmParameters getAlgorithmParameters();

    public abstract String getName();

    public abstract String getStandardVersion();

    public abstract String getType();

    public abstract String getVersion();
}
