/*
 * Holds a chart legend read from the legend element through JAXB annotations: its shape and text
 * properties, position, overlay flag and optional manual layout.
 */
package net.evsavo.format.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

@XmlRootElement(name = "legend")
public class Legend extends BaseXmlProperty {
    /**
     * Starts as an empty ShapeProps, so getShapeProperties returns an object until an spPr element
     * replaces it.
     */
    @XmlElement(name = "spPr")
    private ShapeProps shapeProps = new ShapeProps();

    @XmlElement(name = "legendPos")
    private XmlValueProperty legendPosition;

    /**
     * A legend that overlaps the rendered chart.
     */
    @XmlElement(name = "overlay")
    private XmlValueProperty overlay;

    @XmlElement(name = "txPr")
    private TextProperties textProperties;

    @XmlElement(name = "layout")
    private LayoutWrapper layout;

    public boolean isLegendOverlay() {
        // Only the exact strings "on", "1" and "true" count as an overlay. Any other value, or an
        // overlay element that is missing or unset, yields false.
        if(overlay!= null && overlay.isSet())
        return "on".equals(overlay.getValue()) || "1".equals(overlay.getValue()) || "true".equals(overlay.getValue());
        else return false;
    }

    public String getLegendPos() {
        return legendPosition.getValue();
    }

    public TextProperties getDefTxProps() {
        return textProperties;
    }

    public ShapeProps getShapeProperties() {
        return shapeProps;
    }

    public LayoutOverrides getLayoutOverrides() {
        // Null when the legend has no layout element; a layout without manualLayout also yields
        // null.
        if (layout == null)
            return null;
        return layout.manualLayout;
    }

    private static class LayoutWrapper {
        @XmlElement(name = "manualLayout")
        public LayoutOverrides manualLayout;
    }

    public Legend() {

    }
}
