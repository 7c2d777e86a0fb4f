/*
 * Cell rule that sets vertical alignment from only the first character of the value, so "top" and
 * "t" match; an empty value throws ArrayIndexOutOfBoundsException.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.VertAlignProperty;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class VertAlignmentRule extends CellRule {
	public VertAlignmentRule(String value){
		super(value);
		this.name = ConditionalFormat.VERTALIGNMENT_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) throws DataSourceException {
		context.cell.getProps().setVertAlign(new VertAlignProperty(getValue().toCharArray()[0]));
	}
}
