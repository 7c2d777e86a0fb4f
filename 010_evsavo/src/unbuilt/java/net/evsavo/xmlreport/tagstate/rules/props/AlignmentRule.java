package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "alignment" tag property. The first character of the
 * value string selects the horizontal text alignment.
 */

class AlignmentRule extends CellRule {

    /**
     * Build an Alignment Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a value.
     */
    public AlignmentRule(String rule) {
        super(rule);
        name = "alignment";
    }

    @Override
    protected void applyTo(EvalContext state) throws DataSourceException {
        ElementCell cell = state.currentCell;

        // Only the first character of the value reaches HorzAlignProperty and the rest is ignored,
        // so "center" and "c" give the same argument.
        cell.k().a(
            new HorzAlignProperty(getValue().toCharArray()[0]));

    }

}
