/*
 * Adds answer rules for security questions to the inherited Policy fields. caseInsensitive and
 * notUserAttribute are its own copies, independent of PasswordPolicy's, and dateFormat is stored
 * as text.
 */
package com.fennevio.ia.scim.ftress.policy;

public class SecurityQuestionPolicy extends Policy {
    private String caseInsensitive;
    private String notUserAttribute;
    private String dateFormat;

    public String getCaseInsensitive() {
        return this.caseInsensitive;
    }

    public void setCaseInsensitive(String caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public String getNotUserAttribute() {
        return this.notUserAttribute;
    }

    public void setNotUserAttribute(String notUserAttribute) {
        this.notUserAttribute = notUserAttribute;
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
