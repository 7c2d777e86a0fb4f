package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * Subclass representing Cell Rules. Cell Rules are applied to the
 * current Cell in the EvalContext.
 */
public abstract class CellRule extends Rule {

    /**
     * Construct an Cell Rule for the provided rule string. Sets the
     * rules type to "Text".
     *
     * @param rule string representing the rule name and a value.
     */
    public CellRule(String rule) {
        super(rule);
        type = "Text";
    }

    /**
     * Apply the rule to the current state. Ensures there is a current
     * Cell then calls applyTo(state).
     *
     * @param state current context of the tag evaluation operation.
     */
    @Override
    public final void apply(EvalContext state) throws DataSourceException {
        // Without a current cell the rule is silently skipped, so applyTo implementations may read
        // state.currentCell without a null check. Because apply is final, every subclass keeps
        // this guard.
        if (state.currentCell == null)
            return;

        applyTo(state);
    }

    /**
     * Apply the rule to the current context. Update any properties
     * that need changed.
     *
     * @param state current context of the tag evaluation operation.
     */
    protected abstract void applyTo(EvalContext state) throws DataSourceException;
}
