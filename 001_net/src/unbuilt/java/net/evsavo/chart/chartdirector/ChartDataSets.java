/*
 * Turns GraphDataSet input into the arrays and ranges that chart drawing needs, for category
 * charts (bar and line style) and for scatter charts. Each data set does all its work in its
 * constructor. XYCategoryGraphDataSet passes every plot point to CatValDataHelper, which pivots
 * the points into one row per series and one column per category and sums each category. The
 * collection classes take data sets through add() and, on the first range getter call, work out Y
 * ranges per axis side ("left" or anything else for right), plus stacked-bar sums for category
 * charts. Those ranges are then cached, so data sets added after that first call are not
 * reflected. CatValSet, CatValSetComparator and the value holders are internal steps of the
 * helper's build.
 */
package net.evsavo.chart.chartdirector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ChartValue;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.format.wordml.WordUnits;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * Serves only as a holder for the nested static types and the shared logger; it has no instance
 * members.
 */
public abstract class ChartDataSets {

    /**
     * Used by the scatter data set constructor to warn about points that are missing a coordinate.
     */
    public static Logger logger = Logger.getLogger(ChartDataSets.class);

    /**
     * The contract read by DataSetCollection.add when it keeps its running series count and error
     * flag.
     */
    public static abstract class DataSet {
        public abstract int getSeriesCount();
        public abstract String getSeriesTitle(int i);
        public abstract boolean hasErrorValues();
    }

    /**
     * Keeps running totals that add() updates, so the getters are constant-time and never walk the
     * list again.
     */
    public static class DataSetCollection
    {
        /**
         * Protected so subclasses can walk it, and the subclasses cast each element to their own
         * data set type. Adding a data set of another kind would therefore throw
         * ClassCastException in their range code.
         */
        protected ArrayList dataSets = new ArrayList();
        private int seriesCount = 0;
        private boolean anyErrorValues;

        public void add(DataSet dataSet)
        {
            dataSets.add(dataSet);
            // The count is read once, at add time. A category data set reports 0 here when its
            // titles and rows disagree, and that 0 is added as is.
            seriesCount += dataSet.getSeriesCount();
            // Sticky OR: once any added set reports error values, the flag stays true.
            anyErrorValues = anyErrorValues || dataSet.hasErrorValues();
        }

        public int size()
        {
            return dataSets.size();
        }

        public DataSet get(int i)
        {
            return (DataSet) dataSets.get(i);
        }

        public int getSeriesCount()
        {
            return seriesCount;
        }

        public boolean hasErrorValues()
        {
            return anyErrorValues;
        }
    }

    /**
     * Category-axis data. The constructor reads every series, feeds the helper, and keeps
     * per-series style lists whose index matches seriesTitles.
     */
    public static class XYCategoryGraphDataSet extends DataSet
    {
        /**
         * Both bounds include error-bar extents and stay null until some point has a non-null y
         * value.
         */
        private Double minValue = null;
        private Double maxValue = null;

        /**
         * Holds getType() of the middle column, but only when there are exactly three columns;
         * otherwise it stays null. While it is null, no plot points are read at all.
         */
        private Integer valueColumnCount = null;

        private ArrayList categories = new ArrayList();
        private HashMap categoryTotals = new HashMap();

        private ArrayList colorRows = new ArrayList();

        /**
         * These stay null unless the helper found both error values in the first category of some
         * series.
         */
        private ArrayList errUps = null;
        private ArrayList errDowns = null;

        /**
         * Holds one Boolean per series, in series order.
         */
        private ArrayList markerFlags = new ArrayList();

        // the side on the chart where the Y values of this data are to be displayed
        private String yAxisSide;
        // the side on the chart where the X values of this data are to be displayed
        private String xAxisSide;

        // series attributes
        private ArrayList seriesTitles = new ArrayList();
        /**
         * This list and the next three each get exactly one entry per series, with null kept as a
         * placeholder, so index i always refers to series i.
         */
        private ArrayList fillColors = new ArrayList();
        private ArrayList borderColors = new ArrayList();
        private ArrayList dashes = new ArrayList();
        private ArrayList lineWeights = new ArrayList();

