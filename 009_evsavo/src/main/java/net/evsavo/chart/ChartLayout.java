package net.evsavo.chart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import net.evsavo.chart.chartdirector.ChartUtil;
import net.evsavo.format.chartml.Axis;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.Legend;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Computes the plot area from the measured legend size. Subclasses supply the text and legend
 * measurement.
 */
public abstract class ChartLayout {
  protected ChartML chartML;

  public ChartLayout(ChartML chartML) {
    this.chartML = chartML;
  }

  /**
   *
   * @param textProps The properties to use to render the text. May be null.
   * @param text The text to measure.
   */
  public abstract Dimension measureText(TextProperties textProps, String text);

  /**
   * Returns the size (either measured or configured) of the legend.
   * @param legend The legend definition, if any.
   * @return The size of the legend needed. May be empty.
   */
  public abstract Dimension measureLegend(Legend legend);

  /**
   *
   * @param textProps The properties to use to render the text. May be null.
   * @param text The text to measure.
   * @param width Reference width for line wrapping.
   */
  public abstract Dimension measureText(TextProperties textProps,
                                        String text, int width);

  public Margins computeMargins() {
    Axis vertAxLeft = chartML.getXYChartProps().getVertAxLeft();
    Axis vertAxRight = chartML.getXYChartProps().getVertAxRight();
    Axis horzAxBot = chartML.getXYChartProps().getHorzAxBot();
    Axis horzAxTop = chartML.getXYChartProps().getHorzAxTop();
    Margins margins = new Margins();

    Dimension legendSize = measureLegend(chartML.getLegend());
    // An overlay legend is drawn over the plot area, so it takes no margin.
    if (chartML.hasLegend() && !chartML.getLegend().isLegendOverlay()) {
      // Legend positions are defined in CT_Legend.

      String legendPos = chartML.getLegend().getLegendPos();
      if ("r".equals(legendPos)) {
        margins.right += legendSize.getWidth();
      } else if ("l".equals(legendPos)) {
        // A left legend also gets a fixed extra gap, computed by ChartUtil.scaleValue and
        // truncated to int.
        margins.left += legendSize.getWidth() +
            (int) ChartUtil.scaleValue(0.14583333333333334, 300);
      } else if ("t".equals(legendPos)) {
        margins.top += legendSize.getHeight();
      } else if ("b".equals(legendPos)) {
        margins.bottom += legendSize.getHeight();
      }
    }

    return margins;
  }

  public Rectangle2D.Double plotArea(Dimension insertSize) {
    // Starts from the full width but only half the insert height. For example, 600x400 becomes
    // 600x200 before margins are removed. The result can go negative if the margins exceed it.
    Rectangle2D.Double rt = new Rectangle2D.Double(0, 0, insertSize.getWidth(), insertSize.getHeight()/2);

    Margins margins = computeMargins();
    rt.width -= margins.left + margins.right;
    rt.height -= margins.bottom + margins.top;
    return rt;
  }

  /**
   * The margins around the plot area.
   */
  public static class Margins {
    public double left = 0;
    public double right = 0;
    public double top = 0;
    public double bottom = 0;

    public Margins() {
    }

    /**
     * Argument order is right, left, top, bottom, not left first.
     */
    public Margins(int right, int left, int top, int bottom) {
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
    }

    /**
     * Returns a new object; neither operand is changed.
     */
    public Margins add(Margins second) {
      Margins rt = new Margins();
      rt.left = left + second.left;
      rt.right = right + second.right;
      rt.top = top + second.top;
      rt.bottom = bottom + second.bottom;
      return rt;
    }
  }
}
