package net.evsavo.chart.chartdirector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.Units;

import org.apache.log4j.Logger;

/**
   This class holds the data structures used for processing chart data sets
   into data that can be handed to ChartDirector.
 */

public abstract class ChartDataModels
{

    /** A logger to hook into with log4j for debugging and informational messages. */
    public static Logger log = Logger.getLogger(ChartDataModels.class);

    /**
     * Flags some data structures that exist to carry data over from an
     * intermediate data model into the ChartDirector API's data model.
     */
    public static abstract class DataSeries
    {
        /**
         * Retrieves the number of data points counted for this data set.
         *
         * @return The count of data points in this series.
         */
        public abstract int getPointCount();

        /**
         * Identifies a data set with date categories.
         *
         * @return If the data set has date categories.
         */
        public abstract boolean hasDateCategories();

        /**
         * Retrieves the name of the series at the specified index.
         *
         * @param i The series index.
         * @return The series name, or null if there are no series names.
         */
        public abstract String getSeriesName(int i);
    }

    /**
      This class stores API level chart data sets, and maintains metrics about
      them, like the total number of data points.
     */
    public static class DataSeriesList
    {
        /**
         * The series data sets stored in this list.
         */
        protected ArrayList series = new ArrayList();

        /**
         * The number of total points; it is updated after each additional set
         * is added.
         */
        private int totalPoints = 0;

        /**
         * A cached flag to easily tell if any of the series in this list
         * have date categories.
         */
        private boolean anyDateCategories;

        /**
         * Adds the specified data series to this container, and also updates the
         * internal counts of data points and the date-category status of the contained
         * series.
         *
         * @param ds The data series to store.
         */
        public void add(DataSeries ds)
        {
            // The totals are accumulated here because the list never removes series. Once
            // anyDateCategories is true it stays true.
            series.add(ds);
            totalPoints += ds.getPointCount();
            anyDateCategories = anyDateCategories || ds.hasDateCategories();
        }

        /**
         * Retrieves the number of data series stored in this list.
         *
         * @return The size of the data series stored in this list.
         */
        public int size()
        {
            return series.size();
        }

        /**
         * Accesses the data series stored at the specified index in this list.
         *
         * @param i The index to the series list.
         * @return The series stored at the specified index in this list.
         */
        public DataSeries get(int i)
        {
            return (DataSeries)series.get(i);
        }

        /**
         * Retrieves the cached total count of data points of the added series.
         *
         * @return The total number of data points in the added series.
         */
        public int getTotalPoints()
        {
            return totalPoints;
        }

        /**
         * Checks the cached status of the date-category attribute that reflects the
         * presence of any series with date categories.
         *
         * @return If any of the contained series have date categories.
         */
        public boolean hasAnyDateCategories()
        {
            return anyDateCategories;
        }

    }

    /**
     * This class stores over-all information about a bar chart data series. It
     * extracts the useful pieces of information from a {@code GraphDataSet}
     * list of series and serves as a model for it.
     */
    public static class BarDataSet extends DataSeries
    {
        /**
         * The minimum Y axis value of the series, including the error down values.
         */
        private Double minValue = null;

        /**
         * The maximum Y axis value of the series, including the error up values.
         */
        private Double maxValue = null;

        /** The category type read from the X column's meta data. */
        private Integer categoryType = null;

        /**
         * The list of the categories (X axis values), in the order of their
         * indexes into the other synchronized data structures.
         */
        private ArrayList categories = new ArrayList();

        /**
         * The map to store the sum of data values for each category over all of
         * the series, for a stacked chart type.
         */
        private HashMap stackSums = new HashMap();

        /**
         * The list of series values. Each element is an array of
         * {@link ColoredValue}s, one per category.
         */
        private ArrayList seriesValues = new ArrayList();

        /**
         * The list of possible error bar up values. This will be null if it is not
         * being used at all by this chart data set.
         */
        private ArrayList errorUps = null;

        /**
         * The list of possible error bar down values. This will be null if it is not
         * being used at all by this chart data set.
         */
        private ArrayList errorDowns = null;

        /**
         * The list of flags indicating whether or not the series are visible.
         */
        private ArrayList seriesVisible = new ArrayList();

        /** The side of the Y axis the series are plotted to. */
        private String yAxisSide;

        /** The side of the X axis the categories are plotted to. */
        private String xAxisSide;

        /**
         * The list of names of the bar chart data series.
         */
        private ArrayList seriesNames = new ArrayList();

        /**
         * The list of fill color overrides, in the event they are
         * specified for various data series. Null indicates the color
         * is not being overridden for that series.
         */
        private ArrayList seriesFillColors = new ArrayList();

        /**
         * The list of border color overrides, in the event they are
         * specified for various data series. Null indicates the color
         * is not being overridden for that series.
         */
        private ArrayList seriesBorderColors = new ArrayList();

        /**
         * The list of possible series extras. These are just pass-thrus at the
         * moment.
         */
        private ArrayList seriesExtras = new ArrayList();

        /**
         * The list of series line widths. Null indicates the width is not
         * being overridden for that series.
         */
        private ArrayList seriesLineWidths = new ArrayList();

