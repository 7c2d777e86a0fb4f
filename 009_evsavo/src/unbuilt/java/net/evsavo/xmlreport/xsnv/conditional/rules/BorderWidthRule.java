/*
 * Side border rule for width under names such as "border" and "topborder"; Border.parseWidth reads
 * the value, and the result is merged into the cell's borders.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class BorderWidthRule extends SideBorderRule {
	public BorderWidthRule(String value){
		super(value);
	}

	@Override
	protected String getPropertyName() {
		return ConditionalFormat.BORDER_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) throws DataSourceException {
		ElementCell cell = context.cell;
		if (isAllSides()) {
			// Without a prefix, the side argument is null; otherwise only the named side receives
			// the width.
			cell.getProps().setBorders(cell.getProps().getBorders().merge(null, Integer.valueOf(getWidth()), null, null));
		} else {
			cell.getProps().setBorders(cell.getProps().getBorders().merge(this.side, Integer.valueOf(getWidth()), null, null));
		}
	}
}
