/*
 * Text rule mapping "no", "yes" and "double", ignoring case, to strikethrough levels 0, 1 and 2;
 * any other value changes nothing, and nothing happens without an element.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class StrikethroughRule extends TextRule {
	public StrikethroughRule(String value){
		super(value);
		this.name = ConditionalFormat.STRIKETHROUGH_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) {
		if (getValue().equalsIgnoreCase("yes")) {
			context.element.setStrikethrough(Integer.valueOf(1));
		} else if (getValue().equalsIgnoreCase("no")) {
			context.element.setStrikethrough(Integer.valueOf(0));
		} else if (getValue().equalsIgnoreCase("double")) {
			context.element.setStrikethrough(Integer.valueOf(2));
		}
	}
}
