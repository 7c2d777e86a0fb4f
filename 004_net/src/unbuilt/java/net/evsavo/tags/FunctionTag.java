/*
 * Aggregates an array of values into one cell result for a self-contained tag of xml type 13. The
 * "function" attribute picks the aggregate and defaults to SUM when absent. formatText is the
 * working method: it handles empty input first, then computes the chosen function and either
 * returns the raw Java value or passes it through StringTagFormatter with the tag's "type" and
 * "pattern" attributes and the caller's locale.
 */
package net.evsavo.tags;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.util.StringTagFormatter;

/**
 * Defines placeholder where the result of a function (AVERAGE, COUNT, MAX, MIN, SUM) will go.
 */

public class FunctionTag extends BaseTag {
    /**
     * Any attribute value other than AVERAGE, COUNT, MAX or MIN falls through to the sum branch in
     * formatText.
     */
    public static final String PROP_FUNCTION = "function";
    public static final String FUNC_AVERAGE = "AVERAGE";
    public static final String FUNC_COUNT = "COUNT";
    public static final String FUNC_MAX = "MAX";
    public static final String FUNC_MIN = "MIN";
    public static final String FUNC_SUM = "SUM";

    /**
     * Internal use only - used to clone node.
     */
    private FunctionTag(FunctionTag node) {
        super(node);
    }

    public FunctionTag(Map attribs, boolean singleTag, boolean open) throws TagException {
        super(attribs, 13, 0);

        // Throws when the tag is neither self-closed nor left open.
        if (!singleTag  && !open)
            throw new TagException(11);
        // Guarantees the function attribute is present, so every comparison in formatText reads a
        // set value.
        if (!attributes.containsKey(PROP_FUNCTION))
            attributes.put(PROP_FUNCTION, FunctionTag.FUNC_SUM);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "function";
    }

    public String toText() throws TagException {
        return toTagText("<wr:function", 13, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<function>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new FunctionTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 13;
    }

    /**
     * Format the text, based on the contents of this tag.
     * @param values the values to derive our cell content from.
     * @param locale the locale for all formatting.
     * @param asText true to return formatted text, false to return the raw value.
     */
    public Object formatText(Object[] values, Locale locale, boolean asText) {
        // With null or empty input, COUNT with an empty "default" gives zero (Integer 0 raw, or
        // "0" formatted); every other case returns the "default" attribute text unformatted, even
        // when asText is true.
        if ((values == null) || (values.length == 0)) {
            if (getAttribute(PROP_FUNCTION).equals(FunctionTag.FUNC_COUNT) && (getAttribute("default").length() == 0)) {
                if (!asText)
                    return new Integer(0);
                else
                    return StringTagFormatter.rawToText("0", getAttribute("type"), getAttribute("pattern"), locale);
            } else
                return getAttribute("default");
        }

        Object ret;
        if (getAttribute(PROP_FUNCTION).equals(FunctionTag.FUNC_AVERAGE)) {
            // Two running totals are kept: a double for a fractional result and a long, built from
            // each value's longValue, for a whole-number result. Null entries add nothing but
            // still count in the divisor values.length.
            double sum = 0;
            long sum2 = 0;
            boolean allLongs = true;
            for (int ii = 0; ii < values.length; ii++) {
                if (values[ii] != null) {
                    Number num = (Number) values[ii];
                    if ((num instanceof Double) || (num instanceof Float))
                        allLongs = false;
                    sum += num.doubleValue();
                    sum2 += num.longValue();
                }
            }
            // A Long is returned only when no Double or Float was seen and the long total divides
            // evenly. Example: Integers 2, 4, null give 6 % 3 == 0 and Long 2. Integers 1, 2 give
            // 3 % 2 != 0 and Double 1.5.
            if (allLongs && ((sum2 % values.length) == 0))
                ret = new Long(sum2 / values.length);
            else
                ret = new Double(sum / values.length);
        } else if (getAttribute(PROP_FUNCTION).equals(FunctionTag.FUNC_COUNT)) {
            // Uses the array length, so null entries are counted as well.
            ret = new Integer(values.length);
        } else if (getAttribute(PROP_FUNCTION).equals(FunctionTag.FUNC_MAX)) {
            // The type of the first element alone decides between the date comparison and the
            // numeric comparison. A null first element selects the numeric loop.
            if (values[0] instanceof Date) {
                Date dt1 = null;
                for (int ii = 0; ii < values.length; ii++) {
                    if (values[ii] == null)
                        continue;
                    Date dt2 = (Date) values[ii];
                    if ((dt1 == null) || dt2.after(dt1))
                        dt1 = dt2;
                }
                // Stays null when every entry is null.
                ret = dt1;
            } else {
                Number num1 = null;
                for (int ii = 0; ii < values.length; ii++) {
                    if (values[ii] == null)
                        continue;
                    // Numbers are compared as doubles, but the original Number object is kept, so
                    // its Integer or Long type is preserved.
                    if ((num1 == null) || (((Number) values[ii]).doubleValue() > num1.doubleValue()))
                        num1 = (Number) values[ii];
                }
                ret = num1;
            }
        } else if (getAttribute(PROP_FUNCTION).equals(FunctionTag.FUNC_MIN)) {
            // MIN mirrors MAX: the first element picks the comparison, and null entries are
            // skipped.
            if (values[0] instanceof Date) {
                Date dt1 = null;
                for (int ii = 0; ii < values.length; ii++) {
                    if (values[ii] == null)
                        continue;
                    Date dt2 = (Date) values[ii];
                    if ((dt1 == null) || dt2.before(dt1))
                        dt1 = dt2;
                }
                ret = dt1;
            } else {
                Number num1 = null;
                for (int ii = 0; ii < values.length; ii++) {
                    if (values[ii] == null)
                        continue;
                    if ((num1 == null) || (((Number) values[ii]).doubleValue() < num1.doubleValue()))
                        num1 = (Number) values[ii];
                }
                ret = num1;
            }
        } else {
            double sum = 0;
            long sum2 = 0;
            boolean allLongs = true;
            for (int ii = 0; ii < values.length; ii++) {
                if (values[ii] != null) {
                    Number num = (Number) values[ii];
                    if ((num instanceof Double) || (num instanceof Float))
                        allLongs = false;
                    sum += num.doubleValue();
                    sum2 += num.longValue();
                }
            }
            // Integral inputs give a Long total. One Double or Float switches the result to
            // Double, for example 1 and 2.5 give Double 3.5.
            if (allLongs)
                ret = new Long(sum2);
            else
                ret = new Double(sum);
        }

        if (asText) {
            // A null MAX or MIN result is formatted as an empty string.
            if (ret == null)
                ret = "";
            return StringTagFormatter.rawToText(ret, getAttribute("type"), getAttribute("pattern"), locale);
        } else
            return ret;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:function />";
    }
}
