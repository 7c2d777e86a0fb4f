package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class to handle the "cellcolor" tag property.
 */

class CellColorRule extends CellRule {

    /**
     * Build a Cell Color Rule for the provided rule string.
     *
     * @param rule string representing the rule name and a color value.
     */
    public CellColorRule(String rule) {
        super(rule);
        name = "cellcolor";
    }

    @Override
    protected void applyTo(EvalContext state) throws DataSourceException {
        ElementCell cell = state.currentCell;

        // Nonconstant values must be parsed out by evaluateMacro
        if (getValue().startsWith("="))
            setValue(state.evaluateMacro(getValue(), state.currentTag));

        // The same color goes into both of the first two arguments. A value starting with "=" was
        // replaced by setValue above, so later applications see the evaluated result rather than
        // the expression.
        cell.k().a(new Background(new ColorProperty(
            getValue()), new ColorProperty(getValue()),
            null, 10000, 0));

    }
}
