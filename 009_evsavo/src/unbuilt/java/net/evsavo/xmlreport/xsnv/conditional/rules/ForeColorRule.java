/*
 * Text rule that sets the element's text color, passing the value unchanged to ColorProperty; it
 * does nothing without an element.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.ColorProperty;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class ForeColorRule extends TextRule {
	public ForeColorRule(String value){
		super(value);
		this.name = ConditionalFormat.FORECOLOR_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		context.element.setColor(new ColorProperty(getValue()));
	}
}