        /**
         * Parses the bar chart data set into a cached object structure.
         *
         * @param graphDataSet The raw graph data.
         */
        public BarDataSet(GraphDataSet graphDataSet)
        {
            final int METAXCOL = 1;
            final int X = 0;
            final int Y = 1;
            // build categories, values and colors
            DataTableBuilder dataHelper = new DataTableBuilder();
            yAxisSide = graphDataSet.getGraphYAxSide();
            xAxisSide = graphDataSet.getGraphXAxSide();
            ColumnMeta[] columnMetaData = graphDataSet.getColumnMetaData();
            // Only a three-column layout supplies a category type. With any other column count
            // categoryType stays null, the point loop below never runs, no categories are collected,
            // and getCategoryType reports 2.
            ColumnMeta xColMeta = columnMetaData.length==3 ? columnMetaData[METAXCOL] : null;
            if (xColMeta != null)
                categoryType = xColMeta.getType();

            for (Iterator serIt = graphDataSet.getSeries(); serIt.hasNext(); )
            {
                ChartSeriesSource chartSeries = (ChartSeriesSource)serIt.next();
                String serTitle = chartSeries.getSubtitle();
                seriesNames.add(serTitle);
                seriesVisible.add(chartSeries.isEnabled());
                // Colors are parsed as hexadecimal. For example, "FF8000" becomes 16744448. Text
                // that is not hexadecimal throws NumberFormatException.
                Integer serFillColor = (chartSeries.getNote() != null) ?
                    new Integer(Integer.parseInt(chartSeries.getNote(), 16)) : null;
                seriesFillColors.add(serFillColor);
                Integer serBorderColor = (chartSeries.getFormat() != null) ?
                    new Integer(Integer.parseInt(chartSeries.getFormat(), 16)) : null;
                seriesBorderColors.add(serBorderColor);
                seriesExtras.add(chartSeries.getLocale());
                // The line width has three cases. An explicit weight is converted from EMU to
                // twips. No weight on a series that has a line gives null, which means no
                // override. A series with no line gets width 0.
                if (chartSeries.getStyle() != null)
                {
                    int serLnWtEmu = Integer.parseInt(chartSeries.getStyle());
                    seriesLineWidths.add(new Integer(Units.emuToTwips((float)serLnWtEmu)));
                }
                else if (chartSeries.isVisible())
                {
                    seriesLineWidths.add(null);
                }
                else
                {
                    seriesLineWidths.add(new Integer(0));
                }
                net.evsavo.chart.DataSeries[] plotPointArray = chartSeries.getPlotPoints();
                // categoryType is part of the loop condition, so a data set without a category type
                // records series attributes but no points.
                for (int ptInd = 0; categoryType!=null && ptInd<plotPointArray.length; ptInd++)
                {
                    net.evsavo.chart.DataSeries plotPoint = plotPointArray[ptInd];
                    Double yVal = null;
                    try
                    {
                        // A null Y stays null. A non-numeric Y is turned into an unchecked
                        // exception that aborts building the data set.
                        if (plotPoint.getValueAt(Y) != null)
                            yVal = plotPoint.getDoubleAt(Y);
                    }
                    catch(IllegalOperationException ex)
                    {
                        throw new RuntimeException("Unexpected non-double y-value.", ex);
                    }
                    // The point is added even when its Y value is null, so its category still
                    // exists in every series and holds a null value there.
                    dataHelper.addPoint(serTitle, plotPoint.getValueAt(X), yVal, plotPoint.getFirstIndex(), plotPoint.getMinimum(), plotPoint.getMaximum());
                    if (yVal != null)
                    {
                        // The range includes the error bars, and a missing error counts as 0. For
                        // example, y 10 with down 2 and up 3 widens the range to cover 8 through
                        // 13.
                        double errLow = yVal - (plotPoint.getMaximum()==null ? 0 : plotPoint.getMaximum().doubleValue());
                        double errHigh = yVal + (plotPoint.getMinimum()==null ? 0 : plotPoint.getMinimum().doubleValue());
                        if (minValue==null || errLow<minValue)
                            minValue = errLow;
                        if (maxValue==null || errHigh>maxValue)
                            maxValue = errHigh;
                    }

                }
            }
            // build() must run before the getters below, because it fills in missing categories,
            // may reorder date categories, and creates the value, error and sum arrays.
            dataHelper.build();
            categories = dataHelper.getCategories();
            seriesValues = dataHelper.getValueMatrix();
            errorUps = dataHelper.getErrorUps();
            errorDowns = dataHelper.getErrorDowns();
            // This local array shadows the field. Its index i matches categories after build(), so
            // each sum is stored under its own category object.
            Double[] stackSums = dataHelper.getStackSums();
            for(int i=0; i<categories.size(); i++)
            {
                this.stackSums.put(categories.get(i), stackSums[i]);
            }
        }

        /**
         * Finds the number of series, if every named series has values.
         *
         * @return The number of series, or 0 if the names and values don't match.
         */
        @Override
        public int getPointCount()
        {
            // Counts series, not points, and gives 0 when the two lists differ. For example, two
            // series with the same title share one value array in DataTableBuilder, so 2 names
            // against 1 array gives 0. A data set whose points were never read also gives 0.
            if (seriesNames.size()==seriesValues.size())
                return seriesNames.size();
            else
                return 0;
        }

        /**
         * Gets which side of a chart the Y axis is on.
         *
         * @return Which side the Y axis is on.
         */
        public String getYAxisSide()
        {
            return yAxisSide;
        }

        /**
         * Gets which side of a chart the X axis is on.
         *
         * @return Which side the X axis is on.
         */
        public String getXAxisSide()
        {
            return xAxisSide;
        }

        @Override
        public String getSeriesName(int i) {
            // An empty name list gives null. A non-empty list with an index out of range still
            // throws IndexOutOfBoundsException.
            if (seriesNames.size()<1) {
                return null;
            }
            return (String) seriesNames.get(i);
        }

        /**
         * Retrieves the minimum Y value of all of the points in the bar chart
         * series data set. A missing value defaults to 0.
         *
         * @return The minimum Y value anywhere on the chart.
         */
        public double getMinValue()
        {
            // 0 is returned when no point with a non-null Y was read.
            return minValue==null ? 0 : minValue.doubleValue();
        }

        /**
         * Retrieves the maximum Y value of all of the points in the bar chart
         * series data set. A missing value defaults to 0.
         *
         * @return The maximum Y value anywhere on the chart.
         */
        public double getMaxValue()
        {
            return maxValue==null ? 0 : maxValue.doubleValue();
        }

        /**
         * Retrieves the category type of the data values. A null categoryType
         * defaults to 2.
         *
         * @return The categoryType of the data set.
         */
        public int getCategoryType()
        {
            // A missing category type falls back to 2, which hasDateCategories does not count as dates.
            return (categoryType==null) ? 2 : categoryType.intValue();
        }

        /**
         * Identifies a series with date categories, which is one of category type 3.
         *
         * @return If the series has date categories or not.
         */
        @Override
        public boolean hasDateCategories()
        {
            // Only type 3 holds dates. This value feeds DataSeriesList.hasAnyDateCategories once the set is
            // added.
            return getCategoryType() == 3;
        }

        /**
         * Retrieves the list of stored categories.
         *
         * @return The list of categories.
         */
        public ArrayList getCategories()
        {
            return categories;
        }

        /**
         * Retrieves the map of stacked sums by category. They represent the sum
         * of all Y values in the data series for the particular category.
         *
         * @return The map, which is NOT null.
         */
        public HashMap getStackSums()
        {
            return stackSums;
        }

        /**
         * Retrieves the list of series values. Each element is an array of
         * {@link ColoredValue}s; callers interested only in the values can
         * use {@link #getSeriesArray}.
         *
         * @return The list of series values.
         */
        public ArrayList getSeriesValues()
        {
            return seriesValues;
        }

