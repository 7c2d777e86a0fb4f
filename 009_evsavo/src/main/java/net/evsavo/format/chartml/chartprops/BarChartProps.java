/*
 * Reads the bar chart settings of a chart-type element once, in the constructor, and keeps them
 * for the read-only getters. Each setting is the val attribute of a child in the DrawingML chart
 * namespace. Grouping, gap width and overlap fall back to "clustered", 150 and 0 when their child
 * is missing, while the bar direction has no fallback.
 */
package net.evsavo.format.chartml.chartprops;

import net.evsavo.env.xml.XmlElement2;

public class BarChartProps {
    public static final int DEFAULT_VALUE = 15;
    private String grouping;
    private String barDirection;
    private int gapWidth;
    private int overlap;

    public BarChartProps(XmlElement2 node) {
        // Each lookup binds the prefix c to the chart namespace URI for the path it evaluates, and
        // a null result means the child is absent.
        XmlElement2 grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        if (grn == null)
            grouping = "clustered";
        else
            grouping = grn.readAttribute("val");
        grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
        barDirection = grn.readAttribute("val");

        grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
        // Gap width and overlap are parsed as integers, so a non-numeric val throws
        // NumberFormatException out of the constructor.
        if (grn == null)
            gapWidth = 150;
        else
            gapWidth = Integer.parseInt(grn.readAttribute("val"));
        grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
        if (grn == null)
            overlap = 0;
        else
            overlap = Integer.parseInt(grn.readAttribute("val"));
    }

    public String getGrouping() {
        return grouping;
    }

    public String getBarDirection() {
        return barDirection;
    }

    /**
     * Compares the stored direction with "bar"; any other value, such as "col", gives false.
     */
    public boolean isBar() {
        return getBarDirection().equals("bar");
    }

    /**
     * True for horizontal bars (c:barDir "bar"), the only direction setting of c:barChart: their
     * data sets are added last to first, and the renderers mirror the index when they look them up.
     */
    public boolean isReversed() {
        return isBar();
    }

    public int getGapWidth() {
        return gapWidth;
    }

    public int getOverlap() {
        return overlap;
    }
}
