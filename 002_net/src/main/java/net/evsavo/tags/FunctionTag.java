package net.evsavo.tags;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.util.StringTagFormatter;

/** Run a statistical function on a group of data.
 */
public class FunctionTag extends BaseTag {
    /** The function to call for this function tag. */
    public static final String PROP_FUNCTION = "function";

    /** Average (mean). */
    public static final String FUNC_AVERAGE = "AVERAGE";
    /** count. */
    public static final String FUNC_COUNT = "COUNT";
    /** max. */
    public static final String FUNC_MAX = "MAX";
    /** min. */
    public static final String FUNC_MIN = "MIN";
    /** sum. */
    public static final String FUNC_SUM = "SUM";

    /**
     * FunctionTag declares no fields of its own, so the base copy constructor is all that dup
     * needs.
     */
    FunctionTag(FunctionTag func) {
        super(func);
    }

    /** Create a wr:function xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public FunctionTag(Map props, boolean hasSelect, boolean hasContent) throws TagException {
        // The 13 passed here is the same value getXmlType returns.
        super(props, 13, 0);
		// A function needs either a select or content to get its data. With neither, the tag is
		// rejected. The function attribute is defaulted only afterwards, so the error text shows
		// the attributes as they were given.
		if (!hasSelect && !hasContent)
			throw new TagException(11, toText(), this);
    	// defaults to SUM
    	if (!attributes.containsKey(PROP_FUNCTION))
    		attributes.put(PROP_FUNCTION, FUNC_SUM);
    }

    /** Get the name of this node (such as "div" or "function").
     *
     * @return The name of this node.
     */
    public String tagNodeName() {
        return "function";
    }

    /** Convert the Element to corresponding text (including all children elements).
     *
     * @return This Element as text.
     */
    public String toText() throws TagException {
        return toTagText("<wr:function", 13, true);
    }

    /** Convert to a simple text representation of a tag (no attributes or children).
     * This formats the &lt;tag&gt; content into something a human might expect.
     *
     * <p>Only tags need to implement it (and INLINES).
     *
     * @param indent The indenting, in spaces.
     * @return The tag formated into a simple text format.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<function>");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param copyMode     Not used; the copy is always whole.
     * @param croppedHeight Not used.
     * @return A duplicate of this node.
     */
    public Element duplicate(int copyMode, int croppedHeight) {
        return new FunctionTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType() {
        return 13;
    }

	/** Run the function on an array of data, optionally formatting it as text.
	 *
	 * @param data The array of data.
	 * @param loc the locale used for formatting
	 * @param isText True to return the result formatted as text, false to return the raw value.
	 * @return The result of the function.
	 */
    public Object formatText(Object[] data, Locale loc, boolean isText) {
    	// Every non-null element must be a Number (or a Date for MIN and MAX), or the cast throws
    	// ClassCastException. The public constructor defaults the function attribute to SUM.
    	Object val;

    	// the basics
    	if ((data == null) || (data.length == 0)) {
    		// With no data, COUNT without a default gives 0 (an Integer, or text formatted through
    		// type and pattern). Every other function, and COUNT with a default, returns the
    		// default attribute unformatted, even when isText is false.
    		if (getAttribute(FunctionTag.PROP_FUNCTION).equals(FunctionTag.FUNC_COUNT) && (getAttribute("default").length() == 0)) {
    	    	if (!isText)
    	    		return new Integer(0);
    			return StringTagFormatter.rawToText("0", getAttribute("type"), getAttribute("pattern"), loc);
    		}
    		return getAttribute("default");
    	}
        // Null elements add nothing to the sum but still count in data.length. The result stays a
        // Long only when every element is integral and the total divides evenly: 2, 4, 6 gives
        // Long 4, while 1, 2 gives Double 1.5.
        if (getAttribute(FunctionTag.PROP_FUNCTION).equals(FunctionTag.FUNC_AVERAGE)) {
        	double d = 0.0;
        	long l = 0L;
        	boolean isLong = true;
        	for (int i = 0; i < data.length; i++)
        		if (data[i] != null) {
            		Number num = (Number) data[i];
            		// A single Double or Float makes the result a Double, and l is then ignored.
            		if ((num instanceof Double) || (num instanceof Float))
            			isLong = false;
        			d += num.doubleValue();
        			l += num.longValue();
        		}
        	if (isLong && ((l % data.length) == 0))
        		val = new Long(l / data.length);
        	else
        		val = new Double(d / data.length);
        } else if (getAttribute(FunctionTag.PROP_FUNCTION).equals(FunctionTag.FUNC_COUNT)) {
        	// COUNT is just the array length, so null elements are counted too.
        	val = new Integer(data.length);
        } else if (getAttribute(FunctionTag.PROP_FUNCTION).equals(FunctionTag.FUNC_MAX)) {
        	// The Date or Number path is chosen from the first element alone. If that element is
        	// null, the Number path runs.
        	if (data[0] instanceof java.util.Date) {
        		java.util.Date max = null;
            	for (int i = 0; i < data.length; i++)
            		if (data[i] != null) {
                		java.util.Date num = (java.util.Date) data[i];
                		if ((max == null) || num.after(max))
                			max = num;
            		}
            	val = max;
        	} else {
        		// Values are compared as doubles, but the original Number object is returned, so
        		// its type is kept. Nulls are skipped, and all-null data gives null.
        		Number max = null;
            	for (int i = 0; i < data.length; i++)
            		if ((data[i] != null) && ((max == null) || (((Number) data[i]).doubleValue() > max.doubleValue())))
            			max = (Number) data[i];
            	val = max;
        	}
        } else if (getAttribute(FunctionTag.PROP_FUNCTION).equals(FunctionTag.FUNC_MIN)) {
           	// As in MAX, the first element decides between the Date and Number paths, and nulls
           	// are skipped.
           	if (data[0] instanceof java.util.Date) {
        		java.util.Date min = null;
            	for (int i = 0; i < data.length; i++)
            		if (data[i] != null) {
                		java.util.Date num = (java.util.Date) data[i];
                		if ((min == null) || num.before(min))
                			min = num;
            		}
            	val = min;
        	} else {
        		Number min = null;
            	for (int i = 0; i < data.length; i++)
            		if ((data[i] != null) && ((min == null) || (((Number) data[i]).doubleValue() < min.doubleValue())))
            			min = (Number) data[i];
            	val = min;
        	}
        } else {
        	// Any function name not matched above is treated as SUM. Integral inputs sum to a Long
        	// (1, 2, 3 gives Long 6), and any Double or Float gives a Double (1, 2.5 gives Double
        	// 3.5).
        	double d = 0.0;
        	long l = 0L;
        	boolean isLong = true;
        	for (int i = 0; i < data.length; i++)
        		if (data[i] != null) {
            		Number num = (Number) data[i];
            		if ((num instanceof Double) || (num instanceof Float))
            			isLong = false;
        			d += num.doubleValue();
        			l += num.longValue();
        		}
        	if (isLong)
        		val = new Long(l);
        	else
        		val = new Double(d);
        }
        if (!isText)
        	return val;
		// A null result, as from all-null data in MIN or MAX, is formatted as an empty string.
		return StringTagFormatter.rawToText((val == null) ? "" : val, getAttribute("type"), getAttribute("pattern"), loc);
    }

    /** Return the type and the key attributes.
     *
     * @return The type and the key attributes.
     */
    public String toString() {
        return "<wr:function />";
    }
}
