/*
 * A single getter that returns the criterion as an untyped Object.
 */
package au.com.melmeren.ruleEngine.model.filter;

/**
 * Supplies the criterion a {@link CriterionFilter} is evaluated against.
 */
public interface CriterionProvider {
    Object getCriterion();
}
