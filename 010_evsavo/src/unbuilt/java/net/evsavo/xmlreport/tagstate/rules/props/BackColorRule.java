package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "backcolor" tag property.
 */

class BackColorRule extends StateRule {

    /**
     * Build a Color State Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a color value.
     */
    public BackColorRule(String rule) {
        super(rule);
        name = "backcolor";
    }

    /**
     * The value goes unparsed into a ColorProperty, wrapped in a Background built with "clear" and
     * null as its first two arguments.
     */
    @Override
    protected void applyTo(EvalContext state) {
        state.currentChar.a(new Background("clear", null,
                new ColorProperty(getValue())));
    }
}
