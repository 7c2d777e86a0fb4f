/*
 * Binds a chart legend element and exposes its overlay flag, position, text properties, shape
 * properties and manual layout. The layout element is read through a nested holder that wraps
 * manualLayout. When a manual layout is set, it takes precedence over the named position.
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
     * Initialized so that getShapeProperties returns an object even when the legend has no spPr
     * element.
     */
    @XmlElement(name = "spPr")
    private ShapeProps shapeProps = new ShapeProps();

    @XmlElement(name = "legendPos")
    private XmlValueProperty legendPosition;

    @XmlElement(name = "overlay")
    private XmlValueProperty overlay;

    @XmlElement(name = "txPr")
    private TextProperties textProperties;

    @XmlElement(name = "layout")
    private LayoutHolder layout;

    /**
     * False unless overlay is present, set, and reads "on", "1" or "true".
     */
    public boolean isLegendOverlay() {
        if (overlay == null || !overlay.isSet()) {
            return false;
        }
        return ("on".equals(overlay.getValue()) || "1".equals(overlay.getValue()) || "true".equals(overlay.getValue()));
    }

    /**
     * A set manual layout returns the marker "OVERRIDDEN" in place of the named position. Without
     * one, legendPos must be present, because its value is read directly.
     */
    public String getLegendPos() {
        LayoutOverrides lo = getLayoutOverrides();
        if (lo != null && lo.isSet()) {
            return "OVERRIDDEN";
        }
        return legendPosition.getValue();
    }

    public TextProperties getDefTxProps() {
        return textProperties;
    }

    public ShapeProps getShapeProperties() {
        return shapeProps;
    }

    public LayoutOverrides getLayoutOverrides() {
        if (layout == null) {
            return null;
        }
        return layout.manualLayout;
    }

    /**
     * Mirrors the layout element so that its manualLayout child can be bound as a field.
     */
    private static class LayoutHolder {
        @XmlElement(name = "manualLayout")
        public LayoutOverrides manualLayout;
    }

}
