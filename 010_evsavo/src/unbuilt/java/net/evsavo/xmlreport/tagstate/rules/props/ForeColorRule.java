package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.ColorProperty;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "forecolor" tag property.
 */

class ForeColorRule extends StateRule {

    /**
     * Build a Fore Color Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a color value.
     */
    public ForeColorRule(String rule) {
        super(rule);
        name = "forecolor";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // The value is passed unparsed to ColorProperty. Unlike CellColorRule, "=" expressions are
        // not evaluated here.
        state.currentChar.a(new ColorProperty(getValue()));
    }
}
