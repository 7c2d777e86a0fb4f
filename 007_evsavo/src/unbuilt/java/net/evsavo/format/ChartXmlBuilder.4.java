/*
 * Converts chart data sets into rows of formatted and raw values, and fits them into the plot area
 * of a DrawingML chart XML document. buildGraphData turns each graph data set into a GraphData
 * whose series hold one DataRow per plot point. alignXAxisRows then pads the series that share a
 * bottom or top x axis so they all list the same labels in the same order. buildChartInfos walks
 * the plot area: it reuses chart elements that match each graph's type and subtype, inserts
 * default markup otherwise, and then deletes unmatched charts and unused axes. The static tables
 * chartSpecs, chartTypeMappings and pieTypeMapping are shared lookup state that findExistingCharts
 * and buildChartInfos read.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.chartml.ChartTypeConverter;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.ValueFormatter;

public class ChartXmlBuilder {
    /**
     * Namespace URI bound to the prefix "c" in every XPath query of this class.
     */
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String CHART_DRAWING_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String FORMULA_XPATH = "//c:f";
	public static final String CAT_AX = "catAx";
	public static final String POSITION_LEFT = "l";

    /**
     * Keyed by chart element local name; findExistingCharts treats any plot area child whose name
     * is a key as a chart, and uses the value only as a presence test.
     */
    private static Map chartSpecs;
	/**
	 * Keyed by graph main type; each value names the ChartML element and the subtype rule used to
	 * match an existing chart element.
	 */
	private static Map chartTypeMappings;
	/**
	 * Used for every pie graph in place of the chartTypeMappings lookup.
	 */
	private static ChartTypeMapping pieTypeMapping;

    /**
     * Calls complete on every series of the given graphs.
     */
    private static void completeSeries(GraphData[] dataGraphs) {
        for (int graphInd = 0; graphInd < dataGraphs.length; graphInd++) {
            GraphData graphOn = dataGraphs[graphInd];
            for (int serInd = 0; serInd < graphOn.getSeriesCount(); serInd++) {
                DataSeries serOn = graphOn.getSeries2(serInd);
                // Every series of every graph is completed, in graph order and then series order.
                serOn.complete();
            }
        }
    }

    // Templates older than version 14 are forced to the 1900 date system
    private static void resetDate1904(int templateOfficeVersion, XmlDocument chartXml) {
        // Templates of version 14 or later keep whatever date1904 setting they already have.
        if (templateOfficeVersion < 14) {
            XmlElement2 elemDate = (XmlElement2) chartXml.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:date1904");
            if (elemDate != null) {
                // The old val is removed before the new one is set, so the element ends up with
                // exactly one val of 0.
                elemDate.removeAttribute("val");
                elemDate.setAttribute("val", "0");
            } else {
                ((XmlElement2) chartXml.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace"))
                        .insertElement(0, CHART_NAMESPACE, "c:date1904").setAttribute("val", "0");
            }
        }
    }

    /**
     * Returns true only when the template is version 14 or later, the date1904 element is present,
     * and parseBoolean accepts its val with true as the second argument.
     */
    private static boolean isDate1904(XmlDocument chartXml, int templateOfficeVersion) {
        // Below version 14 this always returns false, which matches resetDate1904 forcing val to 0
        // for those templates.
        if (templateOfficeVersion < 14)
            return false;
        XmlElement2 elemDate = (XmlElement2) chartXml.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:date1904");
        return elemDate != null && parseBoolean(elemDate.getAttribute("val"), true);
    }

    /**
     * Builds one GraphData per entry of chartData.graphs(), in the same order, and one DataSeries
     * per ChartSeries. isDate1904 only affects columns of data type 3.
     */
    public static GraphData[] buildGraphData(ChartDataSet chartData, boolean isDate1904) {
        GraphData[] dataGraphs = new GraphData[chartData.graphs().length];
        for (int graphDataSetInd = 0; graphDataSetInd < chartData.graphs().length; graphDataSetInd++) {
            GraphDataSet graphDataSet = chartData.graphs()[graphDataSetInd];
            int numCols = graphDataSet.getNumColumns();
            // The axes array of this GraphData is filled in the column loop below, one
            // ColumnMetaData per row column.
            dataGraphs[graphDataSetInd] = new GraphData(graphDataSet);
            Iterator itSeries = graphDataSet.getSeries();
            while (itSeries.hasNext()) {
                ChartSeries series = (ChartSeries) itSeries.next();
                // The series keeps its title and OHLC value; its rows are added point by point
                // below.
                DataSeries dataSeries = new DataSeries(series.getTitle(), series.getOhlcValue());
                dataGraphs[graphDataSetInd].addSeries(dataSeries);
                for (int ptInd = 0; ptInd < series.getPoints().length; ptInd++) {
                    ChartPlotPoint pointOn = series.getPoints()[ptInd];
                    // Column 0 of the data set is not stored in the row. Row column i holds data
                    // set column i + 1, so a data set with 4 columns gives rows of 3 values.
                    DataRow datasetRow = new DataRow(numCols - 1);
                    dataSeries.addRow(datasetRow);
                    // Error bars are copied from the point unchanged and may be null.
                    datasetRow.setErrorBars(pointOn.getErrorUp(), pointOn.getErrorDown());
                    for (int colIndex = 0; colIndex < numCols - 1; colIndex++) {
                        ColumnMetaData meta = graphDataSet.getColumnMetaData()[colIndex + 1];
                        // The axis metadata is taken from the first point of the first series that
                        // reaches it, and is never replaced after that.
                        if (ptInd == 0 && dataGraphs[graphDataSetInd].axes[colIndex] == null)
                            dataGraphs[graphDataSetInd].axes[colIndex] = meta;
                        String textValue;
                        // Data types 0 and 2 are stored as toString text, 1 as number text, and 3
                        // as serial date text; any other type throws.
                        switch (meta.getDataType()) {
                            case 0:
                            case 2: {
                                Diagnostics.check(meta.getDataType() == 0);
                                // A null value gives a null text value rather than the string
                                // "null".
                                Object value = pointOn.getValue(colIndex);
                                textValue = value == null ? null : value.toString();
                                break;
                            }
                            case 1:
                                try {
                                    Number number = pointOn.getNumber(colIndex);
                                    // NaN and infinite numbers become a null text value, the same
                                    // as a missing number.
                                    textValue = number != null && !NumberUtils.isNaN(number)
                                            && !NumberUtils.isInfinite(number) ? number.toString() : null;
                                    break;
                                } catch (IllegalOperationException ex) {
                                    // The IllegalOperationException is kept as the cause of the
                                    // RuntimeException.
                                    throw new RuntimeException("Unexpected non-number value. {0442716D-5314-4787-BE76-0D740E207CB1}", ex);
                                }
                            case 3:
                                try {
                                    Date dateValue = pointOn.getDate(colIndex);
                                    if (dateValue == null) {
                                        textValue = null;
                                        break;
                                    }
                                    // Example: a date whose serial value is 45000.0 is written as
                                    // "45000.0", or as "43538.0" when isDate1904 is set.
                                    double date = ValueFormatter.toSerialDate(dateValue);
                                    // shift the serial date into the 1904 date system
                                    if (isDate1904)
                                        date -= 1462.0;
                                    // Double.toString keeps a fractional part, so time of day
                                    // survives as the decimals of the serial date.
                                    textValue = Double.toString(date);
                                    break;
                                } catch (IllegalOperationException ex) {
                                    throw new RuntimeException("Unexpected non-date value. {C71990F3-EDC5-4718-A996-4087E0796B05}", ex);
                                }
                            default:
                                // An unrecognised data type stops the whole build.
                                throw new RuntimeException("unknown data type " + meta.getDataType());
                        }
                        // The raw value is stored beside the text; collectXLabels compares raw
                        // values to merge x labels across series.
                        datasetRow.setValue(colIndex, textValue, pointOn.getValue(colIndex));
                    }
                }
            }
        }
        // The array stays in graph data set order, which buildChartInfos relies on when it places
        // charts.
        return dataGraphs;
    }

	/**
	 * For each side, merges the x labels of the qualifying graphs and then rebuilds every
	 * qualifying series so that its row i carries merged label i. Example: with labels [A, B, C]
	 * and a series holding rows [B, C], the rebuilt series is [A, B, C], where A is a new row and
	 * B and C are the original row objects.
	 */
	public static void alignXAxisRows(GraphData[] dataGraphs) {
		// Bottom and top x axes are aligned on their own, each against the labels of the graphs on
		// that side only.
		String xSides[] = new String[] { "bottom", "top" };
		for (int sidei = 0; sidei < xSides.length; sidei++) {
			// The merged labels are computed once per side, before any series on that side is
			// changed.
			DataRow[] allXVals = collectXLabels(dataGraphs, xSides[sidei]);
			for (int indexGraph = 0; indexGraph < dataGraphs.length; indexGraph++) {
				GraphData dataGraph = dataGraphs[indexGraph];
				if (dataGraph.axes.length == 0 || dataGraph.axes[0] == null)
					continue;
				if (!xSides[sidei].equals(dataGraph.getXAxSide()))
					continue;

				// Only axes of data type 2 or 3 are aligned; other graphs on this side keep their
				// own rows.
				if (dataGraph.axes[0].getDataType() != 2 && dataGraph.axes[0].getDataType() != 3)
					continue;

				for (int indexSeries = 0; indexSeries < dataGraph.getSeriesCount(); indexSeries++) {
					DataSeries seriesOn = dataGraph.getSeries2(indexSeries);
					// The replacement keeps the title and OHLC value of the original series.
					DataSeries replacementSeries = new DataSeries(seriesOn.title, seriesOn.ohlcValue);
					for (int rowInd = 0; rowInd < allXVals.length; rowInd++) {
						ChartXmlBuilder.DataRow rowOn = allXVals[rowInd];
						String label = rowOn.getString(0);
						// Rows are matched by their string label here, while collectXLabels
						// deduplicates by raw value.
						int ind = seriesOn.indexOfLabel(label);
						if (ind == -1) {
							// need to insert dummy row
							seriesOn.insertRow(rowInd, label, rowOn.getValue(0));
							// The new row is sized from the first row of the original series. That
							// row exists because insertRow has just run, so a series with 3 value
							// columns gets a 3-column row.
							replacementSeries.insertRowWithColumns(rowInd, label, rowOn.getValue(0), seriesOn.getRow(0).getColumnCount());
						} else {
							ChartXmlBuilder.DataRow indData = seriesOn.getRow(ind);
							// The found row object is reused as it is, not copied.
							replacementSeries.addRow(indData);
						}
					}
					// The rebuilt series replaces the original at the same index, so series order
					// in the graph is kept.
					dataGraph.series.set(indexSeries, replacementSeries);
				}
			}
		}
	}



    /**
     * Matches each data graph, in order, to a chart element in the plot area, and returns one
     * ChartInfo per data graph in that order.
     */
    private static List<ChartInfo> buildChartInfos(XmlDocument chartXml, GraphData[] dataGraphs) {
        XmlElement2 elemPlot = (XmlElement2) chartXml.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea");
        // Every axis ID in the plot area starts out unused. Plot builders and removeAxisIds take
        // out the ones in use, and whatever is left is deleted after all graphs are placed.
        List unusedAxisIDs = collectAxisIds(elemPlot);
        ArrayList chartInfoArray = new ArrayList();
        // Holds AxisSet objects: first those read from existing charts, then each data graph's
        // plot builder once it is placed.
        ArrayList axisSets = new ArrayList();
		ArrayList existingCharts = findExistingCharts(elemPlot, axisSets);

        // New chart elements are inserted at the position of the first chart that existed on the input
        int targetNodeIndex = existingCharts.size() == 0 ? -1 : ((ExistingChart) existingCharts.get(0)).getIndex();

        for (int dataGraphInd = 0; dataGraphInd < dataGraphs.length; dataGraphInd++) {
            String chartMainType = dataGraphs[dataGraphInd].getTypeKey();
            String chartSubtype = dataGraphs[dataGraphInd].getGraphSubtype();
            // Pie subtypes always use pieTypeMapping whatever their main type; every other graph
            // is looked up by main type.
            ChartTypeMapping typeMappingInfo = ChartTag.isOfPie(chartMainType, chartSubtype) ? pieTypeMapping : (ChartTypeMapping) chartTypeMappings.get(chartMainType);

            // The first existing chart in list order that matches both base type and subtype wins.
            ExistingChart ndChartPlusInd = null;
            int indExistingChart = -1;
            for (int ind = 0; ind < existingCharts.size(); ind++) {
                ExistingChart ndChartInspect = (ExistingChart) existingCharts.get(ind);
                // The base type matches when the chart element's local name equals the ChartML
                // element named by the mapping.
                boolean baseTypeMatches = ndChartInspect.getName().equals(typeMappingInfo.getChartmlElement());
                // subtypeMatches starts as false, so under the grouping or scatterStyle rules a
                // chart lacking that child with a val attribute never matches.
                boolean subtypeMatches = false;
                if (typeMappingInfo.getChartmlSubtypeElement() == null) {
                    subtypeMatches = true;
                } else if ("grouping".equals(typeMappingInfo.getChartmlSubtypeElement())) {
                    XmlElement2 ndGrouping = (XmlElement2) ndChartInspect.getElement().selectSingleNode("c", CHART_NAMESPACE, "c:grouping");
                    if (ndGrouping != null && ndGrouping.hasAttribute("val")) {
                        if (chartSubtype == null)
                            Diagnostics.trap();
                        // The data graph subtype is turned into its grouping value through the
                        // subtype map before comparing.
                        subtypeMatches = typeMappingInfo.getSubtypeMap().get(chartSubtype).equals(ndGrouping.getAttribute("val"));
                    }
				} else if ("scatterStyle".equals(typeMappingInfo.getChartmlSubtypeElement())) {
					XmlElement2 ndScatterStyle = (XmlElement2) ndChartInspect.getElement().selectSingleNode("c", CHART_NAMESPACE, "c:scatterStyle");
					if (ndScatterStyle != null && ndScatterStyle.hasAttribute("val")) {
						// For the markers subtype, a chart matches only when its first series line
						// has noFill; for any other scatter subtype it matches only when the line
						// is filled.
						if ("markers".equals(chartSubtype)) {
							XmlElement2 ndSerSpPr = (XmlElement2) ndChartInspect.getElement().selectSingleNode("c", CHART_NAMESPACE, "c:ser/c:spPr");
							if (ndSerSpPr != null)
								subtypeMatches = ndSerSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") != null;
						} else {
							XmlElement2 ndSerSpPr = (XmlElement2) ndChartInspect.getElement().selectSingleNode("c", CHART_NAMESPACE, "c:ser/c:spPr");
							if (ndSerSpPr != null)
								subtypeMatches = ndSerSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") == null;
						}
					}
                }

                if (baseTypeMatches && subtypeMatches) {
                    ndChartPlusInd = ndChartInspect;
                    indExistingChart = ind;
                    break;
                }
            }

			// A data graph without a plot builder gets no axis handling in this method.
			if (dataGraphs[dataGraphInd].plotBuilder != null) {
				if (ndChartPlusInd != null)
					dataGraphs[dataGraphInd].plotBuilder.applySeries(elemPlot, ndChartPlusInd.getElement(), unusedAxisIDs);
				else {
					// With no matching chart, the builder is applied against every axis set
					// collected so far. That includes those from existing charts and from builders
					// of earlier data graphs added below.
					Iterator itAxisSets = axisSets.iterator();
					while (itAxisSets.hasNext()) {
						AxisSet axisSet = (AxisSet) itAxisSets.next();
						dataGraphs[dataGraphInd].plotBuilder.applyBranch(axisSet, unusedAxisIDs);
					}
				}
			}

            // The ChartInfo starts without an element; it gets either the matched existing chart
            // or newly inserted default markup.
            ChartInfo newChartInfo = new ChartInfo(null);
            if (indExistingChart != -1) {
                // A matched chart that is not first in the remaining list is moved to the current
                // target position, so output charts follow data graph order.
                if (indExistingChart != 0) {
                    // Existing chart must be moved
                    Diagnostics.trap();
                    // Re-reads the same entry that was matched above before moving its element.
                    ndChartPlusInd = (ExistingChart) existingCharts.get(indExistingChart);
                    ndChartPlusInd.getElement().remove();
                    // The element is detached first and then reinserted at the target position, so
                    // it appears only once in the plot area.
                    elemPlot.insertChild(targetNodeIndex, ndChartPlusInd.getElement());
                }
                newChartInfo.element = ((ExistingChart) existingCharts.get(indExistingChart)).getElement();
                // Removing the match means no later data graph can claim the same element, and
                // only unmatched charts are left to delete at the end.
                existingCharts.remove(indExistingChart);
                // The reused element's series are read into the ChartInfo, and its axis IDs are
                // then claimed so they are not deleted.
                collectSeries(newChartInfo);
                removeAxisIds(newChartInfo);
            }

            if (newChartInfo.element == null) {
                // Default ChartML for the main type and subtype is inserted at the target
                // position, or appended when the target is -1.
                newChartInfo.element = elemPlot.insertXml(targetNodeIndex, ChartTypeConverter.defaultChartml(chartMainType, chartSubtype));
            } else {
                // Only reused chart elements get their bar direction set here; the flag is true
                // only for main type bar.
                boolean attribValue = "bar".equals(chartMainType);
                setBarDirection(newChartInfo.element, attribValue);
            }

			if (dataGraphs[dataGraphInd].plotBuilder != null) {
				// Axes are appended only after the chart element is in place.
				dataGraphs[dataGraphInd].plotBuilder.appendAxes(elemPlot, newChartInfo.element);
				// The builder is added after its own applyBranch loop, so it is never applied
				// against itself.
				axisSets.add(dataGraphs[dataGraphInd].plotBuilder);
			}

			// Area charts always get midCat. Other charts get between only when their first axis
			// ID names a category axis.
			if ("area".equals(chartMainType))
				setCrossBetween(elemPlot, newChartInfo, "midCat");
			else if (dataGraphs[dataGraphInd].plotBuilder != null) {
				// XPath positions start at 1, so axId[1] is the first axId child of the chart
				// element.
				XmlElement2 ndAxId = (XmlElement2) newChartInfo.element.selectSingleNode("c", CHART_NAMESPACE, "c:axId[1]");
				String axId = ndAxId.getAttribute("val");

				// The axis ID is placed inside the XPath string, so only a catAx whose axId val
				// equals it exactly is found.
				XmlElement2 ndCatAx = (XmlElement2) elemPlot.selectSingleNode("c", CHART_NAMESPACE, "c:catAx[c:axId/@val='" + axId + "']");
				if (ndCatAx != null)
					setCrossBetween(elemPlot, newChartInfo, "between");
			}

            // chartInfoArray keeps the same order as dataGraphs.
            chartInfoArray.add(newChartInfo);
            // Each placed chart moves a set target one position on, and without a target charts are
            // appended, so the charts from one call stay next to each other.
            if (targetNodeIndex != -1)
                targetNodeIndex++;
        }

        // Remove the existing chart elements that were not matched to a data graph
        for (int ind = 0; ind < existingCharts.size(); ind++) {
            ((ExistingChart) existingCharts.get(ind)).getElement().remove();
        }
        // Clearing the list after removal means no removed element stays referenced from it.
        existingCharts.clear();

        // now remove all axis that aren't needed
        Iterator itUnused = unusedAxisIDs.iterator();
        while (itUnused.hasNext()) {
            String unusedID = (String) itUnused.next();
            // Uses the same axis pattern as collectAxisIds, narrowed to the one ID, so only the
            // axis element itself is deleted.
            XmlElement2 ndAx = (XmlElement2) elemPlot.selectSingleNode("c", CHART_NAMESPACE, "./*[c:axId/@val='" + unusedID + "' and c:axPos]");
            ndAx.remove();
        }

        // Each returned ChartInfo refers to an element that is in the plot area at this point.
        return chartInfoArray;
    }

    /**
     * Insert an element of the form &lt;c:crossBetween val=&quot;<i>val</i>&quot;/&gt; into the valAx element at the point where it can appear in the schema
     * @param newChartInfo The chart info
     * @param val Should be between or midCat
     */
    private static void setCrossBetween(XmlElement2 elemPlot, ChartInfo newChartInfo, String val) {
        // The second axId of a chart element is the one matched against c:valAx; the first
        // (axId[1]) is matched against c:catAx in buildChartInfos.
        XmlElement2 ndAxId = (XmlElement2) newChartInfo.element.selectSingleNode("c", CHART_NAMESPACE, "c:axId[2]");
        String axId = ndAxId.getAttribute("val");

        // When no valAx carries that ID, the method changes nothing.
        XmlElement2 ndValAx = (XmlElement2) elemPlot.selectSingleNode("c", CHART_NAMESPACE, "c:valAx[c:axId/@val='" + axId + "']");
        if (ndValAx != null) {
            // An existing crossBetween is reused; a new one is inserted only when none is found.
            XmlElement2 ndCrossBetween = (XmlElement2) ndValAx.selectSingleNode("c", CHART_NAMESPACE, "c:crossBetween");
            if (ndCrossBetween == null) {
                // find out where to insert crossBetween, right after crossAx/crossesAt/crosses
                int indOn = 0;
                int indCrossAx = 0;
                int indCrosses = -1;
                int indCrossesAt = -1;
                // Records the last crossAx seen and stops at the first crosses or crossesAt, since
                // crossBetween comes after both in the valAx sequence.
                for (Iterator it = ndValAx.getChildNodes().iterator(); it.hasNext(); indOn++) {
                    XmlNode child = (XmlNode) it.next();
                    String name = child.getLocalName();
                    if ("crossAx".equals(name)) {
                        indCrossAx = indOn;
                        continue;
                    }
                    if ("crosses".equals(name)) {
                        indCrosses = indOn;
                        break;
                    }
                    if ("crossesAt".equals(name)) {
                        indCrossesAt = indOn;
                        break;
                    }
                }
                // Example: with crossAx at child 7 and crosses at child 8, crossBetween goes in at
                // 9. Without crosses or crossesAt it goes right after crossAx. With no crossAx at
                // all, indCrossAx stays 0 and it goes in at 1. This assumes crosses or crossesAt
                // comes directly after crossAx.
                int insertInd = indCrossAx + 1;
                if (indCrosses != -1 || indCrossesAt != -1)
                    insertInd++;
                // The new element is placed at a child position, so the count of indOn must agree
                // with the indexing used by insertElement.
                ndCrossBetween = ndValAx.insertElement(insertInd, CHART_NAMESPACE, "c:crossBetween");
            }

            // The old val is removed before setting, so an existing crossBetween is overwritten
            // rather than duplicated.
            if (ndCrossBetween.hasAttribute("val"))
                ndCrossBetween.removeAttribute("val");
            // After this line the element holds exactly one val, equal to the argument.
            ndCrossBetween.setAttribute("val", val);
        }
    }

    /**
     * Returns the distinct x rows, in first-seen order, of the graphs on the given side whose
     * first axis has data type 2 or 3. Example: series x values [Jan, Feb] and [Feb, Mar] give the
     * rows Jan and Feb of the first series followed by the Mar row of the second.
     */
    private static DataRow[] collectXLabels(GraphData[] dataGraphs, String xAxSide) {
        ArrayList xAxisLabels = new ArrayList();
        // Reassigned for every graph on the side, so the initial 0 never affects the result.
        int dataType = 0;
        for (int indexGraph = 0; indexGraph < dataGraphs.length; indexGraph++) {
            GraphData dataGraph = dataGraphs[indexGraph];
            if (!xAxSide.equals(dataGraph.getXAxSide()))
                continue;

            // The data type comes from each graph's own first axis. A graph without a first axis
            // counts as type 0 and is skipped.
            dataType = dataGraph.axes.length > 0 && dataGraph.axes[0] != null ? dataGraph.axes[0].getDataType() : 0;

            if (dataType != 2 && dataType != 3)
                continue;

            for (int indexSeries = 0; indexSeries < dataGraph.getSeriesCount(); indexSeries++) {
                DataSeries seriesOn = dataGraph.getSeries2(indexSeries);
                for (int indexRow = 0; indexRow < seriesOn.getRowCount(); indexRow++) {
                    ChartXmlBuilder.DataRow rowOn = seriesOn.getRow(indexRow);
                    boolean gotIt = false;
                    for (int i = 0; i < xAxisLabels.size(); i++) {
                        // Labels are deduplicated by raw value with equals(), keeping the first
                        // row seen in graph, series and row order. A null existing value never
                        // matches, so every row with a null x value is kept.
                        Object existingX = ((ChartXmlBuilder.DataRow) xAxisLabels.get(i)).getValue(0);
                        Object rowX = rowOn.getValue(0);
                        if (existingX == null || !existingX.equals(rowX))
                            continue;
                        gotIt = true;
                        break;
                    }

                    if (!gotIt)
                        xAxisLabels.add(rowOn);
                }

            }
        }

        // An empty array is returned when no graph on the side qualifies.
        return (DataRow[]) xAxisLabels.toArray(new DataRow[xAxisLabels.size()]);
    }

    /**
     * Returns the axId val of every axis element in document order, keeping duplicates.
     */
    private static List collectAxisIds(XmlElement2 ndPlotArea) {
        List axIDList = new ArrayList();
        // An axis element is any plot area child that has a c:axPos child; each is expected to
        // hold a c:axId.
        XmlNodeList ndlsAx = ndPlotArea.selectNodes("c", CHART_NAMESPACE, "./*[c:axPos]");
        Iterator axIt = ndlsAx.iterator();
        while (axIt.hasNext()) {
            XmlElement2 ndAx = (XmlElement2) axIt.next();
            XmlElement2 ndAxId = (XmlElement2) ndAx.selectSingleNode("c", CHART_NAMESPACE, "./c:axId");
            // Every ID starts out in the unused list that buildChartInfos later trims.
            axIDList.add(ndAxId.getAttribute("val"));
        }
        return axIDList;
    }

    /**
     * Returns the plot area children whose local name is a chartSpecs key, in document order. When
     * axisSets is not null, it also adds a new AxisSet for each such chart whose name has a
     * factory.
     */
    public static ArrayList findExistingCharts(XmlElement2 elemPlot, ArrayList axisSets) {
        // nodeIndex counts every child of the plot area, including layout and axis elements, so
        // ExistingChart.index is a position among all children.
        XmlNodeList chartList = elemPlot.selectNodes("c", CHART_NAMESPACE, "./*");
        int nodeIndex = 0;
        ArrayList existingCharts = new ArrayList();
        Iterator chartIter = chartList.iterator();
        while (chartIter.hasNext()) {
            XmlElement2 chartElement = (XmlElement2) chartIter.next();
            ChartSpec chartType = (ChartSpec) chartSpecs.get(chartElement.getLocalName());
            if (chartType != null) {
                existingCharts.add(new ExistingChart(nodeIndex, chartElement.getLocalName(), chartElement));
                // A null axisSets argument skips all axis reading, so only the chart list is
                // built.
                if (axisSets != null) {
                    AxisSet axisSet = AxisSetFactory.forChartType(chartElement.getLocalName());
                    if (axisSet != null) {
                        // The axis set is filled from the existing chart element; a null unused-ID
                        // list is passed here.
                        axisSet.applySeries(elemPlot, chartElement, null);
                        // After reading an existing scatter chart, all axisFixed flags are
                        // cleared.
                        if (axisSet instanceof ScatterPlotBuilder) {
                            for (int axi = 0; axi < ((ScatterPlotBuilder) axisSet).axisFixed.length; axi++)
                                ((ScatterPlotBuilder) axisSet).axisFixed[axi] = false;
                        }
                        axisSets.add(axisSet);
                    }
                }
            }
            // Incremented for every child, matched or not, so the index stays a position among all
            // children.
            nodeIndex++;
        }
        return existingCharts;
    }

    /**
     * Output of buildChartInfos for one data graph: the chart element it uses and the series read
     * from it.
     */
    private static class ChartInfo {
        private XmlElement2 element;
        private List<SeriesInfo> series;
        private int index;

        private ChartInfo(XmlElement2 elementChart) {
            element = elementChart;
            // The series list starts empty; it is filled only for reused chart elements.
            series = new ArrayList();
        }
    }

	/**
	 * Rule for matching a data graph to an existing chart element. chartmlSubtypeElement is null,
	 * "grouping" or "scatterStyle", which are the three cases buildChartInfos handles, and
	 * subtypeMap turns a graph subtype into the expected grouping val.
	 */
	private static class ChartTypeMapping {
			private String chartmlElement;
		private String chartmlSubtypeElement;
			private Map subtypeMap;

		private ChartTypeMapping(String chartmlElement, String chartmlSubtypeElement, Map chartTagToChartmlSubtypeMap) {
                this.chartmlElement = chartmlElement;
                this.chartmlSubtypeElement = chartmlSubtypeElement;
                subtypeMap = chartTagToChartmlSubtypeMap;
            }

			public String getChartmlElement() {
				return chartmlElement;
			}

			public String getChartmlSubtypeElement() {
				return chartmlSubtypeElement;
			}

			public Map getSubtypeMap() {
				return subtypeMap;
			}
		}

    /**
     * Values of one plot point. Column i holds data set column i + 1 as both formatted text and
     * raw value, in two parallel arrays of equal length.
     */
    public static class DataRow {
        private String[] stringValues;
        private Object[] actualValues;
        private Double errorUp;
        private Double errorDown;

        /**
         * The column count is fixed here; setValue and getString need an index below it.
         */
        private DataRow(int numCols) {
            stringValues = new String[numCols];
            actualValues = new Object[numCols];
        }

        /**
         * The index must be below getColumnCount(), or the array store throws.
         */
        public void setValue(int index, String stringVal, Object actualVal) {
            stringValues[index] = stringVal;
            actualValues[index] = actualVal;
        }

        /**
         * Either value may be null when the point has no error bar on that side.
         */
        public void setErrorBars(Double errUp, Double errDown) {
            errorUp = errUp;
            errorDown = errDown;
        }

        public String getString(int index) {
            return stringValues[index];
        }

        public Object getValue(int index) {
            return actualValues[index];
        }

        /**
         * Fixed at construction and equal to the data set column count minus one.
         */
        public int getColumnCount() {
            return stringValues.length;
        }

        public Double getErrorUp() {
            return errorUp;
        }

        public Double getErrorDown() {
            return errorDown;
        }
    }

    /**
     * Creates an AxisSet for a chart element local name through a shared name-to-factory table.
     */
    private abstract static class AxisSetFactory {
        // chart element name -> factory for its axis set
        private static HashMap factories = new HashMap();

        static {
            // Area, bar and line charts share one category axis factory, and scatter and bubble
            // charts share one scatter factory.
            CategoryAxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
            factories.put("areaChart", xyCatAxisSetFactory);
            factories.put("barChart", xyCatAxisSetFactory);
            factories.put("lineChart", xyCatAxisSetFactory);
            ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            factories.put("scatterChart", scatterAxisSetFactory);
            factories.put("bubbleChart", scatterAxisSetFactory);
        }

        /**
         * Chart element names without a factory, such as pieChart, return null and get no axis
         * set.
         */
        public static AxisSet forChartType(String graphMainType) {
            if (!factories.containsKey(graphMainType))
                return null;
            // A new AxisSet is made on every call, so no two charts share one.
            return ((AxisSetFactory) factories.get(graphMainType)).newAxisSet();
        }

        protected abstract AxisSet newAxisSet();
    }

    /**
     * Axis handling for one chart. buildChartInfos calls applySeries for a matched or existing
     * chart, applyBranch against earlier axis sets when nothing matches, and appendAxes after the
     * chart element is placed.
     */
    private abstract static class AxisSet {
        private boolean flagged;

        /**
         * unusedAxisIDs is null when findExistingCharts reads an existing chart.
         */
        public abstract void applySeries(XmlElement2 elemPlot, XmlElement2 chartElement, List unusedAxisIDs);

        public abstract void applyBranch(AxisSet axisSet, List unusedAxisIDs);

        public abstract void appendAxes(XmlElement2 elemPlot, XmlElement2 chartElement);

        public void setFlagged(boolean value) {
            flagged = value;
        }

        public boolean isFlagged() {
            return flagged;
        }
    }

	/**
	 * Describes where a chart element may sit among its siblings and which children hold its
	 * series and axes; in this class only its presence as a chartSpecs value is tested.
	 */
	private static class ChartSpec {
		/**
		 * Sibling chart elements, ordered before the element specified by this spec
		 */
		String prevElements[];
		/**
		 * Name of the series element
		 */
		String seriesName;
		/**
		 * Names of child elements that contain the axes
		 */
		String axisData[];
		/**
		 * Sibling chart elements, ordered after the element specified by this spec
		 */
		String postElements[];

		ChartSpec(String[] prevDataElements, String series, String[] axisData, String[] postDataElements) {
			this.prevElements = prevDataElements;
			this.seriesName = series;
			this.axisData = axisData;
			this.postElements = postDataElements;
		}
	}

	/**
	 * A chart element found in the plot area at scan time, with its local name and child position.
	 */
	public static class ExistingChart {
		private int index;
		private String name;
		private XmlElement2 element;

		/**
		 * The index is the position among the plot area children at scan time and is not updated
		 * when elements are moved or removed.
		 */
		private ExistingChart(int index, String name, XmlElement2 element) {
			this.index = index;
			this.name = name;
			this.element = element;
		}

		/**
		 * buildChartInfos uses the index of the first existing chart as the starting insert
		 * position for every chart it places.
		 */
		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public XmlElement2 getElement() {
			return element;
		}
	}

}
