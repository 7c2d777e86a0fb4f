/*
 * Reads style settings from a ChartTag through TextStyle.parse and pushes them onto a JFreeChart's
 * background, border, title, legend, plot, axes and series. applyChartFormat is the only public
 * entry point; it branches on the concrete plot type (pie, category, XY or polar) and renderer
 * type, and hands each part to styleTitle, styleLegend, styleAxisLabel, styleAxis and styleSeries.
 * getPaint turns a style's start and end colors and gradient code into a solid Color or a
 * GradientPaint. getAxisLineStroke rebuilds an existing stroke at a new width. The class has no
 * fields, so all state lives on the chart objects passed in.
 */
package net.evsavo.chart.jfreechart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Locale;

import net.evsavo.chart.TextStyle;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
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
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.HorizontalAlignment;

/**
 * Applies report style to a JFreeChart.
 *
 */
public class ChartStyler3 {
    /**
     * private constructor.
     */
    private ChartStyler3() {
    }

    /**
     * Uses styling specified in the tag to format the chart.
     *
     * @param tag
     * @param chart
     * @param localeX The default locale to use for rendering values.
     */
    public static void applyChartFormat(ChartTag tag, JFreeChart chart, Locale localeX) {
        // The plot is fetched once, and every branch below casts it only after an instanceof check
        // on the same object.
        Plot plot = chart.getPlot();
        // The "format-background" key is read twice: getPaint reads only its graph colors for the
        // fill, and the parse below reads its line width and line color for the chart border.
        Paint paint = getPaint(tag, "format-background");
        if (paint != null) {
            chart.setBackgroundPaint(paint);
        }
        TextStyle ts = TextStyle.parse(tag, null, "format-background");
        if (ts != null) {
            // A width of zero or less leaves the border stroke as it is; otherwise the current
            // stroke is cast to BasicStroke and rebuilt so that only its width changes.
            if (ts.getLineWidth() > 0) {
                BasicStroke stroke = getAxisLineStroke((BasicStroke) chart.getBorderStroke(), ts.getLineWidth());
                chart.setBorderStroke(stroke);
            }
            if (ts.getLineColor() != null) {
                chart.setBorderPaint(ts.getLineColor());
            }
        }

        // The plot background set here can be replaced further down by "format-wall" when the
        // renderer is one of the 3D types.
        paint = getPaint(tag, "format-plot");
        if (paint != null) {
            plot.setBackgroundPaint(paint);
        }

        styleTitle(tag, "format-title", chart.getTitle());
        styleLegend(tag, "format-legend", chart.getLegend());
        // Pie and multiple-pie plots have no axes, so they skip all axis and wall styling; they
        // still get series styling through styleSeries at the end.
        if (!((plot instanceof PiePlot) || (plot instanceof MultiplePiePlot))) {
            if (plot instanceof CategoryPlot) {
                CategoryItemRenderer renderer = ((CategoryPlot) plot).getRenderer();
                // For 3D bar and 3D line renderers, the "format-floor" paint goes to the
                // renderer's wall paint and the "format-wall" paint replaces the plot background
                // set above.
                if (renderer instanceof BarRenderer3D) {
                    paint = getPaint(tag, "format-floor");
                    Paint paint2 = getPaint(tag, "format-wall");
                    if (paint != null) {
                        ((BarRenderer3D) renderer).setWallPaint(paint);
                    }
                    if (paint2 != null) {
                        plot.setBackgroundPaint(paint2);
                    }
                } else if (renderer instanceof LineRenderer3D) {
                    paint = getPaint(tag, "format-floor");
                    Paint paint2 = getPaint(tag, "format-wall");
                    if (paint != null) {
                        ((LineRenderer3D) renderer).setWallPaint(paint);
                    }
                    if (paint2 != null) {
                        plot.setBackgroundPaint(paint2);
                    }
                }

                // Axis slots are numbered 0 for the domain axis, 1 for the primary range axis and
                // 2 for a secondary range axis, and the same number is used for the label key, the
                // tick style key and the data-type key of that axis.
                styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 0), ((CategoryPlot) plot).getDomainAxis());
                styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 1), ((CategoryPlot) plot).getRangeAxis());
                // getRangeAxis(1) is the second range axis, so slot 2 is styled only when the plot
                // actually has more than one.
                if (((CategoryPlot) plot).getRangeAxisCount() > 1)
                    styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 2), ((CategoryPlot) plot).getRangeAxis(1));

                // The axis character decides which gridlines styleAxis may restyle: 'x' the domain
                // gridlines, 'y' the range gridlines, and 'z' none, since a plot has only one set
                // of range gridlines.
                styleAxis(tag, plot, 'x', BaseTag.indexProperty("format-axis{0}", 0), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((CategoryPlot) plot).getDomainAxis(), localeX);
                styleAxis(tag, plot, 'y', BaseTag.indexProperty("format-axis{0}", 1), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 1), ((CategoryPlot) plot).getRangeAxis(), localeX);
                if (((CategoryPlot) plot).getRangeAxisCount() > 1)
                    styleAxis(tag, plot, 'z', BaseTag.indexProperty("format-axis{0}", 2), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 2), ((CategoryPlot) plot).getRangeAxis(1), localeX);
            } else if (plot instanceof XYPlot) {
                // XY plots follow the same steps as category plots: floor and wall paint for the
                // 3D renderer types, then the same three axis slots.
                XYItemRenderer renderer = ((XYPlot) plot).getRenderer();
                if (renderer instanceof LineRenderer3D) {
                    TraceException.trace();

                    paint = getPaint(tag, "format-floor");
                    Paint paint2 = getPaint(tag, "format-wall");
                    if (paint != null) {
                        ((LineRenderer3D) renderer).setWallPaint(paint);
                    }
                    if (paint2 != null) {
                        plot.setBackgroundPaint(paint2);
                    }
                } else if (renderer instanceof XYLine3DRenderer) {
                    TraceException.trace();

                    paint = getPaint(tag, "format-floor");
                    Paint paint2 = getPaint(tag, "format-wall");
                    if (paint != null) {
                        ((XYLine3DRenderer) renderer).setWallPaint(paint);
                    }
                    if (paint2 != null) {
                        plot.setBackgroundPaint(paint2);
                    }
                }

                styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 0), ((XYPlot) plot).getDomainAxis());
                styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 1), ((XYPlot) plot).getRangeAxis());
                if (((XYPlot) plot).getRangeAxisCount() > 1)
                    styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 2), ((XYPlot) plot).getRangeAxis(1));

                styleAxis(tag, plot, 'x', BaseTag.indexProperty("format-axis{0}", 0), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((XYPlot) plot).getDomainAxis(), localeX);
                styleAxis(tag, plot, 'y', BaseTag.indexProperty("format-axis{0}", 1), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 1), ((XYPlot) plot).getRangeAxis(), localeX);
                if (((XYPlot) plot).getRangeAxisCount() > 1)
                    styleAxis(tag, plot, 'z', BaseTag.indexProperty("format-axis{0}", 2), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 2), ((XYPlot) plot).getRangeAxis(1), localeX);
            } else if (plot instanceof PolarPlot) {
                // A polar plot has a single axis, which is styled as slot 0 with 'x' so that
                // styleAxis can reach its radius gridlines.
                styleAxisLabel(tag, BaseTag.indexProperty("format-axis{0}-label", 0), ((PolarPlot) plot).getAxis());
                styleAxis(tag, plot, 'x', BaseTag.indexProperty("format-axis{0}", 0), ChartTag.indexProperty("graph{0}-data{1}-type", 0, 0), ((PolarPlot) plot).getAxis(), localeX);
            } else {
                TraceException.trace();
            }
        }

        // Bar width and bar spacing are percentages in which 100 means keep the renderer's own
        // setting. For example, a bar width of 40 sets the maximum bar width to 0.4 of the
        // available space, and a spacing of 50 with an item margin of 0.2 gives a new margin of
        // 0.1.
        if (plot instanceof CategoryPlot) {
            CategoryItemRenderer renderer = ((CategoryPlot) plot).getRenderer();
            if (renderer instanceof BarRenderer) {
                ts = TextStyle.parse(tag, null, ChartTag.indexProperty("format-graph{0}", 0));
                if (ts != null) {
                    BarRenderer rend = (BarRenderer) renderer;
                    // The current item margin is read before any change, so the spacing percentage
                    // scales the renderer's existing margin rather than replacing it.
                    float size = (float) rend.getItemMargin();
                    if (ts.getBarWidth() != 100)
                        rend.setMaximumBarWidth(ts.getBarWidth() / 100f);
                    if (ts.getBarSpacing() != 100)
                        rend.setItemMargin(size * ts.getBarSpacing() / 100f);
                }
            }
        }

        // Series 0 to 6 are styled in turn; each looks up its own column key and returns early
        // when that key sets neither a paint nor a style.
        for (int ix = 0; ix < 7; ix++)
            styleSeries(ix, tag, plot);
    }

    /**
     * Numbers must be from 0 - 6 (inclusive).
     *
     * @param ix
     * @param tag
     * @param plot
     */
    private static void styleSeries(int ix, ChartTag tag, Plot plot) {
        // The key carries the series index, so each of the seven series reads its own
        // "format-column" setting.
        String key = ChartTag.indexProperty("format-column{0}", ix);
        Paint paint = getPaint(tag, key);
        TextStyle ts = TextStyle.parse(tag, null, key);
        // With neither a paint nor a style there is nothing to apply, and the series keeps its
        // renderer defaults.
        if ((paint == null) && (ts == null))
            return;

        // On a pie plot the series index is used as the section index, so column 0 styles the
        // first pie section.
        if (plot instanceof PiePlot) {
            PiePlot piePlot = (PiePlot) plot;
            if (paint != null) {
                piePlot.setSectionPaint(ix, paint);
            }
            if (ts != null) {
                if (ts.getLineColor() != null)
                    piePlot.setSectionOutlinePaint(ix, ts.getLineColor());
                // If no outline stroke is set for this section, the plot's base section outline
                // stroke is used as the template, so the new width keeps the base cap, join and
                // dash pattern.
                if (ts.getLineWidth() > 0) {
                    if (piePlot.getSectionOutlineStroke(ix) != null)
                        piePlot.setSectionOutlineStroke(ix, getAxisLineStroke((BasicStroke) piePlot.getSectionOutlineStroke(ix), ts.getLineWidth()));
                    else
                        piePlot.setSectionOutlineStroke(ix, getAxisLineStroke((BasicStroke) piePlot.getBaseSectionOutlineStroke(), ts.getLineWidth()));
                }
            }
        } else if (plot instanceof CategoryPlot) {
            CategoryItemRenderer renderer = ((CategoryPlot) plot).getRenderer();
            // Every styled category series gets a circle 5 units across; its corner at -2.5, -2.5
            // centers it on the data point, because shape coordinates are relative to that point.
            renderer.setSeriesShape(ix, new Ellipse2D.Double(-2.5, -2.5, 5, 5));
            // The base fill paint is shared by all series and is read from the series paint before
            // the line below replaces it, so with several styled series the last one processed
            // sets it.
            if (renderer instanceof LineAndShapeRenderer) {
                ((LineAndShapeRenderer) renderer).setUseFillPaint(true);
                ((LineAndShapeRenderer) renderer).setBaseFillPaint(renderer.getSeriesPaint(ix));
            }
            if (paint != null) {
                renderer.setSeriesPaint(ix, paint);
            }
            if (ts != null) {
                if (ts.getLineColor() != null)
                    renderer.setSeriesOutlinePaint(ix, EngineUtils.toColor(ts.getLineColor()));
                if (ts.getLineWidth() > 0) {
                    // A per-series outline stroke is preferred as the template, and the renderer's
                    // base outline stroke is used when none is set, so that a width change always
                    // starts from a real stroke.
                    if (renderer.getSeriesOutlineStroke(ix) != null)
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getSeriesOutlineStroke(ix), ts.getLineWidth()));
                    else
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getBaseOutlineStroke(), ts.getLineWidth()));
                }
            }
        } else if (plot instanceof XYPlot) {
            // XY series get the same paint, outline color and outline width handling as category
            // series, but no fixed series shape.
            XYItemRenderer renderer = ((XYPlot) plot).getRenderer();
            if (renderer instanceof LineAndShapeRenderer) {
                ((LineAndShapeRenderer) renderer).setUseFillPaint(true);
                ((LineAndShapeRenderer) renderer).setBaseFillPaint(renderer.getSeriesPaint(ix));
            }
            if (paint != null) {
                renderer.setSeriesPaint(ix, paint);
            }
            if (ts != null) {
                if (ts.getLineColor() != null)
                    renderer.setSeriesOutlinePaint(ix, EngineUtils.toColor(ts.getLineColor()));
                if (ts.getLineWidth() > 0) {
                    if (renderer.getSeriesOutlineStroke(ix) != null)
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getSeriesOutlineStroke(ix), ts.getLineWidth()));
                    else
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getBaseOutlineStroke(), ts.getLineWidth()));
                }

            }
        } else if (plot instanceof PolarPlot) {
            // The polar renderer is cast directly to DefaultPolarItemRenderer. When the series has
            // no outline stroke, its base stroke, not a base outline stroke, is the template for
            // the new width.
            DefaultPolarItemRenderer renderer = (DefaultPolarItemRenderer) ((PolarPlot) plot).getRenderer();
            if (paint != null) {
                renderer.setSeriesPaint(ix, paint);
            }
            if (ts != null) {
                if (ts.getLineColor() != null)
                    renderer.setSeriesOutlinePaint(ix, ts.getLineColor());
                if (ts.getLineWidth() > 0) {
                    if (renderer.getSeriesOutlineStroke(ix) != null)
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getSeriesOutlineStroke(ix), ts.getLineWidth()));
                    else
                        renderer.setSeriesOutlineStroke(ix, getAxisLineStroke((BasicStroke) renderer.getBaseStroke(), ts.getLineWidth()));
                }
            }
        } else {
            TraceException.trace();
        }
    }

    /**
     * Returns the Paint specified in the tag as the key export, or null if none.
     *
     * @param tag
     * @param key
     *
     * @return the paint, or null if none.
     */
    private static Paint getPaint(ChartTag tag, String key) {
        // Null is returned when the key has no style or no start color, and every caller treats
        // null as leave the current paint alone.
        TextStyle ts = TextStyle.parse(tag, null, key);
        if (ts == null)
            return null;
        if (ts.getGraphColorStart() == null)
            return null;

        // The end color falls back to the start color, so a gradient code with no end color draws
        // a flat fill of the start color.
        Color colorEnd = (ts.getGraphColorEnd() != null ? ts.getGraphColorEnd() : ts.getGraphColorStart());

        // Gradient codes -1 and 1 give a solid color. Code 2 runs horizontally from (0,0) to
        // (200,0) and code 3 vertically from (0,0) to (0,200). Codes 4 and 5 are the same two
        // directions with the cyclic flag set, so the colors repeat every 200 units instead of
        // holding the end color. Any other code yields null.
        switch (ts.getGradient()) {
            case -1:
            case 1:
                return EngineUtils.toColor(ts.getGraphColorStart());

            case 2:
                return new GradientPaint(0, 0, ts.getGraphColorStart(), 200, 0, colorEnd);

            case 3:
                return new GradientPaint(0, 0, ts.getGraphColorStart(), 0, 200, colorEnd);

            case 4:
                return new GradientPaint(0, 0, ts.getGraphColorStart(), 200, 0, colorEnd, true);

            case 5:
                return new GradientPaint(0, 0, ts.getGraphColorStart(), 0, 200, colorEnd, true);

            default:
                TraceException.trace();
                return null;
        }
    }

    /**
     * Writes the style export in the specified key in the tag to the text based ele,emt.
     *
     * @param tag
     * @param key
     * @param text
     */
    private static void styleTitle(ChartTag tag, String key, TextTitle text) {
        // A chart may have no title, in which case nothing is styled.
        if (text == null)
            return;

        // The title's current font is passed into the parse together with the key.
        TextStyle ts = TextStyle.parse(tag, text.getFont(), key);
        if (ts == null)
            return;

        if (ts.getFont() != null)
            text.setFont(ts.getFont());
        if (ts.getFontColor() != null)
            text.setPaint(ts.getFontColor());
        // Alignment code 0 centers, 1 aligns left and 2 aligns right; any other value leaves the
        // title's alignment unchanged.
        switch (ts.getAlignment()) {
            case 0: // center
                text.setHorizontalAlignment(HorizontalAlignment.CENTER);
                break;
            case 1: // left
                text.setHorizontalAlignment(HorizontalAlignment.LEFT);
                break;
            case 2: // right
                text.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                break;
        }
    }

    /**
     * Writes the style export in the specified key in the tag to the text based ele,emt.
     *
     * @param tag
     * @param key
     * @param text
     */
    private static void styleLegend(ChartTag tag, String key, LegendTitle text) {
        // Same steps as styleTitle, but font and color go to the legend's item font and item
        // paint, which affect the legend entries.
        if (text == null)
            return;

        TextStyle ts = TextStyle.parse(tag, text.getItemFont(), key);
        if (ts == null)
            return;

        if (ts.getFont() != null)
            text.setItemFont(ts.getFont());
        if (ts.getFontColor() != null)
            text.setItemPaint(ts.getFontColor());
        switch (ts.getAlignment()) {
            case 0: // center
                text.setHorizontalAlignment(HorizontalAlignment.CENTER);
                break;
            case 1: // left
                text.setHorizontalAlignment(HorizontalAlignment.LEFT);
                break;
            case 2: // right
                text.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                break;
        }
    }

    /**
     * Writes the style export in the specified key in the tag to the text based ele,emt.
     *
     * @param tag
     * @param key
     * @param ax
     */
    private static void styleAxisLabel(ChartTag tag, String key, Axis ax) {
        // Only the axis label's font and color are set here; tick labels, axis lines and number
        // formats are handled by styleAxis under a different key.
        if (ax == null)
            return;

        TextStyle ts = TextStyle.parse(tag, ax.getLabelFont(), key);
        if (ts == null)
            return;

        if (ts.getFont() != null)
            ax.setLabelFont(ts.getFont());
        if (ts.getFontColor() != null)
            ax.setLabelPaint(ts.getFontColor());
    }

    /**
     * Writes the style export in the specified key in the tag to the text based ele,emt.
     *
     * @param tag
     * @param plot
     * @param axis X, Y or Z axis
     * @param key
     * @param keyX key of the data type attribute
     * @param ax
     * @param localeX The default locale to use for rendering values.
     */
    private static void styleAxis(ChartTag tag, Plot plot, char axis, String key, String keyX, Axis ax, Locale localeX) {
        // A null axis, such as an axis the plot does not have, is skipped without reading the tag.
        if (ax == null)
            return;

        TextStyle ts = TextStyle.parse(tag, ax.getTickLabelFont(), key);
        if (ts == null)
            return;

        if (ts.getFont() != null)
            ax.setTickLabelFont(ts.getFont());
        if (ts.getFontColor() != null)
            ax.setTickLabelPaint(ts.getFontColor());

        // A positive width is applied to the axis line, its tick marks and the matching gridlines,
        // each rebuilt from its own current stroke so that dash patterns are kept. A 'z' axis
        // changes only its line and ticks.
        if (ts.getLineWidth() > 0) {
            ax.setAxisLineStroke(getAxisLineStroke((BasicStroke) ax.getAxisLineStroke(), ts.getLineWidth()));
            ax.setTickMarkStroke(getAxisLineStroke((BasicStroke) ax.getTickMarkStroke(), ts.getLineWidth()));

            if (plot instanceof CategoryPlot) {
                CategoryPlot cp = (CategoryPlot) plot;
                if (axis == 'x')
                    cp.setDomainGridlineStroke(getAxisLineStroke((BasicStroke) cp.getDomainGridlineStroke(), ts.getLineWidth()));
                else if (axis == 'y')
                    cp.setRangeGridlineStroke(getAxisLineStroke((BasicStroke) cp.getRangeGridlineStroke(), ts.getLineWidth()));
            } else if (plot instanceof XYPlot) {
                XYPlot xyp = (XYPlot) plot;
                if (axis == 'x')
                    xyp.setDomainGridlineStroke(getAxisLineStroke((BasicStroke) xyp.getDomainGridlineStroke(), ts.getLineWidth()));
                else if (axis == 'y')
                    xyp.setRangeGridlineStroke(getAxisLineStroke((BasicStroke) xyp.getRangeGridlineStroke(), ts.getLineWidth()));
            } else if (plot instanceof PolarPlot) {
                TraceException.trace();

                PolarPlot pp = (PolarPlot) plot;
                // On a polar plot only the 'x' axis affects the radius gridlines.
                if (axis == 'x')
                    pp.setRadiusGridlineStroke(getAxisLineStroke((BasicStroke) pp.getRadiusGridlineStroke(), ts.getLineWidth()));
            } else {
                TraceException.traceIf(!(plot instanceof PiePlot));
            }
        }

        // The line color follows the same pattern as the width: axis line, tick marks, then the
        // gridlines that match the axis character.
        if (ts.getLineColor() != null) {
            ax.setAxisLinePaint(ts.getLineColor());
            ax.setTickMarkPaint(ts.getLineColor());

            if (plot instanceof CategoryPlot) {
                CategoryPlot cp = (CategoryPlot) plot;
                if (axis == 'x')
                    cp.setDomainGridlinePaint(ts.getLineColor());
                else if (axis == 'y')
                    cp.setRangeGridlinePaint(ts.getLineColor());
            } else if (plot instanceof XYPlot) {
                XYPlot xyp = (XYPlot) plot;
                if (axis == 'x')
                    xyp.setDomainGridlinePaint(ts.getLineColor());
                else if (axis == 'y')
                    xyp.setRangeGridlinePaint(ts.getLineColor());
            } else if (plot instanceof PolarPlot) {
                PolarPlot pp = (PolarPlot) plot;
                if (axis == 'x')
                    pp.setRadiusGridlinePaint(ts.getLineColor());
            } else {
                TraceException.traceIf(!(plot instanceof PiePlot));
            }
        }

        // A format from the style takes priority. Otherwise the data-type attribute chooses a
        // default: "number" gives the locale's number format and "date" gives a short
        // date-and-time format. Any other type leaves the format null and the axis keeps its own
        // tick formatting.
        Format format = ts.getFormat(localeX);
        if (format == null) {
            String sType = tag.getAttribute(keyX).toLowerCase().trim();
            if (sType != null) {
                if (sType.equals("number"))
                    format = NumberFormat.getInstance(localeX);
                else if (sType.equals("date")) {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, localeX);
                    format = df;
                } else {
                    TraceException.traceIf(sType.length() > 0);
                }
            }
        }
        // An override is applied only when the axis and format types match: a NumberFormat on a
        // NumberAxis or a DateFormat on a DateAxis. A mismatched format, or any other axis type
        // such as a category axis, is ignored.
        if (format != null) {
            if (ax instanceof NumberAxis) {
                if (format instanceof NumberFormat)
                    ((NumberAxis) ax).setNumberFormatOverride((NumberFormat) format);
            } else if (ax instanceof DateAxis) {
                if (format instanceof DateFormat)
                    ((DateAxis) ax).setDateFormatOverride((DateFormat) format);
            }
        }
    }


    /**
     * The result copies the end cap, line join, miter limit, dash array and dash phase of the
     * given stroke, so only the width differs. Callers cast to BasicStroke first, which would
     * throw ClassCastException for any other Stroke type.
     */
    private static BasicStroke getAxisLineStroke(BasicStroke stroke, float width) {
        return new BasicStroke(width, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
    }
}
