/*
 * Adds only a minDiffChars string to the Policy fields, separate from PasswordPolicy's.
 */
package com.fennevio.ia.scim.ftress.policy;

public class UsernamePolicy extends Policy {
    private String minDiffChars;

    public String getMinDiffChars() {
        return this.minDiffChars;
    }

    public void setMinDiffChars(String minDiffChars) {
        this.minDiffChars = minDiffChars;
    }
}
