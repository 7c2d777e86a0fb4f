package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "format" tag property.
 */

public class FormatRule extends Rule {

    /**
     * Build a Format Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a format string.
     */
    public FormatRule(String rule) {
        super(rule);
        name = "format";
        type = "Text";
    }

    @Override
    public void apply(EvalContext state) throws DataSourceException {
        // Only an OutTag is formatted. For any other tag, pendingLiteral keeps its prior value.
        // Unlike CellRule and StateRule, this runs without needing a current cell or character.
        if (state.currentTag instanceof OutTag) {
            state.pendingLiteral = ((OutTag) state.currentTag).formatText(state.rawValue,
                getValue(), state.locale, false, false).a();
        }
    }
}