        /**
         * Retrieves the values of one of the series of this data set. Missing
         * values are replaced by 1.7E308.
         *
         * @param serInd The index of the series to retrieve. If it is out of
         *      bounds, an exception is thrown.
         * @return The series values in category order.
         */
        public double[] getSeriesArray(int serInd)
        {
            ColoredValue[] valsWC = (ColoredValue[])seriesValues.get(serInd);
            Double[] values = new Double[valsWC.length];
            for(int i=0; i<valsWC.length; i++)
                values[i] = valsWC[i].value;
            // Nulls are replaced before unboxing so missing values don't cause a
            // NullPointerException. The result has one entry per category.
            ChartUnits.fillNulls(1.7E308, values);
            return ChartUnits.unboxAll(values);
        }

        /**
         * Retrieves the bar chart series names.
         *
         * @return The bar chart series names.
         */
        public ArrayList getSeriesNames()
        {
            return seriesNames;
        }

        /**
         * Retrieves the list of series color overrides, the colors may be NULLS.
         *
         * @return The series color overrides.
         */
        public ArrayList getSeriesFillColors()
        {
            return seriesFillColors;
        }

        /**
         * Retrieves the list of series border color overrides, the colors may be NULLS.
         *
         * @return The series border color overrides.
         */
        public ArrayList getSeriesBorderColors()
        {
            return seriesBorderColors;
        }

        /**
         * Retrieves the list of series extra info.
         *
         * @return The series extras.
         */
        public ArrayList getSeriesExtras()
        {
            return seriesExtras;
        }

        /**
         * Retrieves the list of series line widths, which may be NULLS.
         *
         * @return The series line widths.
         */
        public ArrayList getSeriesLineWidths()
        {
            return seriesLineWidths;
        }

        /**
         * Identifies whether or not up/down errors exist.
         *
         * @return If the error lists are present.
         */
        public boolean hasErrorBars()
        {
            // build() assigns both lists together, but both are checked here.
            return errorUps!=null && errorDowns!=null;
        }

        /**
         * Retrieves the error up bar values.
         *
         * @return The error up bar series values.
         */
        public Double[] getErrorUps()
        {
            // Callers should check hasErrorBars() first, because errorUps is null when no series
            // supplied error values.
            return (Double[])errorUps.toArray(new Double[errorUps.size()]);
        }

        /**
         * Retrieves the error down bar values.
         *
         * @return The error down bar series values.
         */
        public Double[] getErrorDowns()
        {
            return (Double[])errorDowns.toArray(new Double[errorDowns.size()]);
        }

        /**
         * Retrieves the current visibility status for the specified series,
         * by index. The series index is 0-based.
         *
         * @param ser The index of the series to be checked for visibility.
         * @return Whether or not the series is visible.
         */
        public boolean isSeriesVisible(int ser)
        {
            return ((Boolean)seriesVisible.get(ser)).booleanValue();
        }
    }

    /**
     * This class determines the axis ranges of the bar data sets per axis side,
     * including the ranges of the stacked sums per category.
     */
    public static class AxisRangeCalculator extends DataSeriesList
    {
        /** The cached min/max values per axis side. */
        private Double minLeft, maxLeft, minRight, maxRight;

        /** The categories. */
        private ArrayList leftCategories, rightCategories;

        /** The maps of stack sums depending on the axis they're plotted to. */
        private HashMap leftStackSums = new HashMap(), rightStackSums = new HashMap();

        /** The stacked min/max values per axis side. */
        private Double minStackLeft, maxStackLeft, minStackRight, maxStackRight;

        /** The available sides, used in parallel way by several arrays in this class. */
        private static String[] SIDES = {"left","right"};

        /**
         * Field initializers run in declaration order, so this array holds the same two map
         * objects as leftStackSums and rightStackSums. Writes through stackSumsBySide are visible
         * through those fields.
         */
        private HashMap[] stackSumsBySide = {leftStackSums, rightStackSums};
        private ArrayList[] categoriesBySide;

        /**
         * Retrieves the maximum value of all of the series on the given axis side.
         *
         * @param axisSide "left" for the left axis, otherwise the right one.
         *
         * @return The greatest of the maximum values of the series.
         */
        public double getMaxValue(String axisSide)
        {
            // The Double field is unboxed, so a side with no data set that has categories throws
            // NullPointerException.
            computeRanges();
            if ("left".equals(axisSide))
                return maxLeft;
            else
                return maxRight;
        }

        /**
         * Retrieves the minimum value of all of the series on the given axis side.
         *
         * @param axisSide "left" for the left axis, otherwise the right one.
         *
         * @return The least of the minimum values of the series.
         */
        public double getMinValue(String axisSide)
        {
            computeRanges();
            if ("left".equals(axisSide))
                return minLeft;
            else
                return minRight;
        }

