/*
 * Text rule that sets distinct UnderlineProperty codes for "yes", "no" and "double", ignoring
 * case, with "no" using code 0; any other value leaves the underline unchanged.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.UnderlineProperty;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class UnderlineRule extends TextRule {
	public UnderlineRule(String value){
		super(value);
		this.name = ConditionalFormat.UNDERLINE_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		if (getValue().equalsIgnoreCase("yes")) {
			context.element.setUnderline(new UnderlineProperty(12));
		} else if (getValue().equalsIgnoreCase("no")) {
			context.element.setUnderline(new UnderlineProperty(0));
		} else if (getValue().equalsIgnoreCase("double")) {
			context.element.setUnderline(new UnderlineProperty(11));
		}
	}
}
