package net.evsavo.xmlreport.xsnv.border;

import net.evsavo.document.RgbColor;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;
import net.evsavo.xmlreport.xsnv.conditional.rules.SideBorderRule;

/**
 * Applies the "bordercolor" value to the cell border, either on every side or only on the side
 * given at construction.
 */
class BorderColorHandler extends SideBorderRule {
    public BorderColorHandler(final String side) {
        super(side);
    }

    @Override
    protected String getPropertyName() {
        return "bordercolor";
    }

    @Override
    protected void applyEffect(EvalContext state) throws DataSourceException {
        final ElementCell cell = state.cell;

        // replace the cell's border with a copy that carries the new color
        cell.setProps(new ElementCellProps(cell.getProps()));
        if (isAllSides()) {
            RgbColor drawingColor = RgbColor.fromHexCode(getValue());
            cell.getProps().getBorder().setColor(drawingColor);

        } else {
            // Here the raw value goes straight to the side's ColorProperty, while the all-sides
            // branch first parses it as a hex code.
            cell.getProps().getBorder().getBorder(side).getColor().setValue(getValue());
        }
    }
}
