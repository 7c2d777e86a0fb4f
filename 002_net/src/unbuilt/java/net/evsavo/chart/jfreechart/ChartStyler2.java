/*
 * Turns a chart tag's layout attribute pairs into changes on a JFreeChart (axes, titles, legend,
 * gridlines, item label positions) and records number-formatting choices in a shared
 * FormatSettings. applyLayout reads the chart-wide group, then an options group and a number group
 * for each of three axes, then the data-label options group, and passes each non-empty group to
 * applySettings with an index that says which axis its keys address. applySettings finds the
 * domain axis, the first range axis and an optional second range axis of an XY or category plot,
 * then interprets each key/value pair in order. applyLabels and applyAxisFormats later read what
 * was stored in FormatSettings: applyLabels returns at once unless the append flag is set, and
 * applyAxisFormats installs per-axis format overrides built from the axis infos, so their results
 * depend on what applyLayout recorded first.
 */
package net.evsavo.chart.jfreechart;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.TextStyle;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.TextUtils;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Holds static methods only; the private constructor stops it from being instantiated.
 */
public class ChartStyler2 {

    private ChartStyler2() {}

    /**
     * Apply the layout settings of the chart tag to the chart.
     *
     * @param obj       ChartTag (Chart) for the chart.
     * @param jfree     JFreeChart to modify.
     */
    public static void applyLayout(ChartTag obj, JFreeChart jfree, FormatSettings formatSettings, ChartDataSet data) {
        int axisIndex;
        String index;
        String[][] settings;

        // The chart-wide pairs use axisIndex -1. No axis is addressed, so axis-scoped keys such as
        // min, max and display do nothing, while format, currency and locale fall through to the
        // chart-level fields of FormatSettings.
        settings = TextStyle.getAttributePairs(obj, "layout-chart");
        applySettings(obj, jfree, settings, -1, formatSettings, data);

        // Titles and axis labels.
        for (axisIndex = 0; axisIndex <= 2; axisIndex++) {
            // Builds the per-axis property name from the pattern and the axis index. For each axis
            // the options group is applied before the number group, so a key present in both ends
            // with the number group's value.
            index = ChartTag.indexProperty("layout-axis{0}-options", axisIndex);
            settings = TextStyle.getAttributePairs(obj, index);
            // A group with no pairs is skipped, which also avoids re-resolving the plot axes for
            // nothing.
            if (settings.length > 0)
                applySettings(obj, jfree, settings, axisIndex, formatSettings, data);
            index = ChartTag.indexProperty("layout-axis{0}-number", axisIndex);
            settings = TextStyle.getAttributePairs(obj, index);
            if (settings.length > 0)
                applySettings(obj, jfree, settings, axisIndex, formatSettings, data);
        }

        // data label options
        index = BaseTag.indexProperty("graph{0}-data-label-option", 0);
        settings = TextStyle.getAttributePairs(obj, index);
        if (settings.length > 0)
            applySettings(obj, jfree, settings, -2, formatSettings, data);
    }

