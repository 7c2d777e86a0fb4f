/*
 * Text rule that sets the element's font to the value and also records that font name in the
 * context through addFont.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.FontProperty;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class FontNameRule extends TextRule {
	public FontNameRule(String value){
		super(value);
		this.name = ConditionalFormat.FONTNAME_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		context.element.setFont(new FontProperty(getValue()));
		context.addFont(getValue());
	}
}
