package com.fennevio.ia.token;

/**
 * Returns a char array, which the caller can clear after use.
 */
public interface PinProvider {

    /**
     * Supplies the PIN for the given name.
     *
     * @param name the name the PIN is requested for
     * @return PIN
     */
    char[] lookupPin(String name);
}
