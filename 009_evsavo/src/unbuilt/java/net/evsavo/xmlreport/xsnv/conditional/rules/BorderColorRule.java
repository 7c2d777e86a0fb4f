/*
 * Side border rule, registered under names from "rightbordercolor" down to plain "bordercolor",
 * that merges a border color into the cell's existing borders.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;

class BorderColorRule extends SideBorderRule {
	public BorderColorRule(String value) {
		super(value);
	}
	@Override
	protected String getPropertyName() {
		return ConditionalFormat.BORDERCOLOR_KEY;
	}

	@Override
	protected void applyEffect(EvalContext context) throws DataSourceException {
		ElementCell cell = context.cell;
		// With no side prefix, the value is parsed by RgbColor.fromHexCode and merged with a null
		// side; for a named side, the raw value goes to ColorProperty and is merged for that side
		// only.
		if (isAllSides()) {
			RgbColor color = RgbColor.fromHexCode(getValue());
			cell.getProps().setBorders(cell.getProps().getBorders().merge(null, null, null, new ColorProperty(color)));
		} else {
			cell.getProps().setBorders(cell.getProps().getBorders().merge(this.side, null, null, new ColorProperty(getValue())));
		}
	}
}
