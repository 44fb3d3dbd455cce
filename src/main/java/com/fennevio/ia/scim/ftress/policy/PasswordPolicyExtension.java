/*
 * Carries the password extension of an authenticator policy: a seeding type, a disable threshold,
 * and nested password and username rule objects. Attaching it through
 * AuthenticatorPolicy.setPassword sends SCHEMA's URN to addSchema. Nested objects are held by
 * reference and may be null.
 */
package com.fennevio.ia.scim.ftress.policy;

public class PasswordPolicyExtension {
    private String seedingType;
    private String disableThreshold;
    private PasswordPolicy passwordpolicy;
    private UsernamePolicy usernamepolicy;
    public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:policy:authenticator:Password";

    public String getSeedingType() {
        return this.seedingType;
    }

    public void setSeedingType(String seedingType) {
        this.seedingType = seedingType;
    }

    public String getDisableThreshold() {
        return this.disableThreshold;
    }

    public void setDisableThreshold(String disableThreshold) {
        this.disableThreshold = disableThreshold;
    }

    /**
     * The accessors spell the property passwordpolicy, all lower case, so renaming them changes
     * the bean property name exposed.
     */
    public PasswordPolicy getPasswordpolicy() {
        return this.passwordpolicy;
    }

    public void setPasswordpolicy(PasswordPolicy passwordpolicy) {
        this.passwordpolicy = passwordpolicy;
    }

    public UsernamePolicy getUsernamepolicy() {
        return this.usernamepolicy;
    }

    public void setUsernamepolicy(UsernamePolicy usernamepolicy) {
        this.usernamepolicy = usernamepolicy;
    }
}
