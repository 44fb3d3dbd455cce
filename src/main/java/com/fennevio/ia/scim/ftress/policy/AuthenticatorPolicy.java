/*
 * Models an authenticator policy resource, built with the policy URN and holding its settings as
 * strings or string arrays, two Attribute references and three optional extension objects. Most
 * members are plain get/set pairs with no checks, so null, empty or non-numeric text is stored
 * exactly as given. The only methods with logic are the three extension setters. Each stores its
 * extension and then calls the inherited addSchema or removeSchema with that extension's URN,
 * depending on whether the value is null. Nothing in the class reads its own values beyond
 * returning them.
 */
package com.fennevio.ia.scim.ftress.policy;

import com.fennevio.ia.scim.resources.Attribute;
import com.fennevio.ia.scim.resources.Resource;

/**
 * The superclass constructor receives the policy URN, which is the same text as SCHEMA below.
 */
public class AuthenticatorPolicy extends Resource {
    private String adapterCode;
    private String adapterCodeParameters;
    private String managerAdapterCode;
    private String managerAdapterCodeParameters;
    /**
     * Kept as text like the other counts, thresholds and periods in this class. Nothing here
     * parses or range-checks it, so "5", "" and null are all accepted.
     */
    private String numberOfSeeds;
    private String failureDisplay;
    private String allowExpiredReset;
    private String onlyIndirect;
    private String challengeDisableThreshold;
    private String defaultExpiryThreshold;
    private String challengeTimeoutPeriod;
    private String defaultValidDaysAdd;
    private String defaultValidDaysEdit;
    private String notes;
    private String requiredAuthentication;
    private String sessionTimeout;
    private String sessionValidPeriod;
    /**
     * Returned and replaced as a whole array; no element is examined here.
     */
    private String[] validChannelCodes;

    public String getAdapterCode() {
        return this.adapterCode;
    }

    public void setAdapterCode(String adapterCode) {
        this.adapterCode = adapterCode;
    }

    public String getAdapterCodeParameters() {
        return this.adapterCodeParameters;
    }

    public void setAdapterCodeParameters(String adapterCodeParameters) {
        this.adapterCodeParameters = adapterCodeParameters;
    }

    public String getManagerAdapterCode() {
        return this.managerAdapterCode;
    }

    public void setManagerAdapterCode(String managerAdapterCode) {
        this.managerAdapterCode = managerAdapterCode;
    }

    public String getManagerAdapterCodeParameters() {
        return this.managerAdapterCodeParameters;
    }

    public void setManagerAdapterCodeParameters(String managerAdapterCodeParameters) {
        this.managerAdapterCodeParameters = managerAdapterCodeParameters;
    }

    public String getNumberOfSeeds() {
        return this.numberOfSeeds;
    }

    public void setNumberOfSeeds(String numberOfSeeds) {
        this.numberOfSeeds = numberOfSeeds;
    }

    public String getAllowExpiredReset() {
        return this.allowExpiredReset;
    }

    public void setAllowExpiredReset(String allowExpiredReset) {
        this.allowExpiredReset = allowExpiredReset;
    }

    public String getChallengeDisableThreshold() {
        return this.challengeDisableThreshold;
    }

    public void setChallengeDisableThreshold(String challengeDisableThreshold) {
        this.challengeDisableThreshold = challengeDisableThreshold;
    }

    public String getDefaultExpiryThreshold() {
        return this.defaultExpiryThreshold;
    }

    public void setDefaultExpiryThreshold(String defaultExpiryThreshold) {
        this.defaultExpiryThreshold = defaultExpiryThreshold;
    }

    public String getChallengeTimeoutPeriod() {
        return this.challengeTimeoutPeriod;
    }

    public void setChallengeTimeoutPeriod(String challengeTimeoutPeriod) {
        this.challengeTimeoutPeriod = challengeTimeoutPeriod;
    }

    public String getDefaultValidDaysAdd() {
        return this.defaultValidDaysAdd;
    }

    public void setDefaultValidDaysAdd(String defaultValidDaysAdd) {
        this.defaultValidDaysAdd = defaultValidDaysAdd;
    }

    public String getDefaultValidDaysEdit() {
        return this.defaultValidDaysEdit;
    }

    public void setDefaultValidDaysEdit(String defaultValidDaysEdit) {
        this.defaultValidDaysEdit = defaultValidDaysEdit;
    }

