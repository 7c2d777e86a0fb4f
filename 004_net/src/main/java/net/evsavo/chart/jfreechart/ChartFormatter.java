/*
 * Applies the user's format settings from a ChartTag to an already built JFreeChart, reading each
 * setting as a ChartStyle2 parsed under a string key such as "format-title" or "format-column{0}".
 * applyFormat is the only public entry point: it sets the chart and plot backgrounds and border,
 * then the title and legend, then the axes (skipped for pie plots), bar sizing for category bar
 * charts, and finally series 0 to 6. Each helper returns early and leaves the chart unchanged when
 * its style key yields no style or the target part is null. createPaint turns a style's colors and
 * gradient code into a Paint, and getAxisLineStroke rebuilds a BasicStroke with only its width
 * replaced.
 */
package net.evsavo.chart.jfreechart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Locale;

import net.evsavo.chart.ChartStyle2;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.EnvUtil;
import net.evsavo.tags.ChartTag;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.HorizontalAlignment;

/**
 * Chart formatting
 */

public class ChartFormatter {
  /**
   * Prevent instantiation.
   */
  private ChartFormatter() {
  }

  /**
   * Format the chart.
   *
   * @param tag user specified format control.
   * @param chart the chart to format.
   * @param locale the current locale to use.
   */
  static public void applyFormat(final ChartTag tag, final JFreeChart chart, final Locale locale) {
    // Every plot-level change below goes to this one plot; which branches run depends only on its
    // runtime type.
    final Plot plot = chart.getPlot();

    // A null paint means the style is absent, has no start color, or has an unknown gradient code,
    // so the chart keeps its current background.
    Paint paint = createPaint(tag, "format-background");
    if (paint != null)
      chart.setBackgroundPaint(paint);

    // The same "format-background" key also carries the border settings; a width of zero or less
    // leaves the border stroke as it is.
    ChartStyle2 style = ChartStyle2.parseStyle(tag, null, "format-background");
    if (style != null) {
      if (style.getLineWidth() > 0)
        chart.setBorderStroke(getAxisLineStroke((BasicStroke)chart.getBorderStroke(), style.getLineWidth()));
      if (style.getLineColor() != null)
        chart.setBorderPaint(style.getLineColor());
    }

    paint = createPaint(tag, "format-plot");
    if (paint != null)
      plot.setBackgroundPaint(paint);

    applyTextTitleFormat(tag, "format-title", chart.getTitle());

    applyLegendFormat(tag, "format-legend", chart.getLegend());

    // Pie and multiple-pie plots have no axes, so label, axis and wall formatting is skipped for
    // them; their per-section colors are still set later by applySeriesFormat.
    if ((!(plot instanceof PiePlot)) && (!(plot instanceof MultiplePiePlot))) {
      if (plot instanceof CategoryPlot) {
        final CategoryItemRenderer renderer = ((CategoryPlot)plot).getRenderer();
        // 3D bar charts take their wall paint from the "format-floor" key, while 3D line charts
        // use "format-wall".
        if (renderer instanceof BarRenderer3D) {
            BarRenderer3D r3d = (BarRenderer3D) renderer;
            Paint wallOutlinePaint = createPaint(tag, "format-floor");
            if (wallOutlinePaint != null)
                r3d.setWallPaint(wallOutlinePaint);
        }
        else if (renderer instanceof LineRenderer3D) {
            LineRenderer3D r3d = (LineRenderer3D) renderer;
            Paint wallOutlinePaint = createPaint(tag, "format-wall");
            if (wallOutlinePaint != null)
                r3d.setWallPaint(wallOutlinePaint);
        }

        applyAxisLabelFormat(tag, "format-label", ((CategoryPlot)plot).getDomainAxis());
        applyAxisLabelFormat(tag, "format-label", ((CategoryPlot)plot).getRangeAxis());
        // A secondary range axis (index 1) is formatted only when the plot has more than one range
        // axis; it is handled as axis 'z'.
        if (((CategoryPlot)plot).getRangeAxisCount() > 1)
          applyAxisLabelFormat(tag, "format-label", ((CategoryPlot)plot).getRangeAxis(1));

        // The legacy type key is built for graph 0 with data index 0, 1 or 2, matching the x, y
        // and z axes; it is read only when the axis style gives no number format.
        applyAxisFormat(tag, plot, 'x', "format-x-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((CategoryPlot)plot).getDomainAxis(), locale);
        applyAxisFormat(tag, plot, 'y', "format-y-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 1), ((CategoryPlot)plot).getRangeAxis(), locale);
        if (((CategoryPlot)plot).getRangeAxisCount() > 1)
          applyAxisFormat(tag, plot, 'z', "format-z-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 2), ((CategoryPlot)plot).getRangeAxis(1), locale);
      }
      else if (plot instanceof XYPlot) {
        final XYItemRenderer renderer = ((XYPlot)plot).getRenderer();
        if (renderer instanceof LineRenderer3D) {
            DebugTrap.check();
            LineRenderer3D r3d = (LineRenderer3D)renderer;
            Paint wallOutlinePaint = createPaint(tag, "format-wall");
            if (wallOutlinePaint != null)
                r3d.setWallPaint(wallOutlinePaint);
        }
        else
        if (renderer instanceof XYLine3DRenderer) {
            DebugTrap.check();
            XYLine3DRenderer r3d = (XYLine3DRenderer)renderer;
            Paint wallOutlinePaint = createPaint(tag, "format-wall");
            if (wallOutlinePaint != null)
                r3d.setWallPaint(wallOutlinePaint);
        }

        applyAxisLabelFormat(tag, "format-label", ((XYPlot)plot).getDomainAxis());
        applyAxisLabelFormat(tag, "format-label", ((XYPlot)plot).getRangeAxis());
        if (((XYPlot)plot).getRangeAxisCount() > 1)
          applyAxisLabelFormat(tag, "format-label", ((XYPlot)plot).getRangeAxis(1));

        applyAxisFormat(tag, plot, 'x', "format-x-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((XYPlot)plot).getDomainAxis(), locale);
        applyAxisFormat(tag, plot, 'y', "format-y-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 1), ((XYPlot)plot).getRangeAxis(), locale);
        if (((XYPlot)plot).getRangeAxisCount() > 1)
          applyAxisFormat(tag, plot, 'z', "format-z-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 2), ((XYPlot)plot).getRangeAxis(1), locale);
      }
      else if(plot instanceof PolarPlot) {
        // A polar plot has a single axis, so only the "format-x-axis" and label styles apply to
        // it.
        applyAxisLabelFormat(tag, "format-label", ((PolarPlot)plot).getAxis());
        applyAxisFormat(tag, plot, 'x', "format-x-axis", ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((PolarPlot)plot).getAxis(), locale);
      }
      else  // other plot types are not formatted
        DebugTrap.check();
    }


    if(plot instanceof CategoryPlot)
    {
        CategoryItemRenderer renderer = ((CategoryPlot)plot).getRenderer();
        if(renderer instanceof BarRenderer)
        {
            // Bar sizing comes from the style of graph 0; a width or spacing of exactly 100 leaves
            // the renderer's own value untouched.
            final ChartStyle2 barStyle = ChartStyle2.parseStyle(tag, null, ChartTag.indexProperty("format-graph{0}", 0));
            if(barStyle !=null)
            {
                // found format.
                BarRenderer barRenderer = (BarRenderer)renderer;
                // The current margin is read before any change so spacing scales it: a margin of
                // 0.2 with spacing 50 becomes 0.2 * 50 / 100 = 0.1. Each call scales the margin
                // the renderer holds at that moment, so a second call compounds it. A bar width of
                // 80 becomes a maximum bar width of 0.8.
                float itemMargin = (float)barRenderer.getItemMargin();

                if(barStyle.getBarWidth()!=100)
                  barRenderer.setMaximumBarWidth(barStyle.getBarWidth()/100f);
                if(barStyle.getBarSpacing()!=100)
                  barRenderer.setItemMargin(itemMargin * barStyle.getBarSpacing() / 100f);
            }
        }
    }

    // Only series 0 through 6 are formatted; series with a higher index keep the renderer's
    // defaults.
    for (int i = 0; i < 7; ++i)
      applySeriesFormat(i, tag, plot);
  }

  /**
   * Format a series in a chart.
   *
   * @param index the series #, <i>0</i> being the first.
   * @param tag user specified format control.
   * @param plot the chart plot to format.
   */
  static private void applySeriesFormat(final int index, final ChartTag tag, final Plot plot) {
    // Both the paint and the outline style come from the same per-series key, and the method
    // returns without touching the plot when neither is present.
    final String styleBase = ChartTag.indexProperty("format-column{0}", index);
    final Paint paint = createPaint(tag, styleBase);
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, null, styleBase);
    if ((paint == null) && (style == null))
      return;

    // For pie plots the index names a pie section rather than a series, so section paint and
    // section outline are set instead.
    if (plot instanceof PiePlot) {
      final PiePlot piePlot = (PiePlot)plot;
      if (paint != null)
        piePlot.setSectionPaint(index, paint);
      if (style != null) {
        if (style.getLineColor() != null)
          piePlot.setSectionOutlinePaint(index, style.getLineColor());
        if (style.getLineWidth() > 0)
          piePlot.setSectionOutlineStroke(index, getAxisLineStroke((BasicStroke)piePlot.getSectionOutlineStroke(index), style.getLineWidth()));
      }
    }
    else if (plot instanceof CategoryPlot) {
      final CategoryItemRenderer renderer = ((CategoryPlot)plot).getRenderer();
      if (paint != null)
        renderer.setSeriesPaint(index, paint);
      if (style != null) {
        if (style.getLineColor() != null) {
          // Category and XY renderers receive the outline color through EnvUtil.toColor, while the
          // pie and polar branches pass the style's line color directly.
          renderer.setSeriesOutlinePaint(index, EnvUtil.toColor(style.getLineColor()));
        }
        if (style.getLineWidth() > 0) {
          renderer.setSeriesOutlineStroke(index, getAxisLineStroke((BasicStroke)renderer.getSeriesOutlineStroke(index), style.getLineWidth()));
        }
      }
    }
    else if (plot instanceof XYPlot) {
      final XYItemRenderer renderer = ((XYPlot)plot).getRenderer();
      if (paint != null)
        renderer.setSeriesPaint(index, paint);
      if (style != null) {
        if (style.getLineColor() != null) {
          renderer.setSeriesOutlinePaint(index, EnvUtil.toColor(style.getLineColor()));
        }
        if (style.getLineWidth() > 0)
          renderer.setSeriesOutlineStroke(index, getAxisLineStroke((BasicStroke)renderer.getSeriesOutlineStroke(index), style.getLineWidth()));
      }
    }
    else if(plot instanceof PolarPlot) {
        // The cast requires the polar plot's renderer to be a DefaultPolarItemRenderer.
        final DefaultPolarItemRenderer renderer = (DefaultPolarItemRenderer)((PolarPlot)plot).getRenderer();
        if(paint!=null)
            renderer.setSeriesPaint(index, paint);
        if(style!=null)
        {
            if(style.getLineColor()!=null)
                renderer.setSeriesOutlinePaint(index, style.getLineColor());
            if(style.getLineWidth()>0)
                renderer.setSeriesOutlineStroke(index, getAxisLineStroke((BasicStroke)renderer.getSeriesOutlineStroke(index), style.getLineWidth()));
        }
    }
    else {  // other plot types are not formatted
      // Plot types not matched above get no series formatting; only DebugTrap.check() is called.
      DebugTrap.check();
    }
  }

  /**
   * Create a gradiant paint described by the specified style (actually, let's keep
   * creating the appropriate style each time).
   *
   * @param tag user specified format control.
   * @param styleKey the style we are looking for.
   * @return the Paint represented by the target style or null if none.
   */
  static private Paint createPaint(final ChartTag tag, final String styleKey) {
    // The null font argument means no current font is passed to parseStyle here, unlike the title,
    // legend and axis helpers.
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, null, styleKey);
    if (style == null)
      return null;
    // Without a start color there is nothing to paint, so null is returned even when an end color
    // or gradient code is set.
    if (style.getGraphColorStart() == null)
      return null;
    // A missing end color falls back to the start color, so any gradient then draws a single
    // uniform color.
    Color endColor;
    if (style.getGraphColorEnd() != null)
      endColor = style.getGraphColorEnd();
    else
      endColor = style.getGraphColorStart();

    // Gradient codes -1 and 1 give a solid color; 2 and 3 give a vertical and a horizontal
    // gradient over 200 units; 4 and 5 are the same directions but cyclic, repeating the two
    // colors beyond those 200 units.
    switch (style.getGraphGradient()) {
      case -1:
      case 1:
        // no gradient: a plain color
        return EnvUtil.toColor(style.getGraphColorStart());

      case 2:
        return new GradientPaint(0, 0, style.getGraphColorStart(), 0, 200, endColor);

      case 3:
        return new GradientPaint(0, 0, style.getGraphColorStart(), 200, 0, endColor);

      case 4:
        return new GradientPaint(0, 0, style.getGraphColorStart(), 0, 200, endColor, true);

      case 5:
        return new GradientPaint(0, 0, style.getGraphColorStart(), 200, 0, endColor, true);

      default:
        // An unrecognised gradient code returns null after DebugTrap.check(), so the caller leaves
        // the existing paint in place.
        DebugTrap.check();
        return null;
    }
  }

  /**
   * Format a text title.
   *
   * @param tag user specified format control.
   * @param styleKey the style we are looking for.
   * @param title the text title to apply formats to.
   */
  static private void applyTextTitleFormat(final ChartTag tag, final String styleKey, final TextTitle title) {
    if (title == null)
      return;
    // The title's current font is handed to parseStyle along with the key.
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, title.getFont(), styleKey);
    if (style == null)
      return;
    if (style.getFont() != null)
      title.setFont(style.getFont());
    if (style.getFontColor() != null)
      title.setPaint(style.getFontColor());
    // Alignment codes 0, 1 and 2 map to center, left and right; any other value keeps the title's
    // current alignment.
    switch (style.getAlignment()) {
      case 0:
        title.setHorizontalAlignment(HorizontalAlignment.CENTER);
        break;

      case 1:
        title.setHorizontalAlignment(HorizontalAlignment.LEFT);
        break;

      case 2:
        title.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        break;

    }
  }

  /**
   * Format a legend.
   *
   * @param tag user specified format control.
   * @param styleKey the style we are looking for.
   * @param title the legend to apply formats to.
   */
  static private void applyLegendFormat(final ChartTag tag, final String styleKey, final LegendTitle title) {
    if (title == null)
      return;
    // The legend is styled through its item font and item paint, so the key affects the legend
    // entries' text.
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, title.getItemFont(), styleKey);
    if (style == null)
      return;
    if (style.getFont() != null)
      title.setItemFont(style.getFont());
    if (style.getFontColor() != null)
      title.setItemPaint(style.getFontColor());
    // Same alignment mapping as for text titles: 0 center, 1 left, 2 right, anything else leaves
    // it unchanged.
    switch (style.getAlignment()) {
      case 0:
        title.setHorizontalAlignment(HorizontalAlignment.CENTER);
        break;

      case 1:
        title.setHorizontalAlignment(HorizontalAlignment.LEFT);
        break;

      case 2:
        title.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        break;

    }
  }

  /**
   * Format the labels for a data axis.
   *
   * @param tag user specified format control.
   * @param styleKey the style we are looking for.
   * @param axis the axis to apply formats to.
   */
  static private void applyAxisLabelFormat(final ChartTag tag, final String styleKey, final Axis axis) {
    if (axis == null)
      return;
    // The axis label font is handed to parseStyle, and the style sets only the axis label's font
    // and color, not the tick labels.
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, axis.getLabelFont(), styleKey);
    if (style == null)
      return;
    if (style.getFont() != null)
      axis.setLabelFont(style.getFont());
    if (style.getFontColor() != null)
      axis.setLabelPaint(style.getFontColor());
  }

  /**
   * Format a number, date, etc. axis.
   *
   * @param tag user specified format control.
   * @param plot the chart plot.
   * @param axisName the name of the axis.
   * @param styleKey the style we are looking for.
   * @param formatKey the legacy format we are looking for.
   * @param axis the axis to apply formats to.
   * @param locale the current locale to use.
   */
  static private void applyAxisFormat(final ChartTag tag, final Plot plot, final char axisName, final String styleKey, final String formatKey, final Axis axis, final Locale locale) {
    if (axis == null)
      return;
    // Here the tick label font is passed, since this style governs the tick labels, the axis line,
    // tick marks and gridlines.
    final ChartStyle2 style = ChartStyle2.parseStyle(tag, axis.getTickLabelFont(), styleKey);
    if (style == null)
      return;

    if (style.getFont() != null)
      axis.setTickLabelFont(style.getFont());
    if (style.getFontColor() != null)
      axis.setTickLabelPaint(style.getFontColor());
    // A positive line width widens the axis line and tick marks and, for x and y only, the
    // matching gridlines; axis 'z' gets no gridline change.
    if (style.getLineWidth() > 0) {
      axis.setAxisLineStroke(getAxisLineStroke((BasicStroke)axis.getAxisLineStroke(), style.getLineWidth()));
      axis.setTickMarkStroke(getAxisLineStroke((BasicStroke)axis.getTickMarkStroke(), style.getLineWidth()));
      if (plot instanceof CategoryPlot) {
        final CategoryPlot cplot = (CategoryPlot)plot;
        if (axisName == 'x')
          cplot.setDomainGridlineStroke(getAxisLineStroke((BasicStroke)cplot.getDomainGridlineStroke(), style.getLineWidth()));
        else if (axisName == 'y')
          cplot.setRangeGridlineStroke(getAxisLineStroke((BasicStroke)cplot.getRangeGridlineStroke(), style.getLineWidth()));
      }
      else if (plot instanceof XYPlot) {
        final XYPlot cplot = (XYPlot)plot;
        if (axisName == 'x')
          cplot.setDomainGridlineStroke(getAxisLineStroke((BasicStroke)cplot.getDomainGridlineStroke(), style.getLineWidth()));
        else if (axisName == 'y')
          cplot.setRangeGridlineStroke(getAxisLineStroke((BasicStroke)cplot.getRangeGridlineStroke(), style.getLineWidth()));
      }
      else if (plot instanceof PolarPlot) {
          // On a polar plot only the 'x' axis changes the radius gridlines, and DebugTrap.check()
          // is called first.
          DebugTrap.check();
          PolarPlot cplot = (PolarPlot)plot;
          if(axisName=='x')
            cplot.setRadiusGridlineStroke(getAxisLineStroke((BasicStroke)cplot.getRadiusGridlineStroke(), style.getLineWidth()));
      }
      else
        DebugTrap.checkIf(!(plot instanceof PiePlot));
    }
    // The line color follows the same rule as the width: axis line and tick marks always,
    // gridlines only for the x or y axis of category and XY plots and the x axis of a polar plot.
    if (style.getLineColor() != null) {
      axis.setAxisLinePaint(style.getLineColor());
      axis.setTickMarkPaint(style.getLineColor());
      if (plot instanceof CategoryPlot) {
        final CategoryPlot cplot = (CategoryPlot)plot;
        if (axisName == 'x')
          cplot.setDomainGridlinePaint(style.getLineColor());
        else if (axisName == 'y')
          cplot.setRangeGridlinePaint(style.getLineColor());
      }
      else if (plot instanceof XYPlot) {
        final XYPlot cplot = (XYPlot)plot;
        if (axisName == 'x')
          cplot.setDomainGridlinePaint(style.getLineColor());
        else if (axisName == 'y')
          cplot.setRangeGridlinePaint(style.getLineColor());
      }
      else if(plot instanceof PolarPlot) {
          PolarPlot cplot = (PolarPlot) plot;
          if(axisName=='x')
              cplot.setRadiusGridlinePaint(style.getLineColor());
      }
      else
        DebugTrap.checkIf(!(plot instanceof PiePlot));
    }

    // A number format from the axis style takes precedence; the legacy type attribute is consulted
    // only when the style gives none.
    Format format = style.getNumberFormat(locale);
    if (format == null) {
      // The attribute is lower-cased and trimmed, so " Date " matches "date" and gives a short
      // date-and-time format; "number" gives the locale's default number format.
      String type = tag.getAttribute(formatKey).toLowerCase().trim();
      if (type != null) {
        if (type.equals("number"))
          format = NumberFormat.getInstance(locale);
        else if (type.equals("date"))
          format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        else
          DebugTrap.checkIf(type.length() > 0);
      }
    }
    // A format is applied only when its kind matches the axis: a NumberFormat on a NumberAxis, a
    // DateFormat on a DateAxis. Any other pairing, including category axes, is ignored.
    if (format != null) {
      if (axis instanceof NumberAxis) {
        if (format instanceof NumberFormat)
          ((NumberAxis)axis).setNumberFormatOverride((NumberFormat)format);
      }
      else if (axis instanceof DateAxis) {
        if (format instanceof DateFormat)
          ((DateAxis)axis).setDateFormatOverride((DateFormat)format);
      }
    }
  }

  /**
   * Create a Stroke.
   *
   * @param style the stroke whose other attributes are copied.
   * @param width the width to set the stroke.
   * @return the new Stroke.
   */
  static private BasicStroke getAxisLineStroke(final BasicStroke style, final float width) {
    // Cap, join, miter limit, dash array and dash phase are copied from the given stroke, so a
    // dashed gridline stays dashed and only its width changes.
    return new BasicStroke(width, style.getEndCap(), style.getLineJoin(), style.getMiterLimit(), style.getDashArray(), style.getDashPhase());
  }
}
