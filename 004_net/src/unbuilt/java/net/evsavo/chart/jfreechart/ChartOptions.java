/*
 * Turns a chart tag's style settings into changes on a JFreeChart and records formatting choices
 * in a shared ChartFormat. getGraphOptions picks a preset "name:value;..." string from
 * per-chart-type tables using the tag's graph type and layout number. applyGraphOptions sends
 * those pairs through applyStyleEntries, and applyLayoutFormats then sends the tag's own
 * layout-format, per-axis and data-label pairs through the same method, so later pairs can
 * override the preset. applyStyleEntries changes titles, legend, axes, gridlines and label
 * positions, and stores locale, format, tick style and append mode in the ChartFormat.
 * applyDataLabels and applyNumberFormats read that stored state, so they only see values set by
 * earlier calls.
 */
package net.evsavo.chart.jfreechart;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

import net.evsavo.chart.ChartStyle2;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.EnvUtil;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtil;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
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
 * This deals with chart options and cross checks them with what is legal.
 */
public class ChartOptions {
    /**
     * default options - chart type is not known!
     */
    static String DEFAULT_OPTIONS = "title:above;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major;plot-area:show;chart-wall:show;chart-floor:show";

    /**
     * AREA:  Parameter, Value, Default Charts
     */
    private static String[] AREA_STYLES = {
            "",
            "title:above;title-x:none;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:centered;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:both",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:major;grid-y:none;lines:drop",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major"};
    /**
     * BAR:  Parameter, Value, Default Charts
     */
    private static String[] BAR_STYLES = {
            "",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:outside-end;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:outside-end;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "",
            "title:above;title-x:none;title-y:horizontal;legend:none;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:both",
            "title:above;title-x:below;title-y:horizontal;legend:none;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major"};
    /**
     * BUBBLE:  Parameter, Value, Default Charts
     */
    private static String[] BUBBLE_STYLES = {
            "",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:right;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:both;grid-y:both",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:right;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:right-sum;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:right;axis-x:bottom;axis-y:default;grid-x:major;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:major;grid-y:major",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:both",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:both;grid-y:both",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none"};
    /**
     * COLUMN:  Parameter, Value, Default Charts
     */
    private static String[] COLUMN_STYLES = {
            "",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:outside-end;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:outside-end;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "",
            "title:above;title-x:none;title-y:horizontal;legend:none;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:both",
            "title:above;title-x:below;title-y:horizontal;legend:none;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:inside-end;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major"};
    /**
     * DOUGHNUT:  Parameter, Value, Default Charts
     */
    private static String[] DOUGHNUT_STYLES = {
            "",
            "title:above;legend:none;data-labels:centered;data-labels-format:{C} - {%}",
            "title:above;legend:top;data-labels:centered;data-labels-format:{%}",
            "title:none;legend:below;data-labels:none",
            "title:none;legend:none;data-labels:centered;data-labels-format:{C} - {V}",
            "title:above;legend:none;data-labels:centered;data-labels-format:{V}",
            "title:above;legend:right;data-labels:centered;data-labels-format:{%}",
            "title:none;legend:right;data-labels:none"};
    /**
     * LINE:  Parameter, Value, Default Charts
     */
    private static String[] LINE_STYLES = {
            "",
            "title:above;title-x:none;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:right;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "",
            "title:above;title-x:none;title-y:horizontal;legend:none;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major;lines:drop",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:centered;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:below;title-y:none;legend:right;data-labels:right;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major;lines:high-low",
            "title:none;title-x:none;title-y:none;legend:none;data-labels:none;axis-x:none;axis-y:none;grid-x:none;grid-y:none",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major"};
    /**
     * PIE:  Parameter, Value, Default Charts
     */
    private static String[] PIE_STYLES = {
            "",
            "title:above;legend:none;data-labels:centered;data-labels-format:{C} - {%}",
            "title:above;legend:top;data-labels:centered;data-labels-format:{%}",
            "title:none;legend:below;data-labels:none",
            "title:none;legend:none;data-labels:centered;data-labels-format:{C} - {V}",
            "title:above;legend:none;data-labels:centered;data-labels-format:{V}",
            "title:above;legend:right;data-labels:centered;data-labels-format:{%}",
            "title:none;legend:right;data-labels:none"};
    /**
     * RADAR:  Parameter, Value, Default Charts
     */
    private static String[] RADAR_STYLES = {
            "",
            "title:above;legend:right",
            "title:above;legend:top",
            "",
            "title:none;legend:right"};
    /**
     * SCATTER:  Parameter, Value, Default Charts
     */
    private static String[] SCATTER_STYLES = {
            "",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:top;data-labels:right;axis-x:bottom;axis-y:none;grid-x:none;grid-y:none",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:both;grid-y:both",
            "title:none;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:right;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:right-sum;axis-x:bottom;axis-y:default;grid-x:none;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:right;data-labels:right;axis-x:bottom;axis-y:default;grid-x:major;grid-y:major",
            "title:above;title-x:none;title-y:none;legend:bottom;data-labels:none;axis-x:bottom;axis-y:default;grid-x:major;grid-y:major",
            "title:above;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:both",
            "title:none;title-x:below;title-y:horizontal;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:both;grid-y:both",
            "title:none;title-x:none;title-y:none;legend:right;data-labels:none;axis-x:bottom;axis-y:default;grid-x:none;grid-y:none"};
    /**
     * STOCK:  Parameter, Value, Default Charts
     */
    private static String[] STOCK_STYLES = {
            "",
            "title:above;title-x:none;title-y:none;legend:none;axis-x:none;axis-y:none;grid-x:none;grid-y:none",
            "title:none;title-x:none;title-y:none;legend:none;axis-x:none;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:none;title-y:none;legend:none;axis-x:none;axis-y:none;grid-x:major;grid-y:none",
            "",
            "title:bottom;title-x:below;title-y:horizontal;legend:none;axis-x:none;axis-y:none;grid-x:none;grid-y:none",
            "title:above;title-x:below;title-y:horizontal;legend:none;axis-x:none;axis-y:none;grid-x:major;grid-y:none",
            "title:none;title-x:none;title-y:none;legend:right;axis-x:none;axis-y:none;grid-x:major;grid-y:none"};

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ChartOptions() {
    }

    /**
     * Return the options we should use.
     *
     * @param tag a ChartTag.
     * @return an array of option pairs (Name, Value).
     */
    static String[][] getGraphOptions(ChartTag tag) {
        // Only the type of graph index 0 is read, and it is lowercased and trimmed before
        // matching.
        String chartType = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", 0)).toLowerCase().trim();
        // A type may carry text after a colon, for example "bar:stacked". Only the part before the
        // first colon picks the table, giving "bar".
        int ndx = chartType.indexOf(':');
        if (ndx == -1)
            chartType = chartType.toLowerCase().trim();
        else
            chartType = chartType.substring(0, ndx).toLowerCase().trim();

        // Each table is indexed by layout number. Index 0 and some later slots hold empty strings,
        // which are rejected further down.
        String[] styles = null;
        if (chartType.equals("area"))
            styles = AREA_STYLES;
        else if (chartType.equals("bar"))
            styles = BAR_STYLES;
        else if (chartType.equals("bubble"))
            styles = BUBBLE_STYLES;
        else if (chartType.equals("column"))
            styles = COLUMN_STYLES;
        else if (chartType.equals("doughnut"))
            styles = DOUGHNUT_STYLES;
        else if (chartType.equals("line"))
            styles = LINE_STYLES;
        else if (chartType.equals("pie"))
            styles = PIE_STYLES;
        else if (chartType.equals("radar"))
            styles = RADAR_STYLES;
        else if (chartType.equals("scatter"))
            styles = SCATTER_STYLES;
        else if (chartType.equals("stock"))
            styles = STOCK_STYLES;
        else {
            // An unknown chart type yields null, and applyGraphOptions then applies nothing.
            DebugTrap.check();
            return null;
        }

        Integer layout;
        // With no layout attribute, layout 1 is used. That slot holds a non-empty preset in every
        // table.
        String s = ChartStyle2.getNonEmptyAttribute(tag, "layout");
        if (s == null)
            layout = 1;
        else {
            // Any parse failure, for example "2a", makes the method return null instead of
            // throwing.
            try {
                layout = Integer.parseInt(s);
            } catch (Exception e) {
                DebugTrap.check();
                return null;
            }
        }
        // Rejects indexes outside the chosen table. For example, RADAR_STYLES has 5 entries, so
        // layout 5 returns null for a radar chart, and so does any negative layout.
        if (layout < 0 || styles.length <= layout) {
            DebugTrap.check();
            return null;
        }

        // Empty slots return null rather than an empty pair list. Examples are layout 5 of
        // AREA_STYLES and layout 3 of RADAR_STYLES.
        if (styles[layout].length() == 0) {
            DebugTrap.check();
            return null;
        }

        // The chosen preset, for example "title:above;legend:right", becomes a pair for each
        // name:value item.
        return ChartStyle2.parsePairs(styles[layout]);
    }


    /**
     * The main entry point. This applies the most basic options. More precise options are applied later
     * by other methods in this class.
     */
    public static void applyGraphOptions(ChartTag tag, JFreeChart chart, ChartFormat chartFormat) {
        // A null result from an unknown type or an invalid layout leaves the chart untouched.
        String[][] entries = getGraphOptions(tag);
        if (entries == null)
            return;
        // Axis -1 selects no axis. Axis-only names such as min, max or display therefore do
        // nothing in this pass, and locale and format go to the ChartFormat itself.
        applyStyleEntries(tag, chart, entries, -1, chartFormat);
    }


    /**
     * The main entry point. This applies the user specified Chart format options and overrites any
     * previous options.
     */
    public static void applyLayoutFormats(ChartTag tag, JFreeChart chart, ChartFormat chartFormat) {
        // These graph-wide pairs are applied after the preset, so a name set here overrides the
        // preset's effect for that name.
        String[][] entries = ChartStyle2.getAttributePairs(tag, "layout-format");
        applyStyleEntries(tag, chart, entries, -1, chartFormat);

        // ii = 0, 1 and 2 select the domain axis, the primary range axis and the second range axis
        // in applyStyleEntries, along with axis infos 0, 1 and 2.
        for (int ii = 0; ii <= 2; ii++) {
            // The options pairs for an axis go first.
            entries = ChartStyle2.getAttributePairs(tag, ChartTag.indexProperty("layout-axis{0}-options", ii));
            if (entries.length > 0)
                applyStyleEntries(tag, chart, entries, ii, chartFormat);

            // The number pairs for the same axis come second. Where both give the same name, for
            // example "format", the number pair's value is the one that stays.
            entries = ChartStyle2.getAttributePairs(tag, ChartTag.indexProperty("layout-axis{0}-number", ii));
            if (entries.length > 0)
                applyStyleEntries(tag, chart, entries, ii, chartFormat);
        }

        // In applyStyleEntries, -2 matches no axis case, so these pairs act like graph-wide ones:
        // locale and format land on the ChartFormat itself.
        entries = ChartStyle2.getAttributePairs(tag, "layout-data-labels-number");
        if (entries.length > 0)
            applyStyleEntries(tag, chart, entries, -2, chartFormat);
    }


    /**
     * This applies the option pairs to the chart.
     *
     * @param tag    the tag we are going to read.
     * @param chart  the chart the options are applied to.
     * @param axis   -1 = graph-wide (ie chart), -2 = data labels (ie series), 0, 1, 2 = axises.
     **/
    private static void applyStyleEntries(ChartTag tag, JFreeChart chart, String[][] entries, int axis, ChartFormat chartFormat) {
        // Only XYPlot and CategoryPlot supply axes here. For any other plot, such as a pie plot,
        // all axis variables stay null and the axis-related names are skipped.
        Plot plot = chart.getPlot();

        Axis domainAxis = null;
        Axis rangeAxis = null;
        Axis rangeAxis2 = null;
        ChartFormat.AxisInfo axisInfo = null;
        // axis2 is the JFreeChart axis that min, max and reverse act on. It is null unless axis is
        // 0, 1 or 2.
        Axis axis2 = null;
        if (plot instanceof XYPlot) {
            XYPlot p2 = (XYPlot) plot;
            domainAxis = p2.getDomainAxis();
            rangeAxis = p2.getRangeAxis();
            // The second range axis exists only when the plot has more than one range axis.
            // Otherwise axis index 2 targets null and its min, max and reverse pairs do nothing.
            rangeAxis2 = (p2.getRangeAxisCount() > 1) ? ((XYPlot) plot).getRangeAxis(1) : null;
        } else if (plot instanceof CategoryPlot) {
            CategoryPlot p2 = (CategoryPlot) plot;
            domainAxis = p2.getDomainAxis();
            rangeAxis = p2.getRangeAxis();
            rangeAxis2 = (p2.getRangeAxisCount() > 1) ? p2.getRangeAxis(1) : null;
        }

        // The axis index chooses both the AxisInfo that collects formatting and the matching chart
        // axis. Values -1 and -2 leave both null.
        switch (axis) {
            case 0:
                axisInfo = chartFormat.getAxisInfos()[0];
                axis2 = domainAxis;
                break;
            case 1:
                axisInfo = chartFormat.getAxisInfos()[1];
                axis2 = rangeAxis;
                break;
            case 2:
                axisInfo = chartFormat.getAxisInfos()[2];
                axis2 = rangeAxis2;
                break;
        }

        // Pairs are handled in array order, so a later pair can undo an earlier one. For example,
        // legend:none followed by legend:top re-creates the legend at the top.
        for (int ii = 0; ii < entries.length; ii++) {
            String param = entries[ii][0].trim();
            String value = entries[ii][1].trim();
            if (value.length() == 0)    // empty parameter is same as not set (for all cases)
                continue;

            // tickInt, labelInt, major, majorUnits, minor, minorUnits and showUnits are
            // recognized, but they change nothing on the chart.
            if (param.equals("tickInt"))
                DebugTrap.check();
            else if (param.equals("labelInt"))
                DebugTrap.check();
            else if (param.equals("reverse")) {
                DebugTrap.check();
                // Any non-empty value inverts the axis. Only value axes are affected, so a
                // category domain axis ignores reverse.
                if (axis2 instanceof ValueAxis)
                    ((ValueAxis) axis2).setInverted(true);
            } else if (param.equals("min")) {
                // min keeps the current upper bound. For a 0..100 axis, min "10" gives 10..100. A
                // non-numeric value throws NumberFormatException out of this method, and Range
                // refuses a lower bound above the upper one.
                if (axis2 instanceof NumberAxis) {
                    DebugTrap.check();
                    NumberAxis na = (NumberAxis) axis2;
                    Range rang = na.getRange();
                    na.setRange(new Range(Double.parseDouble(value), rang.getUpperBound()));
                } else {
                    if (axis2 instanceof DateAxis) {
                        DebugTrap.check();
                        DateAxis na = (DateAxis) axis2;
                        try {
                            // The value must match the default-locale medium date style of
                            // DateFormat. A string that does not parse reaches the assertion below
                            // and leaves the axis unchanged.
                            na.setMinimumDate(DateFormat.getDateInstance().parse(value));
                        } catch (ParseException e) {
                            AssertException._assert(false);
                        }
                    }
                    DebugTrap.check();
                }
            } else if (param.equals("max")) {
                if (axis2 instanceof NumberAxis) {
                    DebugTrap.check();
                    NumberAxis na = (NumberAxis) axis2;
                    Range rang = na.getRange();
                    // max keeps the current lower bound. For a 0..100 axis, max "50" gives 0..50.
                    // The same NumberFormatException and Range rules apply as for min.
                    na.setRange(new Range(rang.getLowerBound(), Double.parseDouble(value)));
                } else {
                    if (axis2 instanceof DateAxis) {
                        DebugTrap.check();
                        DateAxis na = (DateAxis) axis2;
                        try {
                            na.setMaximumDate(DateFormat.getDateInstance().parse(value));
                        } catch (ParseException e) {
                            AssertException._assert(false);
                        }
                    }
                    DebugTrap.check();
                }
            } else if (param.equals("major"))
                DebugTrap.check();
            else if (param.equals("majorUnits"))
                DebugTrap.check();
            else if (param.equals("minor"))
                DebugTrap.check();
            else if (param.equals("minorUnits"))
                DebugTrap.check();
            else if (param.equals("log")) {
                // log always replaces the primary range axis, whichever axis this call targets,
                // and only the old label is carried over. Strict values off and negatives allowed
                // let zero or negative data pass without an exception. The local rangeAxis still
                // refers to the old axis for later pairs in this call.
                DebugTrap.check();  // test me!
                if (rangeAxis != null) {
                    LogarithmicAxis axis3 = new LogarithmicAxis(rangeAxis.getLabel());
                    axis3.setStrictValuesFlag(false);
                    axis3.setAllowNegativesFlag(true);
                    if (plot instanceof XYPlot)
                        ((XYPlot) plot).setRangeAxis(axis3);
                    else if (plot instanceof CategoryPlot)
                        ((CategoryPlot) plot).setRangeAxis(axis3);
                }
            } else if (param.equals("display")) {
                // display is parsed as an integer tick style and stored only when an axis is
                // targeted. A non-numeric value throws NumberFormatException.
                if (axisInfo != null)
                    axisInfo.setTickStyle(Integer.parseInt(value));
            } else if (param.equals("showUnits"))
                DebugTrap.check();
            else if (param.equals("currency") || param.equals("locale")) {
                // currency and locale are the same setting. It goes to the targeted axis's info,
                // or to the whole chart format when no axis is targeted.
                if (axisInfo != null)
                    axisInfo.setLocaleSpec(value);
                else
                    chartFormat.setLocaleSpec(value);
            } else if (param.equals("format")) {
                // Pair text cannot contain ';' or ':' because those split the pairs, so '~' is
                // written for ';' and '^' for ':'. For example, "#,##0~(#,##0)" becomes
                // "#,##0;(#,##0)".
                value = StringUtil.replaceAll(value, "~", ";");
                value = StringUtil.replaceAll(value, "^", ":");
                if (axisInfo != null)
                    axisInfo.setLabel(value);
                else
                    chartFormat.setDefaultFormat(value);
            } else if (param.equals("title")) {
                // none removes the title only if there is one.
                if (value.equals("none")) {
                    if (chart.getTitle() != null)
                        chart.setTitle((TextTitle) null);
                } else {
                    // Any other value shows the chart-title attribute, or an empty title when that
                    // attribute is missing.
                    String title = ChartStyle2.getNonEmptyAttribute(tag, "chart-title");
                    if (title == null)
                        title = "";
                    if (chart.getTitle() != null)
                        chart.getTitle().setText(title);
                    else
                        chart.setTitle(new TextTitle(title));
                    // Only "above" moves the title. Other values, such as "bottom" in one STOCK
                    // preset, keep the title's current edge.
                    if (value.equals("above"))
                        chart.getTitle().setPosition(RectangleEdge.TOP);
                }
            } else if (param.equals("title-x")) {
                // The check is on rangeAxis, which stays null only for plots without axes. An
                // existing domain label is kept, and the x-label attribute fills the label only
                // when it is null.
                if (rangeAxis != null) {
                    if (value.equals("none"))
                        domainAxis.setLabel(null);
                    else if (domainAxis.getLabel() == null)
                        domainAxis.setLabel(ChartStyle2.getNonEmptyAttribute(tag, "x-label"));
                }
            } else if (param.equals("title-y")) {
                // Each value other than none fills a null label from the y-label attribute and
                // sets the angle: rotated gives π/2, vertical gives π, and anything else,
                // including "horizontal", gives 0.
                if (rangeAxis != null) {
                    if (value.equals("none"))
                        rangeAxis.setLabel(null);
                    else if (value.equals("rotated")) {
                        if (rangeAxis.getLabel() == null)
                            rangeAxis.setLabel(ChartStyle2.getNonEmptyAttribute(tag, "y-label"));
                        rangeAxis.setLabelAngle(Math.PI / 2);
                    } else if (value.equals("vertical")) {
                        if (rangeAxis.getLabel() == null)
                            rangeAxis.setLabel(ChartStyle2.getNonEmptyAttribute(tag, "y-label"));
                        rangeAxis.setLabelAngle(Math.PI);
                    } else { // horizontal
                        if (rangeAxis.getLabel() == null)
                            rangeAxis.setLabel(ChartStyle2.getNonEmptyAttribute(tag, "y-label"));
                        rangeAxis.setLabelAngle(0);
                    }
                }
            } else if (param.equals("legend")) {
                // For any value other than none, a legend is created first if the chart has none.
                if (value.equals("none"))
                    chart.removeLegend();
                else {
                    if (chart.getLegend() == null)
                        chart.addLegend(new LegendTitle(chart.getPlot()));
                    // Values that are not listed keep the legend's current edge. For example,
                    // "below" in the PIE presets leaves a new legend where LegendTitle puts it.
                    RectangleEdge edge = chart.getLegend().getPosition();
                    if (value.equals("right"))
                        edge = RectangleEdge.RIGHT;
                    else if (value.equals("top"))
                        edge = RectangleEdge.TOP;
                    else if (value.equals("left"))
                        edge = RectangleEdge.LEFT;
                    else if (value.equals("bottom"))
                        edge = RectangleEdge.BOTTOM;
                    chart.getLegend().setPosition(edge);
                }
            } else if (param.equals("data-labels")) {
                // Append mode stored here decides whether applyDataLabels installs generators
                // later, so "none" both hides the labels now and stops generators from being
                // added.
                Plot p2 = chart.getPlot();
                if (value.equals("none")) {
                    chartFormat.setAppendMode(false);
                    if (p2 instanceof XYPlot)
                        ((XYPlot) p2).getRenderer().setItemLabelsVisible(false);
                    else if (p2 instanceof CategoryPlot)
                        ((CategoryPlot) p2).getRenderer().setItemLabelsVisible(false);
                    else if (p2 instanceof PiePlot)
                        ((PiePlot) p2).setLabelGenerator(null);
                } else {
                    chartFormat.setAppendMode(true);
                    // A leading "-" is dropped, so "-centered" is treated as "centered".
                    if (value.startsWith("-"))
                        value = value.substring(1);
                    // Each value maps to an anchor on the item and an anchor on the text. Unlisted
                    // values, such as "right-sum" from the BUBBLE and SCATTER presets, fall to the
                    // last branch and get the same placement as "right" and "best-fit".
                    ItemLabelPosition pos = null;
                    if (value.equals("centered"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("outside-end"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("inside-end"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("inside-base"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("left"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_RIGHT, TextAnchor.CENTER, 0.0);
                    else if (value.equals("right"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);
                    else if (value.equals("above"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("below"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0);
                    else if (value.equals("best-fit"))
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);
                    else
                        pos = new ItemLabelPosition(ItemLabelAnchor.INSIDE1, TextAnchor.HALF_ASCENT_LEFT, TextAnchor.CENTER, 0.0);

                    // Only the position for positive values is set. Negative values keep the
                    // renderer's existing negative label position.
                    if (p2 instanceof XYPlot) {
                        ((XYPlot) p2).getRenderer().setPositiveItemLabelPosition(pos);
                    } else if (p2 instanceof CategoryPlot) {
                        ((CategoryPlot) p2).getRenderer().setPositiveItemLabelPosition(pos);
                    } else if (p2 instanceof PiePlot) {
                        // no need to set position
                    }
                }
            } else if (param.equals("data-labels-format")) {
                // The same '~' and '^' replacement as for format is done before the value is
                // stored with setCountry.
                value = StringUtil.replaceAll(value, "~", ";");
                value = StringUtil.replaceAll(value, "^", ":");
                chartFormat.setCountry(value);
            } else if (param.equals("axis-x")) {
                // "bottom" only makes the axis visible and does not move it. "left-to-right" also
                // clears inversion, while "right-to-left" inverts without changing visibility.
                // Unknown values change nothing.
                if (rangeAxis != null) {
                    if (value.equals("none"))
                        domainAxis.setVisible(false);
                    else if (value.equals("no-label"))
                        domainAxis.setLabel(null);
                    else if (value.equals("bottom"))
                        domainAxis.setVisible(true);
                    else if (value.equals("left-to-right")) {
                        domainAxis.setVisible(true);
                        if (domainAxis instanceof ValueAxis)
                            ((ValueAxis) domainAxis).setInverted(false);
                    } else if (value.equals("right-to-left")) {
                        if (domainAxis instanceof ValueAxis)
                            ((ValueAxis) domainAxis).setInverted(true);
                    }
                }
            } else if (param.equals("axis-y")) {
                if (rangeAxis != null) {
                    // Any value other than none makes the range axis visible before the value is
                    // looked at further.
                    if (value.equals("none"))
                        rangeAxis.setVisible(false);
                    else {
                        rangeAxis.setVisible(true);

                        // Replaces the primary range axis the same way as the log name above, and
                        // it also leaves the local rangeAxis pointing at the old axis.
                        if (value.equals("log")) {
                            LogarithmicAxis axis3 = new LogarithmicAxis(rangeAxis.getLabel());
                            axis3.setStrictValuesFlag(false);
                            axis3.setAllowNegativesFlag(true);
                            if (plot instanceof XYPlot)
                                ((XYPlot) plot).setRangeAxis(axis3);
                            else if (plot instanceof CategoryPlot)
                                ((CategoryPlot) plot).setRangeAxis(axis3);
                        } else {
                            // Every other value, including "default", swaps in a new NumberAxis
                            // labelled from y-label. Settings on the old range axis are lost, such
                            // as the label angle an earlier title-y pair set in the presets.
                            if (plot instanceof XYPlot) {
                                ((XYPlot) plot).setRangeAxis(new NumberAxis(ChartStyle2.getNonEmptyAttribute(tag, "y-label")));
                                // Re-reads the axis so that later pairs in this call act on the
                                // new NumberAxis.
                                rangeAxis = ((XYPlot) plot).getRangeAxis();
                            } else if (plot instanceof CategoryPlot) {
                                ((CategoryPlot) plot).setRangeAxis(new NumberAxis(ChartStyle2.getNonEmptyAttribute(tag, "y-label")));
                                rangeAxis = ((CategoryPlot) plot).getRangeAxis();
                            } else
                                rangeAxis = null;

                            // thou, mil and bil set tick styles of 1000, 1000000 and 1000000000.
                            // With no axis targeted, axis info 1, the primary range axis, receives
                            // the value. Other values stop here.
                            if (!value.equals("default") && (rangeAxis != null) && (rangeAxis instanceof NumberAxis)) {
                                // LATER - set number formatting??
                                if (value.equals("thou")) {
                                    DebugTrap.checkIf(axisInfo != null); // test me!
                                    DebugTrap.checkIf(axisInfo == null);
                                    if (axisInfo != null)
                                        axisInfo.setTickStyle(1000);
                                    else
                                        chartFormat.getAxisInfos()[1].setTickStyle(1000);
                                } else if (value.equals("mil")) {
                                    DebugTrap.checkIf(axisInfo != null); // test me!
                                    DebugTrap.checkIf(axisInfo == null);
                                    if (axisInfo != null)
                                        axisInfo.setTickStyle(1000000);
                                    else
                                        chartFormat.getAxisInfos()[1].setTickStyle(1000000);
                                } else if (value.equals("bil")) {
                                    DebugTrap.checkIf(axisInfo != null); // test me!
                                    DebugTrap.checkIf(axisInfo == null);
                                    if (axisInfo != null)
                                        axisInfo.setTickStyle(1000000000);
                                    else
                                        chartFormat.getAxisInfos()[1].setTickStyle(1000000000);
                                }
                            }
                        }
                    }
                }
            } else if (param.equals("grid-x")) {
                // Any value other than none shows the domain gridlines, so "major" and "both"
                // behave the same. Plots without axes are skipped.
                if (plot instanceof XYPlot)
                    ((XYPlot) plot).setDomainGridlinesVisible(!value.equals("none"));
                else if (plot instanceof CategoryPlot)
                    ((CategoryPlot) plot).setDomainGridlinesVisible(!value.equals("none"));
            } else if (param.equals("grid-y")) {
                // grid-y works the same way for range gridlines: only "none" hides them.
                if (plot instanceof XYPlot) {
                    XYPlot p2 = (XYPlot) plot;
                    if (value.equals("none"))
                        p2.setRangeGridlinesVisible(false);
                    else
                        p2.setRangeGridlinesVisible(true);
                } else if (plot instanceof CategoryPlot) {
                    CategoryPlot p2 = (CategoryPlot) plot;
                    if (value.equals("none"))
                        p2.setRangeGridlinesVisible(false);
                    else
                        p2.setRangeGridlinesVisible(true);
                }
            } else if (param.equals("plot-area")) {
                // Only "hide" changes anything. It sets the chart background to whatever
                // EnvUtil.toColor returns for a null color, and "show" leaves the background as it
                // is.
                if (value.equals("hide")) {
                    chart.setBackgroundPaint(EnvUtil.toColor((Color) null));
                }
            } else if (param.equals("chart-wall")) {
                // The domain axis line is made visible only for the value "hide". Any other value,
                // such as "show" in DEFAULT_OPTIONS, turns it off.
                if (plot instanceof XYPlot)
                    ((XYPlot) plot).getDomainAxis().setAxisLineVisible(value.equals("hide"));
                else if (plot instanceof CategoryPlot)
                    ((CategoryPlot) plot).getDomainAxis().setAxisLineVisible(value.equals("hide"));
            } else if (param.equals("lines") || param.equals("up-down")) {
                // these options (and unknown ones) are not applied
            }
        }
    }


    /**
     * This sets the item label generators for the data labels, if data labels are turned on.
     *
     * @param tag    the tag we are going to read.
     * @param chart  the chart this is for.
     * @param format the overall format object that carries this data.
     */
    public static void applyDataLabels(ChartTag tag, JFreeChart chart, ChartFormat format) {
        // Does nothing unless append mode is on. A data-labels pair with a value other than none
        // turns it on in applyStyleEntries.
        if (!format.getAppendMode())
            return;

        Plot plot = chart.getPlot();
        // When no label format is stored, the stock JFreeChart generators are installed. For a
        // MultiplePiePlot, the generator goes on the plot of its inner pie chart, which is cast to
        // PiePlot without a check.
        if (format.getCountry2() == null) {
            if (plot instanceof XYPlot) {
                ((XYPlot) plot).getRenderer().setItemLabelGenerator(new StandardXYItemLabelGenerator());
                ((XYPlot) plot).getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof CategoryPlot) {
                ((CategoryPlot) plot).getRenderer().setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
                ((CategoryPlot) plot).getRenderer().setItemLabelsVisible(true);
            } else if (plot instanceof PiePlot)
                ((PiePlot) plot).setLabelGenerator(new StandardPieSectionLabelGenerator());
            else if (plot instanceof MultiplePiePlot)
                ((PiePlot) ((MultiplePiePlot) plot).getPieChart().getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator());

            // Returning here keeps the custom generators below from replacing the stock ones.
            return;
        }

        // Custom generators receive getCountry2 as their first argument, which they keep as
        // defaultFormat. getDefaultFormat is the second argument, kept as format, and the locale
        // is the third.
        if (plot instanceof XYPlot) {
            ((XYPlot) plot).getRenderer().setItemLabelGenerator(new MyXYItemLabelGenerator(format.getCountry2(), format.getDefaultFormat(), format.getLocale()));
            ((XYPlot) plot).getRenderer().setItemLabelsVisible(true);
            // XY plots are done once their generator and visibility are set.
            return;
        } else if (plot instanceof CategoryPlot) {
            ((CategoryPlot) plot).getRenderer().setItemLabelGenerator(new MyCategoryItemLabelGenerator(format.getCountry2(), format.getDefaultFormat(), format.getLocale()));
            ((CategoryPlot) plot).getRenderer().setItemLabelsVisible(true);
            // Category plots are done once their generator and visibility are set.
            return;
        }

        // Pie plots only get a label generator. Their labels have no separate visibility switch
        // here.
        if (plot instanceof PiePlot) {
            DebugTrap.check();
            ((PiePlot) plot).setLabelGenerator(new MyPieSectionLabelGenerator(format.getCountry2(), format.getDefaultFormat(), format.getLocale()));
        } else if (plot instanceof MultiplePiePlot) {
            // Unlike the stock branch above, this branch checks the inner plot's type and returns
            // quietly if it is not a PiePlot.
            Plot plot2 = ((MultiplePiePlot) plot).getPieChart().getPlot();
            if (!(plot2 instanceof PiePlot))
                return;

            ((PiePlot) plot2).setLabelGenerator(new MyPieSectionLabelGenerator(format.getCountry2(), format.getDefaultFormat(), format.getLocale()));
        } else
            DebugTrap.check();
    }


    /**
     * Applies the number or date format of each axis info to the matching chart axis.
     *
     * @param chart       the chart this is for.
     * @param chartFormat the overall format object that carries the axis infos.
     */
    static void applyNumberFormats(JFreeChart chart, ChartFormat chartFormat) {
        // Picks the axes the same way applyStyleEntries does. Domain, primary range and second
        // range pair with axis infos 0, 1 and 2, and plots without axes get no formats.
        Axis domainAxis = null;
        Axis rangeAxis = null;
        Axis rangeAxis2 = null;
        Plot plot = chart.getPlot();
        if (plot instanceof XYPlot) {
            domainAxis = ((XYPlot) plot).getDomainAxis();
            rangeAxis = ((XYPlot) plot).getRangeAxis();
            rangeAxis2 = (((XYPlot) plot).getRangeAxisCount() > 1) ? ((XYPlot) plot).getRangeAxis(1) : null;
        } else if (plot instanceof CategoryPlot) {
            domainAxis = ((CategoryPlot) plot).getDomainAxis();
            rangeAxis = ((CategoryPlot) plot).getRangeAxis();
            rangeAxis2 = (((CategoryPlot) plot).getRangeAxisCount() > 1) ? ((CategoryPlot) plot).getRangeAxis(1) : null;
        }

        // Each axis that exists gets a formatter built from its own AxisInfo. A chart with one
        // range axis therefore never uses axis info 2.
        if (domainAxis != null)
            applyAxisFormat(domainAxis, chartFormat.getAxisInfos()[0]);

        if (rangeAxis != null)
            applyAxisFormat(rangeAxis, chartFormat.getAxisInfos()[1]);

        if (rangeAxis2 != null)
            applyAxisFormat(rangeAxis2, chartFormat.getAxisInfos()[2]);
    }


    /**
     * This applies the specific 'format' for the axis.
     */
    private static void applyAxisFormat(Axis axis, ChartFormat.AxisInfo formatAxis) {
        // NumberAxis, which includes the LogarithmicAxis set up by the log options, gets an
        // AxisNumberFormat. DateAxis gets an AxisDateFormat. Any other axis type gets no override.
        if (axis instanceof NumberAxis) {
            ((NumberAxis) axis).setNumberFormatOverride(new AxisNumberFormat(formatAxis));
        } else if (axis instanceof DateAxis) {
            ((DateAxis) axis).setDateFormatOverride(new AxisDateFormat(formatAxis));
        } else
            DebugTrap.checkIf(!(axis instanceof CategoryAxis));
        // LATER - vertical dates
    }


    /**
     * For data labels
     */
    private static class MyPieSectionLabelGenerator implements PieSectionLabelGenerator {
        /**
         * Kept as passed, possibly null. applyDataLabels fills it from getCountry2.
         */
        private String defaultFormat;
        private String format;
        private Locale locale;

        private MyPieSectionLabelGenerator(String defaultFormat, String format, Locale locale) {
            this.defaultFormat = defaultFormat;
            // A null format becomes an empty string and a null locale becomes the JVM default, so
            // neither field holds null after construction.
            this.format = (format == null) ? "" : format;
            this.locale = (locale == null) ? Locale.getDefault() : locale;
        }

    }


    /**
     * For data labels
     */
    private static class MyCategoryItemLabelGenerator implements CategoryItemLabelGenerator {
        /**
         * Kept as passed, possibly null. applyDataLabels fills it from getCountry2.
         */
        private String defaultFormat;
        private String format;
        private Locale locale;

        private MyCategoryItemLabelGenerator(String defaultFormat, String format, Locale locale) {
            this.defaultFormat = defaultFormat;
            // As in the pie generator, a null format becomes "" and a null locale becomes
            // Locale.getDefault().
            this.format = (format == null) ? "" : format;
            this.locale = (locale == null) ? Locale.getDefault() : locale;
        }

    }


    /**
     * For data labels
     */
    private static class MyXYItemLabelGenerator implements XYItemLabelGenerator {
        /**
         * Kept as passed, possibly null. applyDataLabels fills it from getCountry2.
         */
        private String defaultFormat;
        private String format;
        private Locale locale;

        private MyXYItemLabelGenerator(String defaultFormat, String format, Locale locale) {
            this.defaultFormat = defaultFormat;
            // As in the other generators, a null format becomes "" and a null locale becomes
            // Locale.getDefault().
            this.format = (format == null) ? "" : format;
            this.locale = (locale == null) ? Locale.getDefault() : locale;
        }
    }
}
