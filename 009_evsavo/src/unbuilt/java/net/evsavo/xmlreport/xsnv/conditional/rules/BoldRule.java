/*
 * Text rule that turns bold on for "yes" and off for "no", ignoring case; any other value leaves
 * the element's bold setting as it was.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class BoldRule extends TextRule {
	public BoldRule(String value){
		super(value);
		this.name = ConditionalFormat.BOLD_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		if (getValue().equalsIgnoreCase("yes")) {
			context.element.setBold(ToggleProp.ON);
		} else if (getValue().equalsIgnoreCase("no")) {
			context.element.setBold(ToggleProp.OFF);
		}
	}

}
