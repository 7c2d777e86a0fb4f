package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Less than.
 */
public class LessThanOperator extends ComparisonOperator {

    public LessThanOperator() {
        super(4);
    }

    /**
     * Follows the same rules as "<=" with a strict comparison, except that each operand first
     * passes through EvsavoWrapper.unbox, before the error check and type tests.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object u, v;

        u = EvsavoWrapper.unbox(getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0]);
        v = EvsavoWrapper.unbox(getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0]);
        Object[]           rtn;
        if ((rtn = checkErrors(u, v)) != null)
            return rtn;

        // compare as numbers if both are numbers
        if ((u instanceof Number) && (v instanceof Number))
            return new Object[]{NumberUtils.compare2((Number)u, (Number)v) < 0 ? Boolean.TRUE : Boolean.FALSE};

        // otherwise compare as dates if both convert to date values
        u = DateTimeValue.fromObject(u);
        v = DateTimeValue.fromObject(v);
        if ((u instanceof DateTimeValue) && (v instanceof DateTimeValue)) {
            // Equal numbers or equal sort values give false.
            return new Object[]{((DateTimeValue)u).toInstant().compareTo(((DateTimeValue)v).toInstant()) < 0};
        }

        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString() {
        return "<";
    }
}