    /**
     * Both references are Attribute values rather than nested AuthenticatorPolicy objects. They
     * are stored and returned as given and never resolved in this class.
     */
    private Attribute baseAuthenticatorPolicy;
    private Attribute directAuthenticatorPolicy;
    private String name;

    public Attribute getBaseAuthenticatorPolicy() {
        return this.baseAuthenticatorPolicy;
    }

    public void setBaseAuthenticatorPolicy(Attribute baseAuthenticatorPolicy) {
        this.baseAuthenticatorPolicy = baseAuthenticatorPolicy;
    }

    public Attribute getDirectAuthenticatorPolicy() {
        return this.directAuthenticatorPolicy;
    }

    public void setDirectAuthenticatorPolicy(Attribute directAuthenticatorPolicy) {
        this.directAuthenticatorPolicy = directAuthenticatorPolicy;
    }

    public String getFailureDisplay() {
        return this.failureDisplay;
    }

    public void setFailureDisplay(String failureDisplay) {
        this.failureDisplay = failureDisplay;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRequiredAuthentication() {
        return this.requiredAuthentication;
    }

    public void setRequiredAuthentication(String requiredAuthentication) {
        this.requiredAuthentication = requiredAuthentication;
    }

    public String getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(String sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getSessionValidPeriod() {
        return this.sessionValidPeriod;
    }

    public void setSessionValidPeriod(String sessionValidPeriod) {
        this.sessionValidPeriod = sessionValidPeriod;
    }

    public String[] getValidChannelCodes() {
        return this.validChannelCodes;
    }

    /**
     * Stores the caller's array itself, not a copy. Later writes to that array, or to the one
     * getValidChannelCodes returns, therefore change this policy.
     */
    public void setValidChannelCodes(String[] validChannelCodes) {
        this.validChannelCodes = validChannelCodes;
    }

    public String getOnlyIndirect() {
        return this.onlyIndirect;
    }

    public void setOnlyIndirect(String onlyIndirect) {
        this.onlyIndirect = onlyIndirect;
    }

    /**
     * Passes the same URN as SCHEMA to the superclass, so keep the two strings equal if either
     * changes.
     */
    public AuthenticatorPolicy() {
        super("urn:hid:scim:api:idp:2.0:policy:Authenticator");
    }

    /**
     * The resource's base URN, distinct from the three authenticator extension URNs used by the
     * setters below.
     */
    public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:policy:Authenticator";
    /**
     * Each extension starts null, and its URN reaches addSchema only once its setter receives a
     * non-null value.
     */
    private PasswordPolicyExtension password;
    private SecurityQuestionPolicyExtension securityQuestion;
    private CredentialPolicyExtension credential;

    public PasswordPolicyExtension getPassword() {
        return this.password;
    }

    // Each extension setter keeps the matching extension schema registered only while the extension is set.
    public void setPassword(PasswordPolicyExtension password) {
        // The field is assigned before the schema call. Example: setPassword(x) followed by
        // setPassword(null) calls addSchema and then removeSchema with the Password URN, leaving
        // the field null.
        this.password = password;
        if (password != null) {
            // This literal equals PasswordPolicyExtension.SCHEMA, and the two must match for the
            // registered URN to name this extension.
            addSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:Password");
        } else {
            removeSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:Password");
        }
    }

    public SecurityQuestionPolicyExtension getSecurityQuestion() {
        return this.securityQuestion;
    }

    /**
     * Follows the same store-then-add-or-remove pattern as setPassword, using the SecurityQuestion
     * URN.
     */
    public void setSecurityQuestion(SecurityQuestionPolicyExtension securityQuestion) {
        this.securityQuestion = securityQuestion;
        if (securityQuestion != null) {
            // Equals SecurityQuestionPolicyExtension.SCHEMA, and the two must change together.
            addSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:SecurityQuestion");
        } else {
            removeSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:SecurityQuestion");
        }
    }

    public CredentialPolicyExtension getCredential() {
        return this.credential;
    }

    /**
     * Follows the same pattern with the Credential URN. Passing null removes that URN even if it
     * was never added.
     */
    public void setCredential(CredentialPolicyExtension credential) {
        this.credential = credential;
        if (credential != null) {
            // Equals CredentialPolicyExtension.SCHEMA, and the two must change together.
            addSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:Credential");
        } else {
            removeSchema("urn:hid:scim:api:idp:2.0:policy:authenticator:Credential");
        }
    }
}
