package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class GaugeTag extends BaseTag {

    /**
     * Attribute name for the gauge template.
     */
    public static final String PROP_GAUGE_TEMPLATE = "gauge-template";

    /**
     * Attribute name for the gauge style.
     */
    public static final String PROP_GAUGE_STYLE = "gauge-style";

    /**
     * Attribute name for the gauge label.
     */
    public static final String PROP_GAUGE_LABEL = "gauge-label";

    /**
     * Attribute name pattern for the data type.
     */
    public static final String PROP_GAUGE_DATA_TYPE = "gauge{0}-data-type";

    /**
     * Attribute name pattern for the minimum value.
     */
    public static final String PROP_GAUGE_MINIMUM = "gauge{0}-minimum";

    /**
     * Attribute name pattern for the maximum value.
     */
    public static final String PROP_GAUGE_MAXIMUM = "gauge{0}-maximum";

    /**
     * Attribute name pattern for the selects of the large data points.
     */
    public static final String PROP_GAUGE_SELECT_LARGE = "gauge{0}-select-large";

    /**
     * Attribute name pattern for the selects of the small data points.
     */
    public static final String PROP_GAUGE_SELECT_SMALL = "gauge{0}-select-small";

    /**
     * Attribute name pattern for the marker shape.
     */
    public static final String PROP_GAUGE_SELECT_MARKER = "gauge{0}-select-marker";

    /**
     * Attribute name pattern for the start of a range.
     */
    public static final String PROP_GAUGE_RANGE_START = "gauge{0}-range{1}-start";

    /**
     * Attribute name pattern for the finish of a range.
     */
    public static final String PROP_GAUGE_RANGE_FINISH = "gauge{0}-range{1}-finish";

    /**
     * Attribute name pattern for the color of a range.
     */
    public static final String PROP_GAUGE_RANGE_COLOR = "gauge{0}-range{1}-color";

    /**
     * Attribute name pattern for the adjust start.
     */
    public static final String PROP_GAUGE_ADJUST_START = "gauge{0}-adjust-start";

    /**
     * Attribute name pattern for the adjust finish.
     */
    public static final String PROP_GAUGE_ADJUST_FINISH = "gauge{0}-adjust-finish";


    /**
     * This is read once when the class loads. Changing the property afterwards does not affect
     * this class.
     */
    private static boolean gaugesAllowed = false;
    static {
        // Gauges are enabled only when the property is "true" in any letter case. A missing
        // property defaults to "false".
        String gauge = EvsavoReports.getProperty("allow.gauges", "false");
        if ((gauge != null) && (gauge.toLowerCase().equals("true")))
            gaugesAllowed = true;
    }

    public GaugeTag(Map atts, boolean nodeBody, boolean isEmpty) throws TagException {
        super(atts, 20, 0);
        // When gauges are disabled, construction fails with IllegalArgumentException rather than
        // TagException. The check runs after the base constructor has already read the attributes.
        if (false == gaugesAllowed)
            throw new IllegalArgumentException("Gauge tag not supported in version 13.0+");

        // Construction fails unless the tag is a node body or is empty.
        if ((false == nodeBody) && (false == isEmpty))
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);
    }

    /**
     * The copy constructor skips the gaugesAllowed check. An existing gauge can still be
     * duplicated while gauges are disabled.
     */
    GaugeTag(GaugeTag copy) {
        super(copy);
    }

    @Override
    public GaugeTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored.
        return new GaugeTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "gauge";
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        // The type passed here matches getXmlType.
        return toTagText("<wr:gauge", 20, true);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[gauge]");
    }

    public Element dup(boolean deep) {
        return new GaugeTag(this);
    }

    @Override
    public int getXmlType() {
        return 20;
    }


    @Override
    public String toString() {
        return "<wr:gauge ... />";
    }

}
