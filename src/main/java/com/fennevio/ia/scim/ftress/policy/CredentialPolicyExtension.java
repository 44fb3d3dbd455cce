/*
 * Holds the credential extension of an authenticator policy: a disable threshold and challenge
 * type as text, plus an array of valid credential policy names. AuthenticatorPolicy.setCredential
 * passes the SCHEMA URN to addSchema when one is attached. Setters store values unchecked, and the
 * array is kept by reference.
 */
package com.fennevio.ia.scim.ftress.policy;

public class CredentialPolicyExtension {
    String disableThreshold;
    String challengeType;
    String[] validCredentialPolicies;
    public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:policy:authenticator:Credential";

    public String[] getValidCredentialPolicies() {
        return this.validCredentialPolicies;
    }

    public void setValidCredentialPolicies(String[] validCredentialPolicies) {
        this.validCredentialPolicies = validCredentialPolicies;
    }

    public String getChallengeType() {
        return this.challengeType;
    }

    public void setChallengeType(String challengeType) {
        this.challengeType = challengeType;
    }

    public String getDisableThreshold() {
        return this.disableThreshold;
    }

    public void setDisableThreshold(String disableThreshold) {
        this.disableThreshold = disableThreshold;
    }
}
