package net.evsavo.xmlreport.xsnv.conditional;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.rules.RuleFactory;

/**
 * Parses a conditional format rule and applies it to the context.
 */
public class ConditionalFormatApplier {
	/**
	 * Sets tag and current item on the context before applying, because FormatTextRule reads them.
	 * They stay set after return.
	 */
	public void apply(String ruleText, OutTag tag, EvalContext context, Object currentItem)
		throws DataSourceException, ConditionalFormatException {
		context.tag = tag;
		context.currentItem = currentItem;
		new RuleFactory().parse(ruleText).apply(context);
	}
}
