/*
 * Text rule that turns italic on for "yes" and off for "no", ignoring case; any other value leaves
 * the element's italic setting as it was.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class ItalicRule extends TextRule {
	public ItalicRule(String value){
		super(value);
		this.name = ConditionalFormat.ITALIC_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		if (getValue().equalsIgnoreCase("yes")) {
			context.element.setItalic(ToggleProp.ON);
		} else if (getValue().equalsIgnoreCase("no")) {
			context.element.setItalic(ToggleProp.OFF);
		}
	}
}
