/*
 * Reads line and scatter chart settings. Grouping comes from the chart element itself, falling
 * back to "clustered". Marker symbol, size and shape properties come from a single c:marker node
 * found under c:ser, which then supplies the marker settings for the whole chart.
 */
package net.evsavo.format.chartml.chartprops;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class LineChartProps {
    private String grouping;
    private String symbol;
    private int markerSize;
    private ShapeProps markerProps;

    public LineChartProps(XmlElement2 node) {
        XmlElement2 grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        if (grn == null)
            grouping = "clustered";
        else
            grouping = grn.readAttribute("val");
        XmlElement2 marker = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:marker");
        // Without any marker, symbol and markerProps stay null and markerSize stays 0, not the 5
        // used when a marker exists but has no c:size.
        if (marker != null) {
            grn = (XmlElement2) marker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
            if (grn != null)
                symbol = grn.readAttribute("val");
            grn = (XmlElement2) marker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:size");
            if (grn != null)
                markerSize = Integer.parseInt(grn.readAttribute("val"));
            else
                markerSize = 5;
            // Shape properties are built from the serialized XML of c:spPr, and markerProps stays
            // null when that child is missing.
            XmlElement2 sp = (XmlElement2) marker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (sp != null)
                markerProps = ShapeProps.createFromXml(sp.toXml(), ShapeProps.class);
        }
    }

    public String getGrouping() {
        return grouping;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getMarkerSize() {
        return markerSize;
    }

    public ShapeProps getMarkerProps() {
        return markerProps;
    }
}
