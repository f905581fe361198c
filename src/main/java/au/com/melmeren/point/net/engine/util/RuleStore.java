package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.ruleEngine.model.rule.Rule;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Stores rules per object, keyed by object identity
 */
public class RuleStore {
    /**
     * Identity keys mean two equal but distinct objects keep separate rule lists.
     */
    private IdentityHashMap<Object, ArrayList<Rule>> rulesByObject;

    public RuleStore() {
        rulesByObject = new IdentityHashMap<>();
    }

    public void addRule(Object obj, Rule rule) {
        ArrayList<Rule> rules = rulesByObject.get(obj);
        if(rules == null) {
            rules = new ArrayList<>();
        }
        rules.add(rule);
        rulesByObject.put(obj, rules);
    }

    /**
     * Gets all existing the rules for certain object
     *
     * @return the rules of the object, or an empty list if there are none
     */
    public ArrayList<Rule> getRules(Object obj) {
        // The stored list itself is returned, so changes to it change the store. The empty list
        // for an unknown object is not stored.
        ArrayList<Rule> rules = rulesByObject.get(obj);
        if(rules == null) {
            return new ArrayList<>();
        }
        return rules;
    }
}
