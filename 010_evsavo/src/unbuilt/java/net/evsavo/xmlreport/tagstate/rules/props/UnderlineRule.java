package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.UnderlineProperty;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "underline" tag property.
 */

class UnderlineRule extends StateRule {

    /**
     * Build an Underline State Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a yes/no/double value.
     */
    public UnderlineRule(String rule) {
        super(rule);
        name = "underline";
    }


    @Override
    protected void applyTo(EvalContext state) {
        // Ignoring case, yes, no and double select 12, 0 and 11. Any other value leaves the
        // character's underline unchanged.
        if (getValue().equalsIgnoreCase("yes"))
            state.currentChar.a(new UnderlineProperty(12));
        else if (getValue().equalsIgnoreCase("no"))
            state.currentChar.a(new UnderlineProperty(0));
        else if (getValue().equalsIgnoreCase("double"))
            state.currentChar.a(new UnderlineProperty(11));
    }
}
