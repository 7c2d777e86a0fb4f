package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "bold" tag property.
 */

class BoldRule extends StateRule {

    /**
     * Build a Bold State Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a boolean yes/no value.
     */
    public BoldRule(String rule) {
        super(rule);
        name = "bold";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // Only "yes" and "no", ignoring case, change the character. Any other value leaves it
        // untouched.
        if (getValue().equalsIgnoreCase("yes"))
            state.currentChar.a(ToggleProp.e);
        else if (getValue().equalsIgnoreCase("no"))
            state.currentChar.a(ToggleProp.d);

    }
}
