/*
 * Applies user-chosen layout options from a chart tag to an already built JFreeChart, then
 * installs data label generators and axis number formats. applyLayoutOverrides reads name/value
 * option sets for the chart, for up to three axes and for the data labels, and passes each set to
 * applyAxisOptions. applyAxisOptions edits the plot's axes, titles, legend, grid and renderer, and
 * writes number formats, locales, divisors and label settings into the shared TagStyle.
 * applyLabelRenderer later reads the data-label flag and label template from that TagStyle and
 * installs either JFreeChart's standard generators or template generators that fill {S}, {C}, {V}
 * and {%} for each item. applyAxisNumberFormats attaches formats built from the TagStyle axis
 * infos to whatever axis objects the plot holds at that moment, so it has to run after any option
 * that replaces an axis.
 */
package net.evsavo.chart.jfreechart;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.TagOptions;
import net.evsavo.env.Check;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.TextUtil;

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
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Holds only static methods. All state they share lives in the tag, chart, TagStyle and data set
 * passed in.
 */
public class LayoutTools {

    /**
     * Private, so the class is never instantiated.
     */
    private LayoutTools() {
    }

    /**
     * apply any layout or graph options after all the basics pieces (titles, etc.) are set up.
     *
     * @param tag    the tag itself - used to pull titles, etc.
     * @param chart  the chart to alter.
     * @param style  the style settings the options are written into.
     * @param chdata the data for this chart
     */
    public static void applyLayoutOverrides(ChartTag tag, JFreeChart chart, TagStyle style, ChartDataSet chdata) {
        // apply our overrides.
        applyAxisOptions(tag, chart, TagOptions.getOptions(tag, "layout-chart"), -1, style, chdata);
        // The chart-level set above runs first. Then, for each axis, the '-options' set runs
        // before the '-number' set, and the data-label set runs last. Every set edits the same
        // chart and style, so a later set overrides an earlier one on the same setting.
        String tmp0[][], tmp1[][], tmp2[][];
        // i runs 0, 1, 2 for the domain, range and second range axis. These match the axisInt
        // codes applyAxisOptions expects and the three entries of style.getAxisInfos().
        for (int i = 0; i <= 2; i++) {
            tmp0 = TagOptions.getOptions(tag, ChartTag.indexProperty("layout-axis{0}-options", i));
            // An empty set is skipped. applyAxisOptions would loop zero times on it anyway, so the
            // check only saves resolving the plot axes again.
            if (tmp0.length > 0) applyAxisOptions(tag, chart, tmp0, i, style, chdata);
            tmp1 = TagOptions.getOptions(tag, ChartTag.indexProperty("layout-axis{0}-number", i));
            if (tmp1.length > 0) applyAxisOptions(tag, chart, tmp1, i, style, chdata);
        }
        // Only the graph 0 data-label options are read. They are applied with axisInt -2, so no
        // axis or axis info is selected, and options such as format or locale go to the style as a
        // whole.
        tmp2 = TagOptions.getOptions(tag, BaseTag.indexProperty("graph{0}-data-label-option", 0));
        if (tmp2.length > 0) applyAxisOptions(tag, chart, tmp2, -2, style, chdata);
    }

