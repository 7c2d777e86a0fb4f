/*
 * Holds the series and column descriptions for one graph of a chart tag, with its base type,
 * subtype and axis sides taken from the tag. The constructor sizes the columns from the tag's data
 * select attributes, records declared column types, then reads its first select through
 * processSelect; later selects for compatible graphs call processSelect again on the same object.
 * processSelect merges series with equal titles, closes the iterator and infers unset column types
 * from plot points. ChartDataSetImpl calls convertCategories and then, for date-based charts,
 * sortDates after all selects are read.
 */
package net.evsavo.chart.datasource.tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;

/***
 * 
 * @see net.evsavo.chart.chartml.ChartMLMetaData
 */
class GraphDataSetImpl implements IGraphDataSet {
    /**
     * Labels for columns 1 to 3; later columns are named data followed by their index.
     */
    static String[] axisLabels = new String[] { "X", "Y", "Z" };
    ChartTag chartTag;
    int graphIndex;
    /**
     * Series in first-seen order; processSelect merges any new series whose title matches one
     * here, so no two share a title and at most one is untitled.
     */
    List<IChartSeries> series = new ArrayList();
    /**
     * Column 0 is the series name; column n from 1 up describes plot point value index n minus 1.
     */
    ColumnMetaData[] columnMetaData;
    String dateRange;
    String baseType;
    String subtype;
    String yAxSide;
    String xAxSide;

    /**
     * Per column, whether its type is settled; columns whose tag type attribute is empty get a
     * type inferred from the data in processSelect.
     */
    private boolean[] typeKnown;