        public XYCategoryGraphDataSet(GraphDataSet dataSet)
        {
            CatValDataHelper helper = new CatValDataHelper();
            yAxisSide = dataSet.getGraphYAxSide();
            xAxisSide = dataSet.getGraphXAxSide();
            ColumnMetaData[] columnMetaData = dataSet.getColumnMetaData();
            // Only a three-column layout yields a value column; any other width leaves
            // valueColumnCount null.
            ColumnMetaData valueColumn = (columnMetaData.length == 3 ? columnMetaData[1] : null);
            if (valueColumn != null)
                valueColumnCount = new Integer(valueColumn.getType());
            for (Iterator iterator = dataSet.getSeries(); iterator.hasNext();) {
                ChartSeries chartSeries = (ChartSeries) iterator.next();
                String title = chartSeries.getTitle();
                seriesTitles.add(title);
                markerFlags.add(new Boolean(chartSeries.isLineMarkerOn()));

                // The color string is parsed as hex; for example, "FF0000" becomes 16711680. A
                // non-hex string throws NumberFormatException, and a null color stays null.
                Integer fillColor = (chartSeries.getFillColor() != null ? new Integer(Integer.parseInt(chartSeries.getFillColor(), 16)) : null);
                fillColors.add(fillColor);
                Integer borderColor = (chartSeries.getBorderColor() != null ? new Integer(Integer.parseInt(chartSeries.getBorderColor(), 16)) : null);
                borderColors.add(borderColor);
                dashes.add(chartSeries.getDash());
                if (chartSeries.getLineWeight() != null)
                {
                    // The weight is parsed as a decimal integer and then converted by
                    // WordUnits.convertLineWeight. A non-numeric string throws
                    // NumberFormatException.
                    int linePt = Integer.parseInt(chartSeries.getLineWeight());
                    lineWeights.add(new Integer(WordUnits.convertLineWeight(linePt)));
                }
                else
                    lineWeights.add(null);

                ChartValue[] plotPoints = chartSeries.getPlotPoints();
                // The loop guard puts valueColumnCount first, so a data set without three columns
                // adds no points and ends up with empty categories and rows.
                for (int i = 0; (valueColumnCount != null) && (i < plotPoints.length); i++)
                {
                    ChartValue plotPoint = plotPoints[i];

                    Double yValue = null;
                    try
                    {
                        // A null y value stays null, but the point is still passed to the helper
                        // so its category is registered.
                        if (plotPoint.getObject(1) != null)
                            yValue = new Double(plotPoint.getDouble(1));
                    }
                    catch (IllegalOperationException ex)
                    {
                        // A non-numeric y value is wrapped as an unchecked exception, which aborts
                        // construction of the whole data set.
                        throw new RuntimeException("Unexpected non-double y-value.", ex);
                    }

                    // Column 0 holds the category. Its type (String, Number or Date) decides later
                    // sorting.
                    helper.add(title, plotPoint.getObject(0), yValue, plotPoint.getColor(), plotPoint.getErrUp(), plotPoint.getErrDown());
                    if (yValue != null)
                    {
                        // The bounds widen by the error bars. For example, with y=10, errDown=2
                        // and errUp=3, the candidates are 8 and 13; a null error counts as 0.
                        double minCandy = yValue.doubleValue() - (plotPoint.getErrDown() == null ? 0 : plotPoint.getErrDown().doubleValue());
                        double maxCandy = yValue.doubleValue() + (plotPoint.getErrUp() == null ? 0 : plotPoint.getErrUp().doubleValue());

                        if ((minValue == null) || (minCandy < minValue.doubleValue()))
                            minValue = new Double(minCandy);
                        if ((maxValue == null) || (maxCandy > maxValue.doubleValue()))
                            maxValue = new Double(maxCandy);
                    }
                }
            }

            // build() must run before any helper getter; until then the rows, totals and error
            // lists are null.
            helper.build();

            categories = helper.getCategories();
            colorRows = helper.getColorRows();
            errUps = helper.getErrUps();
            errDowns = helper.getErrDowns();
            // The totals array is indexed in the same order as categories, which is the final
            // order after any Date sort.
            Double[] totals = helper.getTotals();
            for (int i = 0; i < categories.size(); i++)
                categoryTotals.put(categories.get(i), totals[i]);
        }

        @Override
        public int getSeriesCount()
        {
            // colorRows has one row per distinct series title that had points, so the counts
            // differ when titles repeat or no points were read. For example, two series both
            // titled "A" give 2 titles but 1 row, and the count reported here is then 0.
            return (seriesTitles.size() == colorRows.size() ? seriesTitles.size() : 0);
        }

        public String getYAxisSide() {
            return yAxisSide;
        }

        public String getXAxisSide() {
            return xAxisSide;
        }

        @Override
        public String getSeriesTitle(int i)
        {
            // An empty list gives null. Otherwise an out-of-range index throws
            // IndexOutOfBoundsException.
            if (seriesTitles.size() < 1)
                return null;
            return (String) seriesTitles.get(i);
        }

        public double getMinValue()
        {
            // Returns 0 when no point had a y value. The category collection ignores sets with no
            // categories, so this 0 does not pull its range.
            return (minValue == null ? 0 : minValue.doubleValue());
        }


        public double getMaxValue()
        {
            return (maxValue == null ? 0 : maxValue.doubleValue());
        }