        /**
         * Collects the categories of all data sets per axis side and adds up
         * their stack sums.
         */
        private void buildStackedCategories()
        {
            // leftCategories doubles as the built marker, so the merge runs once. Series added to
            // the list after the first range query are not merged.
            if (leftCategories==null)
            {
                leftCategories = new ArrayList();
                rightCategories = new ArrayList();
                categoriesBySide = new ArrayList[] {leftCategories, rightCategories};
                // A data set whose Y axis side is neither "left" nor "right" is left out of both
                // merges.
                for(int sidei=0; sidei < SIDES.length; sidei++)
                {
                    for(int dsi=0; dsi<series.size(); dsi++) 
                    {
                        BarDataSet dataset = (BarDataSet) series.get(dsi);
                        if (SIDES[sidei].equals(dataset.getYAxisSide()))
                        {
                            ArrayList newCategories = dataset.getCategories();
                            for(Iterator newCatIt = newCategories.iterator(); newCatIt.hasNext();)
                            {
                                Object newCat = newCatIt.next();
                                boolean containsX = false;
                                // The search is a linear equals() scan rather than a map lookup,
                                // which keeps the categories of each side in first-seen order
                                // across data sets.
                                for(int catInd=0; catInd<categoriesBySide[sidei].size(); catInd++)
                                {
                                    Object temp = categoriesBySide[sidei].get(catInd);
                                    if (temp!=null && temp.equals(newCat)) 
                                    {
                                        containsX = true;
                                        if (stackSumsBySide[sidei].get(newCat)==null && newCat instanceof java.sql.Timestamp)
                                        {
                                            long milliseconds = ((java.sql.Timestamp)newCat).getTime();
                                            newCat=new java.util.Date(milliseconds);
                                        }
                                        // A category shared by several data sets on the same side
                                        // adds their sums together. For example, 5 from one set
                                        // and 7 from another store 12.
                                        double oldSum = ((Double) stackSumsBySide[sidei].get(newCat)).doubleValue();
                                        double addStackVal = ((Double)dataset.getStackSums().get(newCat)).doubleValue();
                                        stackSumsBySide[sidei].put(newCat, addStackVal+oldSum);
                                        break;
                                    }
                                }                                
                                // The first data set to bring a category supplies its starting
                                // sum, and later sets on the same side add to it.
                                if(!containsX)
                                {
                                    categoriesBySide[sidei].add(newCat);
                                    stackSumsBySide[sidei].put(newCat,dataset.getStackSums().get(newCat));
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Computes the min/max values and the stacked min/max values for
         * each axis side (left and right).
         */
        private void computeRanges()
        {
            buildStackedCategories();
            
            // The block runs again on every call while minLeft is still null, for example when no
            // left-side data set has categories.
            if (minLeft==null)
            {                
                Double [] minValSide = new Double[2];
                Double [] maxValSide = new Double[2];
                for(int sidei=0; sidei < SIDES.length; sidei++)
                {
                    for(int dsi=0; dsi<series.size(); dsi++) 
                    {
                        BarDataSet ds = (BarDataSet)series.get(dsi);
                        // Data sets with no categories are skipped, so the 0 that their
                        // getMinValue and getMaxValue return for missing data does not stretch the
                        // range to 0.
                        if (SIDES[sidei].equals(ds.getYAxisSide()) && ds.getCategories().size()>0)
                        {
                            if (minValSide[sidei]==null || ds.getMinValue()<minValSide[sidei])
                                minValSide[sidei] = ds.getMinValue();
                            if (maxValSide[sidei]==null || ds.getMaxValue()>maxValSide[sidei])
                                maxValSide[sidei] = ds.getMaxValue();
                        }
                    }
                }
                minLeft = minValSide[0];
                minRight = minValSide[1];
                maxLeft = maxValSide[0];
                maxRight = maxValSide[1];

                // Category range: building stacked totals based on category values and stackSums by category value.
                Double [] minValStackSide = new Double[2];
                Double [] maxValStackSide = new Double[2];
                for(int sidei=0; sidei < SIDES.length; sidei++)
                {
                    for(Iterator catIt = categoriesBySide[sidei].iterator(); catIt.hasNext(); )
                    {
                        // The range covers the merged stack sums of each side. For example, sums
                        // of 12 and -3 give a minimum of -3 and a maximum of 12.
                        double catStackSum = ((Double) stackSumsBySide[sidei].get(catIt.next())).doubleValue();
                        if (minValStackSide[sidei]==null || catStackSum<minValStackSide[sidei])
                            minValStackSide[sidei] = Double.valueOf(catStackSum);
                        if (maxValStackSide[sidei]==null || catStackSum>maxValStackSide[sidei])
                            maxValStackSide[sidei] = Double.valueOf(catStackSum);
                    }
                }
                minStackLeft = minValStackSide[0];
                minStackRight = minValStackSide[1];
                maxStackLeft = maxValStackSide[0];
                maxStackRight = maxValStackSide[1];
            }
        }

        /**
         * Retrieves the minimum stacked sum of the categories on the given axis side.
         *
         * @param axisSide "left" for the left axis, otherwise the right one.
         *
         * @return The least of the stacked sums of the categories on the axis.
         */
        public double getMinStackedValue(String axisSide)
        {
            computeRanges();
            if ("left".equals(axisSide))
                return minStackLeft;
            else
                return minStackRight;
        }

        /**
         * Retrieves the maximum stacked sum of the categories on the given axis side.
         *
         * @param axisSide "left" for the left axis, otherwise the right one.
         *
         * @return The greatest of the stacked sums of the categories on the axis.
         */
        public double getMaxStackedValue(String axisSide)
        {
            computeRanges();
            if ("left".equals(axisSide))
                return maxStackLeft;
            else
                return maxStackRight;
        }

    }


    /**
     * This class holds the data of a scatter chart data set.
     */
    public static class ScatterDataSet extends DataSeries
    {
        /**
         * A status flag which is set true if the data has a valid number of
         * data columns for plotting.
         */
        private boolean valid = false;

        /**
         * The minimum X axis value of the series.
         */
        private Double xMin = null;

        /**
         * The maximum X axis value of the series.
         */
        private Double xMax = null;

        /**
         * The minimum Y axis value of the series.
         */
        private Double yMin = null;

        /**
         * The maximum Y axis value of the series.
         */
        private Double yMax = null;

        /**
         * The list of the X-axis values for the series, each a {@code double[]}.
         */
        private ArrayList xValues = new ArrayList();

        /**
         * The list of the Y-axis values for the series, each a {@code double[]}.
         */
        private ArrayList yValues = new ArrayList();

        /**
         * The side of the Y axis on which the data is to be plotted.
         */
        private String yAxisSide;

        /**
         * The list of possible bubble sizes, which will be null unless the data
         * set has four columns.
         */
        private ArrayList bubbleSizes = null;

        /**
         * The list of names of the scatter chart data series.
         */
        private ArrayList seriesNames = new ArrayList();

        /**
         * The list of series flags.
         */
        private ArrayList seriesFlags = new ArrayList();

        /**
         * The list of line widths. The elements will be Integers or null.
         */
        private ArrayList lineWidths = new ArrayList();

        /**
         * The series options, true where the option is "1", null if not set.
         */
        private ArrayList<Boolean> seriesOptions = new ArrayList();

        /**
         * The list of fill color overrides, in the event they are
         * specified for various data series. Null indicates the color
         * is not being overridden for that series.
         */
        private ArrayList seriesFillColors = new ArrayList();

        /**
         * The list of border color overrides, in the event they are
         * specified for various data series. Null indicates the color
         * is not being overridden for that series.
         */
        private ArrayList seriesBorderColors = new ArrayList();

        /**
         * The list of tags stored on this series.
         */
        private ArrayList seriesTags = new ArrayList();

        /**
         * The list of flags indicating whether or not the series are included.
         */
        private ArrayList seriesIncluded = new ArrayList();

        /**
         * Constructs a scatter chart data set from a {@code GraphDataSet}.
         *
         * @param graphDataSet The data set to use as a source.
         */
        public ScatterDataSet(GraphDataSet graphDataSet)
        {
            final int X =  0, Y = 1, Z = 2;
            yAxisSide = graphDataSet.getGraphYAxSide();
            ColumnMeta[] metaData = graphDataSet.getColumnMetaData();
            // A set with 3 or 4 metadata columns is valid. An invalid set still records all series
            // attributes and zero-filled arrays, but no point values, and ScatterRangeCalculator
            // skips it.
            valid = (metaData.length == 3 || metaData.length == 4);
            // Bubble sizes depend on the data column count, which is checked apart from the
            // metadata length used for validity.
            if (bubbleSizes==null && graphDataSet.getNumColumns()==4)
                bubbleSizes = new ArrayList();
            for (Iterator serIt = graphDataSet.getSeries(); serIt.hasNext(); )
            {
                ChartSeriesSource chartSeries = (ChartSeriesSource)serIt.next();
                seriesNames.add(chartSeries.getSubtitle());
                Integer serColor = (chartSeries.getNote() != null) ?
                    new Integer(Integer.parseInt(chartSeries.getNote(), 16)) : null;
                seriesFillColors.add(serColor);
                // seriesFlags records whether each series has a line.
                seriesFlags.add(chartSeries.isVisible());
                Integer serBorderColor = (chartSeries.getFormat() != null) ?
                    new Integer(Integer.parseInt(chartSeries.getFormat(), 16)) : null;
                seriesBorderColors.add(serBorderColor);
                seriesIncluded.add(chartSeries.isEnabled());
                seriesTags.add(chartSeries.getImageData());
                if (chartSeries.getStyle() != null)
                {
                    int serLnWtEmu = Integer.parseInt(chartSeries.getStyle());
                    lineWidths.add(new Integer(Units.emuToTwips((float)serLnWtEmu)));
                }
                else
                    lineWidths.add(null);
                // Only the exact text "1" gives true. Any other text gives false, and null stays
                // null to mean "not set".
                if (chartSeries.getSource() != null)
                    seriesOptions.add("1".equals(chartSeries.getSource()));
                else
                    seriesOptions.add(null);
                net.evsavo.chart.DataSeries[] plotPointArray = chartSeries.getPlotPoints();
                double[] xVals = new double[plotPointArray.length];
                double[] yVals = new double[plotPointArray.length];
                // This per-series array shadows the list field. It stays null unless the data set
                // has a bubble column.
                double[] bubbleSizes = null;
                if (this.bubbleSizes != null)
                    bubbleSizes = new double[plotPointArray.length];
                // The flag is reset for every series, so the warning is logged at most once per
                // series, not once per data set.
                boolean isWarnedOnce = false;
                for (int ptInd = 0; valid && ptInd<plotPointArray.length; ptInd++)
                {
                    net.evsavo.chart.DataSeries plotPoint = plotPointArray[ptInd];
                    // A point missing X or Y stays 0 in both arrays and leaves the min/max values
                    // unchanged.
                    if (plotPoint.getValueAt(X)!=null && plotPoint.getValueAt(Y)!=null)
                    {
                        try
                        {
                            xVals[ptInd] = plotPoint.getDoubleAt(X);
                            yVals[ptInd] = plotPoint.getDoubleAt(Y);
                            if (bubbleSizes != null)
                                bubbleSizes[ptInd] = plotPoint.getDoubleAt(Z);
                        }
                        catch(IllegalOperationException ex)
                        {
                            throw new RuntimeException("Unexpected non-double scatter value.", ex);
                        }
                        if (xMin==null || xVals[ptInd]<xMin)
                            xMin = xVals[ptInd];
                        if (xMax==null || xVals[ptInd]>xMax)
                            xMax = xVals[ptInd];
                        if (yMin==null || yVals[ptInd]<yMin)
                            yMin = yVals[ptInd];
                        if (yMax==null || yVals[ptInd]>yMax)
                            yMax = yVals[ptInd];
                    }
                    else if (!isWarnedOnce)
                    {
                        StringBuffer buf = new StringBuffer();
                        buf.append("Encountered null coordinate value in a scatter chart data set. ");
                        buf.append("Full type: " + graphDataSet.getGraphFullType() + ". ");
                        buf.append("Axis side: " + graphDataSet.getGraphYAxSide());
                        log.warn(buf.toString());
                        isWarnedOnce = true;
                    }
                }
                // The arrays are added even for invalid sets, so list indexes stay aligned with
                // seriesNames.
                xValues.add(xVals);
                yValues.add(yVals);
                if (this.bubbleSizes != null)
                    this.bubbleSizes.add(bubbleSizes);
            }
        }

        /**
         * Identifies whether or not the data has a valid number of columns
         * for plotting.
         *
         * @return If the data is valid.
         */
        public boolean isValid()
        {
            return valid;
        }

        /**
         * Retrieves the number of series in this data set.
         *
         * @return The number of series names.
         */
        @Override
        public int getPointCount()
        {
            return seriesNames.size();
        }

        /**
         * Gets which side of a chart the Y axis is on.
         *
         * @return Which side the Y axis is on.
         */
        public String getYAxisSide()
        {
            return yAxisSide;
        }

        /**
         * Retrieves the name of the series at the specified index.
         *
         * @param i The series index.
         * @return The series name, or null if there are no series names.
         */
        @Override
        public String getSeriesName(int i) {
            if (seriesNames.size()<1) {
                return null;
            }
            return (String) seriesNames.get(i);
        }

        /**
         * Retrieves the X axis values of all series as <code>double[]</code>
         * arrays. Null coordinates are left as 0s.
         *
         * @return The scatter X axis values.
         */
        public ArrayList getXValues()
        {
            return xValues;
        }

        /**
         * Retrieves the Y axis values of all series as <code>double[]</code>
         * arrays. Null coordinates are left as 0s.
         *
         * @return The scatter Y axis values.
         */
        public ArrayList getYValues()
        {
            return yValues;
        }

        /**
         * Retrieves the list of possible bubble sizes, which is null if the
         * data set has no bubble column.
         *
         * @return The lists of bubble sizes.
         */
        public ArrayList getBubbleSizes()
        {
            return bubbleSizes;
        }

        /**
         * Retrieves the list of series names.
         *
         * @return The series names.
         */
        public ArrayList getSeriesNames()
        {
            return seriesNames;
        }

        /**
         * Retrieves the list of series flags.
         *
         * @return The series flags.
         */
        public ArrayList getSeriesFlags()
        {
            return seriesFlags;
        }

        /**
         * Retrieves the list of series line widths, in twips. If no line
         * width has been set, the corresponding list element will be null.
         *
         * @return The series line widths.
         */
        public ArrayList getLineWidths()
        {
            return lineWidths;
        }

        /**
         * Retrieves the list of series options.
         *
         * @return The list of series options, with null where none is set.
         */
        public ArrayList<Boolean> getSeriesOptions()
        {
            return seriesOptions;
        }

        /**
         * Retrieves the list of series color overrides, the colors may be NULLS.
         *
         * @return The series color overrides.
         */
        public ArrayList getSeriesFillColors()
        {
            return seriesFillColors;
        }

        /**
         * Retrieves the list of series border color overrides, the colors may be NULLS.
         *
         * @return The series border color overrides.
         */
        public ArrayList getSeriesBorderColors()
        {
            return seriesBorderColors;
        }

        /**
         * Retrieves the current inclusion status for the specified series,
         * by index. The series index is 0-based.
         *
         * @param ser The index of the series to be checked for inclusion.
         * @return Whether or not the series is included.
         */
        public boolean isSeriesIncluded(int ser)
        {
            return ((Boolean)seriesIncluded.get(ser)).booleanValue();
        }

        /**
         * Checks whether a tag has been set for the specified series.
         *
         * @param serInd The series index to query for a tag.
         * @return If there is a tag for the series.
         */
        public boolean hasSeriesTag(int serInd)
        {
            // This is bounds-checked, unlike the other per-index accessors, so an index out of
            // range gives false.
            return (seriesTags.size()>serInd && seriesTags.get(serInd)!=null);
        }

        /**
         * Retrieves the list of series tags.
         *
         * @return The list of tags.
         */
        public ArrayList getSeriesTags()
        {
            return seriesTags;
        }

        /**
         * Retrieves the minimum X value of all of the data points.
         *
         * @return The minimum X value anywhere on the chart.
         */
        public double getXMin()
        {
            // Unboxing throws NullPointerException when no point had both coordinates.
            return xMin;
        }

        /**
         * Retrieves the maximum X value of all of the data points.
         *
         * @return The maximum X value anywhere on the chart.
         */
        public double getXMax()
        {
            return xMax;
        }

        /**
         * Retrieves the minimum Y value of all of the data points.
         *
         * @return The minimum Y value anywhere on the chart.
         */
        public double getYMin()
        {
            return yMin;
        }

        /**
         * Retrieves the maximum Y value of all of the data points.
         *
         * @return The maximum Y value anywhere on the chart.
         */
        public double getYMax()
        {
            return yMax;
        }

        /**
         * Scatter data sets never have date categories.
         *
         * @return Always false.
         */
        @Override
        public boolean hasDateCategories()
        {
            return false;
        }

    } 



    /**
     * Computes the axis ranges of the valid scatter data sets.
     */
    public static class ScatterRangeCalculator extends DataSeriesList
    {
        /**
         * The global minimum X value of all data values in all of the series.
         */
        private Double xMin;

        /**
         * The global maximum X value of all data values in all of the series.
         */
        private Double xMax;

        /**
         * The global minimum Y value of all series plotted to the left axis.
         */
        private Double yMinLeft;

        /**
         * The global minimum Y value of all series plotted to the right axis.
         */
        private Double yMinRight;

        /**
         * The global maximum Y value of all series plotted to the left axis.
         */
        private Double yMaxLeft;

        /**
         * The global maximum Y value of all series plotted to the right axis.
         */
        private Double yMaxRight;

        /**
         * Retrieves the global X axis minimum value.
         *
         * @return The global X minimum of all series values.
         */
        public double getXMin()
        {
            // Unboxing throws NullPointerException when no valid data set with a complete point
            // has been added.
            computeRanges();
            return xMin.doubleValue();
        }

        /**
         * Retrieves the global X axis maximum value.
         *
         * @return The global X maximum of all series values.
         */
        public double getXMax()
        {
            computeRanges();
            return xMax.doubleValue();
        }

        /**
         * Retrieves the global Y axis minimum value for the specified side.
         *
         * @return The global minimum for the specified axis of all series values.
         */
        public double getYMin(String axisSide)
        {
            computeRanges();
            if ("left".equals(axisSide))
                return yMinLeft.doubleValue();
            else
                return yMinRight.doubleValue();
        }

        /**
         * Retrieves the global Y axis maximum value for the specified side.
         *
         * @return The global maximum for the specified axis of all series values.
         */
        public double getYMax(String axisSide)
        {
            computeRanges();
            if ("left".equals(axisSide))
                return yMaxLeft.doubleValue();
            else
                return yMaxRight.doubleValue();
        }

        /**
         * Computes the global X min/max and the Y min/max per axis side from
         * the valid data sets.
         */
        private void computeRanges()
        {
            boolean isOnlyOneNull = (yMinLeft==null || yMaxLeft==null) && (yMinLeft!=null || yMaxLeft!=null);
            isOnlyOneNull = isOnlyOneNull && (yMinRight==null || yMaxRight==null) && (yMinRight!=null || yMaxRight!=null);
            isOnlyOneNull = isOnlyOneNull && (xMin==null || xMax==null) && (xMin!=null || xMax!=null);
            if (isOnlyOneNull)
                throw new RuntimeException("Internal error: only one of max or min was set.");
            String[] sides = {"left", "right"};
            // The block runs again while yMinLeft is null, for example when all data is on the
            // right side. Running it again gives the same result, because each comparison only
            // moves toward the same extremes.
            if (yMinLeft==null)
            {
                for(int i=0; i<series.size(); i++)
                {
                    ScatterDataSet ds = (ScatterDataSet)series.get(i);
                    // Only data sets with 3 or 4 metadata columns and at least one point with both
                    // coordinates contribute to the ranges.
                    if (ds.valid && ds.xMin != null)
                    {
                        if (xMin==null || ds.getXMin()<xMin)
                            xMin = ds.getXMin();
                        if (xMax==null || ds.getXMax()>xMax)
                            xMax = ds.getXMax();
                        // Any side other than "left" counts as the right axis here, while the bar
                        // calculator ignores such sides.
                        if ("left".equals(ds.getYAxisSide()))
                        {
                            if (yMinLeft==null || ds.getYMin()<yMinLeft)
                                yMinLeft = ds.getYMin();
                            if (yMaxLeft==null || ds.getYMax()>yMaxLeft)
                                yMaxLeft = ds.getYMax();
                        }
                        else
                        {
                            if (yMinRight==null || ds.getYMin()<yMinRight)
                                yMinRight = ds.getYMin();
                            if (yMaxRight==null || ds.getYMax()>yMaxRight)
                                yMaxRight = ds.getYMax();
                                
                        }
                    }
                }
            }
        }
    }

    /** 
     * This class stores the values of all series for one category.
     */
    private static class CategoryValues
    {
        /**
         * values, colors, errorUps and errorDowns are parallel lists indexed by series, and each
         * series appends exactly one entry.
         */
        private Object category;

        private ArrayList values = new ArrayList();
        private ArrayList colors = new ArrayList();

        /** The error bars values for the up error. */
        private ArrayList errorUps = new ArrayList();

        /** The error bars values for the down error. */
        private ArrayList errorDowns = new ArrayList();

        /**
         * Basic constructor, identifies a single category.
         *
         * @param cat The category.
         */
        public CategoryValues(Object cat)
        {
            category = cat;
        }

        /**
         * Basic accessor.
         *
         * @return The category.
         */
        public Object getCategory()
        {
            return(category);
        }

        /**
         * Adds Double and color values to parallel array lists. The element in the value
         * lists are the companions to those in the color list, in order of series.
         *
         * @param val The value to add.
         * @param color The color to add. If not present then NULL.
         * @param errUp The possible error up values for the data series. If not present then NULL.
         * @param errDown The possible error down values for the data series. If not present then NULL.
         */
        public void addValues(Double val, Integer color, Double errUp, Double errDown) 
        {
            // All four lists are appended together so they keep the same length.
            values.add(val);
            colors.add(color);
            errorUps.add(errUp);
            errorDowns.add(errDown);
        }

        /**
         * Gets a value at the same index as the series to which it belongs.
         *
         * @param i The series of the value to get.
         * @return The value of the category in the series.
         */
        public Double getValue(int i)
        {
            return (Double) values.get(i);
        }

       /**
         * Gets the color to be used at the same index as the series.
         *
         * @param i The series index.
         * @return The color, which may be NULL.
         */
        public Integer getColor(int i)
        {
            return (Integer) colors.get(i);
        }

        /**
         * Gets an error bar value (up) at the same index as the series to which it belongs.
         *
         * @param i The series of the error bar value to get.
         * @return The error bar value (up) of the category in the series.
         */
         public Double getErrorUp(int i)
         {
             return (Double) errorUps.get(i);
         }

        /**
         * Gets an error bar value (down) at the same index as the series to which it belongs.
         *
         * @param i The series of the error bar value to get.
         * @return The error bar value (down) of the category in the series.
         */
        public Double getErrorDown(int i)
        {
             return (Double) errorDowns.get(i);
        }
            
    }

    /**
     * This comparator is used to sort category values. It sorts Strings,
     * Numbers and Dates.
     */
    private static class CategoryComparator implements Comparator
    {

        /**
         * Compares two objects for order.
         *
         * @param cvs1 the first object to compare.
         * @param cvs2 the second object to compare.
         * @return a negative integer, zero, or a positive integer as the first
         * argument is less than, equal to, or greater than the second.
         * @throws ClassCastException if the arguments' types prevent them from
         * being compared by this Comparator.
         */
        @Override
        public int compare(Object cvs1, Object cvs2)
        {
            if (cvs1 instanceof CategoryValues && cvs2 instanceof CategoryValues)
            {
                CategoryValues c1 = (CategoryValues)cvs1;
                CategoryValues c2 = (CategoryValues)cvs2;
                Object cat1 = c1.getCategory();
                Object cat2 = c2.getCategory();
                // The type of the first category decides the comparison, and the second is cast to
                // that type. Mixed category types throw ClassCastException.
                if (cat1 instanceof String)
                {
                    String s1 = (String)cat1;
                    String s2 = (String)cat2;
                    return s1.compareTo(s2);
                }
                else if (cat1 instanceof Number)
                {
                    // The sign of the difference is used instead of casting it to int, which would
                    // truncate. For example, 0.5 - 0.2 gives 0.3, and (int) 0.3 is 0.
                    double diff = ((Number)cat1).doubleValue() - ((Number)cat2).doubleValue();
                    if (diff < 0)
                        return -1;
                    else if (diff > 0)
                        return 1;
                    else
                        return 0;
                }
                else if (cat1 instanceof Date)
                {
                    Date d1 = (Date)cat1;
                    Date d2 = (Date)cat2;
                    return d1.compareTo(d2);
                }
                else
                {
                    // The null case is reported separately, because getClass() on a null category
                    // would throw NullPointerException.
                    if (cat1==null)
                        throw new RuntimeException("Category cannot be null.");
                    throw new RuntimeException("Invalid category data type: " + cat1.getClass() + ".");
                }
            }
            else
                throw new ClassCastException("Cannot compare CatValSet with non CatValSet object.");
        }
    }

    /**
     * A data structure that represents a single value on a chart, with its
     * color and error values.
     */
    private static class DataPoint
    {

        /**
         * The value of the data point.
         */
        public Double value;

        /**
         * The color for the data point or series.
         */
        public Integer color;

        /**
         * The error up value for the data point.
         */
        public Double errorUp;

        /**
         * The error down value for the data point.
         */
        public Double errorDown;

        /**
         * The constructor.
         * @param val The value.
         * @param color The color.
         * @param errUp The error up value.
         * @param errDown The error down value.
         */
        public DataPoint(Double val, Integer color, Double errUp, Double errDown)
        {
            this.value = val;
            this.color = color;
            this.errorUp = errUp;
            this.errorDown = errDown;
        }
    }

    /**
     * A data structure to model a Double value with a color associated
     * with it.  The color may be <code>null</code> if one is not used.
     */
    static class ColoredValue
    {
        /**
         * The value associated with the point.
         */
        public Double value;

        /**
         * The color that is associated with the point. A value of null
         * means use the default.
         */
        public Integer color;

        /**
         * The constructor.
         * @param val The value.
         * @param color The color.
         */
        public ColoredValue(Double val, Integer color)
        {
            this.value = val;
            this.color = color;
        }
    }

    /**
     * This class is used for constructing category indexed datasets out of a
     * succession of points. It is used for bar charts to convert
     * point oriented data to category (x-axis) oriented data.
     */
    private static class DataTableBuilder
    {
        /**
         * The data points, grouped by their series. Each element is a map of
         * categories to values.
         */
        private ArrayList seriesMaps = new ArrayList();

        /**
         *  This map holds the series indexes based on series names.
         */
        private HashMap seriesIndexes = new HashMap();

        /**
         * Stores the categories in the order they were first added.
         */
        private ArrayList categories = new ArrayList();

        /** This ArrayList holds the values on category level. */
        private ArrayList categoryValueSets = new ArrayList();

        /** The list of {@link ColoredValue} arrays, one per series. */
        private ArrayList valueMatrix;

        /** The list of error up values, or null if there are none. */
        private ArrayList errorUps;

        /** The list of error down values, or null if there are none. */
        private ArrayList errorDowns;

        /** The sum of the values in each category.  Only useful in stacked charts. */
        private Double[] stackSums;

        /**
         * Adds a particular point to the series indicated by the name passed in.
         * Categories are matched with equals().
         *
         * @param ser The series name to add this point to.
         * @param cat The category of the point.
         * @param val The value of the point. May be null.
         * @param color The explicit color override, if specified.
         * @param errUp The error up value. May be null.
         * @param errDown The error down value. May be null.
         */
        public void addPoint(String ser, Object cat, Double val, Integer color, Double errUp, Double errDown)
        {
            Integer serInd;
            HashMap series;
            // Series indexes are assigned in the order names first appear. Two series with the
            // same title share one map.
            if (!seriesIndexes.containsKey(ser))
            {
                serInd = Integer.valueOf(seriesMaps.size());
                seriesIndexes.put(ser, serInd);
                seriesMaps.add(new HashMap());
            }
            else
                serInd = (Integer)seriesIndexes.get(ser);
            series = (HashMap)seriesMaps.get(serInd.intValue());
            // A repeated category within one series replaces the earlier point.
            series.put(cat, new DataPoint(val, color, errUp, errDown));
            boolean hasCategory = false;
            
            for(int i=0; i<categories.size(); i++)
            {
                Object temp = categories.get(i);
                if (temp!=null && temp.equals(cat)) 
                {
                    hasCategory = true;
                    break;
                }
            }
            if(!hasCategory)
            {
                categories.add(cat);
            }
        }

        /**
         * Fills up the missing categories in each series with null.
         */
        private void fillMissingValues()
        {
            for(Iterator serIt = seriesMaps.iterator(); serIt.hasNext(); )
            {
                HashMap series = (HashMap)serIt.next();
                for(Iterator catIt = categories.iterator(); catIt.hasNext(); )
                {
                    Object cat = catIt.next();
                    // containsKey keeps existing points, and the added null entries make every
                    // series cover every category.
                    if (!series.containsKey(cat))
                        series.put(cat, null);
                }
            }
        }

        /**
         * Builds one {@link CategoryValues} per category holding the values of
         * every series.
         */
        private void buildCategoryValueSets()
        {
            // The list is cleared so that calling build() again does not duplicate category sets.
            categoryValueSets.clear();
            for (Iterator catIt = categories.iterator(); catIt.hasNext(); )
            {
                Object cat = catIt.next();
                CategoryValues catValSet = new CategoryValues(cat);
                for(int i=0; i<seriesMaps.size(); i++)
                {
                    HashMap series = (HashMap)seriesMaps.get(i);
                    DataPoint v = (DataPoint)series.get(cat);
                    if(v!=null)
                    {
                        catValSet.addValues(v.value, v.color, v.errorUp, v.errorDown);
                    } 
                    else 
                    {
                        catValSet.addValues(null, null, null, null);
                    }
                }                
                categoryValueSets.add(catValSet);
            }
        }

        /**
         * Sorts date categories and flattens the series data into one array of
         * values per series, in category order. Also sums the values of each
         * category and collects the error up and down values.
         */
        public void build()
        {
            // Missing values must be filled in and the category sets built before sorting, because
            // the sort moves whole category sets with all their series values.
            fillMissingValues();
            buildCategoryValueSets();
            // Only Date categories are sorted, and java.sql.Timestamp counts as a Date. String and
            // number categories keep the order in which they were first seen. The type of the
            // first category decides for the whole list.
            boolean isDateSort = categories.size()>0 && categories.get(0) instanceof Date;
            if(isDateSort)
            {
                Collections.sort(categoryValueSets, new CategoryComparator());
                // categories is rewritten from the sorted sets so its indexes line up with
                // valueMatrix, stackSums and the error arrays built below.
                for(int i=0; i<categories.size(); i++)
                {
                    CategoryValues catValSet = (CategoryValues)categoryValueSets.get(i);
                    categories.set(i, catValSet.getCategory());
                }
            }
            valueMatrix = new ArrayList();
            // Sums start at 0, so a category where every value is null has a sum of 0.
            stackSums = new Double[categories.size()];
            for (int i=0; i<stackSums.length; i++)
                stackSums[i] = Double.valueOf(0.0);
            for (int serInd = 0; serInd < seriesMaps.size(); serInd++)
            {
                ColoredValue[] values = new ColoredValue[categories.size()];
                Double[] arrErrUps = new Double[categories.size()];
                Double[] arrErrDowns = new Double[categories.size()];
                for (int valInd=0; valInd<categories.size(); valInd++)
                {
                    CategoryValues catValSet = (CategoryValues)categoryValueSets.get(valInd);
                    Double value = catValSet.getValue(serInd);
                    values[valInd] = new ColoredValue(value, catValSet.getColor(serInd));
                    arrErrUps[valInd] = catValSet.getErrorUp(serInd);
                    arrErrDowns[valInd] = catValSet.getErrorDown(serInd);
                    if (value != null)
                    {
                        Double oldSum = stackSums[valInd];
                        if (oldSum!=null)
                            stackSums[valInd] = Double.valueOf(oldSum.doubleValue() + value.doubleValue());
                    }
                }
                valueMatrix.add(values);
                // Index 0 exists because every series map was created by addPoint, which also
                // records a category. The error lists are rebuilt for each series whose first
                // category has both error values, so the lists kept are those of the last such
                // series.
                if(arrErrUps[0] != null && arrErrDowns[0] != null)
                {
                    errorUps = new ArrayList();
                    for(int i=0; i<arrErrUps.length; i++)
                    {
                        errorUps.add(arrErrUps[i]);
                    }
                    errorDowns = new ArrayList();
                    for(int i=0; i<arrErrDowns.length; i++)
                    {
                        errorDowns.add(arrErrDowns[i]);
                    }
                }
            }
        }

        /**
         * Accesses the value arrays of each series. Call {@link #build} first.
         *
         * @return The {@link ArrayList} of value arrays for each of the series.
         */
        public ArrayList getValueMatrix()
        {
            return valueMatrix;
        }

        /**
         * Accesses the list of error bar up values.
         * Call {@link #build} first.
         * @return The {@link ArrayList} of error bar up values, or null.
         */
        public ArrayList getErrorUps()
        {
            return errorUps;
        }

        /**
         * Accesses the list of error bar down values.
         * Call {@link #build} first.
         * @return The {@link ArrayList} of error bar down values, or null.
         */
        public ArrayList getErrorDowns()
        {
            return errorDowns;
        }

        /**
         * Accesses the list of categories. 
         *
         * @return The list of all categories.
         */
        public ArrayList getCategories()
        {
            return categories;
        }

        /**
         * Returns the sum of the values in each category.  Only useful in stacked charts.
         *
         * @return The array of sums of the values in each category.
         */
        public Double[] getStackSums()
        {
            return stackSums;
        }
    }

}
