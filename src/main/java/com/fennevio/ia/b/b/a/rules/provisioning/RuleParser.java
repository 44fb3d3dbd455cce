/*
 * Turns the provisioning array of a JSON body into ProvisioningRule objects, one per entry, each
 * holding a RuleCondition for every matching phone state. Conditions are built with the parser's
 * Context so they can read device values when matched later. Only keys present in a state are
 * copied; the rest keep their unset defaults.
 */
package com.fennevio.ia.b.b.a.rules.provisioning;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Parses the "provisioning" rules of a JSON body into provisioning rules,
 * keeping only the phone states that apply to Android.
 */
@SuppressWarnings("unchecked")
public final class RuleParser {

  /** The context. */
  private Context context;

  /**
   * Instantiates a new rule parser.
   *
   * @param context the context
   */
  public RuleParser(Context context) {
    super();
    this.context = context;
  }

  /**
   * Parses the rules.
   *
   * @param jsonBody the json body
   * @return the list
   */
  public final List<ProvisioningRule> parseRules(JSONObject jsonBody) {
    List<ProvisioningRule> rules = new ArrayList<ProvisioningRule>();
    // A body without a provisioning array, or an entry without phonestates, raises a
    // NullPointerException, since both are used unchecked.
    JSONArray jArray = (JSONArray) jsonBody.get("provisioning");
    for (int i = 0; i < jArray.size(); i++) {
      JSONObject jsonRule = (JSONObject) jArray.get(i);
      JSONArray states = (JSONArray) jsonRule.get("phonestates");
      ProvisioningRule provisioningRule = new ProvisioningRule();
      String outcome = (String) jsonRule.get("outcome");
      String message = (String) jsonRule.get("message");
      Long ruleid = (Long) jsonRule.get("ruleid");
      provisioningRule.setOutcome(outcome);
      provisioningRule.setMessage(message);
      provisioningRule.setRuleId(ruleid);
      for (int j = 0; j < states.size(); j++) {
        JSONObject jsonState = (JSONObject) states.get(j);
        // Add support of Android only
        String os = (String) jsonState.get("os");
        // A state with no os applies as well; for example, states with os iOS and android give one
        // condition from the second, and an entry with only the iOS state yields none.
        if (os == null || os.equalsIgnoreCase("Android")) {
          boolean isKeystoreExists = jsonState.containsKey("keystore");
          boolean isOsVersionExists = jsonState.containsKey("osversion");
          boolean isMinOsVersionExists = jsonState.containsKey("minosversion");
          boolean isMaxOsVersionExists = jsonState.containsKey("maxosversion");
          boolean isRootedExists = jsonState.containsKey("isRooted");
          RuleCondition condition = new RuleCondition(this.context);
          if (isKeystoreExists) {
            condition.setKeystore((String) jsonState.get("keystore"));
          }
          if (isOsVersionExists) {
            // Version values must be JSON strings holding integers: "21" becomes 21, a JSON number
            // fails the cast, and non-numeric text throws NumberFormatException.
            condition.setOsVersion(Integer.valueOf((String) jsonState.get("osversion")));
          }
          if (isMinOsVersionExists) {
            condition.setMinOsVersion(Integer.valueOf((String) jsonState.get("minosversion")));
          }
          if (isMaxOsVersionExists) {
            condition.setMaxOsVersion(Integer.valueOf((String) jsonState.get("maxosversion")));
          }
          if (isRootedExists) {
            condition.setRooted((String) jsonState.get("isRooted"));
          }
          provisioningRule.addCondition(condition);
        }
      }
      // Entries left without any condition are dropped, so the result can be shorter than the
      // provisioning array.
      if (provisioningRule.conditionCount() > 0) {
        rules.add(provisioningRule);
      }
    }
    return rules;
  }

}