        public int getValueColumnCount()
        {
            // Falls back to 2 when the layout did not have exactly three columns.
            return (valueColumnCount == null ? 2 : valueColumnCount.intValue());
        }

        /**
         * @return true if this data set has error bars
         */
        @Override
        public boolean hasErrorValues()
        {
            return (getValueColumnCount() == 3);
        }


        /**
         * These getters return the internal lists themselves, so changes made by a caller also
         * change this data set.
         */
        public ArrayList getCategories()
        {
            return categories;
        }

        public HashMap getCategoryTotals()
        {
            return categoryTotals;
        }

        public ArrayList getColorRows()
        {
            return colorRows;
        }

        /**
         * The argument is a series index into colorRows. The result has one value per category,
         * with null values turned into 0.
         */
        public double[] getValuesAt(int y)
        {
            ChartDataSets.ValWithColor[] yCandy = (ChartDataSets.ValWithColor[]) colorRows.get(y);
            Double[] resultRow = new Double[yCandy.length];
            for (int i = 0; i < yCandy.length; i++)
                resultRow[i] = yCandy[i].value;
            // transform null values into 0
            ChartTextUtil.fillNullValuesWithZero(resultRow);

            return ChartTextUtil.toPrimitiveArray(resultRow);
        }

        public ArrayList getSeriesTitles()
        {
            return seriesTitles;
        }

        public ArrayList getFillColors() {
            return fillColors;
        }

        public ArrayList getBorderColors() {
            return borderColors;
        }

        public ArrayList getDashes() {
            return dashes;
        }

        public ArrayList getLineWeights() {
            return lineWeights;
        }

        /**
         * This depends on what the helper found, unlike hasErrorValues, which depends only on the
         * column type.
         */
        public boolean hasErrorBars()
        {
            return errUps != null && errDowns != null;
        }

        public Double[] getErrUps()
        {
            // Call only when hasErrorBars() is true; otherwise errUps is null and this throws
            // NullPointerException.
            return (Double[]) errUps.toArray(new Double[errUps.size()]);
        }

        public Double[] getErrDowns()
        {
            return (Double[]) errDowns.toArray(new Double[errDowns.size()]);
        }

        public boolean getMarkerFlag(int seriesIndex)
        {
            // Unboxes the flag stored for that series; an index past the series count throws.
            return ((Boolean) markerFlags.get(seriesIndex)).booleanValue();
        }
    }

    /**
     * Combines category data sets per Y axis side. The first range or sum getter builds the
     * per-side sums and the min/max values, and later calls reuse them.
     */
    public static class XYCategoryGraphDataSetCollection extends DataSetCollection
    {
        private Double minLeftY;
        private Double maxLeftY;
        private Double minRightY;
        private Double maxRightY;

        private ArrayList leftCategories;
        private ArrayList rightCategories;
        private HashMap leftSums = new HashMap();
        private HashMap rightSums = new HashMap();
        private Double minLeftSum;
        private Double maxLeftSum;
        private Double minRightSum;
        private Double maxRightSum;

        /**
         * Index 0 is left and index 1 is right, matching the order of sumMaps and categoryLists.
         */
        private static String[] SIDES = new String[] { "left", "right" };
        /**
         * Field initializers run in declaration order, so this array holds the same two maps as
         * leftSums and rightSums.
         */
        private HashMap[] sumMaps = new HashMap[] { leftSums, rightSums };
        /**
         * Built in buildSums, from the two category lists created there.
         */
        private ArrayList[] categoryLists;

        public double getMaxY(String side)
        {
            computeRanges();
            // Any side string other than "left" reads the right-hand values.
            return ("left".equals(side) ? maxLeftY.doubleValue() : maxRightY.doubleValue());
        }

        public double getMinY(String side)
        {
            computeRanges();
            return ("left".equals(side) ? minLeftY.doubleValue() : minRightY.doubleValue());
        }

