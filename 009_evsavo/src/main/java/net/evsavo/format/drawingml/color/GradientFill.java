/*
 * Models a DrawingML gradient fill as a list of color stops plus either a linear angle or a path
 * shape. getStops sorts the stops by position each time they are read. Placeholder replacement
 * goes to every stop rather than to the fill's own color fields.
 */
package net.evsavo.format.drawingml.color;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.evsavo.format.drawingml.shape.RelativeRect;

@XmlRootElement(name = "gradFill")
public class GradientFill extends BaseFill
{
    @XmlElementWrapper(name = "gsLst")
    @XmlElement(name = "gs")
    private List<GradientStop> stops;

    @XmlElement(name = "lin")
    public LinearGradient linearGradient;

    @XmlElement(name = "path")
    public PathGradient pathGradient;

    @Override
    public boolean isSet()
    {
        // True once at least one stop exists. A missing gsLst element counts as zero stops.
        return getStops().size() > 0;
    }

    public List<GradientStop> getStops()
    {
        if (stops == null)
        {
            // Returns an immutable empty list when gsLst was absent, so callers can iterate it but
            // cannot add stops.
            return Collections.emptyList();
        }
        // Sorts the bound list in place on every call and returns it directly, so any change a
        // caller makes alters this fill.
        Collections.sort(stops);
        return this.stops;
    }

    @Override
    public void replacePlaceholderColor(BaseColor.SchemeColor placeholder)
    {
        for (GradientStop stop : getStops())
        {
            stop.replacePlaceholderColor(placeholder);
        }
    }

    public static class GradientStop extends SolidFill implements Comparable<GradientStop>
    {
        @XmlAttribute(name = "pos")
        private int position;

        public int getPosition()
        {
            // maps the stored 0..100000 position onto 0..256
            double pos = position / 390.625;
            // For example, a stored 50000 gives 50000 / 390.625 = 128, and 100000 gives 256.
            return (int) Math.round(pos);
        }

        @Override
        public int compareTo(GradientStop o)
        {
            // Compares the rounded 0..256 positions, returning -1 when this stop's position is
            // smaller and 1 otherwise.
            return (getPosition() < o.getPosition() ? -1 : 1);
        }
    }


    public static class LinearGradient
    {
        @XmlAttribute(name = "ang")
        private int angle;

        /**
         * For example, ang 5400000 / 60000 = 90 degrees, which is returned as pi/2 radians.
         */
        public double getAngle()
        {
            // the angle is stored in 60000ths of a degree
            return Math.toRadians(((double) angle) / (60d *1000d));
        }

        public Point2D.Double getAngleVector()
        {
            // Unit vector for the angle, where 90 degrees gives about (0, 1).
            double x = Math.cos(this.getAngle());
            double y = Math.sin(this.getAngle());
            return new Point2D.Double(x, y);
        }
    }

    public static class PathGradient
    {
        @XmlAttribute(name = "path")
        private String path;

        public PathGradient.PathType getPathType()
        {
            return PathGradient.PathType.fromValue(path);
        }

        @XmlElement(name = "fillToRect")
        public RelativeRect fillToRect;

        @XmlType(name = "path")
        @XmlEnum
        public static enum PathType
        {
            SHAPE,
            CIRCLE,
            RECTANGLE;

            public String value()
            {
                return name();
            }

            /**
             * Null stays null and rect maps to RECTANGLE. Any other value is upper-cased and
             * passed to valueOf, so circle and shape resolve, while any other string throws
             * IllegalArgumentException.
             */
            public static PathGradient.PathType fromValue(String v)
            {
                if (v == null)
                {
                    return null;
                }
                if ("rect".equalsIgnoreCase(v))
                {
                    return RECTANGLE;
                }
                return valueOf(v.toUpperCase());
            }

        }
    }

}
