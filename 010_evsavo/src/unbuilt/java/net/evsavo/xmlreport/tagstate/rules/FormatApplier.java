/*
 * Applies one format string to an out tag's value. It records the tag and raw value on the shared
 * EvalContext, parses the string with a fresh RuleParser, then lets the parsed rule act on that
 * context, which keeps both fields set afterwards.
 */
package net.evsavo.xmlreport.tagstate.rules;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.tagstate.EvalContext;
import net.evsavo.xmlreport.tagstate.rules.parser.FormatRule;
import net.evsavo.xmlreport.tagstate.rules.parser.RuleParser;

public class FormatApplier {

    public void apply(String format, OutTag tag, EvalContext state, Object rawValue) throws DataSourceException, FormatException {
        state.currentTag = tag;
        state.rawValue = rawValue;

        RuleParser parser = new RuleParser();
        FormatRule rule = parser.parse(format);
        rule.apply(state);
    }

}
