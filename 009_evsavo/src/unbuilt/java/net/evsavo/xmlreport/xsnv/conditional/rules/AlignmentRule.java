/*
 * Cell rule that sets horizontal alignment from only the first character of its value, so "center"
 * and "c" pass the same character to HorzAlignProperty.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class AlignmentRule extends CellRule {
	public AlignmentRule(String value){
		super(value);
		this.name = ConditionalFormat.ALIGNMENT_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) throws DataSourceException {
		context.cell.getProps().setHorzAlign(new HorzAlignProperty(getValue().toCharArray()[0]));
	}
}