        /**
         * For each side, walks the data sets on that side and adds their category totals together,
         * keeping categories in first-seen order. For example, on the left, set A {Q1:5, Q2:3} and
         * set B {Q2:4, Q3:1} give categories [Q1, Q2, Q3] and sums {Q1:5, Q2:7, Q3:1}.
         */
        private void buildSums()
        {
            // summation process interferes with multiple calls to this method,
            // because it adds to existing objects on every iteration, so we make
            // sure that sums are calculated only if leftCategories is null
            // (i.e. if this method was already called, exit immediately).
            if (leftCategories != null)
                return;

            leftCategories = new ArrayList();
            rightCategories = new ArrayList();
            categoryLists = new ArrayList[] { leftCategories, rightCategories };
            for (int i = 0; i < SIDES.length; i++)
            {
                for (int j = 0; j < dataSets.size(); j++)
                {
                    XYCategoryGraphDataSet dataSet = (XYCategoryGraphDataSet) dataSets.get(j);
                    if (SIDES[i].equals(dataSet.getYAxisSide()))
                    {
                        for (Iterator k = dataSet.getCategories().iterator(); k.hasNext();)
                        {
                            Object newKey = k.next();
                            boolean doublePut = false;
                            // A linear equals() search over the categories gathered so far decides
                            // whether this key is new or gets added to an existing sum.
                            for (int l = 0; l < categoryLists[i].size(); l++)
                            {
                                if (!categoryLists[i].get(l).equals(newKey))
                                    continue;
                                doublePut = true;
                                double oldSum = ((Double) sumMaps[i].get(newKey)).doubleValue();
                                double newSum = ((Double) dataSet.getCategoryTotals().get(newKey)).doubleValue();
                                sumMaps[i].put(newKey, new Double(newSum + oldSum));
                                break;
                            }

                            if (!doublePut)
                            {
                                categoryLists[i].add(newKey);
                                // The first time a category appears, it takes that data set's own
                                // total object.
                                sumMaps[i].put(newKey, dataSet.getCategoryTotals().get(newKey));
                            }
                        }
                    }
                }
            }
        }

        private void computeRanges()
        {
            // Sums must exist before the range step below, because that step reads categoryLists.
            buildSums();

            // A null minLeftY means the ranges have not been computed yet.
            if (minLeftY == null)
            {
                Double[] mins = new Double[2];
                Double[] maxes = new Double[2];

                for (int i = 0; i < SIDES.length; i++)
                {
                    for (int j = 0; j < dataSets.size(); j++)
                    {
                        XYCategoryGraphDataSet dataSet = (XYCategoryGraphDataSet) dataSets.get(j);
                        // Data sets with no categories are skipped, so their default 0 bounds do
                        // not stretch the axis.
                        if (SIDES[i].equals(dataSet.getYAxisSide()) && dataSet.getCategories().size() > 0)
                        {
                            if ((mins[i] == null) || (dataSet.getMinValue() < mins[i].doubleValue()))
                                mins[i] = new Double(dataSet.getMinValue());
                            if ((maxes[i] == null) || (dataSet.getMaxValue() > maxes[i].doubleValue()))
                                maxes[i] = new Double(dataSet.getMaxValue());
                        }
                    }
                }

                minLeftY = mins[0];
                minRightY = mins[1];
                maxLeftY = maxes[0];
                maxRightY = maxes[1];

                Double[] minSums = new Double[2];
                Double[] maxSums = new Double[2];

                // The stacked-chart range is the smallest and largest per-category sum on each
                // side. A side with no categories keeps null.
                for (int i = 0; i < SIDES.length; i++)
                {
                    for (Iterator j = categoryLists[i].iterator(); j.hasNext();)
                    {
                        double sum = ((Double) sumMaps[i].get(j.next())).doubleValue();
                        if ((minSums[i] == null) || (sum < minSums[i].doubleValue()))
                            minSums[i] = new Double(sum);
                        if ((maxSums[i] == null) || (sum > maxSums[i].doubleValue()))
                            maxSums[i] = new Double(sum);
                    }
                }
                minLeftSum = minSums[0];
                minRightSum = minSums[1];
                maxLeftSum = maxSums[0];
                maxRightSum = maxSums[1];
            }
        }

        /**
         * Returns the minimum bar base(s) of stacked chart.
         */
        public double getMinSum(String side)
        {
            computeRanges();
            return ("left".equals(side) ? minLeftSum.doubleValue() : minRightSum.doubleValue());
        }

        /**
         * Returns the maximum bar top(s) of stacked chart.
         */
        public double getMaxSum(String side)
        {
            computeRanges();
            return ("left".equals(side) ? maxLeftSum.doubleValue() : maxRightSum.doubleValue());
        }

    } // XYCategoryGraphDataSetCollection

    /**
     * Scatter data. The constructor fills, for each series, parallel arrays of x, y and optional
     * error values, and tracks the min/max of the x and y values it reads.
     */
    public static class XYScatterGraphDataSet extends DataSet  {

        /**
         * True for three or four columns. When false, no points are read and all four bounds stay
         * null.
         */
        private boolean xyColumns = false;

        private Double minX = null;
        private Double maxX = null;
        private Double minY = null;
        private Double maxY = null;

        private ArrayList xValues = new ArrayList();
        private ArrayList borderColors = new ArrayList();
        /**
         * Holds the Y axis side; the collection treats any value other than "left" as right.
         */
        private String axisSide;

        /**
         * Optional array of data point error bars.
         */
        private ArrayList errorValues = null;

