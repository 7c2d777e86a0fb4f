/*
 * Rewrites the context label when the tag is an OutTag, formatting the current item with the value
 * and the context locale; it extends RuleBase directly, so it needs neither element nor cell.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

public class FormatTextRule extends RuleBase  {
	public FormatTextRule(String value){
		super(value);
		this.name = ConditionalFormat.FORMAT_KEY;
		this.kind = "Text";
	}

	@Override
	public void apply(EvalContext context) throws DataSourceException {
		if (context.tag instanceof OutTag) {
			context.label = ((OutTag)context.tag).formatText(context.currentItem, getValue(), context.locale, false, false).getText();
		}
	}
}
