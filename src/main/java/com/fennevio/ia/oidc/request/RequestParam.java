package com.fennevio.ia.oidc.request;

/**
 * One extra form field of a token request.
 */
public class RequestParam {

    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