        // series properties
        private ArrayList seriesTitles = new ArrayList();
        /**
         * Solid line true/false.
         */
        private ArrayList lineOnFlags = new ArrayList();
        private ArrayList fillColors = new ArrayList();
        private ArrayList lineWeights = new ArrayList();
        private ArrayList smoothFlags = new ArrayList();

        private ArrayList yValues;
        private ArrayList lineMarkerOn;
        /**
         * These three lists are filled per series in the constructor, in series order.
         */
        private ArrayList symbols;

        public XYScatterGraphDataSet(GraphDataSet dataSet)
        {
            yValues = new ArrayList();
            lineMarkerOn = new ArrayList();
            symbols = new ArrayList();

            axisSide = dataSet.getGraphYAxSide();
            ColumnMetaData[] columns = dataSet.getColumnMetaData();
            xyColumns = (columns.length == 3 || columns.length == 4);
            // The field is still null at this point in the constructor, so only the column count
            // decides.
            if ((this.errorValues == null) && (dataSet.getNumColumns() == 4))
                errorValues = new ArrayList();
            for (Iterator iterator = dataSet.getSeries(); iterator.hasNext();)
            {
                ChartSeries chartSeries = (ChartSeries) iterator.next();

                seriesTitles.add(chartSeries.getTitle());
                Integer fillColor = (chartSeries.getFillColor() != null ? new Integer(Integer.parseInt(chartSeries.getFillColor(), 16)) : null);
                fillColors.add(fillColor);
                lineOnFlags.add(new Boolean(chartSeries.isLineOn()));

                Integer borderColor = (chartSeries.getBorderColor() != null ? new Integer(Integer.parseInt(chartSeries.getBorderColor(), 16)) : null);
                borderColors.add(borderColor);

                lineMarkerOn.add(new Boolean(chartSeries.isLineMarkerOn()));
                symbols.add(chartSeries.getSymbol());
                if (chartSeries.getLineWeight() != null)
                {
                    int linePt = Integer.parseInt(chartSeries.getLineWeight());
                    lineWeights.add(new Integer(WordUnits.convertLineWeight(linePt)));
                }
                else
                    lineWeights.add(null);
                if (chartSeries.getSmoothProp() != null)
                    smoothFlags.add(Boolean.valueOf("1".equals(chartSeries.getSmoothProp())));
                else
                    smoothFlags.add(null);

                ChartValue[] plotPoints = chartSeries.getPlotPoints();
                // The arrays are sized to all points. A point with a missing coordinate keeps 0.0
                // at its index, so the indexes still line up with plotPoints.
                double[] xCandy = new double[plotPoints.length];
                double[] yCandy = new double[plotPoints.length];
                double[] errCandy = null;
                if (errorValues != null)
                    errCandy = new double[plotPoints.length];

                // warn only once per series if a null value is found
                boolean nullValueWarned = false;
                for (int i = 0; xyColumns && i < plotPoints.length; i++)
                {
                    ChartValue plotPoint = plotPoints[i];

                    // Both coordinates must be present. The error value, when one is expected, is
                    // read from column 2.
                    if (plotPoint.getObject(0) != null && plotPoint.getObject(1) != null)
                    {
                        try
                        {
                            xCandy[i] = plotPoint.getDouble(0);
                            yCandy[i] = plotPoint.getDouble(1);
                            if (errCandy != null)
                                errCandy[i] = plotPoint.getDouble(2);
                        }
                        catch (IllegalOperationException ex)
                        {
                            throw new RuntimeException("Unexpected non-double scatter value.", ex);
                        }

                        // Only points with both coordinates present reach this step, so the
                        // zero-filled gaps never affect the bounds.
                        if ((minX == null) || (xCandy[i] < minX.doubleValue()))
                            minX = new Double(xCandy[i]);
                        if ((maxX == null) || (xCandy[i] > maxX.doubleValue()))
                            maxX = new Double(xCandy[i]);

                        if ((minY == null) || (yCandy[i] < minY.doubleValue()))
                            minY = new Double(yCandy[i]);
                        if ((maxY == null) || (yCandy[i] > maxY.doubleValue()))
                            maxY = new Double(yCandy[i]);
                    }
                    else if (!nullValueWarned)
                    {
                        StringBuffer warning = new StringBuffer();
                        warning.append("Encountered null coordinate value in a scatter chart data set. ");
                        warning.append("Full type: " + dataSet.getGraphFullType() + ". ");
                        warning.append("Axis side: " + dataSet.getGraphYAxSide());
                        logger.warn(warning.toString());
                        nullValueWarned = true;
                    }
                }

                // One array per series, appended in the same order as seriesTitles.
                xValues.add(xCandy);
                yValues.add(yCandy);
                if (errorValues != null)
                    errorValues.add(errCandy);
            }
        }

        /**
         * Indicates whether the GraphDataSet has XY column data as opposed to only Y column data.
         */
        public boolean hasXYColumns()
        {
            return xyColumns;
        }

