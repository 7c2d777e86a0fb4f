/*
 * Reads the c:grouping val of a chart-type element, which ChartProps uses for area charts, falling
 * back to "standard" when the child is absent.
 */
package net.evsavo.format.chartml.chartprops;

import net.evsavo.env.xml.XmlElement2;

public class GroupingProps {
    private String grouping;


    public GroupingProps(XmlElement2 node) {
        XmlElement2 grn = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        if (grn == null)
            grouping = "standard";
        else
            grouping = grn.readAttribute("val");
    }

    public String getGrouping() {
        return grouping;
    }
}
