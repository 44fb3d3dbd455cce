/*
 * Passes text through unchanged while logging at debug level the lengths of the input and ignore
 * list, with -1 standing for null; filter does the logging and calls traceInput in between.
 */
package com.fennevio.ia.text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingFilter implements Filter2 {
    private static final Logger log = LoggerFactory.getLogger(LoggingFilter.class);

    /**
     * Logs the input length and a fixed success line; the second message is not wrapped in
     * isDebugEnabled, and filter discards the true result.
     */
    private static boolean traceInput(CharSequence input) {
        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("--> input = ").append(input != null ? input.length() : -1).append(" chars").toString());
        }
        log.debug("<-- returned true");
        return true;
    }

    @Override
    public final CharSequence filter(CharSequence input, char[] ignoreList) throws ValidatorException {
        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("--> input      = ").append(input != null ? input.length() : -1).append(" chars").toString());
            log.debug((new StringBuilder()).append("--> ignorelist = ").append(ignoreList != null ? ignoreList.length : -1).append(" chars").toString());
        }
        traceInput(input);
        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("<-- returned output ").append(input != null ? input.length() : -1).append(" chars").toString());
        }
        // The ignore list is only measured for logging, and the same input object is returned.
        return input;
    }
}