        @Override
        public int getSeriesCount()
        {
            return seriesTitles.size();
        }

        public String getAxisSide() {
            return axisSide;
        }

        @Override
        public String getSeriesTitle(int i)
        {
            if (seriesTitles.size() < 1)
                return null;
            return (String) seriesTitles.get(i);
        }
        
        public ArrayList getXValues() {
            return xValues;
        }

        public ArrayList getYValues() {
            return yValues;
        }

        public ArrayList getErrorValues() {
            return errorValues;
        }

        public ArrayList getSeriesTitles() {
            return seriesTitles;
        }

        public ArrayList getLineOnFlags() {
            return lineOnFlags;
        }

        public ArrayList getLineWeights() {
            return lineWeights;
        }

        public ArrayList getSmoothFlags() {
            return smoothFlags;
        }


        public ArrayList getFillColors() {
            return fillColors;
        }

        public ArrayList getBorderColors() {
            return borderColors;
        }

        public boolean isLineMarkerOn(int i) {
            return ((Boolean) lineMarkerOn.get(i)).booleanValue();
        }

        public boolean hasSymbol(int i) {
            // An index past the end gives false instead of throwing.
            return (symbols.size() > i && symbols.get(i) != null);
        }

        public double getMinX()
        {
            // These getters unbox directly. They need at least one point with both coordinates;
            // otherwise the bound is null.
            return minX.doubleValue();
        }

        public double getMaxX()
        {
            return maxX.doubleValue();
        }

        public double getMinY()
        {
            return minY.doubleValue();
        }

        public double getMaxY()
        {
            return maxY.doubleValue();
        }

        @Override
        public boolean hasErrorValues()
        {
            // Always false, even when errorValues is filled, so scatter sets never set the
            // collection's error flag.
            return false;
        }
    }

    /**
     * Merges scatter data sets into one X range shared by all sets, plus a Y range for each axis
     * side, on the first getter call.
     */
    public static class XYScatterGraphDataSetCollection extends DataSetCollection
    {
        private Double minX;
        private Double maxX;
        private Double minLeftY;
        private Double maxLeftY;
        private Double minRightY;
        private Double maxRightY;

        public double getMinX()
        {
            computeRanges();
            return minX.doubleValue();
        }

        public double getMaxX()
        {
            computeRanges();
            return maxX.doubleValue();
        }

        public double getMinY(String yAxisSide)
        {
            computeRanges();
            return ("left".equals(yAxisSide) ? minLeftY.doubleValue() : minRightY.doubleValue());
        }

        public double getMaxY(String yAxisSide)
        {
            computeRanges();
            return ("left".equals(yAxisSide) ? maxLeftY.doubleValue() : maxRightY.doubleValue());
        }

        private void computeRanges()
        {
            if ((!(minLeftY != null && maxLeftY != null || minLeftY == null && maxLeftY == null) &&
                    (minRightY != null && maxRightY == null || minRightY == null && maxRightY != null) &&
                    (minX != null && maxX == null || minX == null && maxX != null)))
                throw new RuntimeException("Internal error: only one of max or min was set.");


            // Only index 0 is compared; a set whose side is not "left" goes to the right range,
            // even when its side is null.
            String[] SIDES = { "left", "right" };

            // The work repeats while no left-side set has been seen; repeating is harmless,
            // because the min/max steps always settle on the same values.
            if (minLeftY == null)
            {
                for (int i = 0; i < dataSets.size(); i++)
                {
                    XYScatterGraphDataSet dataSet = (XYScatterGraphDataSet) dataSets.get(i);
                    // is this set used?
                    if (!dataSet.hasXYColumns())
                        continue;

                    if ((minX == null) || (dataSet.getMinX() < minX.doubleValue()))
                        minX = new Double(dataSet.getMinX());
                    if ((maxX == null) || (dataSet.getMaxX() > maxX.doubleValue()))
                        maxX = new Double(dataSet.getMaxX());

                    if (SIDES[0].equals(dataSet.getAxisSide()))
                    {
                        if ((minLeftY == null) || (dataSet.getMinY() < minLeftY.doubleValue()))
                            minLeftY = new Double(dataSet.getMinY());
                        if ((maxLeftY == null) || (dataSet.getMaxY() > maxLeftY.doubleValue()))
                            maxLeftY = new Double(dataSet.getMaxY());
                    }
                    else
                    {
                        if ((minRightY == null) || (dataSet.getMinY() < minRightY.doubleValue()))
                            minRightY = new Double(dataSet.getMinY());
                        if ((maxRightY == null) || (dataSet.getMaxY() > maxRightY.doubleValue()))
                            maxRightY = new Double(dataSet.getMaxY());
                    }

                }
            }
        }
    }