    /**
     * Apply the option string to this graph.
     *
     * @param axisIndex 0=x, 1=y, 2=z, -1=whole chart, -2=labels don't have axis
     */
    private static void applySettings(ChartTag obj, JFreeChart jfree, String[][] settings, int axisIndex, FormatSettings formatSettings, ChartDataSet data) {
        int iFind;
        String key, val;
        Axis abs = null;
        Axis ord = null;
        Axis az = null;
        Plot plot;

        // The three axes stay null for pie and any other plot that is neither XY nor category.
        // Axis-dependent keys that test for null then do nothing.
        plot = jfree.getPlot();
        if (plot instanceof XYPlot) {
            XYPlot jPlot = (XYPlot) plot;
            abs = jPlot.getDomainAxis();
            ord = jPlot.getRangeAxis();
            // The second range axis, index 1, is treated as the z axis. It exists only when the
            // plot has more than one range axis.
            if (jPlot.getRangeAxisCount() > 1)
                az = jPlot.getRangeAxis(1);
        } else if (plot instanceof CategoryPlot) {
            CategoryPlot jPlot = (CategoryPlot) plot;
            abs = jPlot.getDomainAxis();
            ord = jPlot.getRangeAxis();
            if (jPlot.getRangeAxisCount() > 1)
                az = jPlot.getRangeAxis(1);
        }

        // axis info and axis addressed by axisIndex
        FormatSettings.AxisInfo a = null;
        Axis af = null;
        switch (axisIndex) {
            case 0 -> {
                a = formatSettings.getAxisInfos()[0];
                af = abs;
            }
            case 1 -> {
                a = formatSettings.getAxisInfos()[1];
                af = ord;
            }
            case 2 -> {
                a = formatSettings.getAxisInfos()[2];
                af = az;
            }
        }

        // Pairs are applied in array order, so a later pair can undo an earlier one. Each pair is
        // [key, value], and both are trimmed before use.
        for (iFind = 0; iFind < settings.length; iFind++) {
            key = settings[iFind][0].trim();
            val = settings[iFind][1].trim();

            // An empty value is ignored instead of clearing anything. To remove an element the
            // value has to be "none" or "hide".
            if (val.length() == 0)
                continue;

            // tickInt and labelInt are only traced and leave the chart unchanged.
            if (key.equals("tickInt")) {
                TraceException.trace();

            } else if (key.equals("labelInt")) {
                TraceException.trace();

            } else if (key.equals("reverse")) {
                // The value itself is not inspected. Any non-empty value, even "false", inverts a
                // value axis, and category axes are left alone.
                TraceException.trace();
                if (af instanceof ValueAxis)
                    ((ValueAxis) af).setInverted(true);

            } else if (key.equals("min")) {
                // Only the lower bound is replaced and the current upper bound is kept. For
                // example, a range of 0 to 100 with min "10" becomes 10 to 100. Double.parseDouble
                // throws on non-numeric text, and JFreeChart's Range rejects a lower bound above
                // the upper one.
                if (af instanceof NumberAxis) {
                    TraceException.trace();
                    NumberAxis na = (NumberAxis) af;
                    Range r = na.getRange();
                    // ValueAxis.setRange also turns auto-ranging off, so later data changes no
                    // longer widen the axis.
                    na.setRange(new Range(Double.parseDouble(val), r.getUpperBound()));
                    // Skipping to the next pair avoids the trace below, which runs for date axes
                    // and for axes of any other type.
                    continue;
                } else if (af instanceof DateAxis) {
                    TraceException.trace();
                    DateAxis da = (DateAxis) af;
                    try {
                        // The date is parsed with the default-locale DateFormat.getDateInstance()
                        // style. Text that does not match it ends in the assertion instead of
                        // changing the axis.
                        da.setMinimumDate(DateFormat.getDateInstance().parse(val));
                    } catch (ParseException e2) {
                        AssertException._assert(false);
                    }
                }
                TraceException.trace();

            } else if (key.equals("max")) {
                // Mirror of min: the lower bound is kept and only the upper bound is replaced. For
                // example, 0 to 100 with max "80" becomes 0 to 80.
                if (af instanceof NumberAxis) {
                    TraceException.trace();
                    NumberAxis na = (NumberAxis) af;
                    Range r = na.getRange();
                    na.setRange(new Range(r.getLowerBound(), Double.parseDouble(val)));
                    continue;
                } else if (af instanceof DateAxis) {
                    TraceException.trace();
                    DateAxis da = (DateAxis) af;
                    try {
                        da.setMaximumDate(DateFormat.getDateInstance().parse(val));
                    } catch (ParseException e2) {
                        AssertException._assert(false);
                    }
                }
                TraceException.trace();

            } else if (key.equals("major")) {
                // Fixes the spacing between number-axis ticks. For example, "25" gives ticks every
                // 25 units. NumberAxis.setTickUnit also stops automatic tick unit selection.
                if (af instanceof NumberAxis) {
                    NumberAxis na = (NumberAxis) af;
                    na.setTickUnit(new NumberTickUnit(Double.parseDouble(val)));
                }

            } else if (key.equals("majorUnits")) {
                TraceException.trace();

            } else if (key.equals("minor")) {
                TraceException.trace();

            } else if (key.equals("minorUnits")) {
                TraceException.trace();

            } else if (key.equals("log")) {
                // Whatever axis group it appears in, this replaces the primary range axis with a
                // logarithmic one that keeps the old label. It uses non-strict values and allows
                // negatives, so zero or negative data do not stop rendering.
                TraceException.trace();
                if (ord != null) {
                    LogarithmicAxis da = new LogarithmicAxis(ord.getLabel());
                    da.setStrictValuesFlag(false);
                    da.setAllowNegativesFlag(true);
                    if (plot instanceof XYPlot)
                        ((XYPlot) plot).setRangeAxis(da);
                    else if (plot instanceof CategoryPlot)
                        ((CategoryPlot) plot).setRangeAxis(da);
                }

            } else if (key.equals("display")) {
                // The value must be an integer (Integer.parseInt throws otherwise). It becomes the
                // axis scale and is ignored for chart-level groups, where a is null.
                if (a != null)
                    a.setScale(Integer.parseInt(val));

            } else if (key.equals("showUnits")) {
                // We don't support this setting
            } else if (key.equals("currency")) {
                // currency and locale are handled the same way: per-axis groups set the axis
                // locale tag, and chart-level groups set the chart language.
                if (a != null)
                    a.setLocaleTag(val);
                else
                    formatSettings.setLanguage(val);

            } else if (key.equals("locale")) {
                if (a != null)
                    a.setLocaleTag(val);
                else
                    formatSettings.setLanguage(val);

            } else if (key.equals("format")) {
                // Rewrites "~" to ";" and "^" to ":". For example, "#,##0~(#,##0)" becomes
                // "#,##0;(#,##0)". The result is stored as the axis info label, or as the chart
                // default when no axis is addressed.
                val = TextUtils.replaceAll(TextUtils.replaceAll(val, "~", ";"), "^", ":");
                if (a != null)
                    a.setLabel(val);
                else
                    formatSettings.setDefault(val);

            } else if (key.equals("title")) {
                // Chart-level title: "none" removes the title. Any other value uses the data set's
                // chart title, with null turned into an empty string, and reuses the existing
                // TextTitle or creates one.
                if (axisIndex < 0) {
                    if (val.equals("none")) {
                        if (jfree.getTitle() != null)
                            jfree.setTitle((TextTitle) null);
                    } else {
                        String title = data.getChartTitle();
                        if (title == null)
                            title = "";
                        if (jfree.getTitle() != null)
                            jfree.getTitle().setText(title);
                        else
                            jfree.setTitle(new TextTitle(title));
                        // Only "above" moves the title to the top edge. Other values keep the
                        // title's current position.
                        if (val.equals("above"))
                            jfree.getTitle().setPosition(RectangleEdge.TOP);
                    }
                } else if (af != null) {
                    // Axis title: "none" clears the label. Other values fill a missing label from
                    // the data set's axis title, and a label that is already set is kept.
                    if (val.equals("none")) {
                        if (af != null)
                            af.setLabel(null);
                    } else if (val.equals("rotated")) {
                        // "rotated" fills the label but leaves its angle untouched.
                        if (af.getLabel() == null)
                            af.setLabel(axisTitle(data, axisIndex));
                    } else if (val.equals("vertical")) {
                        if (af.getLabel() == null)
                            af.setLabel(axisTitle(data, axisIndex));
                        // "vertical" turns the label by a half turn (PI radians) on any axis.
                        af.setLabelAngle(Math.PI);
                    } else if (val.equals("horizontal")) {
                        if (af.getLabel() == null)
                            af.setLabel(axisTitle(data, axisIndex));
                        // "horizontal" turns the label a quarter turn (PI/2), and only on the y
                        // and z axes, so the x axis label keeps its angle.
                        if (axisIndex == 1 || axisIndex == 2)
                            af.setLabelAngle(Math.PI / 2.0);
                    } else {
                        // For any other value the quarter turn on y and z is applied only when the
                        // label had to be filled. An axis that already has a label keeps its
                        // angle.
                        if (af.getLabel() == null) {
                            af.setLabel(axisTitle(data, axisIndex));
                            if (axisIndex == 1 || axisIndex == 2)
                                af.setLabelAngle(Math.PI / 2.0);
                        }
                    }
                }

            } else if (key.equals("title-x")) {
                // Chart-level x title: this runs only when a primary range axis exists. A missing
                // label is filled from the tag's label-axis0 attribute rather than from the data
                // set.
                if (ord != null) {
                    if (val.equals("none"))
                        abs.setLabel(null);
                    else if (abs.getLabel() == null)
                        abs.setLabel(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 0)));
                }

            } else if (key.equals("title-y")) {
                // Chart-level y title. Its angles differ from the per-axis "title" key: "rotated"
                // is PI/2, "vertical" is PI, and any other value is 0.
                if (ord != null) {
                    if (val.equals("none")) {
                        ord.setLabel(null);
                    } else if (val.equals("rotated")) {
                        if (ord.getLabel() == null)
                            ord.setLabel(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1)));
                        ord.setLabelAngle(Math.PI / 2);
                    } else if (val.equals("vertical")) {
                        if (ord.getLabel() == null)
                            ord.setLabel(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1)));
                        ord.setLabelAngle(Math.PI);
                    } else {
                        if (ord.getLabel() == null)
                            ord.setLabel(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1)));
                        ord.setLabelAngle(0);
                    }
                }

            } else if (key.equals("legend")) {
                // "none" removes the legend. Any other value makes sure one exists, creating it
                // with an opaque cyan background if it is missing.
                if (val.equals("none")) {
                    jfree.removeLegend();
                } else {
                    if (jfree.getLegend() == null) {
                        LegendTitle lt = new LegendTitle(jfree.getPlot());
                        lt.setBackgroundPaint(new Color(0, 255, 255, 255));
                        jfree.addLegend(lt);
                    }
                    // The current position is the default, so a value other than the four edges,
                    // such as "show", only ensures the legend exists.
                    RectangleEdge pos = jfree.getLegend().getPosition();
                    if (val.equals("right"))
                        pos = RectangleEdge.RIGHT;
                    else if (val.equals("top"))
                        pos = RectangleEdge.TOP;
                    else if (val.equals("left"))
                        pos = RectangleEdge.LEFT;
                    else if (val.equals("bottom"))
                        pos = RectangleEdge.BOTTOM;
                    jfree.getLegend().setPosition(pos);
                }

            } else if (key.equals("label")) {
                // The label key also sets the FormatSettings append flag, and applyLabels later
                // checks that flag before installing any generator.
                Plot splot = jfree.getPlot();
                if (val.equals("none")) {
                    // Turning append off makes applyLabels return at once, so the hidden labels
                    // are not re-enabled later in the same run.
                    formatSettings.setAppend(false);
                    if (splot instanceof XYPlot)
                        ((XYPlot) splot).getRenderer().setItemLabelsVisible(false);
                    else if (splot instanceof CategoryPlot)
                        ((CategoryPlot) splot).getRenderer().setItemLabelsVisible(false);
                    else if (splot instanceof PiePlot)
                        ((PiePlot) splot).setLabelGenerator(null);

                } else {
                    formatSettings.setAppend(true);
                    // A leading minus is dropped, so "-centered" is treated the same as
                    // "centered".
                    if (val.startsWith("-"))
                        val = val.substring(1);
                    ItemLabelPosition style;
                    // Each placement value maps to an anchor pair. Any value not listed gets the
                    // same position as "right" and "best-fit".
                    if (val.equals("centered")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("outside-end")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("inside-end")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("inside-base")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("left")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_RIGHT, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("right")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("above")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("below")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0);
                    } else if (val.equals("best-fit")) {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);
                    } else {
                        style = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);
                    }
                    // Only the positive-value label position is set, so negative values keep the
                    // renderer's own position. Pie plots get no position here.
                    if (splot instanceof XYPlot)
                        ((XYPlot) splot).getRenderer().setPositiveItemLabelPosition(style);
                    else if (splot instanceof CategoryPlot)
                        ((CategoryPlot) splot).getRenderer().setPositiveItemLabelPosition(style);
                    else if (splot instanceof PiePlot) {
                    }
                }

            } else if (key.equals("data-labels-format")) {
                // Uses the same "~" and "^" substitution as format, and the result goes into the
                // FormatSettings field read back by getCountry2 in applyLabels.
                val = TextUtils.replaceAll(TextUtils.replaceAll(val, "~", ";"), "^", ":");
                formatSettings.setCountry(val);

            } else if (key.equals("axis")) {
                // Per-axis "none" hides the line, major and minor tick marks and tick labels, but
                // not the axis title, and the axis stays visible. Only the x and y groups act, and
                // they rely on the plot having the addressed axis.
                if (val.equals("none")) {
                    if (axisIndex == 0) {
                        abs.setAxisLineVisible(false);
                        abs.setMinorTickMarksVisible(false);
                        abs.setTickLabelsVisible(false);
                        abs.setTickMarksVisible(false);
                    } else if (axisIndex == 1) {
                        ord.setAxisLineVisible(false);
                        ord.setMinorTickMarksVisible(false);
                        ord.setTickLabelsVisible(false);
                        ord.setTickMarksVisible(false);
                    }
                } else {
                    // "no-label" clears only the axis title and keeps the ticks.
                    if (val.equals("no-label")) {
                        if (axisIndex == 0) {
                            abs.setLabel(null);
                        } else if (axisIndex == 1) {
                            ord.setLabel(null);
                        }
                    } else if (val.equals("bottom")) {
                        // "bottom" only makes the x axis visible; its side is not changed.
                        if (axisIndex == 0)
                            abs.setVisible(true);
                    } else if (val.equals("left-to-right")) {
                        // "left-to-right" shows the x axis and removes any inversion; this applies
                        // to value axes only, not category axes.
                        if (axisIndex == 0) {
                            abs.setVisible(true);
                            if (abs instanceof ValueAxis)
                                ((ValueAxis) abs).setInverted(false);
                        }
                    } else if (val.equals("right-to-left")) {
                        // "right-to-left" inverts an x value axis and leaves its visibility as it
                        // was.
                        if (axisIndex == 0) {
                            if (abs instanceof ValueAxis)
                                ((ValueAxis) abs).setInverted(true);
                        }
                    } else if (val.equals("log")) {
                        // Same logarithmic replacement as the log key, but only when the y group
                        // asks for it.
                        if (axisIndex == 1) {
                            LogarithmicAxis da = new LogarithmicAxis(ord.getLabel());
                            da.setStrictValuesFlag(false);
                            da.setAllowNegativesFlag(true);
                            if (plot instanceof XYPlot)
                                ((XYPlot) plot).setRangeAxis(da);
                            else if (plot instanceof CategoryPlot)
                                ((CategoryPlot) plot).setRangeAxis(da);
                        }
                    } else { // scale units (thousands, millions, billions) on the value axis
                        // Any other value, including "default" and unknown words, makes sure the
                        // range axis is a NumberAxis. An existing NumberAxis is kept, while a date
                        // or logarithmic axis is replaced by a new one labelled from the tag's
                        // label-axis1 attribute.
                        if (axisIndex == 1) {
                            if (plot instanceof XYPlot) {
                                XYPlot pp = (XYPlot) plot;
                                if (pp.getRangeAxis() == null || !(pp.getRangeAxis() instanceof NumberAxis))
                                    pp.setRangeAxis(new NumberAxis(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1))));
                                // ord is refreshed so that the type test below sees the axis that
                                // is actually installed.
                                ord = pp.getRangeAxis();
                            } else if (plot instanceof CategoryPlot) {
                                CategoryPlot pp = (CategoryPlot) plot;
                                if (pp.getRangeAxis() == null || !(pp.getRangeAxis() instanceof NumberAxis))
                                    pp.setRangeAxis(new NumberAxis(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1))));
                                ord = pp.getRangeAxis();
                            } else {
                                ord = null;
                            }
                            // "default" keeps the current scale. On XY and category plots the axis
                            // is a NumberAxis by now. Unknown values such as "auto" change the
                            // axis but set no scale.
                            if (!val.equals("default") && ord != null && ord instanceof NumberAxis) {
                                if (val.equals("thou")) {
                                    // Because axisIndex is 1 here, a was taken from axis info 1 in
                                    // the switch, so both branches target the same slot unless
                                    // that entry is null. For example, "thou" sets the scale to
                                    // 1000 and "mil" to 1000000.
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000);
                                } else if (val.equals("mil")) {
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000000);
                                } else if (val.equals("bil")) {
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000000000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000000000);
                                }
                            }
                        }
                    }
                }

            } else if (key.equals("axis-x")) {
                // Chart-level x axis. Unlike the per-axis "none", it hides the whole axis with
                // setVisible, including its title. It runs only when a primary range axis exists.
                if (ord != null) {
                    if (val.equals("none")) {
                        abs.setVisible(false);
                    } else if (val.equals("no-label")) {
                        abs.setLabel(null);
                    } else if (val.equals("bottom")) {
                        abs.setVisible(true);
                    } else if (val.equals("left-to-right")) {
                        abs.setVisible(true);
                        if (abs instanceof ValueAxis)
                            ((ValueAxis) abs).setInverted(false);
                    } else if (val.equals("right-to-left")) {
                        if (abs instanceof ValueAxis)
                            ((ValueAxis) abs).setInverted(true);
                    }
                }

            } else if (key.equals("axis-y")) {
                // Chart-level y axis: any value other than "none" makes the axis visible again.
                if (ord != null) {
                    if (val.equals("none")) {
                        ord.setVisible(false);
                    } else {
                        ord.setVisible(true);
                        if (val.equals("log")) {
                            LogarithmicAxis da = new LogarithmicAxis(ord.getLabel());
                            da.setStrictValuesFlag(false);
                            da.setAllowNegativesFlag(true);
                            if (plot instanceof XYPlot)
                                ((XYPlot) plot).setRangeAxis(da);
                            else if (plot instanceof CategoryPlot)
                                ((CategoryPlot) plot).setRangeAxis(da);
                        } else {
                            // Unlike the per-axis key, this always installs a new NumberAxis, even
                            // over an existing one. min, max, major or reverse settings made
                            // earlier on the old axis are lost, so they must come after this key
                            // to take effect.
                            if (plot instanceof XYPlot) {
                                XYPlot pp = (XYPlot) plot;
                                pp.setRangeAxis(new NumberAxis(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1))));
                                ord = pp.getRangeAxis();
                            } else if (plot instanceof CategoryPlot) {
                                CategoryPlot pp = (CategoryPlot) plot;
                                pp.setRangeAxis(new NumberAxis(TextStyle.getNonEmptyAttribute(obj, BaseTag.indexProperty("label-axis{0}", 1))));
                                ord = pp.getRangeAxis();
                            } else {
                                ord = null;
                            }
                            // For chart-level groups a is null, so the scale goes to axis info 1.
                            // For example, "bil" stores 1000000000 there.
                            if (!val.equals("default") && ord != null && ord instanceof NumberAxis) {
                                if (val.equals("thou")) {
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000);
                                } else if (val.equals("mil")) {
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000000);
                                } else if (val.equals("bil")) {
                                    TraceException.traceIf(a != null);
                                    TraceException.traceIf(a == null);
                                    if (a != null)
                                        a.setScale(1000000000);
                                    else
                                        formatSettings.getAxisInfos()[1].setScale(1000000000);
                                }
                            }
                        }
                    }
                }

            } else if (key.equals("grid")) {
                // Gridlines are shown for any value except "none". Only the x and y groups act;
                // the z group and chart-level groups change nothing here.
                if (plot instanceof XYPlot) {
                    if (axisIndex == 0)
                        ((XYPlot) plot).setDomainGridlinesVisible(!val.equals("none"));
                    else if (axisIndex == 1)
                        ((XYPlot) plot).setRangeGridlinesVisible(!val.equals("none"));
                } else if (plot instanceof CategoryPlot) {
                    if (axisIndex == 0)
                        ((CategoryPlot) plot).setDomainGridlinesVisible(!val.equals("none"));
                    else if (axisIndex == 1)
                        ((CategoryPlot) plot).setRangeGridlinesVisible(!val.equals("none"));
                }

            } else if (key.equals("grid-x")) {
                // Chart-level x gridlines are shown for any value except "none".
                if (plot instanceof XYPlot) {
                    ((XYPlot) plot).setDomainGridlinesVisible(!val.equals("none"));
                } else if (plot instanceof CategoryPlot) {
                    ((CategoryPlot) plot).setDomainGridlinesVisible(!val.equals("none"));
                }

            } else if (key.equals("grid-y")) {
                // Chart-level y gridlines use the same rule as grid-x, applied to the range axis.
                if (plot instanceof XYPlot) {
                    XYPlot pp = (XYPlot) plot;
                    if (val.equals("none")) {
                        pp.setRangeGridlinesVisible(false);
                        continue;
                    } else
                        pp.setRangeGridlinesVisible(true);
                } else if (plot instanceof CategoryPlot) {
                    CategoryPlot pp = (CategoryPlot) plot;
                    if (val.equals("none"))
                        pp.setRangeGridlinesVisible(false);
                    else
                        pp.setRangeGridlinesVisible(true);
                }

            } else if (key.equals("plot-area")) {
                // Only "hide" acts: it sets the chart background to what EngineUtils.toColor
                // returns for a null color. Other values leave the background as it is.
                if (val.equals("hide"))
                    jfree.setBackgroundPaint(EngineUtils.toColor((Color) null));

            } else if (key.equals("chart-wall")) {
                // The domain axis line is shown exactly when the value is "hide" and hidden for
                // any other value. Pie plots are not touched.
                if (plot instanceof XYPlot)
                    ((XYPlot) plot).getDomainAxis().setAxisLineVisible(val.equals("hide"));
                else if (plot instanceof CategoryPlot)
                    ((CategoryPlot) plot).getDomainAxis().setAxisLineVisible(val.equals("hide"));

            } else if (key.equals("lines")) {
                // not supported

            } else if (key.equals("up-down")) {
                // not supported
            }
        }
    }

    /**
     * Get the initial axis title (used when the axis title is selected, but the text is blank)
     *
     * @param data      ChartDataSet to get data from.
     * @param axisIndex 0=x, 1=y, 2=z
     * @return Axis title.
     */
    private static String axisTitle(ChartDataSet data, int axisIndex) {
        // Indexes 0 to 2 map to the x, y and z titles of the data set. Any other index gives an
        // empty string.
        if (axisIndex == 0)
            return data.getXAxisTitle();
        else if (axisIndex == 1)
            return data.getYAxisTitle();
        else if (axisIndex == 2)
            return data.getZAxisTitle();
        return "";
    }

    /**
     * Apply the data label generators to the plot.
     */
    public static void applyLabels(ChartTag obj, JFreeChart jfree, FormatSettings formatSettings) {
        // Returns without touching the plot unless a "label" pair with a value other than "none"
        // set the append flag during applyLayout.
        if (!formatSettings.isAppend())
            return;

        Plot plot = jfree.getPlot();

        // With no custom value from getCountry2, the standard JFreeChart generators are installed.
        // For category and XY renderers the labels are also made visible, since "label none" may
        // have hidden them earlier.
        if (formatSettings.getCountry2() == null) {
            if (plot instanceof XYPlot) {
                XYPlot pp = (XYPlot) plot;
                pp.getRenderer().setItemLabelGenerator(new StandardXYItemLabelGenerator());
                pp.getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof CategoryPlot) {
                CategoryPlot pp = (CategoryPlot) plot;
                pp.getRenderer().setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
                pp.getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof PiePlot) {
                PiePlot pp = (PiePlot) plot;
                pp.setLabelGenerator(new StandardPieSectionLabelGenerator());
            } else if (plot instanceof MultiplePiePlot) {
                // For a multiple-pie plot the generator goes on the plot of the template pie chart
                // that draws each pie, and this branch assumes that plot is a PiePlot.
                MultiplePiePlot pp = (MultiplePiePlot) plot;
                PiePlot pp0 = (PiePlot) pp.getPieChart().getPlot();
                pp0.setLabelGenerator(new StandardPieSectionLabelGenerator());
            }
            return;
        }

        // Each custom generator receives the getCountry2 text, the chart default format from
        // FormatSettings and the locale.
        if (plot instanceof XYPlot) {
            XYPlot pp = (XYPlot) plot;
            pp.getRenderer().setItemLabelGenerator(new MyXYItemLabelGenerator(formatSettings.getCountry2(), formatSettings.getDefault(),
                    formatSettings.getLocale()));
            pp.getRenderer().setItemLabelsVisible(true);
        } else if (plot instanceof CategoryPlot) {
            CategoryPlot pp = (CategoryPlot) plot;
            pp.getRenderer().setItemLabelGenerator(new MyCategoryItemLabelGenerator(formatSettings.getCountry2(), formatSettings.getDefault(),
                    formatSettings.getLocale()));
            pp.getRenderer().setItemLabelsVisible(true);
        } else if (plot instanceof PiePlot) {
            TraceException.trace();
            PiePlot pp = (PiePlot) plot;
            pp.setLabelGenerator(new MyPieSectionLabelGenerator(formatSettings.getCountry2(), formatSettings.getDefault(),
                    formatSettings.getLocale()));
        } else if (plot instanceof MultiplePiePlot) {
            MultiplePiePlot pp = (MultiplePiePlot) plot;
            Plot plot0 = pp.getPieChart().getPlot();
            // Returns when the template plot is not a PiePlot, so other plot kinds get no
            // generator.
            if (!(plot0 instanceof PiePlot))
                return;
            PiePlot pp0 = (PiePlot) plot0;
            pp0.setLabelGenerator(new MyPieSectionLabelGenerator(formatSettings.getCountry2(), formatSettings.getDefault(),
                    formatSettings.getLocale()));
        } else
            TraceException.trace();
    }

    /**
     * Resolves the axes the same way applySettings does, then installs a format override on each
     * axis that exists, built from the axis info with the same index (0 for domain, 1 for the
     * first range axis, 2 for the second).
     */
    static void applyAxisFormats(JFreeChart jfree, FormatSettings formatSettings) {
        Axis abs = null;
        Axis ord = null;
        Axis az = null;
        Plot plot;

        plot = jfree.getPlot();
        if (plot instanceof XYPlot) {
            XYPlot jPlot = (XYPlot) plot;
            abs = jPlot.getDomainAxis();
            ord = jPlot.getRangeAxis();
            if (jPlot.getRangeAxisCount() > 1)
                az = jPlot.getRangeAxis(1);
        } else if (plot instanceof CategoryPlot) {
            CategoryPlot jPlot = (CategoryPlot) plot;
            abs = jPlot.getDomainAxis();
            ord = jPlot.getRangeAxis();
            if (jPlot.getRangeAxisCount() > 1)
                az = jPlot.getRangeAxis(1);
        }

        if (abs != null)
            applyAxisFormat(abs, formatSettings.getAxisInfos()[0]);
        if (ord != null)
            applyAxisFormat(ord, formatSettings.getAxisInfos()[1]);
        if (az != null)
            applyAxisFormat(az, formatSettings.getAxisInfos()[2]);
    }

    /**
     * Number axes get an AxisNumberFormat and date axes an AxisDateFormat, each built from the
     * axis info. Category axes are left unchanged, and any other axis type is only traced.
     */
    private static void applyAxisFormat(Axis axis, FormatSettings.AxisInfo axisInfo) {
        if (axis instanceof NumberAxis) {
            ((NumberAxis) axis).setNumberFormatOverride(new AxisNumberFormat(axisInfo));
        } else if (axis instanceof DateAxis) {
            ((DateAxis) axis).setDateFormatOverride(new AxisDateFormat(axisInfo));
        } else
            TraceException.traceIf(!(axis instanceof CategoryAxis));
    }

    /**
     * The three generator classes follow the same constructor rules. The label is kept as given, a
     * null format becomes an empty string, and a null locale becomes the JVM default.
     */
    private static class MyCategoryItemLabelGenerator implements CategoryItemLabelGenerator {
        private String label;
        private String format;
        private Locale locale;

        private MyCategoryItemLabelGenerator(String label, String format, Locale locale) {
            this.label = label;
            this.format = format != null ? format : "";
            this.locale = locale != null ? locale : Locale.getDefault();
        }
    }

    private static class MyXYItemLabelGenerator implements XYItemLabelGenerator {
        private String label;
        private String format;
        private Locale locale;

        private MyXYItemLabelGenerator(String label, String format, Locale locale) {
            this.label = label;
            this.format = format != null ? format : "";
            this.locale = locale != null ? locale : Locale.getDefault();
        }
    }

    private static class MyPieSectionLabelGenerator implements PieSectionLabelGenerator {
        private String label;
        private String format;
        private Locale locale;

        private MyPieSectionLabelGenerator(String label, String format, Locale locale) {
            this.label = label;
            this.format = format != null ? format : "";
            this.locale = locale != null ? locale : Locale.getDefault();
        }
    }
}
