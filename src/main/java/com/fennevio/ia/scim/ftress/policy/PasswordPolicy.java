/*
 * Adds password content rules to the length and character-set fields inherited from Policy. Every
 * field is a string stored as given, with no parsing or cross-checking. A PasswordPolicyExtension
 * reaches it through its passwordpolicy property.
 */
package com.fennevio.ia.scim.ftress.policy;

public class PasswordPolicy extends Policy {
    /**
     * Declared here separately from SecurityQuestionPolicy's field of the same name, so the two
     * are independent values and neither lives in Policy.
     */
    private String caseInsensitive;
    private String notUserAttribute;
    private String notEnglish;
    private String blackList;
    private String notSequence;
    /**
     * This and the other min* counts are held as text. "2" and "two" are equally accepted here,
     * and whoever reads the value must parse it.
     */
    private String minNum;
    private String minLow;
    private String minUp;
    private String minSpecial;
    /**
     * Independent of UsernamePolicy.minDiffChars even though the name matches, because neither is
     * inherited from Policy.
     */
    private String minDiffChars;
    private String notOldPassword;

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

    public String getNotEnglish() {
        return this.notEnglish;
    }

    public void setNotEnglish(String notEnglish) {
        this.notEnglish = notEnglish;
    }

    public String getBlackList() {
        return this.blackList;
    }

    public void setBlackList(String blackList) {
        this.blackList = blackList;
    }

    public String getNotSequence() {
        return this.notSequence;
    }

    public void setNotSequence(String notSequence) {
        this.notSequence = notSequence;
    }

    public String getMinNum() {
        return this.minNum;
    }

    public void setMinNum(String minNum) {
        this.minNum = minNum;
    }

    public String getMinLow() {
        return this.minLow;
    }

    public void setMinLow(String minLow) {
        this.minLow = minLow;
    }

    public String getMinUp() {
        return this.minUp;
    }

    public void setMinUp(String minUp) {
        this.minUp = minUp;
    }

    public String getMinSpecial() {
        return this.minSpecial;
    }

    public void setMinSpecial(String minSpecial) {
        this.minSpecial = minSpecial;
    }

    public String getMinDiffChars() {
        return this.minDiffChars;
    }

    public void setMinDiffChars(String minDiffChars) {
        this.minDiffChars = minDiffChars;
    }

    public String getNotOldPassword() {
        return this.notOldPassword;
    }

    public void setNotOldPassword(String notOldPassword) {
        this.notOldPassword = notOldPassword;
    }
}
