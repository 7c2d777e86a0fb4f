/*
 * Binds the l, r, t and b attributes of a fill-to rectangle as integers where 100000 means the
 * whole extent. It exposes them as fractions and scales those fractions by a given height and
 * width into integer offsets held in a FocusRect.
 */
package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;

/**
 * This element specifies a relative rectangular region for a shape to be filled into.
 *
 */
@XmlRootElement(name = "fillToRect")
public class RelativeRect extends BaseXmlProperty {

    @XmlAttribute(name = "l") private Integer leftOffset = 0;
    @XmlAttribute(name = "r") private Integer rightOffset = 0;
    @XmlAttribute(name = "t") private Integer topOffset = 0;
    @XmlAttribute(name = "b") private Integer bottomOffset = 0;

    public double getLeft() {
        return toPercent(leftOffset);
    }

    public double getRight() {
        return toPercent(rightOffset);
    }

    public double getTop() {
        return toPercent(topOffset);
    }

    public double getBottom() {
        return toPercent(bottomOffset);
    }

    private static double toPercent(Integer value) {
        if(value == null)
            return 0.0;

        // Example: 50000 becomes 0.5 and 100000 becomes 1.0; a null attribute yields 0.
        return value / 100000.0;
    }

    public static class FocusRect {
        public int left, right, top, bottom;

        public int getCenterY() {
            return top - bottom;
        }

        public int getCenterX() {
            return left - right;
        }
    }

    /**
     * Height comes first in the argument list. Example: width 2000 and r 25000 give right =
     * round(2000 * 0.25) = 500.
     */
    public FocusRect createFocus(int height, int width) {
        FocusRect rect = new FocusRect();
        rect.right = (int) Math.round(width * getRight());
        rect.left = (int) Math.round(width * getLeft());
        rect.top = (int) Math.round(height * getTop());
        rect.bottom = (int) Math.round(height * getBottom());

        return rect;
    }
}
