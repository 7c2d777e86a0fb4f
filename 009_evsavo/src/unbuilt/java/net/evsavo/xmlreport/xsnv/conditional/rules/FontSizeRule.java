/*
 * Text rule that doubles the parsed value and truncates it, so "10.5" sets 21 and "10.25" sets 20;
 * a non-number throws NumberFormatException.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class FontSizeRule extends TextRule {
	public FontSizeRule(String value){
		super(value);
		this.name = ConditionalFormat.FONTSIZE_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context){
		double size = Double.parseDouble(getValue());
		context.element.setFontSize(Integer.valueOf((int)(2 * size)));
	}
}
