package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * Defines the embedding of a gauge into a document.
 */

public class GaugeTag extends BaseTag {
    /**
     * Attribute keys. The {0} and {1} placeholders take indexes, the way ChartTag turns
     * graph{0}-type into graph0-type, so range 2 of gauge 0 starts at gauge0-range2-start.
     */
    public static final String PROP_GAUGE_TEMPLATE = "gauge-template";
    public static final String PROP_GAUGE_STYLE = "gauge-style";
    public static final String PROP_GAUGE_LABEL = "gauge-label";
    public static final String PROP_GAUGE_DATA_TYPE = "gauge{0}-data-type";
    public static final String PROP_GAUGE_MINIMUM = "gauge{0}-minimum";
    public static final String PROP_GAUGE_MAXIMUM = "gauge{0}-maximum";
    public static final String PROP_GAUGE_SELECT_LARGE = "gauge{0}-select-large";
    public static final String PROP_GAUGE_SELECT_SMALL = "gauge{0}-select-small";
    public static final String PROP_GAUGE_SELECT_MARKER = "gauge{0}-select-marker";
    public static final String PROP_GAUGE_RANGE_START = "gauge{0}-range{1}-start";
    public static final String PROP_GAUGE_RANGE_FINISH = "gauge{0}-range{1}-finish";
    public static final String PROP_GAUGE_RANGE_COLOR = "gauge{0}-range{1}-color";

    public static final String PROP_GAUGE_ADJUST_START = "gauge{0}-adjust-start";
    public static final String PROP_GAUGE_ADJUST_FINISH = "gauge{0}-adjust-finish";

    /**
     * Must be self-closing or open, otherwise error 12. No attribute is checked or defaulted here.
     */
    public GaugeTag(Map attribs, boolean singleTag, boolean open) throws TagException {
        super(attribs, 20, 0);

        if (!singleTag && !open)
            throw new TagException(12);
    }

    /**
     * Internal use only - used to clone node.
     */
    private GaugeTag(GaugeTag node) {
        super(node);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "gauge";
    }

    public String toText() throws TagException {
        // Written with type 20, the same value getXmlType returns.
        return toTagText("<wr:gauge", 20, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<gauge>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new GaugeTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 20;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:gauge ... />";
    }
}