    public GraphDataSetImpl(ChartTag tag, DataSourceIterator itGraphSelect, int indexGraph,
    		DataSourceNode[] nodeStack, ArrayList nullSerNameImplList, HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
        this.chartTag = tag;
        this.graphIndex = indexGraph;
        String[] graphFullType = tag.chartFullType(indexGraph);
        this.baseType = graphFullType[0];
        this.subtype = graphFullType[1];
        this.yAxSide = tag.getAxisSide(indexGraph);
        this.xAxSide = tag.getXAxisSide(indexGraph);
        // Column count is the number of data select attributes plus one for the series column.
        this.columnMetaData = new ColumnMetaData[countColumns(tag, indexGraph)];
        this.typeKnown = new boolean[columnMetaData.length];
        this.columnMetaData[0] = new ColumnMetaData(2, "series");
        this.typeKnown[0] = true;
        for (int ind = 1; ind < columnMetaData.length; ind++) {
            String prop = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, ind - 1);
            prop = tag.getAttribute(prop);
            typeKnown[ind] = !StringUtils.isNullOrEmpty(prop);
            // Declared type number maps to 1, date to 3 and anything else to 2; column 0 is always
            // type 2.
            int xType =
                    prop.equals("number") ? 1 : (prop.equals("date") ? 3
                            : 2);
            // With three data selects the columns are named series, X, Y and Z; a fourth data
            // column would be named data 4.
            columnMetaData[ind] = new ColumnMetaData(xType, ind < 4 ? axisLabels[ind - 1] : "data " + ind);
        }
        // Only the first data column's date attribute is read for the graph's date range.
        String dateRangeAttr =
                BaseTag.indexProperty("graph{0}-data{1}-date", indexGraph, 0);
        if (tag.containsAttribute(dateRangeAttr))
            this.dateRange = tag.getAttribute(dateRangeAttr);
        processSelect(itGraphSelect, indexGraph, nodeStack, nullSerNameImplList, serNameImplMap, locale);
    }

    public void processSelect(DataSourceIterator itGraphSelect, int indexGraph, DataSourceNode[] nodeStack,
    		ArrayList nullSerNameImplList, HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
        // shouldSumRows is passed both to the select processor and to addPlotPoint when merging
        // into an existing series.
        boolean shouldSumRows = chartTag.isCategoryType(indexGraph);
        // Copies the caller's stack into an array one slot longer, leaving the last slot null; the
        // original stack is passed as well.
        DataSourceNode[] seriesNodeStack =
            new DataSourceNode[nodeStack.length + 1];
        System.arraycopy(nodeStack, 0, seriesNodeStack, 0, nodeStack.length);
        GraphSelectProcessor graphSelectProcessor =
            new GraphSelectProcessor(itGraphSelect, indexGraph, chartTag,
                seriesNodeStack, locale, nodeStack, nullSerNameImplList, serNameImplMap, this.columnMetaData.length, shouldSumRows);
        for (Iterator itNewSeries = graphSelectProcessor.iterator(); itNewSeries.hasNext();) {
            IChartSeries newSeries = (IChartSeries) itNewSeries.next();
            // A new series matches the first cached series with an equal title, or with no title
            // when both lack one.
            IChartSeries match = null;
            for (Iterator itCachedSeries = series.iterator(); itCachedSeries
                    .hasNext();) {
                IChartSeries cachedSeries = (IChartSeries) itCachedSeries.next();
                if (isSameSeries(newSeries, cachedSeries)) {
                    match = cachedSeries;
                    break;
                }
            }
            // An unmatched series is appended, so later series in the same select can merge into
            // it.
            if (match == null)
                this.series.add(newSeries);
            else {
            	if (newSeries.getPlotPoints().length > 0 &&
            			newSeries.getPlotPoints().length > 0) {
            		// The new series' points are added to the match, and the new series is removed
            		// from the shared untitled list or from its title's list in the shared map, so
            		// only the match remains there.
            		match.addPlotPoint(newSeries.getPlotPoints(), shouldSumRows); 
            		// so far we combine all series data so that no duplicate series ever exist
            		if (newSeries.getTitle() == null)
            			nullSerNameImplList.remove(newSeries);
            		else {
                		ArrayList serImplList = (ArrayList) serNameImplMap.get(newSeries.getTitle());
                		serImplList.remove(newSeries);
            		}
            	}
            }
        } 
        // A DataSourceException from closing the iterator is ignored.
        try {
            itGraphSelect.close();
        } catch (DataSourceException e) {
            // ignore
        }
        // Columns with no declared type take one from the points, reading value index column minus
        // one. The first point sets the type, a later differing type makes it 0, and type 2 or 0
        // ends the scan early; points of types 1, 1, 3 give 0, and with no points the type stays
        // -1.
        for (int index = 0; index < typeKnown.length; index++) {
            if (typeKnown[index])
                continue;
            typeKnown[index] = true;
            int type = -1;
            // Use data found in data series to guess type
            for (Iterator allSeries = series.iterator(); allSeries
                    .hasNext();) {
                IChartSeries series = (IChartSeries) allSeries.next();
                for (IChartPlotPoint ptOn : series.getPlotPoints()) {
                    int ptType = ptOn.getType(index - 1);
                    if (type == -1) {
                        type = ptType;
                        if (type == 2 || type == 0)
                            break;
                    } else if (type != ptType) {
                        type = 0;
                        break;
                    }
                }
                if (type == 2 | type == 0)
                    break;
            }
            this.columnMetaData[index].setType(type);
        }
    }

    /**
     * If the categories are text that all convert to the same native type (number or date), convert them.
     */
    void convertCategories(Locale locale) {
    	// Only category graphs convert; any other graph keeps its categories unchanged.
    	if (!chartTag.isCategoryType(graphIndex))
    		return;
    	
    	// first make sure (a) can convert to a native type and (b) they are all the same
    	// if either is false, just use them as text
       	List<ChartPlotPointImpl> toConvert = new ArrayList();
       	List<Object> convertedVals = new ArrayList();
    	int commonType = -1;
        for (Iterator allSeries = this.series.iterator(); allSeries.hasNext();) {
            IChartSeries series = (IChartSeries) allSeries.next();
            for (IChartPlotPoint point : series.getPlotPoints()) {
                // A point's category is its value at index 0; null categories are skipped, while a
                // non-string category or one parseValue rejects returns with nothing converted.
                Object cat = point.getObject(0);
                if (cat == null)
                	continue;
                if (!(cat instanceof String))
                	return;
                Object guess;
                try	{
                	guess = GraphSelectProcessor.parseValue(cat, locale);
                } catch (UnsupportedOperationException e) {
                	return;
                }
                // A parsed Number is type 1 and anything else is treated as a date, type 3; a mix
                // of the two returns with nothing converted.
                int type = (guess instanceof Number ? 1 : 3);
                if (commonType == -1)
                	commonType = type;
                else if (commonType != type)
                	return;
    			toConvert.add((ChartPlotPointImpl) point);
    			convertedVals.add(guess);
            }
        }
        // Nothing is written unless at least one category parsed and all parsed to the same type.
        if (commonType == -1)
        	return;
        
        // ok, we will do the conversion
        for (int i = 0; i < toConvert.size(); i++)
        	toConvert.get(i).values[0] = convertedVals.get(i);
        // Column 1 describes value index 0, so it takes the common type.
        if (columnMetaData.length > 1)
        	this.columnMetaData[1].setType(commonType);
    }

    /**
     * Sort the points of each series by date.
     */
    public void sortDates() {
        // Casts each series to ChartSeriesImpl, which sorts its own points.
        for (Iterator serIt = this.series.iterator(); serIt.hasNext();) {
            ChartSeriesImpl ser = (ChartSeriesImpl) serIt.next();
            ser.sortDates();
        }
    }

     /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getSeries()
     */
    @Override
    public List<IChartSeries> getSeries() {
        // Returns the live list that processSelect appends to.
        return series;
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getNumSeries()
     */
    @Override
    public int getNumSeries() {
        return series.size();
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getGraphFullType()
     */
    @Override
    public String getGraphFullType() {
        // Joins base type and subtype with a colon, for example base line and subtype standard
        // give line:standard.
        return baseType + ":" + subtype;
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getGraphBaseType()
     */
    @Override
    public String getGraphBaseType() {
        return baseType;
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getGraphSubtype()
     */
    @Override
    public String getGraphSubtype() {
        return subtype;
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getGraphYAxSide()
     */
    @Override
    public String getGraphYAxSide() {
        return yAxSide;
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getGraphXAxSide()
     */
    @Override
    public String getGraphXAxSide() {
        return xAxSide;
    }

    /**
     * Return true if the graph 'graphInd' of the tag is compatible with this graph.
     * 
     * @param tag the chart tag
     * @param graphInd index of the graph in the chart
     * @return true if compatible
     */
    public boolean isGraphCompatible(ChartTag tag, int graphInd) {
    	// Compares this graph's stored type and axis sides with those the tag gives for graphInd,
    	// using the same ChartTag rule applyChartML uses for chart elements.
    	String[] tagFullType = tag.chartFullType(graphInd);
    	String tagBaseType = tagFullType[0];
    	String tagSubtype = tagFullType[1];
    	String tagYAxSide = tag.getAxisSide(graphInd);
    	String tagXAxSide = tag.getXAxisSide(graphInd);

    	return ChartTag.isGraphCompatible(baseType, subtype, yAxSide, xAxSide, 
    	          tagBaseType, tagSubtype, tagYAxSide, tagXAxSide);
    }

    /* 
     * (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getNumColumns()
     */
    @Override
    public int getNumColumns() {
    	return columnMetaData.length;
    }
    
    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getColumnMetaData()
     */
    @Override
    public ColumnMetaData[] getColumnMetaData() {
    	return columnMetaData;
    }

	/* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#close()
     */
    @Override
    public void close() {
    }

    /* (non-Javadoc)
     * @see net.evsavo.chart.datasource.IGraphDataSet#getDateRange()
     */
    @Override
    public String getDateRange() {
        return this.dateRange;
    }

    /**
     * Counts consecutive graph{i}-data{n}-select attributes from n = 0; with data0 and data1
     * selects present the loop stops at 2 and the result is 3.
     */
    private static int countColumns(ChartTag tag, int indexGraph) {
        int num = 0;
        for (num = 0; tag.containsAttribute(ChartTag
            .indexProperty(
                "graph{0}-data{1}-select",
                indexGraph,
                num)); num++);
        return num + 1;
    }
    
    /**
     * Titles match when both are null or both are non-null and equal; a null title never matches a
     * non-null one.
     */
    private static boolean isSameSeries (IChartSeries newSeries, IChartSeries cachedSeries){
    	boolean isEmptyTitles = cachedSeries.getTitle() == null && newSeries.getTitle() == null;
    	boolean isSameTitles = cachedSeries.getTitle() != null && newSeries.getTitle() != null && cachedSeries.getTitle().equals(newSeries.getTitle());
    	return isEmptyTitles || isSameTitles;
    }
}
