package com.fennevio.ia.oidc.request;

/**
 * Error codes of the token endpoint beyond the standard OAuth ones.
 */
public enum ErrorCodeRegistry {
    // The error whose body carries a member of the same name with the detailed failure code.
    EXTENDED_FAILURE("extended_failure");

    private final String code;

    ErrorCodeRegistry(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
