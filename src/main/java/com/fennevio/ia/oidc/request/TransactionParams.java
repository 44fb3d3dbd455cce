package com.fennevio.ia.oidc.request;

/**
 * Transaction fields of a token request.
 */
public class TransactionParams {

    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
