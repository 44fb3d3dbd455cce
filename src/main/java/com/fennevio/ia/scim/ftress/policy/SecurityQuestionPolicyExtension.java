/*
 * Holds the security question extension of an authenticator policy: a seeding type, an optional
 * required-prompt count as text, and a list of PromptEntry items. setSecurityQuestion on
 * AuthenticatorPolicy sends SCHEMA's URN to addSchema when one is attached.
 */
package com.fennevio.ia.scim.ftress.policy;

import com.fennevio.ia.scim.ftress.PromptEntry;

import java.util.ArrayList;
import java.util.List;

public class SecurityQuestionPolicyExtension {
    private String seedingType;
    private String promptsRequiredForCreation = null;
    /**
     * Starts as an empty ArrayList, so getPrompts returns a usable list until setPrompts replaces
     * it, possibly with null. The list is shared, not copied.
     */
    List<PromptEntry> prompts = new ArrayList<>();

    public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:policy:authenticator:SecurityQuestion";

    public String getSeedingType() {
        return this.seedingType;
    }

    public void setSeedingType(String seedingType) {
        this.seedingType = seedingType;
    }

    public String getPromptsRequiredForCreation() {
        return this.promptsRequiredForCreation;
    }

    public void setPromptsRequiredForCreation(String promptsRequiredForCreation) {
        this.promptsRequiredForCreation = promptsRequiredForCreation;
    }

    public List<PromptEntry> getPrompts() {
        return this.prompts;
    }

    public void setPrompts(List<PromptEntry> prompts) {
        this.prompts = prompts;
    }
}
