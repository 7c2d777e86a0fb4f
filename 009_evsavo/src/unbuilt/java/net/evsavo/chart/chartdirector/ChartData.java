/*
 * Collects per-series chart data from GraphDataSet sources into two shapes, scatter coordinates
 * and category-keyed bar values, and derives the axis ranges a renderer needs. Each ScatterSeries
 * or BarSeries constructor reads every source series of one data set, turning hex color strings,
 * line widths and flags into parallel lists indexed by source-series order. BarSeries routes its
 * points through a private CategoryTable, which aligns every series on a shared category list,
 * sorts date categories, and produces per-series value arrays and per-category totals.
 * ScatterSeriesData and StackedSeriesData hold several such series and compute their combined
 * minimum and maximum lazily when a getter is called, storing the results in fields.
 */
package net.evsavo.chart.chartdirector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.LengthUnits;

import org.apache.log4j.Logger;

public abstract class ChartData {
    public static Logger log = Logger.getLogger(ChartData.class);

    /**
     * Ordered container of ChartSeries; subclasses read the protected series list to compute
     * combined ranges, casting each entry to their own series type.
     */
    public static class SeriesCollection {
        protected ArrayList series = new ArrayList();
        private int pointCount = 0;
        private boolean flagged = false;

        /**
         * Totals are kept in step with the list: pointCount adds the added series' getCount(), and
         * flagged becomes true once any added series reports isStacked() and then stays true.
         * Example: adding a scatter series with 2 names and then a stacked bar series with 3 gives
         * getPointCount() 5 and isFlagged() true.
         */
        public void addSeries(ChartData.ChartSeries gs) {
            series.add(gs);
            pointCount += gs.getCount();
            flagged = flagged || gs.isStacked();
        }

        public int getSize() {
            return series.size();
        }

        public ChartData.ChartSeries getSeries(int pos) {
            return (ChartData.ChartSeries) series.get(pos);
        }

        public int getPointCount() {
            return pointCount;
        }

        public boolean isFlagged() {
            return flagged;
        }
    }

    public static abstract class ChartSeries {
        public abstract int getCount();

        public abstract String getName(int iCurrentSeries);

        public abstract boolean isStacked();
    }

    /**
     * Combined X range and per-side Y range across ScatterSeries entries; the cast in computeRange
     * requires every added series to be a ScatterSeries.
     */
    public static class ScatterSeriesData extends SeriesCollection {
        private Double minX;
        private Double maxX;
        private Double minYLeft;
        private Double minYRight;
        private Double maxYLeft;
        private Double maxYRight;

        /**
         * Each getter first triggers computeRange and then unboxes the stored Double; when no
         * series with valid columns contributed a value, the field is still null and unboxing
         * throws NullPointerException.
         */
        public double getMinX() {
            computeRange();
            return minX;
        }

        public double getMaxX() {
            computeRange();
            return maxX;
        }

        /**
         * Any side other than exactly "left", including null, returns the right-axis value.
         */
        public double getMinY(String side) {
            computeRange();
            if ("left".equals(side))
                return minYLeft;
            return minYRight;
        }

        public double getMaxY(String side) {
            computeRange();
            if ("left".equals(side))
                return maxYLeft;
            return maxYRight;
        }

        /**
         * Combines the per-series extremes already computed in each ScatterSeries constructor
         * rather than rescanning the points.
         */
        private void computeRange() {
            if ((minYLeft == null) != (maxYLeft == null)
                    && (minYRight == null) != (maxYRight == null)
                    && (minX == null) != (maxX == null)) {
                throw new RuntimeException("Internal error: only one of max or min was set.");
            }
            String[] sides = {"left", "right"};
            // minYLeft serves as the marker: once a left-axis series has been folded in, later
            // calls return at once.
            if (minYLeft != null)
                return;

            // only series with a usable column layout contribute to the ranges
            for (int i = 0; i < series.size(); i++) {
                ScatterSeries ss = (ScatterSeries) series.get(i);
                if (!ss.validColumns)
                    continue;
                // The X range is shared by both axes, so every valid series widens it whatever its
                // side.
                if (minX == null || ss.getMinX() < minX)
                    minX = ss.getMinX();
                if (maxX == null || ss.getMaxX() > maxX)
                    maxX = ss.getMaxX();
                // A series whose side is anything but "left" counts toward the right axis.
                // Example: left series with Y ranges [0,5] and [-2,3] give minYLeft -2 and
                // maxYLeft 5.
                if ("left".equals(ss.getYAxSide())) {
                    if (minYLeft == null || ss.getMinY() < minYLeft)
                        minYLeft = ss.getMinY();
                    if (maxYLeft == null || ss.getMaxY() > maxYLeft)
                        maxYLeft = ss.getMaxY();
                } else {
                    if (minYRight == null || ss.getMinY() < minYRight)
                        minYRight = ss.getMinY();
                    if (maxYRight == null || ss.getMaxY() > maxYRight)
                        maxYRight = ss.getMaxY();
                }
            }
        }
    }

