package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * <p>
 * Adds two numbers together, returning a number.
 * Or Adds two Strings together, returning a String.
 * Or adds a date with a time offset, returning a date.
 * </p>
 *
 */
public class AddOperator extends TwoArgOperator {

    /**
     * Default constructor for class.
     */
    public AddOperator() {
        super(3);
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     * @param xmlNode one node in the array for us to work on.
     * @param listXmlNode the entire array we are working on.
     * @param locale  the locale of the daemon/end user.
     * @throws net.evsavo.env.EquationException  if there is a problem.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        Operands values = evaluateOperands(xmlNode,listXmlNode, locale, 7);
        // A non-null results array from operand evaluation is final and is returned as is.
        if (values.results != null)
            return values.results;

        Object objA = values.values[0].get(0);
        Object objB = values.values[1].get(0);
        int a=values.values[0].size();
        int b=values.values[1].size();
        // The branch is chosen from the first element of each operand only. Every later element is
        // cast to that same type.
        if ((objA instanceof Number) && (objB instanceof Number)) {
            Number[] res = new Number[Math.max(a,b)];
            for (int i=0; i<res.length; i++) {
                // The shorter operand repeats its last element, and the result has the larger
                // length. With sizes 3 and 1, B[0] is added to each of A[0], A[1] and A[2].
                Number valA = (Number) values.values[0].get(Math.min(i,a-1));
                Number valB = (Number) values.values[1].get(Math.min(i,b-1));
                res[i] = NumberUtil.add3(valA,valB);
            }
            return res;
        }
        else if ((objA instanceof String) && (objB instanceof String)) {
            String[] res = new String[Math.max(a, b)];
            for (int i = 0; i < res.length; i++) {
                String valA = (String) values.values[0].get(Math.min(i, a - 1));
                String valB = (String) values.values[1].get(Math.min(i, b - 1));
                res[i] = valA + valB;
            }
            return res;
        }
        else {
            // Date + offset.
            Calendar cal = Calendar.getInstance();
            // Any other pairing is treated as a date plus an offset. The first operand must be a
            // Date, and the second must be a Number or a DateOffset.
            Date[] res = new Date[Math.max(a,b)];
            for (int i=0; i<res.length; i++) {
                // add off set to the date, return as a date.
                cal.setTime((Date)values.values[0].get(Math.min(i,a-1)));
                // The shared Calendar was just reset from this element's date, so offsets do not
                // accumulate across elements.
                Object off = values.values[1].get(Math.min(i,b-1));
                // A number counts days, and fractions are converted to whole seconds, so 1.5 adds
                // 129600 seconds.
                if (off instanceof Number)      // is in days/day fractions
                    cal.add(Calendar.SECOND,(int)Math.rint(((Number)off).doubleValue()*24*60*60));
                else {
                    DateOffset dos = (DateOffset)off;
                    // Parts are added from largest to smallest. Order matters because a month
                    // change clamps the day: day 31 plus one month lands on day 30 of a 30-day
                    // month before any days are added.
                    cal.add(Calendar.YEAR, dos.years.intValue());
                    cal.add(Calendar.MONTH, dos.months.intValue());
                    cal.add(Calendar.DAY_OF_MONTH, dos.days.intValue());
                    cal.add(Calendar.HOUR, dos.hours.intValue());
                    cal.add(Calendar.MINUTE, dos.minutes.intValue());
                    cal.add(Calendar.SECOND, dos.seconds.intValue());
                }
                res[i] = cal.getTime();
            }
            return res;
        }
    }


    /**
     * Returns the String representation of this function.
     *
     * @return this expression as a String.
     */
    @Override
    public String toString() {
        return "+";
    }

}
