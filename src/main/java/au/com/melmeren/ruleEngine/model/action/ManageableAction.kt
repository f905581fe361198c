package au.com.melmeren.ruleEngine.model.action

/**
 * The rule's actions are [RuleAction]s; the action factory is registered for that type.
 */
typealias ManageableAction = RuleAction
