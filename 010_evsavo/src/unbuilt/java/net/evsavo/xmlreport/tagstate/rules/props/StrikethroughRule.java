package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "strikethrough" tag property.
 */

class StrikethroughRule extends StateRule {


    /**
     * Build a Strikethrough State Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a yes/no/double value.
     */
    public StrikethroughRule(String rule) {
        super(rule);
        name = "strikethrough";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // Ignoring case, yes maps to 1, no to 0 and double to 2. Any other value makes no change
        // to the character.
        if (getValue().equalsIgnoreCase("yes"))
            state.currentChar.d(1);
        else if (getValue().equalsIgnoreCase("no"))
            state.currentChar.d(0);
        else if (getValue().equalsIgnoreCase("double"))
            state.currentChar.d(2);
    }

}
