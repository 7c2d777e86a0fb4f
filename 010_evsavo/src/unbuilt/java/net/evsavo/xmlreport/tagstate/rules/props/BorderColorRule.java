package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A subclass of BorderSideRule to handle the border color property.
 */

class BorderColorRule extends BorderSideRule {

    /**
     * Build a Border Color Rule for the provided rule string.
     *
     * @param side string identifying the side of the cell border to modify.
     */
    public BorderColorRule(String side) {super(side);}

    @Override
    protected String getPropertyName() {
        return "bordercolor";
    }

    @Override
    protected void applyTo(EvalContext state) throws DataSourceException {
        ElementCell cell = state.currentCell;

        // For all sides the value is parsed with RgbColor.fromHexCode and null is passed for the
        // side. A single side passes the raw string to ColorProperty instead, so the two paths
        // accept input differently.
        if (isAllSides()) {
            RgbColor color = RgbColor.fromHexCode(getValue());

            cell.k().a(
                cell.k().a().a(null, null, null,
                    new ColorProperty(color)));
        } else
            cell.k().a(
                cell.k().a().a(side, null, null,
                    new ColorProperty(getValue())));

    }
}
