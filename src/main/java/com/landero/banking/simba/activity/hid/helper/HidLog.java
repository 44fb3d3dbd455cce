package com.landero.banking.simba.activity.hid.helper;

import android.util.Log;

/**
 * Helper class for internal logging to assist with debugging.
 * Access the wrapper methods (e.g. i(), d(), v()) to reproduce log messages
 * in the default mode. If {@link #setLoggingEnabled(boolean) isLoggingEnabled}
 * is false, no log messages will be displayed.
 * The wrapper methods invoke the standard Android logging methods with
 * the given tag and message.
 */
public class HidLog {
    /**
     * One process-wide switch for every caller. It is on by default, and false silences all
     * wrappers.
     */
    private static boolean isLoggingEnabled = true;

    public static void setLoggingEnabled(boolean isLoggingEnabled) {
        HidLog.isLoggingEnabled = isLoggingEnabled;
    }

    /**
     * The throwable overloads take Error for e, i and v but Exception for d, so other Throwable
     * types need a different overload.
     */
    public static void e(String tag, String msg, Error th)
    {
        if( isLoggingEnabled )
        {
            Log.e(tag, msg, th);
        }
    }
    public static void e(String tag, String msg)
    {
        if( isLoggingEnabled )
        {
            Log.e(tag, msg);
        }
    }
    public static void i(String tag, String msg)
    {
        if( isLoggingEnabled )
        {
            Log.i(tag, msg);
        }
    }
    public static void i(String tag, String msg, Error th)
    {
        if( isLoggingEnabled )
        {
            Log.i(tag, msg, th);
        }
    }
    public static void v(String tag, String msg, Error th)
    {
        if( isLoggingEnabled )
        {
            Log.v(tag, msg, th);
        }
    }
    public static void v(String tag, String msg)
    {
        if( isLoggingEnabled )
        {
            Log.v(tag, msg);
        }
    }
    public static void d(String tag, String msg, Exception th)
    {
        if( isLoggingEnabled )
        {
            Log.d(tag, msg, th);
        }
    }
    public static void d(String tag, String msg)
    {
        if( isLoggingEnabled )
        {
            Log.d(tag, msg);
        }
    }
}
