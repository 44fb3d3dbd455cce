/*
 * Empty base type for the per-call inputs that the AsyncOTPGenerator compute methods accept;
 * subclasses add the fields.
 */
package com.fennevio.ia.service.otp.parameters;

public abstract class InputAlgorithmParameters
{
}
