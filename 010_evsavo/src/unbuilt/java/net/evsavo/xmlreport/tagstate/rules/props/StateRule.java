package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * Subclass representing State Rule. State Rules are applied to the
 * current character in the EvalContext.
 */
public abstract class StateRule extends Rule {

	/**
	 * Construct an State Rule for the provided rule string. Sets the
	 * rules type to "Text".
	 *
	 * @param rule string representing the rule name and a value.
	 */
	public StateRule(String rule) {
		super(rule);
        type = "Text";
	}
    
	/**
	 * Apply the rule to the provided state. Ensures there is a current
	 * Character then calls applyTo(state).
	 * 
	 * @param state current context of the tag evaluation operation.
	 */
	@Override
	public final void apply(EvalContext state) {
        // Without a current character the rule is silently skipped, so subclasses read
        // state.currentChar directly. Because apply is final, every StateRule keeps this guard.
        // applyTo declares no checked exceptions.
        if (state.currentChar == null)
            return;

        applyTo(state);
	}

    /**
     * Apply the rule to the current context. Update any properties
     * that need changed.
     *
     * @param state current context of the tag evaluation operation.
     */
    protected abstract void applyTo(EvalContext state);

}
