/*
 * Holds a ChartDirectorRenderer and the data set given to it, so the same chart can be built again
 * later from the held data. setData only stores the data set, the axis queries pass straight to
 * the renderer's getFirst to getFourth, and both renderChart overloads hand the stored data to
 * buildChart. setData must come before either renderChart call.
 */
package net.evsavo.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.chartdirector.ChartDirectorRenderer;
import net.evsavo.document.Theme;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Holds ChartRenderer results - the renderer and its data are kept so the chart can be rendered again.
 */
public class CachedChartRenderer implements ChartRenderer {

   /**
    * The log4j logger for this class.
    */
   public static Logger log = Logger.getLogger(CachedChartRenderer.class);

   private ChartDirectorRenderer renderer;
   private ChartDataSet data;

   public CachedChartRenderer(ChartDirectorRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public void setData(ChartDataSet data) throws IOException, DataSourceException {
      // Only the reference is kept, so every later render reuses this same data set.
      this.data = data;
   }

   @Override
   public Object getAxisMaximum(int axisNum) {
      // Axis values come from the renderer alone, not from the held data, so they can be read
      // before setData.
      return renderer.getFirst(axisNum);
   }

   @Override
   public Object getAxisMinimum(int axisNum) {
      return renderer.getSecond(axisNum);
   }

   @Override
   public Object getAxisMajorUnits(int axisNum) {
      return renderer.getThird(axisNum);
   }

   @Override
   public Object getAxisMinorUnits(int axisNum) {
      return renderer.getFourth(axisNum);
   }

   @Override
   public InputStream renderChart(DrawingReferences drawingReferences, int width, int height,
                                  Locale locale, Theme theme, int xmax, int ymax)
      throws IOException, DataSourceException, TemplateParseException {
       // Without a prior setData, rendering stops here with a RuntimeException logged as fatal,
       // instead of passing null data to buildChart.
       if (data == null) {
           String msg = "Internal error: null data in cached chart results.";
           RuntimeException ie = new RuntimeException(msg);
           log.fatal(msg, ie);
           throw ie;
       }
       return renderer.buildChart(drawingReferences, data, width, height, locale, theme, xmax, ymax, null);
   }

   @Override
   public InputStream renderChart(DrawingReferences drawingReferences, int width, int height,
                                  Locale locale, Theme theme)
      throws IOException, DataSourceException, TemplateParseException {
       if (data == null) {
           String msg = "Internal error: null data in cached chart results.";
           RuntimeException ie = new RuntimeException(msg);
           log.fatal(msg, ie);
           throw ie;
       }
       // Same path as the other overload, only without the xmax and ymax limits.
       return renderer.buildChart(drawingReferences, data, width, height, locale, theme, null);
   }

   @Override
   public void close() {
      // Closing this wrapper closes both the renderer and the data set it holds.
      renderer.close();
      data.close();
   }
}
