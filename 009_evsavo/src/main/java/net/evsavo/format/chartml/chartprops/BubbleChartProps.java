/*
 * Reads bubbleScale and sizeRepresents from a chart-type element, keeping the defaults 100 and
 * "area" when the matching child is absent.
 */
package net.evsavo.format.chartml.chartprops;

import net.evsavo.env.xml.XmlElement2;

public class BubbleChartProps {
    private int bubbleScale = 100;
    private String sizeRepresents = "area";


    /**
     * Field initializers run before this body, so a missing child leaves the default in place
     * rather than zero or null.
     */
    public BubbleChartProps(XmlElement2 node) {
        XmlElement2 bs = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:bubbleScale");
        if (bs != null)
            bubbleScale = Integer.parseInt(bs.readAttribute("val"));
        bs = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:sizeRepresents");
        if (bs != null)
            sizeRepresents = bs.readAttribute("val");
    }

    public int getBubbleScale() {
        return bubbleScale;
    }

    public String getSizeRepresents() {
        return sizeRepresents;
    }
}
