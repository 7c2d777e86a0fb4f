/*
 * Cell rule that fills the cell background, passing the same color value as both color arguments.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class CellColorRule extends CellRule {
	public CellColorRule(String value){
		super(value);
		this.name = ConditionalFormat.CELLCOLOR_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) throws DataSourceException {
		ElementCell cell = context.cell;
		// evaluate macro
		if (getValue().startsWith("=")) {
			setValue(context.evaluateMacro(getValue(), context.tag));
		}
		cell.getProps().setBackground(new Background(new ColorProperty(getValue()), new ColorProperty(getValue()), null, 10000, 0));
	}
}
