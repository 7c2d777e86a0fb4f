package net.evsavo.format.chartml;

/**
 * Hands a chart's four axis slots from an XYAxisSet to callers. The top and right slots are
 * optional, so hasHorzAxTop and hasVertAxRight test them for null.
 */
public class XYChartProps {
    private XYAxisSet axes;

    public XYChartProps(XYAxisSet axes) {
        this.axes = axes;
    }

    public Axis getHorzAxBot() {
        return axes.getHorzAxBot();
    }

    public boolean hasHorzAxTop() {
        return axes.getHorzAxTop() != null;
    }

    public Axis getHorzAxTop() {
        return axes.getHorzAxTop();
    }

    public Axis getVertAxLeft() {
        return axes.getVertAxLeft();
    }

    public boolean hasVertAxRight() {
        return axes.getVertAxRight() != null;
    }

    public Axis getVertAxRight() {
        return axes.getVertAxRight();
    }
}
