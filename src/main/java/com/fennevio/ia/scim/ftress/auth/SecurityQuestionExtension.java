/*
 * Security-question extension of an authenticator, added through
 * Authenticator.setSecurityQuestion, holding a list of prompt entries and a
 * promptsRequiredForCreation string.
 */
package com.fennevio.ia.scim.ftress.auth;

import com.fennevio.ia.scim.ftress.PromptEntry;

import java.util.ArrayList;
import java.util.List;

public class SecurityQuestionExtension {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:SecurityQuestion";
	/**
	 * Package-private and starting as an empty list, so prompts can be added without the setter,
	 * though setPrompts(null) leaves it null.
	 */
	List<PromptEntry> prompts = new ArrayList<PromptEntry>();
	private String promptsRequiredForCreation = null;

	public String getPromptsRequiredForCreation() {
		return promptsRequiredForCreation;
	}

	public void setPromptsRequiredForCreation(String promptsRequiredForCreation) {
		this.promptsRequiredForCreation = promptsRequiredForCreation;
	}

	public List<PromptEntry> getPrompts() {
		return prompts;
	}

	public void setPrompts(List<PromptEntry> prompts) {
		this.prompts = prompts;
	}

}
