package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "italic" tag property.
 */

class ItalicRule extends StateRule {

    /**
     * Build an Italic State Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a boolean yes/no value.
     */
    public ItalicRule(String rule) {
        super(rule);
        name = "italic";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // Only "yes" and "no", ignoring case, are acted on. Anything else leaves the character as
        // it is. This calls c() where BoldRule calls a().
        if (getValue().equalsIgnoreCase("yes"))
            state.currentChar.c(ToggleProp.e);
        else if (getValue().equalsIgnoreCase("no"))
            state.currentChar.c(ToggleProp.d);

    }

}