    /**
     * One data set's scatter series: the lists below are parallel, one entry per source series in
     * iterator order, and xValues, yValues and zValues each hold one double[] per source series.
     */
    public static class ScatterSeries extends ChartData.ChartSeries {
        private boolean validColumns = false;
        /**
         * Extremes over every accepted coordinate of every source series in this data set; they
         * stay null if no point had both X and Y.
         */
        private Double minX = null;
        private Double maxX = null;
        private Double minY = null;
        private Double maxY = null;
        private ArrayList xValues = new ArrayList();
        private ArrayList yValues = new ArrayList();
        private String yAxSide;
        /**
         * Only created when the data set has four columns; getZValues() returns null otherwise, so
         * callers must check before use.
         */
        private ArrayList zValues = null;
        private ArrayList seriesNames = new ArrayList();
        private ArrayList visibleFlags = new ArrayList();
        private ArrayList lineWidths = new ArrayList();
        private ArrayList<Boolean> optionFlags = new ArrayList<Boolean>();
        private ArrayList fillColors = new ArrayList();
        private ArrayList lineColors = new ArrayList();
        private ArrayList showFlags = new ArrayList();
        private ArrayList overlays = new ArrayList();

        public ScatterSeries(GraphDataSet gd) {
            yAxSide = gd.getGraphYAxSide();
            ColumnMeta[] cols = gd.getColumnMetaData();
            // coordinates are only read for three- or four-column data
            validColumns = cols.length == 3 || cols.length == 4;
            // A fourth column adds a third coordinate per point, read from value index 2.
            if (zValues == null && gd.getNumColumns() == 4)
                zValues = new ArrayList();

            Iterator it = gd.getSeries();
            while (it.hasNext()) {
                ChartSeriesSource ds = (ChartSeriesSource) it.next();
                seriesNames.add(ds.getSubtitle());

                // Note and format strings are parsed as base-16 integers, so "ff" becomes 255; a
                // null string stores null, and a non-hex string throws NumberFormatException out
                // of the constructor.
                Integer color = null;
                if (ds.getNote() != null)
                    color = Integer.parseInt(ds.getNote(), 16);
                fillColors.add(color);

                visibleFlags.add(ds.isVisible());

                color = null;
                if (ds.getFormat() != null)
                    color = Integer.parseInt(ds.getFormat(), 16);
                lineColors.add(color);

                showFlags.add(ds.isEnabled());
                overlays.add(ds.getOverlay());

                // A style string is an integer length passed through LengthUnits.emuToTwips; with
                // no style the entry is null so indexes stay aligned with seriesNames.
                if (ds.getStyle() != null) {
                    int i = Integer.parseInt(ds.getStyle());
                    lineWidths.add(LengthUnits.emuToTwips((float) i));
                }
                else
                    lineWidths.add(null);

                // Tri-state: "1" gives true, any other non-null option gives false, and a missing
                // option gives null.
                if (ds.getOption() != null)
                    optionFlags.add("1".equals(ds.getOption()));
                else
                    optionFlags.add(null);

                // Arrays are sized to every point, so a point skipped for a null coordinate keeps
                // the default 0.0 at its index; with invalid columns the loop never runs and all
                // entries stay 0.0.
                DataSeries[] points = ds.getSeries2();
                double[] xs = new double[points.length];
                double[] ys = new double[points.length];
                double[] zs = null;
                if (zValues != null)
                    zs = new double[points.length];

                // Reset for each source series, so at most one warning is logged per source series
                // rather than per data set.
                boolean warned = false;
                for (int i = 0; validColumns && i < points.length; ++i) {
                    DataSeries point = points[i];
                    // A point needs both X and Y; Z is read whenever four columns exist, without
                    // its own null check.
                    if (point.getValueAt(0) != null && point.getValueAt(1) != null) {
                        try {
                            xs[i] = point.getDoubleAt(0);
                            ys[i] = point.getDoubleAt(1);
                            if (zs != null)
                                zs[i] = point.getDoubleAt(2);
                        }
                        catch (IllegalOperationException ioe) {
                            // getDoubleAt failures are rethrown unchecked, so one non-numeric
                            // coordinate aborts construction of the whole series.
                            throw new RuntimeException("Unexpected non-double scatter value.", ioe);
                        }
                        // Only points read successfully move the extremes; example: points (1,4)
                        // and (3,-2) give X range [1,3] and Y range [-2,4].
                        if (minX == null || xs[i] < minX)
                            minX = xs[i];
                        if (maxX == null || xs[i] > maxX)
                            maxX = xs[i];
                        if (minY == null || ys[i] < minY)
                            minY = ys[i];
                        if (maxY == null || ys[i] > maxY)
                            maxY = ys[i];
                    }
                    else if (!warned) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("Encountered null coordinate value in a scatter chart data set. ");
                        buffer.append("Full type: " + gd.getGraphFullType() + ". Axis side: " + gd.getGraphYAxSide());
                        log.warn(buffer.toString());
                        warned = true;
                    }
                }
                // Arrays are added even when empty or unfilled so that xValues.get(n) always lines
                // up with seriesNames.get(n).
                xValues.add(xs);
                yValues.add(ys);
                if (zValues != null)
                    zValues.add(zs);
            }
        }