    /**
     * One cell of an XYCategoryGraphDataSet row: a value that may be null, plus the point's color.
     */
    static class ValWithColor {

        public Double value;
        public Integer color;

        public ValWithColor(Double value, Integer color)
        {
            this.value = value;
            this.color = color;
        }
    }


    /**
     * One series value for one category, as stored in the helper's per-series maps.
     */
    private static class ValWithErr
    {
        public Double value;
        public Integer color;
        public Double errUp;
        public Double errDown;


        public ValWithErr(Double value, Integer color, Double errUp, Double errDown)
        {
            this.value = value;
            this.color = color;
            this.errUp = errUp;
            this.errDown = errDown;
        }

    }

    /**
     * Orders CatValSets by category. The type of the first category picks the comparison, and the
     * second is cast to the same type, so mixed types throw ClassCastException.
     */
    private static class CatValSetComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            if ((!(o1 instanceof CatValSet)) || (!(o2 instanceof CatValSet)))
                throw new ClassCastException("Cannot compare CatValSet with non CatValSet object.");

            CatValSet catVal1 = (CatValSet) o1;
            CatValSet catVal2 = (CatValSet) o2;
            Object category1 = catVal1.getCategory();
            Object category2 = catVal2.getCategory();
            if (category1 instanceof String)
                return ((String) category1).compareTo((String) category2);
            else if (category1 instanceof Number)
            {
                // Only the sign of the difference is used; for example, 2.5 against 2 gives 1.
                double dCompare = ((Number) category1).doubleValue() - ((Number) category2).doubleValue();
                if (dCompare < 0)
                    return -1;
                else if (dCompare > 0)
                    return 1;
                else
                    return 0;
            }
            else if (category1 instanceof Date)
             {
                 return ((Date) category1).compareTo((Date) category2);
             }
            else if (category1 == null)
                throw new RuntimeException("Category cannot be null.");
            else
                throw new RuntimeException("Invalid category data type: " + category1.getClass() + ".");
        }
    }

    /**
     * The column for one category. Entry i in each list comes from series index i, and missing
     * values are stored as null.
     */
    private static class CatValSet
    {
        private Object category;
        private ArrayList values = new ArrayList();
        private ArrayList colors = new ArrayList();
        private ArrayList errUps = new ArrayList();
        private ArrayList errDowns = new ArrayList();

        public CatValSet(Object category)
        {
            this.category = category;
        }

        public Object getCategory()
        {
            return category;
        }

        /**
         * All four lists grow together so that their indexes stay the same.
         */
        public void add(Double value, Integer color, Double errUp, Double errDown)
        {
            values.add(value);
            colors.add(color);
            errUps.add(errUp);
            errDowns.add(errDown);
        }

        public Double getValue(int i)
        {
            return (Double) values.get(i);
        }

        public Integer getColor(int i)
        {
            return (Integer) colors.get(i);
        }

        public Double getErrUp(int i)
        {
            return (Double) errUps.get(i);
        }

        public Double getErrDown(int i)
        {
            return (Double) errDowns.get(i);
        }
    }

    /**
     * Pivots category points into a series × category grid. Call add() for every point, then
     * build() once, then read the getters.
     */
    private static class CatValDataHelper
    {
        /**
         * Entry i is the category-to-value map for series index i. Indexes follow the order in
         * which titles first appear.
         */
        private ArrayList seriesMaps;
        /**
         * Keyed by title, so two series with the same title share one map and one row.
         */
        private HashMap seriesIndexes;
        /**
         * The categories in first-seen order, kept unique by equals().
         */
        private ArrayList categories;
        private ArrayList catValSets;
        private ArrayList colorRows;
        /**
         * These stay null unless build() finds error values in the first category of some series
         * row.
         */
        private ArrayList errUps;
        private ArrayList errDowns;
        private Double[] totals;

        public CatValDataHelper()
        {
            seriesMaps = new ArrayList();
            seriesIndexes = new HashMap();
            categories = new ArrayList();
            catValSets = new ArrayList();
        }

        public void add(String seriesTitle, Object category, Double value, Integer color, Double errUp, Double errDown)
        {
            if (!seriesIndexes.containsKey(seriesTitle))
            {
                Integer i = new Integer(seriesMaps.size());
                seriesIndexes.put(seriesTitle, i);
                seriesMaps.add(new HashMap());
            }

            Integer index = (Integer) seriesIndexes.get(seriesTitle);
            HashMap seriesMap = (HashMap) seriesMaps.get(index);
            // A HashMap put, so a repeated category in the same series (or under a shared title)
            // replaces the earlier point.
            seriesMap.put(category, new ValWithErr(value, color, errUp, errDown));
            boolean contains = false;
            // A linear equals() search keeps each category once and keeps the order in which
            // categories were first seen.
            for (int i = 0; i < categories.size(); i++)
            {
                if (!categories.get(i).equals(category))
                    continue;
                contains = true;
                break;
            }

            if (!contains)
                categories.add(category);
        }

        /**
         * Puts an explicit null entry for every category a series lacks, so every series map has a
         * key for each category.
         */
        private void fillMissingValues()
        {
            Iterator seriesIterator = seriesMaps.iterator();
            do
            {
                if (!seriesIterator.hasNext())
                    break;
                Object series = seriesIterator.next();
                HashMap seriesMap = (HashMap) series;
                for (Iterator categoryIterator = categories.iterator(); categoryIterator.hasNext();)
                {
                    Object category = categoryIterator.next();
                    if (!seriesMap.containsKey(category))
                        seriesMap.put(category, null);
                }
            } while (true);
        }

        /**
         * Builds one CatValSet per category, with one entry per series. For example, series A with
         * {Jan:1} and series B with {Feb:2} give Jan [1, null] and Feb [null, 2].
         */
        private void buildCatValSets()
        {
            // Clearing first means a second build does not duplicate the sets.
            catValSets.clear();
            for (Iterator categoryIterator = categories.iterator(); categoryIterator.hasNext();)
            {
                Object category = categoryIterator.next();
                CatValSet catSet = new CatValSet(category);
                for (int i = 0; i < seriesMaps.size(); i++)
                {
                    HashMap seriesMap = (HashMap) seriesMaps.get(i);
                    ValWithErr valErr = (ValWithErr) seriesMap.get(category);
                    if (valErr != null)
                        catSet.add(valErr.value, valErr.color, valErr.errUp, valErr.errDown);
                    else
                        catSet.add(null, null, null, null);
                }

                catValSets.add(catSet);
            }

        }

        public void build()
        {
            fillMissingValues();
            buildCatValSets();
            // Only Date categories are sorted, and the decision rests on the first category alone;
            // String and Number categories keep their first-seen order.
            boolean shouldSortCategories = ((categories.size() > 0) && (categories.get(0) instanceof Date));
            if (shouldSortCategories)
            {
                Collections.sort(catValSets, new CatValSetComparator());
                // Rewrites categories from the sorted sets, so that categories, catValSets, rows
                // and totals all share one index order.
                for (int i = 0; i < categories.size(); i++)
                {
                    CatValSet catSet = (CatValSet) catValSets.get(i);
                    categories.set(i, catSet.getCategory());
                }

            }
            colorRows = new ArrayList();
            // Each total starts at 0.0, so a category whose values are all null totals 0.
            totals = new Double[categories.size()];
            for (int i = 0; i < totals.length; i++)
                totals[i] = new Double(0.0D);

            for (int i = 0; i < seriesMaps.size(); i++)
            {
                // One row per series, with one cell per category, taken from position i of each
                // category's set.
                ChartDataSets.ValWithColor[] candyRow = new ChartDataSets.ValWithColor[categories.size()];
                Double[] errUpRow = new Double[categories.size()];
                Double[] errDownRow = new Double[categories.size()];
                for (int j = 0; j < categories.size(); j++)
                {
                    CatValSet categoryValueSet = (CatValSet) catValSets.get(j);
                    Double value = categoryValueSet.getValue(i);
                    candyRow[j] = new ChartDataSets.ValWithColor(value, categoryValueSet.getColor(i));
                    errUpRow[j] = categoryValueSet.getErrUp(i);
                    errDownRow[j] = categoryValueSet.getErrDown(i);
                    if (value == null)
                        continue;
                    Double totalsCandy = totals[j];
                    if (totalsCandy != null)
                        totals[j] = new Double(totalsCandy.doubleValue() + value.doubleValue());
                }

                colorRows.add(candyRow);
                // The element at index 0 always exists here, because every add registers a
                // category together with its series. Each series whose first category has both
                // errors replaces these lists, so the lists end up holding the last such series.
                if (errUpRow[0] != null && errDownRow[0] != null)
                {
                    errUps = new ArrayList();
                    for (int j = 0; j < errUpRow.length; j++)
                        errUps.add(errUpRow[j]);

                    errDowns = new ArrayList();
                    for (int j = 0; j < errDownRow.length; j++)
                        errDowns.add(errDownRow[j]);
                }
            }
        }

        /**
         * Until build() runs, these getters return null, except getCategories, which returns the
         * live list.
         */
        public ArrayList getColorRows()
        {
            return colorRows;
        }

        public ArrayList getErrUps()
        {
            return errUps;
        }


        public ArrayList getErrDowns()
        {
            return errDowns;
        }

        public ArrayList getCategories()
        {
            return categories;
        }

        public Double[] getTotals()
        {
            return totals;
        }
    }


}
