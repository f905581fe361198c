/*
 * Callback contract through which implementers receive a RuleSet once it arrives.
 */
package au.com.melmeren.point.background;

import au.com.melmeren.ruleEngine.model.rule.RuleSet;

public interface RuleSetListener {
    void onRuleSetReceived(RuleSet bdPointRuleSet);
}