        public boolean hasValidColumns() {
            return validColumns;
        }

        @Override
        public int getCount() {
            return seriesNames.size();
        }

        public String getYAxSide() {
            return yAxSide;
        }

        @Override
        public String getName(int occurrence) {
            // An empty name list returns null for any index; otherwise an out-of-range occurrence
            // throws IndexOutOfBoundsException from the list.
            if (seriesNames.size() < 1)
                return null;
            return (String) seriesNames.get(occurrence);
        }

        public ArrayList getXValues() {
            return xValues;
        }

        public ArrayList getYValues() {
            return yValues;
        }

        public ArrayList getZValues() {
            return zValues;
        }

        public ArrayList getSeriesNames() {
            return seriesNames;
        }

        public ArrayList getVisibleFlags() {
            return visibleFlags;
        }

        public ArrayList getLineWidths() {
            return lineWidths;
        }

        public ArrayList<Boolean> getOptionFlags() {
            return optionFlags;
        }

        public ArrayList getFillColors() {
            return fillColors;
        }

        public ArrayList getLineColors() {
            return lineColors;
        }

        public boolean isShown(int occurrence) {
            return (Boolean) showFlags.get(occurrence);
        }

        public boolean hasOverlay(int occurrence) {
            // Unlike isShown, an out-of-range occurrence returns false instead of throwing.
            return overlays.size() > occurrence && overlays.get(occurrence) != null;
        }

        public ArrayList getOverlays() {
            return overlays;
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        @Override
        public boolean isStacked() {
            return false;
        }
    }

    /**
     * Combined ranges for BarSeries entries per axis side: the plain minimum and maximum of each
     * series' values, and the minimum and maximum of per-category sums across all series on that
     * side.
     */
    public static class StackedSeriesData extends SeriesCollection {
        private Double minLeft, maxLeft, minRight, maxRight;
        private ArrayList leftKeys, rightKeys;
        private java.util.HashMap leftSums = new java.util.HashMap();
        private java.util.HashMap rightSums = new java.util.HashMap();
        private Double minStackLeft, maxStackLeft, minStackRight, maxStackRight;
        private static String[] SIDES = new String[]{"left", "right"};
        /**
         * Field initializers run in declaration order, so leftSums and rightSums already exist
         * here and sums[0] and sums[1] are those same maps; keys is only set by buildKeys.
         */
        private java.util.HashMap[] sums = new java.util.HashMap[]{leftSums, rightSums};
        private ArrayList[] keys;

