package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "vertalignment" tag property.
 */

class VertAlignmentRule extends CellRule {

    /**
     * Build a Vertical Alignment Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a value.
     */
    public VertAlignmentRule(String rule) {
        super(rule);
        name = "vertalignment";
    }

    @Override
    protected void applyTo(EvalContext state) throws DataSourceException {
        ElementCell cell = state.currentCell;

        // Only the first character of the value is passed to VertAlignProperty, so values with the
        // same first letter have the same effect.
        cell.k().a(
            new VertAlignProperty(getValue().toCharArray()[0]));

    }
}
