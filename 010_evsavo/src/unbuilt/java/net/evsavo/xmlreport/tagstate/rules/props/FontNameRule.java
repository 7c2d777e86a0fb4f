package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.FontProperty;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "fontname" tag property.
 */

class FontNameRule extends StateRule {

    /**
     * Build a Font Name Rule for the provided rule string.
     *
     * @param rule string representing the rule name and font name value.
     */
    public FontNameRule(String rule) {
        super(rule);
        name = "fontname";
    }

    @Override
    protected void applyTo(EvalContext state) {
        // The same name is applied twice: as a FontProperty on the character and through
        // state.applyFont on the context.
        state.currentChar.a(new FontProperty(getValue()));
        state.applyFont(getValue());
    }
}
