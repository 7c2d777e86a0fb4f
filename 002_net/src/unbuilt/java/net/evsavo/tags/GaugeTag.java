package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/** This tag handles the wr:gauge tag.
 */
public class GaugeTag extends BaseTag {
    /** The name of the template to use for fields containing a gauge. */
    public static final String PROP_GAUGE_TEMPLATE = "gauge-template";
    /** The style to use for fields containing a gauge. */
    public static final String PROP_GAUGE_STYLE = "gauge-style";
    /** The label to use for fields containing a gauge. */
    public static final String PROP_GAUGE_LABEL = "gauge-label";
    /** The data type to use for fields containing a gauge. */
    public static final String PROP_GAUGE_DATA_TYPE = "gauge{0}-data-type";
    /** The minimum value for fields containing a gauge. */
    public static final String PROP_GAUGE_MINIMUM = "gauge{0}-minimum";
    /** The maximum value for fields containing a gauge. */
    public static final String PROP_GAUGE_MAXIMUM = "gauge{0}-maximum";
    /** The value to jump to for large changes for fields containing a gauge. */
    public static final String PROP_GAUGE_SELECT_LARGE = "gauge{0}-select-large";
    /** The value to jump to for small changes for fields containing a gauge. */
    public static final String PROP_GAUGE_SELECT_SMALL = "gauge{0}-select-small";
    /** The image to use as the marker pointer for fields containing a gauge. */
    public static final String PROP_GAUGE_SELECT_MARKER = "gauge{0}-select-marker";
    /** The start value for a range of data values for fields containing a gauge. */
    public static final String PROP_GAUGE_RANGE_START = "gauge{0}-range{1}-start";
    /** The end value for a range of data values for fields containing a gauge. */
    public static final String PROP_GAUGE_RANGE_FINISH = "gauge{0}-range{1}-finish";
    /** The color for a range of data values for fields containing a gauge. */
    public static final String PROP_GAUGE_RANGE_COLOR = "gauge{0}-range{1}-color";
    /** The amount to pad the start of the gauge to match graphical bitmap. */
    public static final String PROP_GAUGE_ADJUST_START = "gauge{0}-adjust-start";
    /** The amount to pad the end of the gauge to match graphical bitmap. */
    public static final String PROP_GAUGE_ADJUST_FINISH = "gauge{0}-adjust-finish";

    /** Create a wr:gauge xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public GaugeTag(Map props, boolean hasSelect, boolean hasContent)
            throws TagException {
        // The 20 here is also what getXmlType returns and what toText passes to toTagText.
        // Attribute names containing {0} or {1}, such as gauge{0}-range{1}-start, need their
        // numbers filled in before they match an attribute key.
        super(props, 20, 0);
		// A gauge needs a select or content to supply its value, and with neither the tag is
		// rejected. Unlike wr:if, a select with no content is accepted.
		if (!hasSelect && !hasContent)
			throw new TagException(12, toText());
    }

    /** Create a duplicate gauge tag.
     *
     * @param orig The gauge tag to duplicate.
     */
    GaugeTag(GaugeTag orig) {
        // GaugeTag declares no fields of its own, so the base copy constructor is all that dup
        // needs.
        super(orig);
    }

    /** Get the name of this node (such as "div" or "gauge").
     *
     * @return The name of this node.
     */
    public String tagNodeName() {
        return "gauge";
    }

    /** Convert the Element to corresponding text (including all children elements).
     *
     * @return This Element as text.
     */
    public String toText() throws TagException {
        // The true flag matches the single-value tags (out, import, query, set), while if, link
        // and switch pass false.
        return toTagText("<wr:gauge", 20, true);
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
        return toDisplay(indent, "[gauge]");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW) {
        // insideDW does not change the copy.
        return new GaugeTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType() {
        return 20;
    }

    /** Return the key attributes of this tag as a simple string.
     *
     * @return The key attributes of this tag.
     */
    public String toString() {
        return "<wr:gauge ... />";
    }
}
