package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;

import java.awt.geom.Rectangle2D;

/**
   This is a helper class to help retrieve the legend's bounds from a
   ChartDirector chart.
   <p>
   The bounds are read from the chart's legend box with a call to getLegend().
 */
public class LegendBoundsHelper
{

  private BaseChart chart;

  /**
    Queues up a chart for retrieving its legend bounds.

    @param chart A chart to be inspected.
   */
  public LegendBoundsHelper(BaseChart chart)
  {
    // The chart is only held here; its legend box is read on every getLegendBounds call, so the
    // result follows the chart's state at that moment.
    this.chart = chart;
  }

  /**
    Retrieves the bounds (position within the chart canvas and dimensions) of
    the legend in the chart.

    @return A Rectangle2D.Double containing the bounds of the legend.
   */
  public Rectangle2D.Double getLegendBounds()
  {
    Box box = chart.getLegend();
    return toRectangle(box);
  }

  /**
    Converts a ChartDirector box into a rectangle of the same position and size.

    @param box The box to convert.
    @return The bounds of the box.
   */
  public Rectangle2D.Double toRectangle(Box box)
  {
    // Box gives left, top, width and height in the same order Rectangle2D.Double takes them, so no
    // corner-to-size conversion is needed.
    return new Rectangle2D.Double(box.getLeftX(),
        box.getTopY(), box.getWidth(), box.getHeight());
  }

}