        /**
         * Getters run computeStacks first and unbox the stored value; if no series with categories
         * sits on the requested side the value is null and unboxing throws NullPointerException.
         * Any side other than "left" reads the right-side value.
         */
        public double getMax(String side) {
            computeStacks();
            if ("left".equals(side))
                return maxLeft;
            return maxRight;
        }

        public double getMin(String side) {
            computeStacks();
            if ("left".equals(side))
                return minLeft;
            return minRight;
        }

        public double getMinStack(String side) {
            computeStacks();
            if ("left".equals(side))
                return minStackLeft;
            return minStackRight;
        }

        public double getMaxStack(String side) {
            computeStacks();
            if ("left".equals(side))
                return maxStackLeft;
            return maxStackRight;
        }

        /**
         * Builds, per side, the list of distinct categories in first-seen order and the sum of
         * each category's totals across every bar series on that side. Example: left series A with
         * totals {Jan:3, Feb:5} and B with {Jan:2} give leftKeys [Jan, Feb] and sums {Jan:5,
         * Feb:5}.
         */
        private void buildKeys() {
            // leftKeys marks that keys and sums exist, so the accumulation runs once; series added
            // afterwards do not change the sums.
            if (leftKeys != null) {
                return;
            }
            leftKeys = new ArrayList();
            rightKeys = new ArrayList();
            keys = new ArrayList[]{leftKeys, rightKeys};

            for (int s = 0; s < SIDES.length; ++s) {
                for (int j = 0; j < series.size(); j++) {
                    BarSeries bs = (BarSeries) series.get(j);
                    if (!SIDES[s].equals(bs.getYAxSide()))
                        continue;

                    java.util.Iterator it = bs.getCategories().iterator();
                    while (it.hasNext()) {
                        Object key = it.next();
                        boolean found = false;
                        for (int x = 0; x < keys[s].size(); ++x) {
                            Object k = keys[s].get(x);
                            // Linear scan by equals(); a null entry never matches, so a null
                            // category is appended again each time it occurs.
                            if (k == null || !k.equals(key))
                                continue;
                            found = true;

                            // a missing sum for a timestamp key is looked up under its Date form
                            if ((sums[s].get(key) == null) && (key instanceof Timestamp)) {
                                // getTime() already holds the milliseconds of the nanosecond field.
                                long d = ((Timestamp) key).getTime();
                                key = new Date(d);
                            }

                            // A key still missing from the sums map at this point makes the
                            // unboxing throw NullPointerException.
                            double total = (Double) sums[s].get(key);
                            double total2 = (Double) bs.getTotals().get(key);
                            sums[s].put(key, total + total2);
                            break;
                        }
                        // The first occurrence seeds the sum with this series' own total rather
                        // than with zero.
                        if (!found) {
                            keys[s].add(key);
                            sums[s].put(key, bs.getTotals().get(key));
                        }
                    }
                }
            }
        }

        /**
         * buildKeys must run first because the second pass iterates keys and sums; minLeft then
         * marks that the ranges are done.
         */
        private void computeStacks() {
            buildKeys();
            if (minLeft != null)
                return;

            Double[] min = new Double[2];
            Double[] max = new Double[2];
            for (int k = 0; k < SIDES.length; ++k) {
                for (int j = 0; j < series.size(); j++) {
                    BarSeries gs = (BarSeries) series.get(j);
                    // Series with no categories are skipped, so their default getMinValue and
                    // getMaxValue of 0 cannot pull the range toward zero.
                    if (!SIDES[k].equals(gs.getYAxSide()) || gs.getCategories().size() < 1)
                        continue;
                    // Uses each series' error-widened extremes from BarSeries; example: left
                    // series with ranges [-1,4] and [2,9] give minLeft -1 and maxLeft 9.
                    if (min[k] == null || gs.getMinValue() < min[k])
                        min[k] = gs.getMinValue();
                    if (max[k] == null || gs.getMaxValue() > max[k])
                        max[k] = gs.getMaxValue();
                }
            }
            minLeft = min[0];
            minRight = min[1];
            maxLeft = max[0];
            maxRight = max[1];

            // Fresh arrays so the stack extremes start unset; a side with no keys leaves its stack
            // values null.
            min = new Double[2];
            max = new Double[2];
            for (int k = 0; k < SIDES.length; ++k) {
                java.util.Iterator it = keys[k].iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    // Stack extremes are taken over category sums, so sums {Jan:5, Feb:7} give
                    // that side a stack range of [5,7].
                    double val = (Double) sums[k].get(key);
                    if (min[k] == null || val < min[k])
                        min[k] = val;
                    if (max[k] == null || val > max[k])
                        max[k] = val;
                }
            }

