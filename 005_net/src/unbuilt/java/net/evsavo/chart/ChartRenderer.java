package net.evsavo.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.ChartPackage;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

/** This is called to render gauges and charts. */
public  interface ChartRenderer
{
  /** This is called to render a gauge into an InputStream.
   * @param gaugeSpec The spec for this gauge.
   * @param gaugeTag  The tag describing how to layout the gauge.
   * @throws IOException On any IO error. */
  InputStream renderGauge (GaugeSpec gaugeSpec, GaugeTag gaugeTag, int desiredHeight, int desiredWidth, boolean transparent, Locale locale)
        throws IOException, DataSourceException;

  /** This is called to render the chart into an InputStream and return it.
   * @param chartPackage  A complex chunk of data describing how to lay out the chart.
   * @return Returns an InputStream which the caller must close.
   * @throws IOException */
  InputStream renderChart (ChartPackage chartPackage, ChartDataSet chartList, int desiredHeight, int desiredWidth,
  		Locale locale, Theme overrideTheme, DocHeader docHdr) throws IOException, DataSourceException, TemplateParseException;

  /**
   * Hands a chart tag to this renderer. Problems with the tag are reported as TagException.
   */
  void applyTag(ChartTag tag) throws TagException;
}
