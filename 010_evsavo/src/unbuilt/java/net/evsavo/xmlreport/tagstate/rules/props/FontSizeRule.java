package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "fontsize" tag property.
 */

class FontSizeRule extends StateRule {

    /**
     * Build a Font Size Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a font size value.
     */
    public FontSizeRule(String rule) {
        super(rule);
        name = "fontsize";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // A non-numeric value throws NumberFormatException.
        double num = Double.parseDouble(getValue());
        // The size is doubled, then truncated toward zero: 10.5 gives 21 and 10.25 gives 20.
        state.currentChar.a((int)(2 * num));
    }
}
