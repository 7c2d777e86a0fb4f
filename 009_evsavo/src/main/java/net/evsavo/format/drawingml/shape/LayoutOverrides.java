/*
 * Binds a manual layout element from XML: x, y, w and h fractions plus an x and y mode. Given a
 * shape size, it multiplies the fractions by the shape's dimensions and truncates to int to
 * produce a position and a size. isSet() decides whether the layout applies at all, and the
 * fraction getters assume the matching element was present.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.Dimension;
import java.awt.Point;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

import org.apache.commons.lang.StringUtils;

/**
 * This element contains the properties which define the positioning of the inner plot area.
 *
 */
@XmlRootElement(name = "manualLayout")
public class LayoutOverrides extends BaseXmlProperty {
    /**
     * fromValue maps a null or empty string to NONE and otherwise matches the upper-cased text by
     * name, so "edge" gives EDGE; any other text makes valueOf throw IllegalArgumentException.
     */
    public enum LayoutMode {EDGE, FACTOR, NONE;
        public static LayoutMode fromValue(String value) {
            if(StringUtils.isEmpty(value))
                return NONE;

            return LayoutMode.valueOf(value.toUpperCase());
        }
    }

    @XmlElement(name = "x") XmlValueProperty.XmlDoubleProperty left;
    @XmlElement(name = "y") XmlValueProperty.XmlDoubleProperty top;
    @XmlElement(name = "w") XmlValueProperty.XmlDoubleProperty width;
    @XmlElement(name = "h") XmlValueProperty.XmlDoubleProperty height;

    @XmlElement(name = "xMode") private XmlValueProperty xMode = new XmlValueProperty();
    @XmlElement(name = "yMode") private XmlValueProperty yMode;

    public LayoutMode getXMode() {
        return LayoutMode.fromValue(xMode.getValue());
    }

    public double getLeftPercent() {
        return left.getValue();
    }

    public double getTopPercent() {
        return top.getValue();
    }

    public double getWidthPercent() {
        return width.getValue();
    }

    public double getHeightPercent() {
        return height.getValue();
    }

    /**
     * Example: left 0.1 and top 0.25 on a 2000 by 999 shape give (200, 249), since 249.75 is
     * truncated.
     */
    public Point getPositionForShapeSize(int shapeWidth, int shapeHeight) {
        double left = getLeftPercent() * shapeWidth;
        double top = getTopPercent() * shapeHeight;

        return new Point((int)left, (int)top);
    }

    /**
     * isSet() checks only left and top, so width and height can still be null here; a missing
     * width or height extends from the position to the far edge of the shape.
     */
    public Dimension getDimensionsForShapeSize(int shapeWidth, int shapeHeight) {
        // Example: left 0.2 with no w element on a 1000 wide shape gives (1 - 0.2) * 1000 = 800.
        double width = (this.width == null ? 1 - getLeftPercent() : getWidthPercent()) * shapeWidth;
        double height = (this.height == null ? 1 - getTopPercent() : getHeightPercent()) * shapeHeight;

        return new Dimension((int) width, (int) height);
    }

    @Override
    public boolean isSet() {
        // A value of exactly 0 counts as unset, so a layout placed at the very top-left corner is
        // ignored.
        return left != null && top != null && left.getValue() > 0 && top.getValue() > 0;
    }
}
