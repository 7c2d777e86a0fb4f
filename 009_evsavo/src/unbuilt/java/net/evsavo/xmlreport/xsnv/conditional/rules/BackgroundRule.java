/*
 * Text rule that gives the current element a Background built with "clear", null and the value as
 * a ColorProperty; nothing happens when the context has no element.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class BackgroundRule extends TextRule {
	public BackgroundRule(String value) {
		super(value);
		this.name = ConditionalFormat.BACKCOLOR_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) {
		context.element.setBackground(new Background("clear", null, new ColorProperty(getValue())));
	}
}
