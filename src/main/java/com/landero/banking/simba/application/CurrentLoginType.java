/*
 * Keeps the current login type as one static, mutable, process-wide string.
 */
package com.landero.banking.simba.application;

public class CurrentLoginType {

    public static String loginType;
}
