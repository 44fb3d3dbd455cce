/*
 * Authenticator resource under its own URN, carrying password and security-question extensions, a
 * policy and owner reference, statistics, status, a pending action and an activation code. Three
 * setters, for password, security question and action, also add their extension URN when given a
 * value and remove it when given null; the rest only store the value.
 */
package com.fennevio.ia.scim.ftress.auth;

import com.fennevio.ia.scim.ftress.Action;
import com.fennevio.ia.scim.ftress.Status;
import com.fennevio.ia.scim.resources.Attribute;
import com.fennevio.ia.scim.resources.Resource;

public class Authenticator extends Resource {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:Authenticator";
	private PasswordExtension password; 
	private Attribute policy;
	private SecurityQuestionExtension securityQuestion;
	private Statistics statistics;
	private Attribute owner;
	private Status status;
	private Action action;
	private String activationCode;
	
	
	
	public PasswordExtension getPassword() {
		return password;
	}
	public Attribute getPolicy() {
		return policy;
	}
	public void setPolicy(Attribute policy) {
		this.policy = policy;
	}
	/**
	 * A value adds the Password URN and null removes it; the URN is written out literally here.
	 */
	public void setPassword(PasswordExtension password) {
		this.password = password;
		if(password != null)
			addSchema("urn:hid:scim:api:idp:2.0:Password");
		else
			removeSchema("urn:hid:scim:api:idp:2.0:Password");
	}
	public SecurityQuestionExtension getSecurityQuestion() {
		return securityQuestion;
	}
	public void setSecurityQuestion(SecurityQuestionExtension securityQuestion) {
		this.securityQuestion = securityQuestion;
		if(securityQuestion != null)
			addSchema(SecurityQuestionExtension.SCHEMA);
		else
			removeSchema(SecurityQuestionExtension.SCHEMA);
	}
	public Statistics getStatistics() {
		return statistics;
	}
	/**
	 * Statistics adds no schema URN, unlike the extension setters.
	 */
	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}
	public Attribute getOwner() {
		return owner;
	}
	public void setOwner(Attribute owner) {
		this.owner = owner;
	}
	public Authenticator() {
		super(SCHEMA);
	}
	
	
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public Action getAction() {
		return action;
	}
	/**
	 * A non-null action adds the Action URN; null removes it, so clearing the action afterwards
	 * drops that schema again.
	 */
	public void setAction(Action action) {
		this.action = action;
		if(action != null){
			addSchema("urn:hid:scim:api:idp:2.0:Action");
			}
		else{
			removeSchema("urn:hid:scim:api:idp:2.0:Action");
			}
	}
	
	public String getActivationCode() {
		return activationCode;
	}
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	
	
}
