package com.fennevio.ia.b.b.a.rules.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * A provisioning rule: an outcome, a message and the phone-state conditions
 * it applies to.
 */
public final class ProvisioningRule {
  
  /** The conditions. */
  private List<RuleCondition> conditions = new ArrayList<RuleCondition>();
  
  /** The message. */
  private String message;

  /**
   * Null when the rule JSON has no ruleid.
   */
  private Long ruleId;
  
  /** The outcome. */
  private String outcome;

  /**
   * Condition count.
   *
   * @return the int
   */
  protected final int conditionCount() {
    // RuleParser uses this to drop rules that have no Android condition.
    return conditions.size();
  };

  /**
   * Adds the condition.
   *
   * @param condition the condition
   */
  protected final void addCondition(RuleCondition condition) {
    conditions.add(condition);
  }

  /**
   * Sets the message.
   *
   * @param message the new message
   */
  protected final void setMessage(String message) {
    this.message = message;
  }

  /**
   * Checks if is denied.
   *
   * @return true, if is denied
   */
  public final boolean isDenied() {
    // outcome must be set before this call, because null throws NullPointerException. Only the
    // exact, case-sensitive "deny" can deny. Conditions are ORed, so any single match denies. A
    // rule with no conditions never denies.
    if (outcome.equals("deny")) {
      for (RuleCondition condition : conditions) {
        if (condition.matches()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the message.
   *
   * @return the message
   */
  public final String getMessage() {
    return message;
  }

  /**
   * Sets the outcome.
   *
   * @param outcome the new outcome
   */
  protected final void setOutcome(String outcome) {
    this.outcome = outcome;
  }

  public final Long getRuleId() {
    return ruleId;
  }

  protected final void setRuleId(Long ruleid) {
    this.ruleId = ruleid;
  }

}
