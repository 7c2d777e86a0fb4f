/*
 * Wraps a ChartDirector chart and turns its legend box into a Java rectangle, copying the box's
 * left x, top y, width and height.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;

import java.awt.geom.Rectangle2D;

/** Converts ChartDirector box coordinates into Java rectangles.
 */
public class ChartBounds {
    private BaseChart chart;

    public ChartBounds(BaseChart chart) {
        this.chart = chart;
    }

    public Rectangle2D.Double getLegendBounds() {
        return toRectangle(chart.getLegend());
    }

    public Rectangle2D.Double toRectangle(Box box) {
        return new Rectangle2D.Double(box.getLeftX(), box.getTopY(), box.getWidth(), box.getHeight());
    }
}