            minStackLeft = min[0];
            minStackRight = min[1];
            maxStackLeft = max[0];
            maxStackRight = max[1];

        }
    }

    /**
     * One data set's category series: per-source-series lists (names, flags, colors, labels,
     * widths) plus per-series value arrays aligned on a shared, possibly date-sorted category list
     * produced by CategoryTable.
     */
    public static class BarSeries extends ChartData.ChartSeries {
        private Double minValue = null;
        private Double maxValue = null;
        /**
         * Taken from the middle column's type when the data set has exactly three columns; it
         * decides both whether points are read and whether the series is stacked.
         */
        private Integer axisType = null;
        private ArrayList categories = new ArrayList();
        private java.util.HashMap totalsByCategory = new java.util.HashMap();
        private java.util.ArrayList points = new java.util.ArrayList();
        private ArrayList minValues = null;
        private ArrayList maxValues = null;
        private ArrayList showFlags = new ArrayList();
        private String yAxSide, xAxSide;
        private ArrayList seriesNames = new ArrayList();
        private ArrayList fillColors = new ArrayList();
        private ArrayList lineColors = new ArrayList();
        private ArrayList labels = new ArrayList();
        private ArrayList lineWidths = new ArrayList();

        /**
         * Reads each source series' style data, feeds every point into a CategoryTable keyed by
         * series name and category, then copies the table's aligned results into this object's
         * fields.
         */
        public BarSeries(GraphDataSet gd) {
            CategoryTable table = new CategoryTable();

            yAxSide = gd.getGraphYAxSide();
            xAxSide = gd.getGraphXAxSide();

            ColumnMeta[] cols = gd.getColumnMetaData();
            // With any other column count axisType stays null and the point loop below never runs,
            // leaving categories empty and getCount() returning 0.
            ColumnMeta axisTypeColumn = (cols.length == 3) ? cols[1] : null;
            if (axisTypeColumn != null)
                axisType = axisTypeColumn.getType();

            java.util.Iterator it = gd.getSeries();
            while (it.hasNext()) {
                ChartSeriesSource ds = (ChartSeriesSource) it.next();
                String name = ds.getSubtitle();
                seriesNames.add(name);
                showFlags.add(ds.isEnabled());

                Integer color = null;
                if (ds.getNote() != null)
                    color = Integer.parseInt(ds.getNote(), 16);
                fillColors.add(color);

                color = null;
                if (ds.getFormat() != null)
                    color = Integer.parseInt(ds.getFormat(), 16);
                lineColors.add(color);

                labels.add(ds.getLocale());

                // Width rules: a style string is converted through LengthUnits.emuToTwips; with no
                // style a visible series keeps null and a hidden one gets 0.
                Integer width = null;
                if (ds.getStyle() != null) {
                    int i = Integer.parseInt(ds.getStyle());
                    width = LengthUnits.emuToTwips((float) i);
                }
                else if (ds.isVisible())
                    width = null;
                else
                    width = 0;
                lineWidths.add(width);

                DataSeries[] langLats = ds.getSeries2();
                for (int i = 0; (axisType != null) && (i < langLats.length); ++i) {
                    DataSeries langLat = langLats[i];
                    Double y = null;
                    try {
                        if (langLat.getValueAt(1) != null)
                            y = (double) langLat.getDoubleAt(1);
                    }
                    catch (IllegalOperationException ioe) {
                        throw new RuntimeException("Unexpected non-double y-value.", ioe);
                    }

                    // Each point stores its category from value 0, its y, a color from
                    // getFirstIndex(), and its error bounds from getMinimum() and getMaximum(); a
                    // repeated series name and category overwrites the earlier sample in the
                    // table.
                    table.put2(name, langLat.getValueAt(0), y, langLat.getFirstIndex(), langLat.getMinimum(), langLat.getMaximum());

                    // The range is widened by the error bounds as written: the lower end subtracts
                    // getMaximum() and the upper end adds getMinimum(), a null bound counting as
                    // 0. Example: y 10, getMaximum 2, getMinimum 3 gives a point range of [8, 13].
                    if (y != null) {
                        double min = y - ((langLat.getMaximum() == null) ? 0 : langLat.getMaximum());
                        double max = y + ((langLat.getMinimum() == null) ? 0 : langLat.getMinimum());
                        if (minValue == null || min < minValue)
                            minValue = min;
                        if (maxValue == null || max > maxValue)
                            maxValue = max;
                    }
                }
            }

            // build() must run before the getters below, since points, totals and the min/max
            // lists are only created there.
            table.build();
            categories = table.getCategories();
            points = table.getPoints();
            minValues = table.getMinValues();
            maxValues = table.getMaxValues();

            // totals and categories share indexes after build(), so each category maps to the sum
            // of its non-null values over every series of this data set.
            Double[] totals = table.getTotals();
            for (int i = 0; i < categories.size(); ++i)
                totalsByCategory.put(categories.get(i), totals[i]);
        }

        @Override
        public int getCount() {
            // The table registers a series only when it receives a point, so a source series
            // without points, two source series sharing a name, or unread points make the counts
            // differ and this series reports 0 points.
            if (seriesNames.size() != points.size())
                return 0;
            return seriesNames.size();
        }

        @Override
        public String getName(int occurrence) {
            if (seriesNames.size() < 1)
                return null;
            return (String) seriesNames.get(occurrence);
        }

        /**
         * Unwraps one series' cell values, one per category, then passes the array, which may hold
         * nulls, with 1.7E308 to ChartUtil.fillMissing before ChartUtil.toPrimitiveArray converts
         * it.
         */
        public double[] getPointValues(int occurrence) {
            ValuePoint[] vps = (ValuePoint[]) points.get(occurrence);
            Double[] vs = new Double[vps.length];
            for (int i = 0; i < vps.length; ++i)
                vs[i] = vps[i].value;
            ChartUtil.fillMissing(1.7E308, vs);
            return ChartUtil.toPrimitiveArray(vs);
        }

        public String getYAxSide() {
            return yAxSide;
        }

        public boolean isShown(int occurrence) {
            return (Boolean) showFlags.get(occurrence);
        }

        public String getXAxSide() {
            return xAxSide;
        }

        public double getMinValue() {
            return minValue == null ? 0 : minValue;
        }

        public double getMaxValue() {
            return maxValue == null ? 0 : maxValue;
        }

        /**
         * A missing axis type reads as 2, so only a three-column data set whose middle column type
         * is 3 is stacked.
         */
        public int getAxisType() {
            return axisType == null ? 2 : axisType;
        }

        @Override
        public boolean isStacked() {
            return getAxisType() == 3;
        }

        public ArrayList getCategories() {
            return categories;
        }

        public java.util.HashMap getTotals() {
            return totalsByCategory;
        }

        public java.util.ArrayList getPoints() {
            return points;
        }

        public ArrayList getSeriesNames() {
            return seriesNames;
        }

        public ArrayList getFillColors() {
            return fillColors;
        }

        public ArrayList getLineColors() {
            return lineColors;
        }

        public ArrayList getLabels() {
            return labels;
        }

        public ArrayList getLineWidths() {
            return lineWidths;
        }

        /**
         * minValues and maxValues are only set when some series' first category cell carried both
         * error bounds; check this before the array getters, which dereference the lists.
         */
        public boolean hasMinMaxLists() {
            return minValues != null && maxValues != null;
        }

        public Double[] getMinValueArray() {
            return (Double[]) minValues.toArray(new Double[minValues.size()]);
        }

        public Double[] getMaxValueArray() {
            return (Double[]) maxValues.toArray(new Double[maxValues.size()]);
        }
    }

    /**
     * One table cell: the value, color and two error bounds that one series recorded for one
     * category.
     */
    private static class ValueSample {
        public Double value;
        public Integer color;
        public Double lowerError, upperError;

        public ValueSample(Double val, Integer col, Double l, Double u) {
            value = val;
            color = col;
            lowerError = l;
            upperError = u;
        }
    }

    static class ValuePoint {
        public Double value;
        public Integer color;

        public ValuePoint(Double val, Integer col) {
            value = val;
            color = col;
        }
    }

    /**
     * All series' samples for one category, each list indexed by the series' table index so
     * position i always belongs to the same series.
     */
    private static class CategoryRow {
        private Object category;
        private java.util.ArrayList values = new java.util.ArrayList();
        private java.util.ArrayList colors = new java.util.ArrayList();
        private java.util.ArrayList mins = new java.util.ArrayList();
        private java.util.ArrayList maxs = new java.util.ArrayList();

        public CategoryRow(Object category) {
            this.category = category;
        }

        public Object getCategory() {
            return category;
        }

        public void addSample(Double value, Integer color, Double min, Double max) {
            values.add(value);
            colors.add(color);
            mins.add(min);
            maxs.add(max);
        }

        public Double getValue(int tableIndex) {
            return (Double) values.get(tableIndex);
        }

        public Integer getColor(int tableIndex) {
            return (Integer) colors.get(tableIndex);
        }

        public Double getMin(int tableIndex) {
            return (Double) mins.get(tableIndex);
        }

        public Double getMax(int tableIndex) {
            return (Double) maxs.get(tableIndex);
        }
    }

    /**
     * Orders rows by category, choosing the comparison from the first row's category type and
     * casting the second to that same type, so mixed types throw ClassCastException.
     */
    private static class CategoryComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            if ((!(o1 instanceof CategoryRow)) || (!(o2 instanceof CategoryRow))) {
                throw new ClassCastException("Cannot compare CatValSet with non CatValSet object.");
            }
            CategoryRow cvs1 = (CategoryRow) o1;
            CategoryRow cvs2 = (CategoryRow) o2;
            Object cat1 = cvs1.getCategory();
            Object cat2 = cvs2.getCategory();

            if (cat1 instanceof String) {
                return ((String) cat1).compareTo((String) cat2);
            }

            // Numbers compare by the sign of their difference as doubles, so 2 and 2.0 are equal
            // and 1 sorts before 3.
            if (cat1 instanceof Number) {
                double r = (((Number) cat1).doubleValue() - ((Number) cat2).doubleValue());
                if (r < 0) return -1;
                if (r > 0) return 1;
                return 0;
            }

            if (cat1 instanceof java.util.Date) {
                return ((java.util.Date) cat1).compareTo((java.util.Date) cat2);
            }

            // Reached only when the category is null or of a type other than String, Number and
            // Date; both cases throw.
            if (cat1 == null) {
                throw new RuntimeException("Category cannot be null.");
            }
            throw new RuntimeException("Invalid category data type: " + cat1.getClass() + ".");
        }
    }

    /**
     * Aligns several named series on one shared category list: put2 collects samples, then build()
     * fills gaps, forms rows, sorts date categories, and emits per-series arrays, error-bound
     * lists and per-category totals.
     */
    private static class CategoryTable {
        private java.util.ArrayList seriesData = new java.util.ArrayList();
        private java.util.HashMap seriesIndex = new java.util.HashMap();
        private java.util.ArrayList categories = new java.util.ArrayList();
        private java.util.ArrayList rows = new java.util.ArrayList();
        private java.util.ArrayList points;
        private java.util.ArrayList minValues, maxValues;
        private Double[] totals;

        /**
         * Series get table indexes in first-put order; each series keeps a map from category to
         * its latest sample.
         */
        public void put2(String seriesName, Object category, Double value, Integer color, Double min, Double max) {
            Integer i;
            if (!seriesIndex.containsKey(seriesName)) {
                i = seriesData.size();
                seriesIndex.put(seriesName, i);
                seriesData.add(new java.util.HashMap());
            }
            else {
                i = (Integer) seriesIndex.get(seriesName);
            }

            java.util.HashMap map = (java.util.HashMap) seriesData.get(i);
            map.put(category, new ValueSample(value, color, min, max));

            // Categories stay unique in first-seen order through a linear equals() scan; a null
            // entry never matches, so a null category is appended every time.
            boolean found = false;
            for (int x = 0; x < categories.size(); ++x) {
                Object s = categories.get(x);
                if ((s == null) || !s.equals(category))
                    continue;
                found = true;
                break;
            }
            if (!found)
                categories.add(category);
        }

        /**
         * Gives every series map an explicit null entry for each category it lacks, so every
         * series covers the whole category list.
         */
        private void fillMissing() {
            java.util.Iterator mi = seriesData.iterator();
            while (mi.hasNext()) {
                java.util.HashMap map = (java.util.HashMap) mi.next();
                java.util.Iterator it = categories.iterator();
                while (it.hasNext()) {
                    Object cat = it.next();
                    if (map.containsKey(cat))
                        continue;
                    map.put(cat, null);
                }
            }
        }

        /**
         * One row per category in list order; a missing or null sample becomes an all-null entry
         * so every row has one slot per series.
         */
        private void buildRows() {
            rows.clear();
            java.util.Iterator it = categories.iterator();
            while (it.hasNext()) {
                Object cat = it.next();
                CategoryRow row = new CategoryRow(cat);
                for (int i = 0; i < seriesData.size(); ++i) {
                    java.util.HashMap map = (java.util.HashMap) seriesData.get(i);
                    ValueSample sample = (ValueSample) map.get(cat);
                    if (sample != null) {
                        row.addSample(sample.value, sample.color, sample.lowerError, sample.upperError);
                    }
                    else {
                        row.addSample(null, null, null, null);
                    }
                }
                rows.add(row);
            }
        }

        /**
         * Order matters: gaps are filled and rows formed before sorting, and the output loops read
         * rows by the same index as categories.
         */
        public void build() {
            fillMissing();
            buildRows();

            // date categories are sorted chronologically
            if (categories.size() > 0 && (categories.get(0) instanceof Date)) {
                // Only rows are sorted, so categories is rewritten from them afterward to keep
                // category i and row i the same.
                Collections.sort(rows, new CategoryComparator());
                for (int i = 0; i < categories.size(); ++i) {
                    CategoryRow row = (CategoryRow) rows.get(i);
                    categories.set(i, row.getCategory());
                }
            }

            points = new java.util.ArrayList();
            totals = new Double[categories.size()];
            for (int i = 0; i < totals.length; ++i)
                totals[i] = 0d;

            // put2 fills seriesData and categories together, so whenever this loop runs there is
            // at least one category and mins[0] exists.
            for (int i = 0; i < seriesData.size(); ++i) {
                ValuePoint[] vps = new ValuePoint[categories.size()];
                Double[] mins = new Double[categories.size()];
                Double[] maxs = new Double[categories.size()];
                for (int rr = 0; rr < categories.size(); ++rr) {
                    CategoryRow row = (CategoryRow) rows.get(rr);
                    Double val = row.getValue(i);
                    vps[rr] = new ValuePoint(val, row.getColor(i));
                    mins[rr] = row.getMin(i);
                    maxs[rr] = row.getMax(i);

                    // Totals add only non-null values; example: series A [1, null] and B [2, 4]
                    // over two categories give totals [3, 4].
                    if (val != null && totals[rr] != null)
                        totals[rr] += val;
                }
                points.add(vps);
                // The lists are replaced by each series whose first cell has both bounds, so they
                // end up holding those of the last such series; if none qualifies they stay null.
                if (mins[0] != null && maxs[0] != null) {
                    minValues = new java.util.ArrayList();
                    for (int i2 = 0; i2 < mins.length; ++i2)
                        minValues.add(mins[i2]);
                    maxValues = new java.util.ArrayList();
                    for (int i2 = 0; i2 < maxs.length; ++i2)
                        maxValues.add(maxs[i2]);
                }
            }
        }

        public java.util.ArrayList getPoints() {
            return points;
        }

        public ArrayList getMinValues() {
            return minValues;
        }

        public ArrayList getMaxValues() {
            return maxValues;
        }

        public ArrayList getCategories() {
            return categories;
        }

        public Double[] getTotals() {
            return totals;
        }
    }
}
