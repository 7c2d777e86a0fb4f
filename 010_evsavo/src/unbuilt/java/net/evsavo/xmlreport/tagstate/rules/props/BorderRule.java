package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A subclass of BorderSideRule to handle the border width property.
 */

class BorderRule extends BorderSideRule {
    /**
     * Build a Border Rule for the provided rule string.
     *
     * @param side string identifying the side of the cell border to modify.
     */
    public BorderRule(String side) {super(side);}

    @Override
    protected String getPropertyName() {
        return "border";
    }

    @Override
    protected void applyTo(EvalContext state) throws DataSourceException {
        ElementCell cell = state.currentCell;

        // Both paths pass getWidth() as the second argument and null for the color. All sides
        // passes null where a single side passes the side inherited from BorderSideRule.
        if (isAllSides())
            cell.k().a(
                cell.k().a().a(null, getWidth(), null, null));
        else
            cell.k().a(
                cell.k().a().a(side, getWidth(), null, null));

    }
}