    /**
     * apply our axis options.
     *
     * @param axisInt 0 - domain
     *                1 - range
     *                2 - range-2
     *                -1 - chart options
     *                -2 - data label options
     */
    private static void applyAxisOptions(ChartTag tag, JFreeChart chart, String[][] opt, int axisInt, TagStyle style, ChartDataSet chdata) {
        int i0;
        String optName, optVal;
        // axinfo stays null for the chart-level (-1) and data-label (-2) codes. Options that write
        // formats, locales or divisors then fall back to the style-wide setters or to axis info 1.
        TagStyle.AxisInfo axinfo = null;
        Plot plt = chart.getPlot();
        Axis dom, rng, rng2, axis = null;
        // Only XY and category plots expose axes. For pies and other plots dom, rng and rng2 stay
        // null, so most axis-bound options do nothing, while chart-level ones such as legend,
        // title and label still work.
        if (plt instanceof XYPlot) {
            XYPlot xp = (XYPlot) plt;
            dom = xp.getDomainAxis();
            rng = xp.getRangeAxis();
            rng2 = null;
            // rng2 stays null unless the plot reports more than one range axis, in which case the
            // axis at index 1 is used.
            if (xp.getRangeAxisCount() > 1) rng2 = xp.getRangeAxis(1);
        } else if (plt instanceof CategoryPlot) {
            CategoryPlot cp = (CategoryPlot) plt;
            dom = cp.getDomainAxis();
            rng = cp.getRangeAxis();
            rng2 = null;
            if (cp.getRangeAxisCount() > 1) rng2 = cp.getRangeAxis(1);
        } else
            dom = rng = rng2 = null;
        // axisInt selects both the axis that generic options (reverse, min, max, major, title) act
        // on and the matching TagStyle axis info. Any other code leaves both null.
        if (axisInt == 0) {
            axis = dom;
            axinfo = style.getAxisInfos()[0];
        } else if (axisInt == 1) {
            axis = rng;
            axinfo = style.getAxisInfos()[1];
        } else if (axisInt == 2) {
            axis = rng2;
            axinfo = style.getAxisInfos()[2];
        }
        // Each row of opt is a name/value pair, applied in array order. A later row can undo or
        // replace what an earlier one did; for example, an 'axis-y' row builds a new range axis
        // and drops a 'min' set by an earlier row.
        for (i0 = 0; i0 < opt.length; i0++) {
            // Each row is expected to have at least two entries. The name and value are trimmed,
            // so padding around either is ignored.
            optName = opt[i0][0].trim();
            optVal = opt[i0][1].trim();
            // A blank value skips the option entirely, so an empty value can never clear a
            // setting.
            if (optVal.length() == 0) continue;  // nothing to do...

            if (optName.equals("tickInt")) {
                // how many ticks before one is labelled
                Check.trap();
            } else if (optName.equals("labelInt")) {
                // how many ticks before one is labelled - hides otherwise
                Check.trap();
            } else if (optName.equals("reverse")) {
                Check.trap();
                // Inversion only applies to value axes such as number and date axes. A category
                // axis is left as it is.
                if (axis instanceof ValueAxis)
                    ((ValueAxis) axis).setInverted(true);
            } else if (optName.equals("min")) {
                // min value to count (used - if specified - instead of autocomputed min)
                if (axis instanceof NumberAxis) {
                    Check.trap();
                    NumberAxis nm = (NumberAxis) axis;
                    Range rng3 = nm.getRange();
                    // Keeps the current upper bound and replaces only the lower one: with a range
                    // of 0 to 100 and the value '10', the axis becomes 10 to 100. setRange also
                    // turns off auto-ranging, so the axis no longer follows the data. Non-numeric
                    // text throws NumberFormatException out of this method. A value above the
                    // upper bound makes the Range constructor throw.
                    nm.setRange(new Range(Double.parseDouble(optVal), rng3.getUpperBound()));
                } else {
                    if (axis instanceof DateAxis) {
                        Check.trap();
                        DateAxis da = (DateAxis) axis;
                        try {
                            // The date is parsed with the default-locale medium date format, so
                            // the text accepted depends on the JVM's locale. An unparseable date
                            // goes to the assertion instead of changing the axis.
                            da.setMinimumDate(DateFormat.getDateInstance().parse(optVal));
                        } catch (ParseException ex) {
                            AssertException._assert(false);
                        }
                    }
                    Check.trap();
                }
            } else if (optName.equals("max")) {
                // max value to count (used - if specified - instead of autocomputed max)
                if (axis instanceof NumberAxis) {
                    Check.trap();
                    NumberAxis nm = (NumberAxis) axis;
                    Range rng3 = nm.getRange();
                    // Mirrors 'min': the lower bound is kept, so 10 to 100 with the value '50'
                    // becomes 10 to 50. A value below the lower bound makes the Range constructor
                    // throw.
                    nm.setRange(new Range(rng3.getLowerBound(), Double.parseDouble(optVal)));
                } else {
                    if (axis instanceof DateAxis) {
                        Check.trap();
                        DateAxis da = (DateAxis) axis;
                        try {
                            da.setMaximumDate(DateFormat.getDateInstance().parse(optVal));
                        } catch (ParseException ex) {
                            AssertException._assert(false);
                        }
                    }
                    Check.trap();
                }
            } else if (optName.equals("major")) {
                // value distance between major labeled ticks
                if (axis instanceof NumberAxis) {
                    NumberAxis nm = (NumberAxis) axis;
                    // Fixes the spacing of labelled ticks, and turns off automatic tick unit
                    // selection. For example, '25' on a 0 to 100 axis gives ticks at 0, 25, 50, 75
                    // and 100.
                    nm.setTickUnit(new NumberTickUnit(Double.parseDouble(optVal)));
                }
            } else if (optName.equals("majorUnits")) {
                // value distance between major unlabeled ticks
                Check.trap();
            } else if (optName.equals("minor")) {
                // value distance between minor unlabeled ticks
                Check.trap();
            } else if (optName.equals("minorUnits")) {
                // value distance between minor unlabeled ticks
                Check.trap();
            } else if (optName.equals("log")) {
                // if set this is a log plot
                Check.trap();
                // Acts on the primary range axis whatever axisInt is, so a 'log' row in a
                // chart-level or domain set still converts the range axis. The value is not
                // examined; any non-blank value triggers the change.
                if (rng != null) {
                    // The new axis keeps only the old label. Settings already made on the replaced
                    // range axis, such as min, max or tick unit, are lost.
                    LogarithmicAxis log = new LogarithmicAxis(rng.getLabel());
                    // Turning off strict values and allowing negatives relaxes the logarithmic
                    // axis's checks on zero and negative data.
                    log.setStrictValuesFlag(false);
                    log.setAllowNegativesFlag(true);
                    if (plt instanceof XYPlot)
                        ((XYPlot) plt).setRangeAxis(log);
                    else if (plt instanceof CategoryPlot)
                        ((CategoryPlot) plt).setRangeAxis(log);
                    // axis is redirected only when this set targets the range axis, so later rows
                    // such as min and major in the same set act on the new log axis. rng is always
                    // updated, so later range options see the new axis.
                    if (axisInt == 1) axis = log;
                    rng = log;
                }
            } else if (optName.equals("display")) {
                // The value is parsed as an int and only stored on the axis info; non-numeric text
                // throws NumberFormatException. For chart-level and data-label sets axinfo is
                // null, and the row does nothing.
                if (axinfo != null) axinfo.setDivisor(Integer.parseInt(optVal));
            } else if (optName.equals("showUnits")) {
                // ignored
            } else if (optName.equals("currency") || optName.equals("locale")) {
                // format for which default is based (ISO)
                if (axinfo != null)
                    axinfo.setLocaleName(optVal);
                else
                    style.setLocaleName(optVal);
            } else if (optName.equals("format")) {
                // number format of the axis
                String fmt = optVal;
                // Each '~' becomes ';' and each '^' becomes ':'. For example, '#,##0~(#,##0)' is
                // stored as '#,##0;(#,##0)', a pattern with a separate negative form.
                fmt = TextUtil.replace(fmt, "~", ";");
                fmt = TextUtil.replace(fmt, "^", ":");
                // An axis set stores the format on its own axis info. Chart-level and data-label
                // sets store it as the style-wide format.
                if (axinfo != null)
                    axinfo.setFormat(fmt);
                else
                    style.setFormat(fmt);
            } else if (optName.equals("title")) {
                // title of the axis
                if (axisInt < 0) {                   // global option - in this case title is the chart title
                    // For chart-level and data-label sets, 'title' means the chart title. 'none'
                    // hides an existing title. Any other value sets the text from the data set's
                    // title (null becomes an empty string) and creates a title if there is none.
                    // Only 'above' also moves it to the top edge.
                    if (optVal.equals("none")) {
                        if (chart.getTitle() != null)
                            chart.getTitle().setVisible(false);
                    } else {
                        String title = chdata.getChartTitle();
                        if (title == null) title = "";
                        if (chart.getTitle() != null)
                            chart.getTitle().setText(title);
                        else
                            chart.setTitle(new TextTitle(title));
                        if (optVal.equals("above"))
                            chart.getTitle().setPosition(RectangleEdge.TOP);
                    }
                } else if (axis != null) {
                    // For an axis, 'none' clears the label. The other known values only fill in a
                    // missing label from the data set's X, Y or Z title, leave an existing label
                    // alone, and then adjust the angle.
                    if (optVal.equals("none")) {
                        // just wipe out label
                        if (axis != null)
                            axis.setLabel(null);
                    } else if (optVal.equals("rotated")) {
                        if (axis.getLabel() == null)
                            axis.setLabel(axisTitle(chdata, axisInt));
                    } else if (optVal.equals("vertical")) {
                        if (axis.getLabel() == null)
                            axis.setLabel(axisTitle(chdata, axisInt));
                        // An angle of PI turns the label half a turn, and this is done on every
                        // axis. 'horizontal' and the fallback case turn only range axes, and only
                        // by a quarter turn.
                        axis.setLabelAngle(Math.PI);
                    } else if (optVal.equals("horizontal")) {
                        if (axis.getLabel() == null)
                            axis.setLabel(axisTitle(chdata, axisInt));
                        if ((axisInt == 1) || (axisInt == 2))
                            axis.setLabelAngle(Math.PI / 2.0);
                    } else if (axis.getLabel() == null) {
                        // Reached for an unrecognised value only when the axis has no label yet.
                        // If a label already exists, the row has no effect.
                        axis.setLabel(axisTitle(chdata, axisInt));
                        if ((axisInt == 1) || (axisInt == 2))
                            axis.setLabelAngle(Math.PI / 2.0);
                    }
                }
            } else if (optName.equals("title-x")) {
                // Guarded on the range axis but edits the domain axis. The label comes from the
                // tag's label-axis property for index 0 and is only filled in when none is set.
                if (rng != null) {
                    if (optVal.equals("none"))
                        dom.setLabel(null);
                    else if (dom.getLabel() == null)
                        dom.setLabel(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 0)));
                }
            } else if (optName.equals("title-y")) {
                // Unlike 'title', these values set the angle even when a label already exists:
                // 'rotated' gives a quarter turn, 'vertical' a half turn, and anything else resets
                // it to 0. A missing label comes from the tag's label-axis property for index 1,
                // not from the data set.
                if (rng != null) {
                    if (optVal.equals("none"))
                        rng.setLabel(null);
                    else if (optVal.equals("rotated")) {
                        if (rng.getLabel() == null)
                            rng.setLabel(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1)));
                        rng.setLabelAngle(Math.PI / 2.0);
                    } else if (optVal.equals("vertical")) {
                        if (rng.getLabel() == null)
                            rng.setLabel(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1)));
                        rng.setLabelAngle(Math.PI);
                    } else {
                        if (rng.getLabel() == null)
                            rng.setLabel(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1)));
                        rng.setLabelAngle(0);
                    }
                }
            } else if (optName.equals("legend")) {
                // position of the legend, or none
                if (optVal.equals("none"))
                    chart.removeLegend();
                else {
                    // A legend is only built when the chart has none, with an opaque cyan
                    // background. An existing legend keeps its own look.
                    if (chart.getLegend() == null) {
                        LegendTitle lt = new LegendTitle(chart.getPlot());
                        lt.setBackgroundPaint(new java.awt.Color(0, 255, 255, 255));
                        chart.addLegend(lt);
                    }
                    // Starting from the current position means an unrecognised value leaves the
                    // legend where it was.
                    RectangleEdge pos = chart.getLegend().getPosition();
                    if (optVal.equals("right"))
                        pos = RectangleEdge.RIGHT;
                    else if (optVal.equals("top"))
                        pos = RectangleEdge.TOP;
                    else if (optVal.equals("left"))
                        pos = RectangleEdge.LEFT;
                    else if (optVal.equals("bottom"))
                        pos = RectangleEdge.BOTTOM;
                    chart.getLegend().setPosition(pos);
                }
            } else if (optName.equals("label")) {
                // position of the labels on the data, or none
                Plot plot = chart.getPlot();
                // 'none' records the choice in the style, so applyLabelRenderer later returns
                // early. It also hides the labels now, through the renderer or by dropping the pie
                // label generator.
                if (optVal.equals("none")) {
                    style.setDataLabels(false);

                    if (plot instanceof XYPlot)
                        ((XYPlot) plot).getRenderer().setItemLabelsVisible(false);
                    else if (plot instanceof CategoryPlot)
                        ((CategoryPlot) plot).getRenderer().setItemLabelsVisible(false);
                    else if (plot instanceof PiePlot)
                        ((PiePlot) plot).setLabelGenerator(null);
                } else {
                    // Any other value turns data labels on in the style. The generator itself is
                    // installed later by applyLabelRenderer, not here.
                    style.setDataLabels(true);

                    // A leading '-' is dropped before matching, so '-centered' gives the same
                    // position as 'centered'.
                    if (optVal.startsWith("-"))
                        optVal = optVal.substring(1);

                    ItemLabelPosition pos;
                    // Each position pairs an anchor on the item with the text's alignment to that
                    // anchor. Every case uses centred rotation with a zero angle.
                    if (optVal.equals("centered"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("outside-end"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("inside-end"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("inside-base"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("left"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_RIGHT, TextAnchor.CENTER, 0);
                    else if (optVal.equals("right"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0);
                    else if (optVal.equals("above"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("below"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0);
                    else if (optVal.equals("best-fit"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0);
                    else {
                        // Unknown values fall back to the same position as 'right' and 'best-fit':
                        // anchored inside, with text left-aligned at half ascent.
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0);
                    }
                    // Only the position for positive values is set, so labels on negative values
                    // keep the renderer's own negative position. Pie plots get no position.
                    if (plot instanceof XYPlot)
                        ((XYPlot) plot).getRenderer().setPositiveItemLabelPosition(pos);
                    else if (plot instanceof CategoryPlot)
                        ((CategoryPlot) plot).getRenderer().setPositiveItemLabelPosition(pos);
                    else if (plot instanceof PiePlot) {
                        // no label position is set for pies
                    }
                    String tmp0[][], tmp1, tmp2;
                    // Looks up the graph 0 data-label number options and takes the first 'text'
                    // entry as the label template. Any later 'text' entries are ignored because of
                    // the break.
                    tmp0 = TagOptions.getOptions(tag, BaseTag.indexProperty("graph{0}-data-label-number", 0));
                    for (int i1 = 0; i1 < tmp0.length; i1++) {
                        tmp1 = tmp0[i1][0].trim();
                        tmp2 = tmp0[i1][1].trim();
                        if (tmp1.equals("text")) {
                            String fmt = TextUtil.replace(tmp2, "~", ";");
                            fmt = TextUtil.replace(fmt, "^", ":");
                            // Besides the '~' and '^' substitutions, the {l} placeholder is
                            // removed outright; for example, '{V}~{l}' becomes '{V};'.
                            fmt = TextUtil.replace(fmt, "{l}", "");
                            // This overwrites a template set by an earlier 'data-labels-format'
                            // row and is itself overwritten by a later one.
                            style.setLabelFormat(fmt);
                            break;
                        }
                    }
                }
            } else if (optName.equals("data-labels-format")) {
                // Uses the same '~' and '^' substitution as 'format', but stores the result as the
                // data label template. The template only takes effect if labels end up turned on,
                // because applyLabelRenderer returns early otherwise.
                String fmt = optVal;
                fmt = TextUtil.replace(fmt, "~", ";");
                fmt = TextUtil.replace(fmt, "^", ":");
                style.setLabelFormat(fmt);
            } else if (optName.equals("axis") && ((plt instanceof XYPlot) || (plt instanceof CategoryPlot))) {
                // position (or presence if none) of an axis.
                if (optVal.equals("none")) {
                    // 'none' hides the line, ticks and tick labels, but keeps the axis and its
                    // label. Only the domain and primary range axes are handled; a second range
                    // axis is left unchanged.
                    if (axisInt == 0) {
                        dom.setAxisLineVisible(false);
                        dom.setMinorTickMarksVisible(false);
                        dom.setTickLabelsVisible(false);
                        dom.setTickMarksVisible(false);
                    } else if (axisInt == 1) {
                        rng.setAxisLineVisible(false);
                        rng.setMinorTickMarksVisible(false);
                        rng.setTickLabelsVisible(false);
                        rng.setTickMarksVisible(false);
                    }
                } else if (optVal.equals("no-label")) {
                    if (axisInt == 0) {
                        dom.setLabel(null);
                    } else if (axisInt == 1) {
                        rng.setLabel(null);
                    }
                } else if (optVal.equals("bottom")) {
                    // 'bottom' only makes the domain axis visible; it does not move it.
                    if (axisInt == 0) {
                        dom.setVisible(true);
                    }
                } else if (optVal.equals("left-to-right")) {
                    if (axisInt == 0) {
                        dom.setVisible(true);
                        if (dom instanceof ValueAxis)
                            ((ValueAxis) dom).setInverted(false);
                    }
                } else if (optVal.equals("right-to-left")) {
                    // Reverses a number or date domain axis. A category axis cannot be inverted
                    // and is left as it is.
                    if ((axisInt == 0) && (dom instanceof ValueAxis))
                        ((ValueAxis) dom).setInverted(true);
                } else if (optVal.equals("log")) {
                    // Performs the same replacement as the 'log' option, but only for a range-axis
                    // set, and axis always follows the new log axis.
                    if (axisInt == 1) {
                        LogarithmicAxis log = new LogarithmicAxis(rng.getLabel());
                        log.setStrictValuesFlag(false);
                        log.setAllowNegativesFlag(true);
                        if (plt instanceof XYPlot)
                            ((XYPlot) plt).setRangeAxis(log);
                        else if (plt instanceof CategoryPlot)
                            ((CategoryPlot) plt).setRangeAxis(log);
                        axis = log;
                        rng = log;
                    }
                } else {
                    // For a range-axis set, any other value makes sure the primary range axis is
                    // numeric. An existing NumberAxis, including a logarithmic one, is kept; any
                    // other axis is replaced by a new one labelled from the tag's label-axis
                    // property for index 1.
                    if (axisInt == 1) {
                        if (plt instanceof XYPlot) {
                            XYPlot xp = (XYPlot) plt;
                            if ((xp.getRangeAxis() == null) || (!(xp.getRangeAxis() instanceof NumberAxis)))
                                xp.setRangeAxis(new NumberAxis(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1))));
                            rng = xp.getRangeAxis();
                        } else if (plt instanceof CategoryPlot) {
                            CategoryPlot cp = (CategoryPlot) plt;
                            if ((cp.getRangeAxis() == null) || (!(cp.getRangeAxis() instanceof NumberAxis)))
                                cp.setRangeAxis(new NumberAxis(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1))));
                            rng = cp.getRangeAxis();
                        } else
                            rng = null;
                        axis = rng;
                        // 'default' and unrecognised values stop after making the axis numeric.
                        // 'thou', 'mil' and 'bil' store a divisor of 1,000, 1,000,000 or
                        // 1,000,000,000 on the range axis info.
                        if ((!optVal.equals("default")) && (rng != null) && (rng instanceof NumberAxis)) {
                            if (optVal.equals("thou")) {
                                Check.trapIf(axinfo != null);
                                Check.trapIf(axinfo == null);
                                if (axinfo != null)
                                    axinfo.setDivisor(1000);
                                else
                                    style.getAxisInfos()[1].setDivisor(1000);
                            } else if (optVal.equals("mil")) {
                                Check.trapIf(axinfo != null);
                                Check.trapIf(axinfo == null);
                                if (axinfo != null)
                                    axinfo.setDivisor(1000000);
                                else
                                    style.getAxisInfos()[1].setDivisor(1000000);
                            } else if (optVal.equals("bil")) {
                                Check.trapIf(axinfo != null);
                                Check.trapIf(axinfo == null);
                                if (axinfo != null)
                                    axinfo.setDivisor(1000000000);
                                else
                                    style.getAxisInfos()[1].setDivisor(1000000000);
                            }
                        }
                    }
                }
            } else if (optName.equals("axis-x")) {
                // position (or presence if none) of the x axis.
                if (rng != null) {
                    // Guarded on the range axis like 'title-x', but every value acts on the domain
                    // axis. Here 'none' hides the whole axis, whereas 'axis' with 'none' only
                    // hides its line, ticks and tick labels.
                    if (optVal.equals("none"))
                        dom.setVisible(false);
                    else if (optVal.equals("no-label"))
                        dom.setLabel(null);
                    else if (optVal.equals("bottom"))
                        dom.setVisible(true);
                    else if (optVal.equals("left-to-right")) {
                        dom.setVisible(true);
                        if (dom instanceof ValueAxis)
                            ((ValueAxis) dom).setInverted(false);
                    } else if (optVal.equals("right-to-left")) {
                        if (dom instanceof ValueAxis)
                            ((ValueAxis) dom).setInverted(true);
                    }
                }
            } else if (optName.equals("axis-y")) {
                // position (or presence if none) of the y axis.
                if (rng != null) {
                    // Hides or shows the whole range axis. Any value other than 'none' makes it
                    // visible before the other handling.
                    if (optVal.equals("none"))
                        rng.setVisible(false);
                    else {
                        rng.setVisible(true);
                        // Same log replacement as the 'log' option. Settings made earlier on the
                        // replaced axis are lost, and axis only follows it for a range-axis set.
                        if (optVal.equals("log")) {
                            LogarithmicAxis log = new LogarithmicAxis(rng.getLabel());
                            log.setStrictValuesFlag(false);
                            log.setAllowNegativesFlag(true);
                            if (plt instanceof XYPlot)
                                ((XYPlot) plt).setRangeAxis(log);
                            else if (plt instanceof CategoryPlot)
                                ((CategoryPlot) plt).setRangeAxis(log);
                            if (axisInt == 1) axis = log;
                            rng = log;
                        } else {
                            // Any non-log value replaces the range axis with a fresh NumberAxis,
                            // even when it already is one. Min, max, tick unit or log settings
                            // made by earlier rows are therefore lost, so 'axis-y' has to come
                            // before such rows to keep them.
                            if (plt instanceof XYPlot) {
                                XYPlot xp = (XYPlot) plt;
                                xp.setRangeAxis(new NumberAxis(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1))));
                                rng = xp.getRangeAxis();
                            } else if (plt instanceof CategoryPlot) {
                                CategoryPlot cp = (CategoryPlot) plt;
                                cp.setRangeAxis(new NumberAxis(TagOptions.getProperty(tag, BaseTag.indexProperty("label-axis{0}", 1))));
                                rng = cp.getRangeAxis();
                            } else
                                rng = null;
                            // axis follows the new range axis only for a range-axis set, so later
                            // generic rows in that set act on it.
                            if (axisInt == 1) axis = rng;
                            // For chart-level sets axinfo is null, so 'thou', 'mil' and 'bil' fall
                            // back to axis info 1. A chart-level 'axis-y' of 'mil' therefore
                            // stores 1,000,000 on the range axis info.
                            if ((!optVal.equals("default")) && (rng != null) && (rng instanceof NumberAxis)) {
                                if (optVal.equals("thou")) {
                                    Check.trapIf(axinfo != null);
                                    Check.trapIf(axinfo == null);
                                    if (axinfo != null)
                                        axinfo.setDivisor(1000);
                                    else
                                        style.getAxisInfos()[1].setDivisor(1000);
                                } else if (optVal.equals("mil")) {
                                    Check.trapIf(axinfo != null);
                                    Check.trapIf(axinfo == null);
                                    if (axinfo != null)
                                        axinfo.setDivisor(1000000);
                                    else
                                        style.getAxisInfos()[1].setDivisor(1000000);
                                } else if (optVal.equals("bil")) {
                                    Check.trapIf(axinfo != null);
                                    Check.trapIf(axinfo == null);
                                    if (axinfo != null)
                                        axinfo.setDivisor(1000000000);
                                    else
                                        style.getAxisInfos()[1].setDivisor(1000000000);
                                }
                            }
                        }
                    }
                }
            } else if (optName.equals("grid")) {
                // have a grid on one or both axes
                if (plt instanceof XYPlot) {
                    // Gridlines show for any value except 'none'. Only domain and primary range
                    // sets are handled, so chart-level, data-label and second-range sets have no
                    // effect here.
                    if (axisInt == 0)
                        ((XYPlot) plt).setDomainGridlinesVisible(!optVal.equals("none"));
                    else if (axisInt == 1)
                        ((XYPlot) plt).setRangeGridlinesVisible(!optVal.equals("none"));
                } else if (plt instanceof CategoryPlot) {
                    if (axisInt == 0)
                        ((CategoryPlot) plt).setDomainGridlinesVisible(!optVal.equals("none"));
                    else if (axisInt == 1)
                        ((CategoryPlot) plt).setRangeGridlinesVisible(!optVal.equals("none"));
                }
            } else if (optName.equals("grid-x")) {
                // have a grid on x axis
                if (plt instanceof XYPlot)
                    ((XYPlot) plt).setDomainGridlinesVisible(!optVal.equals("none"));
                else if (plt instanceof CategoryPlot)
                    ((CategoryPlot) plt).setDomainGridlinesVisible(!optVal.equals("none"));
            } else if (optName.equals("grid-y")) {
                // have a grid on y axis
                if (plt instanceof XYPlot) {
                    // Same rule as 'grid-x', but for the range axis: 'none' hides range gridlines,
                    // and any other value shows them.
                    XYPlot xp = (XYPlot) plt;
                    if (optVal.equals("none")) xp.setRangeGridlinesVisible(false);
                    else xp.setRangeGridlinesVisible(true);
                } else if (plt instanceof CategoryPlot) {
                    CategoryPlot cp = (CategoryPlot) plt;
                    if (optVal.equals("none")) cp.setRangeGridlinesVisible(false);
                    else cp.setRangeGridlinesVisible(true);
                }
            } else if (optName.equals("plot-area")) {
                // Only 'hide' acts, by clearing the plot's background paint. Other values leave
                // the background unchanged.
                if (optVal.equals("hide"))
                    chart.getPlot().setBackgroundPaint(null);
            } else if (optName.equals("chart-wall")) {
                // the domain axis line is shown only for "hide"
                if (plt instanceof XYPlot)
                    ((XYPlot) plt).getDomainAxis().setAxisLineVisible(optVal.equals("hide"));
                else if (plt instanceof CategoryPlot)
                    ((CategoryPlot) plt).getDomainAxis().setAxisLineVisible(optVal.equals("hide"));
            } else if (optName.equals("lines")) {
                // not supported
            } else if (optName.equals("up-down")) {
                // not supported
            }
        }
    }

    /**
     * return the appropriate axis title.
     *
     * @return the title, empty for an unknown axis
     */
    private static String axisTitle(ChartDataSet set, int axisInt) {
        // Maps the axis codes 0, 1 and 2 to the data set's X, Y and Z titles. Any other code, such
        // as -1 or -2, gives an empty string. A null title from the data set leaves the axis label
        // null.
        if (axisInt == 0)
            return set.getXAxisTitle();
        if (axisInt == 1)
            return set.getYAxisTitle();
        if (axisInt == 2)
            return set.getZAxisTitle();
        return "";
    }

    /**
     * set any item label renderer options.
     *
     * @param tag   the tag itself - used to pull titles, etc.
     * @param chart the chart to alter.
     */
    public static void applyLabelRenderer(ChartTag tag, JFreeChart chart, TagStyle style) {
        // Returns at once unless a 'label' row has turned data labels on in the style. For label
        // options to take effect, applyLayoutOverrides has to run before this method.
        if (!style.hasDataLabels())
            return;

        Plot plot = chart.getPlot();
        // With no label template, JFreeChart's standard generators are used. With a template, a
        // generator built from the style's label template, number format and locale is installed,
        // and for XY and category plots the item labels are made visible.
        if (style.getLabelFormat() == null) {
            // default
            if (plot instanceof XYPlot) {
                ((XYPlot) plot).getRenderer().setItemLabelGenerator(new StandardXYItemLabelGenerator());
                ((XYPlot) plot).getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof CategoryPlot) {
                ((CategoryPlot) plot).getRenderer().setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
                ((CategoryPlot) plot).getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof PiePlot) {
                ((PiePlot) plot).setLabelGenerator(new StandardPieSectionLabelGenerator());
            } else if (plot instanceof MultiplePiePlot) {
                ((PiePlot) ((MultiplePiePlot) plot).getPieChart().getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator());
            }
        } else if (plot instanceof XYPlot) {
            ((XYPlot) plot).getRenderer().setItemLabelGenerator(new MyXYItemLabelGenerator(style.getLabelFormat(), style.getNumberFormat(), style.getLocale()));
            ((XYPlot) plot).getRenderer().setItemLabelsVisible(true);
        } else if (plot instanceof CategoryPlot) {
            ((CategoryPlot) plot).getRenderer().setItemLabelGenerator(new MyCategoryItemLabelGenerator(style.getLabelFormat(), style.getNumberFormat(), style.getLocale()));
            ((CategoryPlot) plot).getRenderer().setItemLabelsVisible(true);
        } else if (plot instanceof PiePlot) {
            Check.trap();
            ((PiePlot) plot).setLabelGenerator(new MyPieSectionLabelGenerator(style.getLabelFormat(), style.getNumberFormat(), style.getLocale()));
        } else if (plot instanceof MultiplePiePlot) {
            // A multiple-pie plot draws its pies through one shared pie chart, so the generator is
            // set on that chart's plot. If that plot is not a PiePlot, nothing is installed.
            Plot piePlot = ((MultiplePiePlot) plot).getPieChart().getPlot();
            if (!(piePlot instanceof PiePlot))
                return;
            ((PiePlot) piePlot).setLabelGenerator(new MyPieSectionLabelGenerator(style.getLabelFormat(), style.getNumberFormat(), style.getLocale()));
        } else {
            Check.trap();
        }
    }

    /**
     * used by the pie label generator - override jfree and allow per-record changes to the labels.
     */
    private static class MyPieSectionLabelGenerator implements PieSectionLabelGenerator {

        /**
         * template holds the {S}, {C}, {V} and {%} placeholders. numberFormat and locale are
         * filled in by the constructor, so neither is ever null.
         */
        private String template;
        private String numberFormat;
        private Locale locale;

        private MyPieSectionLabelGenerator(String template, String numberFormat, Locale locale) {
            this.template = template;
            // An empty number format leaves numeric keys unformatted. Null locales fall back to
            // the JVM default.
            this.numberFormat = numberFormat == null ? "" : numberFormat;
            this.locale = locale == null ? Locale.getDefault() : locale;
        }

        /**
         * Generates a label for a section of a pie chart.
         *
         * @param composedDataset  the dataset.
         * @param composedKey The key (<code>null</code> not permitted).
         * @return The label.
         */
        @Override
        public String generateSectionLabel(PieDataset composedDataset, Comparable composedKey) {
            // Uses only the text of the display; the colour is applied by the attributed variant
            // below.
            return createDisplay(composedDataset, composedKey).getText();
        }

        public AttributedString generateAttributedSectionLabel(PieDataset composedDataPie, Comparable composedKey) {
            NumberFormatter.Display disp = createDisplay(composedDataPie, composedKey);
            // With no colour, the plain text is returned. Otherwise the whole label gets that
            // colour as its foreground attribute.
            if (disp.getColor() == null) {
                return new AttributedString(disp.getText());
            }
            Map<AttributedCharacterIterator.Attribute, Object> map = new HashMap<AttributedCharacterIterator.Attribute, Object>();
            map.put(TextAttribute.FOREGROUND, disp.getColor());
            AttributedString att = new AttributedString(disp.getText(), map);
            return att;
        }

        /**
         * Generates a label for a section of a pie chart.
         *
         * @param composedDataPie  the dataset.
         * @param composedKey The key (<code>null</code> not permitted).
         * @return The label text and the color of the value.
         */
        private NumberFormatter.Display createDisplay(PieDataset composedDataPie, Comparable composedKey) {

            // category ends up holding the percentage text, not a category name.
            String category = "";
            Comparable compKey = composedKey;
            // A numeric section key is formatted with the same pattern as the value when a pattern
            // is set. Other keys are used through toString.
            if ((numberFormat.length() > 0) && (compKey instanceof Number))
                compKey = NumberFormatter.format(numberFormat, compKey, locale).getText();
            // The value is always passed through NumberFormatter, even with an empty pattern, and
            // its colour is kept for the attributed label.
            NumberFormatter.Display display = NumberFormatter.format(numberFormat, composedDataPie.getValue(composedKey), locale);
            Object val = display.getText();
            // The total is summed only when the template contains {%}, since it needs a pass over
            // every section.
            if (template.indexOf("{%}") == -1)
                category = "";
            else {
                // The percentage is this section's value over the sum of all values: sections of
                // 30 and 70 give 30 / 100 = 0.3, formatted with the 0.00% pattern. A zero total
                // makes the division give NaN or infinity.
                double tot = 0.0;
                for (int i0 = 0; i0 < composedDataPie.getItemCount(); i0++)
                    tot += composedDataPie.getValue(i0).doubleValue();
                category = NumberFormatter.format("0.00%", new Double(composedDataPie.getValue(composedKey).doubleValue() / tot), locale).getText();
            }
            String txt = template;
            // {S} is always removed for pies. For example, '{C}: {V} ({%})' with key 'A', value 30
            // and total 100 gives 'A: 30 (30.00%)' when the value format renders 30 as '30'.
            txt = TextUtil.replace(txt, "{S}", "");
            txt = TextUtil.replace(txt, "{C}", compKey.toString());
            txt = TextUtil.replace(txt, "{V}", val.toString());
            txt = TextUtil.replace(txt, "{%}", category);

            return new NumberFormatter.Display(txt, display.getColor());
        }
    }

    /**
     * used by the category renderers ONLY - override jfree and allow per row or per column label template
     */
    private static class MyCategoryItemLabelGenerator implements CategoryItemLabelGenerator {

        /**
         * Holds the same data as the pie generator: a placeholder template, plus a pattern and
         * locale that the constructor makes non-null.
         */
        private String template;
        /**
         * the format string for this (unless empty).
         */
        private String numberFormat;
        private Locale locale;


        private MyCategoryItemLabelGenerator(String template, String numberFormat, Locale locale) {
            this.template = template;
            this.numberFormat = numberFormat == null ? "" : numberFormat;
            this.locale = locale == null ? Locale.getDefault() : locale;
        }

        /**
         * Generates a label for a series within a category plot.
         *
         * @param categoryDataset  the dataset (<code>null</code> not permitted).
         * @param row The series index.
         * @return The label.
         */
        @Override
        public String generateRowLabel(CategoryDataset categoryDataset, int row) {
            // Series labels are a fixed string; only generateLabel uses the template.
            return "row";
        }

        /**
         * Generates a label for a category within a category plot.
         *
         * @param categoryDataset  the dataset (<code>null</code> not permitted).
         * @param column The category index.
         * @return The label.
         */
        @Override
        public String generateColumnLabel(CategoryDataset categoryDataset, int column) {
            // Category labels are a fixed string as well.
            return "column";
        }

        /**
         * Generates a label for an item within a category plot.
         *
         * @param categoryDataset  the dataset (<code>null</code> not permitted).
         * @param row The series index.
         * @param column The category index.
         * @return The label.
         */
        @Override
        public String generateLabel(CategoryDataset categoryDataset, int row, int column) {
            Object val, col;
            // The category key and the value are both formatted with the pattern when one is set.
            // Otherwise their toString is used, so a null value with no pattern throws
            // NullPointerException.
            col = categoryDataset.getColumnKey(column);
            if (numberFormat.length() > 0) col = NumberFormatter.format(numberFormat, col, locale).getText();
            val = categoryDataset.getValue(row, column);
            if (numberFormat.length() > 0) val = NumberFormatter.format(numberFormat, val, locale).getText();
            String txt = template;
            // Fills {S} with the series key, {C} with the category, {V} with the value, and clears
            // {%}. For example, '{S} {C}: {V}' with series 'East', category 'Q1', Integer value 12
            // and no pattern gives 'East Q1: 12'.
            txt = TextUtil.replace(txt, "{S}", categoryDataset.getRowKey(row).toString());
            txt = TextUtil.replace(txt, "{C}", col.toString());
            txt = TextUtil.replace(txt, "{V}", val.toString());
            txt = TextUtil.replace(txt, "{%}", "");
            return txt;
        }
    }

    /**
     * used by the XY renderers ONLY - override jfree and allow per row or per column label template
     */
    private static class MyXYItemLabelGenerator implements XYItemLabelGenerator {

        private String template;
        /**
         * the format string for this (unless empty).
         */
        private String numberFormat;
        private Locale locale;


        private MyXYItemLabelGenerator(String template, String numberFormat, Locale locale) {
            this.template = template;
            this.numberFormat = numberFormat == null ? "" : numberFormat;
            this.locale = locale == null ? Locale.getDefault() : locale;
        }

        /**
         * Generates a label for the specified item.
         *
         * @param xyDataset The dataset (can't be <code>null</code>).
         * @param row       The series index (zero-based).
         * @param column    The item index (zero-based).
         * @return The label.
         */
        @Override
        public String generateLabel(XYDataset xyDataset, int row, int column) {
            Object val, col;
            // X fills {C} and Y fills {V}, both formatted with the pattern when one is set. The
            // series key fills {S}, and {%} is cleared since no percentage is computed for XY
            // data.
            col = xyDataset.getX(row, column);
            if (numberFormat.length() > 0) col = NumberFormatter.format(numberFormat, col, locale).getText();
            val = xyDataset.getY(row, column);
            if (numberFormat.length() > 0) val = NumberFormatter.format(numberFormat, val, locale).getText();
            String txt = template;
            // For example, '{S}: {C}, {V}' for series 'S1' at x 2.0 and y 5.5 with no pattern
            // gives 'S1: 2.0, 5.5'.
            txt = TextUtil.replace(txt, "{S}", xyDataset.getSeriesKey(row).toString());
            txt = TextUtil.replace(txt, "{C}", col.toString());
            txt = TextUtil.replace(txt, "{V}", val.toString());
            txt = TextUtil.replace(txt, "{%}", "");
            return txt;
        }
    }

    /**
     * format passed values based on the TagStyle Axis info.
     */
    static void applyAxisNumberFormats(JFreeChart chart, TagStyle style) {
        // Resolves the domain, range and second range axes the same way applyAxisOptions does,
        // using the axes the plot holds at the time of this call.
        Plot plt = chart.getPlot();
        Axis dom, rng;
        ValueAxis rng2;
        if (plt instanceof XYPlot) {
            XYPlot xp = (XYPlot) plt;
            dom = xp.getDomainAxis();
            rng = xp.getRangeAxis();
            rng2 = null;
            if (xp.getRangeAxisCount() > 1) rng2 = xp.getRangeAxis(1);
        } else if (plt instanceof CategoryPlot) {
            CategoryPlot cp = (CategoryPlot) plt;
            dom = cp.getDomainAxis();
            rng = cp.getRangeAxis();
            rng2 = null;
            if (cp.getRangeAxisCount() > 1) rng2 = cp.getRangeAxis(1);
        } else
            dom = rng = rng2 = null;

        // Each axis gets a format bound to its own axis info (index 0, 1 or 2). Plots other than
        // XY and category plots get nothing.
        if (dom != null)
            applyNumberFormat(dom, style.getAxisInfos()[0]);
        if (rng != null)
            applyNumberFormat(rng, style.getAxisInfos()[1]);
        if (rng2 != null)
            applyNumberFormat(rng2, style.getAxisInfos()[2]);
    }

    /**
     * set (on this axis) the default number
     *
     * @param axis axis to be apply number format to
     */
    private static void applyNumberFormat(Axis axis, TagStyle.AxisInfo axinfo) {
        // LogarithmicAxis extends NumberAxis, so a log axis created by the options also gets the
        // number format override. Category axes get no format.
        if (axis instanceof NumberAxis)
            ((NumberAxis) axis).setNumberFormatOverride(new AxisNumberFormat(axinfo));
        else if (axis instanceof DateAxis)
            ((DateAxis) axis).setDateFormatOverride(new AxisDateFormat(axinfo));
        else
            Check.trapIf(!(axis instanceof CategoryAxis));
    }

}
