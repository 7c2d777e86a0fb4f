package net.evsavo.format.chart;

import static net.evsavo.format.chart.ChartXmlInfo.BASE_TYPE_KEYS;
import static net.evsavo.format.chart.ChartXmlInfo.CHART_NS;
import static net.evsavo.format.chart.ChartXmlInfo.CHART_TYPE_KEYS;
import static net.evsavo.format.chart.ChartXmlInfo.NODE_INFOS;
import static net.evsavo.format.chart.ChartXmlInfo.nodeInfoFor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartGraph;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.PlotPoint;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.chart.ChartXmlInfo.GraphData;
import net.evsavo.format.chart.ChartXmlInfo.NodeInfo;
import net.evsavo.format.chart.ChartXmlInfo.SeriesData;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.RangeFormatter;
import net.evsavo.util.StringUtil;
import net.evsavo.util.numeric.DecimalValue;

/**
 * Creates the data series of a chart and the worksheet that holds their data.
 */
public class ChartSeriesWriter {
    /**
     * This increments on every populateChart call, so each chart handled by one writer gets its
     * own sheet name.
     */
    private int sheetCount = 1;

	/**
	 * %1$s is replaced by the axis id as it stands. Only axes positioned at the bottom ('b') or
	 * top ('t') match.
	 */
	private static final String AXIS_QUERY =
		"//c:plotArea/c:catAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
		"//c:plotArea/c:dateAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
		"//c:plotArea/c:serAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
		"//c:plotArea/c:valAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')]";

    /**
     * given a blank chart, populate the chart series info.
     *
     * @param chart the chart to populate.
     */
    public void populateChart(ElementChart chart) {
        ChartTag tag = (ChartTag) chart.getTag();
        // Next, populate GraphData
        String sheetname = ChartConstants.SHEET_NAME_PREFIX + sheetCount++;
        chart.setSheetName(sheetname);

        XmlDocument docChart = XmlDocument.load(chart.getChartXml());
        // Make the series order in the chart xml match the order in the data set
        syncSeriesOrder(docChart, chart.getChartData());

        List<GraphData> graphData = collectGraphData(chart.getChartData(), false);
        // This must run before buildChartLayout and writeAxisData. Both walk the c:ser elements in
        // step with the data series, and they need exactly one element per data series.
        applySeriesPerGraph(docChart, graphData, tag);
        ChartLayout info = buildChartLayout(graphData, docChart);
        ElementTable dataWorksheet = new ElementTable();
        chart.setDataWorksheet(dataWorksheet);

        // Make sure series do not have any literal values..
        // the series get formulas pointing to the new worksheet data instead
        XmlNodeList listSeriesElements = docChart.selectNodes(CHART_NS, "//c:ser");
        // Only literals under c:cat and c:val are removed. The series then take their values from
        // the worksheet references written below.
        for (Iterator it = listSeriesElements.iterator(); it.hasNext();) {
            XmlElement serElement = (XmlElement) it.next();
            XmlNodeList list = serElement.selectNodes(CHART_NS,
                    "c:cat/c:strLit | c:cat/c:numLit | " +
					"c:val/c:strLit | c:val/c:numLit");
            for (Iterator itLiteral = list.iterator(); itLiteral.hasNext();) {
                XmlNode node = (XmlNode) itLiteral.next();
                node.remove();
            }
        }

        for (AxisGroup axisOn : info.axes) {
            writeAxisData(sheetname, docChart, graphData, axisOn, info.seriesInfo, dataWorksheet);
        }

        chart.getChartState().reset();
        chart.setChartXml(docChart.toXmlString(false));
        chart.setChartXmlModified(true);
    }

    /**
     * Given the series order included in the ChartDataSet, this updates the <c:order element to match.
     * The order fields in the chart template are replaced by the order in the dataset.
     */
    private void syncSeriesOrder(XmlDocument chartXml, ChartDataSet chartData) {
        List<ChartSeries> seriesArray = chartData.getAllSeriesData();
        for (ChartSeries serOn: seriesArray) {
            String title = serOn.getTitle();
            // The template series is found by its cached title. If two share a title, the first
            // one wins. Data series with no match keep their current order.
            String query = String.format("//c:ser[c:tx/c:strRef/c:strCache/c:pt/c:v = %s]/c:order", toXPathLiteral(title));
            XmlElement orderNode = (XmlElement) chartXml.selectSingleNode(CHART_NS, query);
            if (orderNode == null)
                continue;
            
            // Throws NumberFormatException if the val attribute is not an integer.
            int order = Integer.parseInt(orderNode.getAttribute("val"));
            serOn.setOrder(order);
        }
    }

    /**
     * Quotes a value as an XPath string literal, also when it contains quote characters.
     */
    private static String toXPathLiteral(String value) {
        // A null title becomes the text "null".
        String text = String.valueOf(value);
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        // For example, a"b'c becomes concat("a", '"', "b'c").
        return "concat(\"" + text.replace("\"", "\", '\"', \"") + "\")";
    }

    /**
     * Parses series-per-graph attribute from rule application.  Increases or decreases
     * series as provided based on existing series in chartxml.
     * @param docChart the chart xml to modify
     * @param listGraphData the data of each graph
     * @param tag the chart tag holding the series-per-graph attribute
     */
    private void applySeriesPerGraph(XmlDocument docChart,
            List<GraphData> listGraphData, ChartTag tag) {
        List<Integer> numSeriesPerGraph = new ArrayList<>();

        String str = tag.getAttribute("series-per-graph");
        if (!StringUtil.isNullOrEmpty(str)) {
            // Only a bracketed list such as "[2,3]" is read. Empty entries are skipped, so
            // "[2,,3]" gives 2 and 3. Any other form is ignored, and an entry with spaces throws
            // NumberFormatException.
            if (str.charAt(0) == '[' && str.charAt(str.length()-1) == ']') {
                String[] nums = str.substring(1, str.length()-1).split(",");
                for (String numOn: nums) {
                    if (numOn.length() > 0) {
                        numSeriesPerGraph.add(Integer.parseInt(numOn));
                    }
                }
            }
        }

        XmlNodeList listSeriesElements = docChart.selectNodes(CHART_NS, "//c:ser");
        int numChartSeriesElements = listSeriesElements.getCount();
        int indexChartSeries = 0;
        int numDataSeries = 0;
        boolean adjustSeriesIndexes = false;
        for (int indexGraph = 0; indexGraph < listGraphData.size(); ++indexGraph) {
            GraphData graphData = listGraphData.get(indexGraph);
            numDataSeries += graphData.seriesList.size();
            int numAddSeriesElements; // Positive means add, negative means remove
            int removeElementsOffset = 0;
            int addElementsOffset = 0;

            // If series-per-graph has no entry for this graph,
            // the existing series elements are re-used.
            if (numSeriesPerGraph.size() <= indexGraph) {
                Assertions.trapIf(indexChartSeries > 0);
                numAddSeriesElements = Math.max(0, graphData.seriesList.size() - (numChartSeriesElements - indexChartSeries) );
                removeElementsOffset = numChartSeriesElements;
                addElementsOffset = numChartSeriesElements;
                Assertions.trapIf(numAddSeriesElements < 0);
            } else {
                // A positive count clones the graph's last requested series element; a negative
                // count drops elements past this graph's data series. For example, with 2 data
                // series and "[4]", it removes (//c:ser)[3] twice, starting at 0.
                numAddSeriesElements = graphData.seriesList.size() - numSeriesPerGraph.get(indexGraph);
                addElementsOffset = Math.min(numChartSeriesElements,
                    indexChartSeries + numSeriesPerGraph.get(indexGraph));
                removeElementsOffset = Math.max(0, indexChartSeries + graphData.seriesList.size());
            }
            indexChartSeries += graphData.seriesList.size();
            if (numAddSeriesElements != 0) {
                // We modified the series definitions
                adjustSeriesIndexes = true;

                if (numAddSeriesElements < 0) { // Remove extra
                    while (numAddSeriesElements++ < 0) {
                        XmlNode serNode = docChart.selectSingleNode(CHART_NS, "(//c:ser)[" + (removeElementsOffset + 1) + "]");
                        serNode.remove();
                        --numChartSeriesElements;
                    }
                } else {    // Add the missing
                    while (numAddSeriesElements-- > 0) {
                        XmlElement srcElement = (XmlElement) docChart.selectSingleNode(CHART_NS, "(//c:ser)[" + addElementsOffset + "]");
                        XmlElement copyElement = srcElement.cloneElement();
                        ((XmlElement) srcElement.getParentNode()).insertAfter(srcElement, copyElement);
                        ++numChartSeriesElements;
                    }
                }
            }
        }

        // If we removed any, remove from the end
        while (numChartSeriesElements > numDataSeries) {
            XmlNode serNode = docChart.selectSingleNode(CHART_NS, "(//c:ser)[" + numChartSeriesElements + "]");
            serNode.remove();
            --numChartSeriesElements;
        }

        // Cloned elements repeat the source's idx and order, so all of them are renumbered 0..n-1
        // in document order. Every c:ser must have c:idx and c:order children.
        if (adjustSeriesIndexes) {
            // Series were added or removed, so now need to correct the idx and order
            int index = 0;
            listSeriesElements = docChart.selectNodes(CHART_NS, "//c:ser");
            for (Iterator it = listSeriesElements.iterator(); it.hasNext(); ) {
                XmlElement serElement = (XmlElement) it.next();
                XmlElement element = (XmlElement) serElement.selectSingleNode(CHART_NS, "c:idx");
                String strIndex = Integer.toString(index);
                element.setAttribute("val", strIndex);
                element = (XmlElement) serElement.selectSingleNode(CHART_NS, "c:order");
                element.setAttribute("val", strIndex);
                ++index;
            }
        }
    }

    private static class ChartLayout {
        List<AxisGroup> axes = new ArrayList<>();
        /**
         * Holds one entry per c:ser, in document order, aligned with the data series across all
         * graphs.
         */
        List<SeriesType> seriesInfo = new ArrayList<>();
    }
    /**
     * Walks through xml and data and collects the axis groupings and the series info.
     * Axis groups are collected so that we know the source data group
     */
	private ChartLayout buildChartLayout(List<GraphData> listGraphData, XmlDocument docChart) {
        ChartLayout info = new ChartLayout();
        Map<String,Integer> mapAxisIdToSeriesSet = new HashMap<String,Integer>();
        XmlNodeList listSeriesElements = docChart.selectNodes(CHART_NS, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();
        for (GraphData graph: listGraphData) {
            for (int indexSeries = 0; indexSeries < graph.seriesList.size(); ++indexSeries) {
                XmlElement serElement = (XmlElement) itSeriesElements.next();
                String seriesType = serElement.getParentNode().getLocalName();
                info.seriesInfo.add(new SeriesType(seriesType));
                NodeInfo nodeInfo = NODE_INFOS.get(seriesType);
                int index = 0;
                // Series without axes use group 0.
                if (nodeInfo.hasAxes()) {
                    String axisId = null;
                    // Scan series axIds trying to find one that matches our requirements
                    for (Iterator it = serElement.getParentNode().selectNodes(CHART_NS, "c:axId").iterator(); it.hasNext(); ) {
                        String id = ((XmlElement)it.next()).getAttribute("val");
                        String select = String.format(AXIS_QUERY, id);
                        // The query starts with //, so it searches the whole document for an axis
                        // with this id placed at the bottom or top.
                        XmlNode axisElement = serElement.selectSingleNode(CHART_NS, select);
                        if (axisElement != null) {
                            axisId = id;
                            break;
                        }
                    }

                    if (axisId == null)
                        throw new IllegalArgumentException("Cannot find axis for series in chart");

                    // find the index of the axis in the list of axis groups we have
                    if (!mapAxisIdToSeriesSet.containsKey(axisId)) {
                        // Axis groups are numbered in the order their axis ids are first seen.
                        // Each group is bound to the graph that first used it.
                        mapAxisIdToSeriesSet.put(axisId, info.axes.size());
                    }
                    index = mapAxisIdToSeriesSet.get(axisId);
                    Assertions.trapIf(index > 0);
                }

                // If this axis is not already added, then add it and keep a record
                if (info.axes.size() <= index) {
                    info.axes.add(new AxisGroup(graph));
                }
            }
        }
        return info;
	}

	/**
	 * Outputs the grouped data to the table and inserts formulas that point to it in the series defs.
	 * @param sheetname  The name of the sheet the data will be output to    
	 * @param docChart  the document to modify
	 * @param listGraphData  the map of data to output
	 * @param axisOn which axisgroup we have added to mark this writing to be bound by
	 * @param dataWorksheet the table to save the output to
	 */
	private void writeAxisData(String sheetname, XmlDocument docChart, List<GraphData> listGraphData, AxisGroup axisOn,
			List<SeriesType> seriesInfo, ElementTable dataWorksheet) {
		int indexRowStart = dataWorksheet.getRowCount() ;
		Assertions.trapIf(indexRowStart > 0);

		dataWorksheet.addRow(new ElementRow());	// the header row
		dataWorksheet.getLastRow().addCell(new ElementCell((Object)null));	// empty cell above the x-values

		int dataType = axisOn.graphData.xDataType();
		ArrayList realXVals = (ArrayList) axisOn.graphData.xValues;
		if (dataType == 3) {
			// a date axis gets its x-values in date order and its auto setting turned off
			ArrayList sortedXVals = (ArrayList) realXVals.clone();
			Collections.sort(sortedXVals);
			realXVals = sortedXVals;
			XmlNode autoAxis = docChart.selectSingleNode(CHART_NS, "//c:chartSpace//c:chart//c:plotArea//c:dateAx//c:auto" );
            if (autoAxis != null &&  autoAxis instanceof XmlElement) {
            	((XmlElement)autoAxis).setAttribute("val", "0");
			}
		}

		// First populate the left-most column with x-values.
		for (Iterator itXVals = realXVals.iterator(); itXVals.hasNext();) {
			ElementRow row = new ElementRow();
			dataWorksheet.addRow(row);
			Object val = itXVals.next();
			row.addCell(new ElementCell(EvsavoWrapper.unbox(val)));
		}

		XmlNodeList listSeriesElements = docChart.selectNodes(CHART_NS, "//c:ser");
		Iterator itSeriesElements = listSeriesElements.iterator();

		int indexSeries = 0;
		// For each graph in this axis group fill in the y-values for each series
		for (int indexGraphData = 0; indexGraphData < listGraphData.size(); ++indexGraphData)
		{

			GraphData graphData = listGraphData.get(indexGraphData);
			for (int indexSeriesData = 0; indexSeriesData < graphData.seriesList.size(); ++indexSeriesData, ++indexSeries)
			{
				SeriesData seriesData = graphData.seriesList.get(indexSeriesData);

				XmlElement seriesElement = (XmlElement) itSeriesElements.next();

				// The cell count of the header row is this series' column, since column 0 holds
				// the x values. The first series goes to column 1.
				int indexColumnStart = dataWorksheet.getRow(indexRowStart).getCellCount();
				dataWorksheet.getRow(indexRowStart).addCell(new ElementCell(seriesData.name));

				// Populate the series data plot points in the series column
				for (int ptInd = 0; ptInd < seriesData.plotPoints.size(); ++ptInd)
				{
					Object[] plotPoints = (Object[]) seriesData.plotPoints.get(ptInd);
					if (plotPoints == null)
						continue;	// this x value was not in this series

					int index = realXVals.indexOf(plotPoints[0]);
					for (int indexPoint = 1; indexPoint < plotPoints.length; ++indexPoint)
					{
						// TODO: make sure we clear now unused point from prior series

						Object val = plotPoints[indexPoint];
						val = EvsavoWrapper.unbox(val);
						// The +1 skips the header row. For example, the x value at position 2
						// lands in row 3 when the block starts at row 0.
						ElementRow row = dataWorksheet.getRow(indexRowStart + index + 1);
						if (row.getCellCount() <= indexColumnStart)
							row.addCell(new ElementCell(val));
						else
						{
							Assertions.trap();
							row.getLastCell().setValue(val);
						}
					}
				}
				// Every x row gets a cell in this column, even an empty one. Otherwise the next
				// series would count a shorter row and its values would shift into this column.
				for (int index = indexRowStart + 1; index <= indexRowStart + realXVals.size(); ++index) {
					ElementRow row = dataWorksheet.getRow(index);
					if (row.getCellCount() <= indexColumnStart)
						row.addCell(new ElementCell((Object)null));	// this row has an x-value, but no data in this column, fill with null
				}

				// Setup series name
                XmlElement txFormulaElement = (XmlElement) seriesElement.selectSingleNode(CHART_NS, "c:tx");
				if (txFormulaElement != null) {
                    XmlElement formulaElement = (XmlElement) txFormulaElement.selectSingleNode(CHART_NS, "*/c:f");
                    if (formulaElement != null) {
                        formulaElement.setInnerText(RangeFormatter.cellReference(sheetname, 0, indexSeries + 1));
                    }
                    // An empty name leaves the cached title as it is. If no c:v is found, one is
                    // appended directly under c:tx.
                    if (!StringUtil.isNullOrEmpty(seriesData.name)) {
                        XmlElement valueElement = (XmlElement) txFormulaElement.selectSingleNode(CHART_NS, "*/*/*/c:v | c:v");
                        if (valueElement == null) {
                            valueElement =txFormulaElement.appendChildElement(CHART_NS, "c:v");
                        }
                        valueElement.setInnerText(seriesData.name);
                    }
                } else {
					Assertions.trap(); // Not sure when we can have this case... is this a valid case?
                }

				// Populate x-values ref
				XmlNodeList list = seriesElement.selectNodes(CHART_NS, 
					"c:cat/c:strRef | c:cat/c:numRef | c:cat/c:multiLvlStrRef | " +
					// Line
					"c:val/c:numRef | " + 
					// Scatter
					"c:xVal/c:strRef | c:xVal/c:numRef | c:xVal/c:multiLvlStrRef | " +
					"c:yVal/c:numRef | " +
					// Bubble
					"c:bubbleSize/c:numRef");
				// One iterator is shared by the x reference and each y reference, so the existing
				// refs are used in document order. When the iterator runs out,
				// writeSeriesReference creates a ref under the node named for that data position.
				Iterator itRef = list.iterator();
				
				// The x values take column 0 from the first row under the header. Nulls are
				// written as empty text so every x keeps its c:pt.
				writeSeriesReference(sheetname, seriesElement, itRef, new PointInt(0, indexRowStart + 1), new PointSource() {
					@Override
					public int size() {
						return graphData.xValues.size();
					}

					@Override
					public Object get(int index) {
						return graphData.xValues.get(index);
					}
				}, NODE_INFOS.get(seriesInfo.get(indexSeries).chartType).getDataNodeNames()[0], graphData.columnMetaData[1], true);

                // pointsPerPlot counts the x value too, so a plot with x and y gives 2 and writes
                // one value reference.
                Assertions.trapIf(seriesData.pointsPerPlot > 2);
                for (int indexPlotPoints = 1; indexPlotPoints < seriesData.pointsPerPlot; ++indexPlotPoints) {
                    final int finalIndexPlotPoints = indexPlotPoints;
                    writeSeriesReference(sheetname, seriesElement, itRef, new PointInt(indexColumnStart, indexRowStart + 1), new PointSource() {
                        @Override
                        public int size() {
                            return seriesData.plotPoints.size();
                        }

                        @Override
                        public Object get(int index) {
                            Object[] points = (Object[]) seriesData.plotPoints.get(index);
                            // A null here means the series has no point at this x. Because
                            // writeNulls is false, that c:pt is skipped, while ptCount still
                            // reports the full size.
                            return (points == null) ? null : ((Object[])seriesData.plotPoints.get(index))[finalIndexPlotPoints];
                        }
                    }, NODE_INFOS.get(seriesInfo.get(indexSeries).chartType).getDataNodeNames()[indexPlotPoints], graphData.columnMetaData[indexPlotPoints+1], false);
                }
			}
		}
	}

    private void writeSeriesReference(String sheetname, XmlElement seriesElement, Iterator itRef, PointInt ptSheet, PointSource data, String axisDataName, ColumnMetaData columnMetaData, boolean writeNulls) {
        XmlElement refElement = null;
        if (itRef.hasNext()) {
            refElement = (XmlElement)itRef.next();
        } else {
			XmlElement catElement = (XmlElement) seriesElement.selectSingleNode(CHART_NS, "c:" + axisDataName); 
			if (catElement != null) {
                String refName = columnMetaData.isNumeric() ? "c:numRef" : "c:strRef";
				refElement = catElement.appendChildElement(CHART_NS, refName);
			}
		}
		if (refElement != null) {
				XmlElement formulaElement = (XmlElement) refElement.selectSingleNode(CHART_NS, "c:f");
				if (formulaElement == null) {
					formulaElement = refElement.appendChildElement(CHART_NS, "c:f");
				}
				// For example, starting at column 0, row 1, with 5 points, the range covers rows 1
				// through 5 of that single column.
				formulaElement.setInnerText(RangeFormatter.rangeReference(sheetname, ptSheet.getY(), ptSheet.getX(), ptSheet.getY() + data.size() - 1, ptSheet.getX()));

				XmlElement cacheElement = (XmlElement) refElement.selectSingleNode(CHART_NS, "c:strCache | c:numCache");
				if (cacheElement == null) {
					// An existing cache of either kind is kept. A new one follows the ref name,
					// with numRef getting numCache and anything else getting strCache.
					cacheElement = refElement.appendChildElement(CHART_NS, refElement.getLocalName().equals("numRef") ? "c:numCache" : "c:strCache");
				}
				XmlElement countElement = (XmlElement) cacheElement.selectSingleNode(CHART_NS, "c:ptCount");
				if (countElement == null) {
					countElement = cacheElement.appendChildElement(CHART_NS, "c:ptCount");
				}
				// ptCount is always the full size, even when null points are skipped below.
				countElement.setAttribute("val", Integer.toString(data.size()));

				// Old points are removed first, so no stale values from the template remain in the
				// cache.
				XmlNodeList list = cacheElement.selectNodes(CHART_NS, "c:pt");
				for (Iterator it = list.iterator(); it.hasNext();) {
					XmlNode node = (XmlNode) it.next();
					node.remove();
				}

				for (int index = 0; index < data.size(); ++index) {
					Object point = EvsavoWrapper.unbox(data.get(index));
					if (point == null) {
                        if (writeNulls == false)
                            continue;

						point = "";
					}
					XmlElement ptElement = cacheElement.appendChildElement(CHART_NS, "c:pt");
					ptElement.setAttribute("idx", Integer.toString(index));
					XmlElement valueElement = ptElement.appendChildElement(CHART_NS, "c:v");
					if (point instanceof DecimalValue) {
						valueElement.setInnerText(Double.toString(((DecimalValue)point).toDouble(true)));
					} else
						if (point != null) {
							valueElement.setInnerText(point.toString());
						}
				}
		}
    }

	// ------------------

	private static class ValueComparator implements Comparator<Object>
	{
	    @Override
	    public int compare(Object o1, Object o2)
	    {
	    	int ret;
	    	// A null compares equal to anything. Numbers compare by value, and Dates by time.
	    	// Other mixes fall back to comparing their string forms.
	    	if ((o1 == null) || (o2 == null))
	    		ret = 0;	// not implemented
	    	else
	    	{
	    		Assertions.trapIf(!(o1 instanceof Number) && !(o1 instanceof String));
				o1 = EvsavoWrapper.unbox(o1);
				o2 = EvsavoWrapper.unbox(o2);
				if ((o1 instanceof Number) && (o2 instanceof Number))
				{
			    	double d = ((Number)o1).doubleValue() - ((Number)o2).doubleValue();
			        ret = (d < 0) ? -1 : ((d > 0) ? 1 : 0);
				}
				else if ((o1 instanceof Date) && (o2 instanceof Date))
				{
					long l = ((Date)o1).getTime() - ((Date)o2).getTime();
			        ret = (l < 0) ? -1 : ((l > 0) ? 1 : 0);
				}
				else
				{
					Assertions.trap();
					ret = o1.toString().compareTo(o2.toString());
				}
			}

			return ret;
	    }
	}

    // ---------
	public static NodeInfo lookupNodeInfo(String xlChartType) {
		// Maps the chart type to a chart.xml key, then to its NodeInfo. Throws
		// IllegalArgumentException if either step has no entry.
		if (!CHART_TYPE_KEYS.containsKey(xlChartType)) {
			throw new IllegalArgumentException("Unrecognized XlChartType " + xlChartType);
		}
		String key = CHART_TYPE_KEYS.get(xlChartType);
		if (!NODE_INFOS.containsKey(key)) {
			throw new IllegalArgumentException("Unrecognized chart.xml type " + key);
		}
		
		return NODE_INFOS.get(key);
	}

	// -------
	// Used during table scanning to figure out where the series go for an axis
    private static final class AxisGroup {
        final GraphData graphData;
        
        public AxisGroup(GraphData graphData) {
            this.graphData = graphData;
        }
    }

    private static final class SeriesType {
		final String chartType;
		
		public SeriesType(String chartType) {
			this.chartType = chartType;
		}
    }

	/**
	 * Given a raw data source it will return an easier work set of GraphData
	 * @param chartdata The raw data source that represents the chart
	 * @param boxForNet If true then the values are NetObjects rather than Java objects
	 * @return A list with all the values collected to drive the graphing
	 */
	public static List<GraphData> collectGraphData(ChartDataSet chartdata, boolean boxForNet) {
		List<GraphData> allGraphs = new ArrayList<GraphData>();
        List<Object> xValuesBottom = new ArrayList<Object>();
        List<Object> xValuesTop = new ArrayList<Object>();
		boolean sortBottom = true;
		boolean sortTop = true;
		for (ChartGraph graph: chartdata.graphs()) {
			GraphData graphData = new GraphData();
			allGraphs.add(graphData);
			boolean xBottom = !"top".equals(graph.getGraphXAxSide());
			// All graphs on the same x side share one list object, so their x values merge into a
			// single set of rows. For example, two bottom graphs with x values {1,2} and {2,3}
			// both end up with [1,2,3].
			List<Object> xValues = graphData.xValues = xBottom ? xValuesBottom : xValuesTop;
			graphData.xBottom = xBottom;
			graphData.yLeft = !"right".equals(graph.getGraphYAxSide());
			graphData.graphType = graph.getGraphFullType();
			graphData.nodeInfo = nodeInfoFor(graph.getGraphFullType());
            graphData.columnMetaData = graph.getColumnMetaData();

			for (Iterator itSeries = graph.getSeries(); itSeries.hasNext();) {
				ChartSeries series = (ChartSeries)itSeries.next();
				SeriesData seriesData = new SeriesData();
				seriesData.name = series.getTitle();
                seriesData.dataInfo = series.getDataInfo();
				graphData.addSeries(seriesData);
				boolean checkContains = xValues.size() > 0;

                for (int ptInd = 0; ptInd < series.getPlotPoints().length; ++ptInd)
				{
                    // pointsPerPlot is taken from the first plot point only.
                    if (ptInd == 0)
                        seriesData.pointsPerPlot = series.getPlotPoints()[0].size();

                    Object x = series.getPlotPoints()[ptInd].getValue(0);
					x = boxForNet ? EvsavoWrapper.box(x) : x;
					if (!checkContains || !xValues.contains(x)) {
						xValues.add(x);
					}
				}
			}
			
			NodeInfo nodeInfo = NODE_INFOS.get(BASE_TYPE_KEYS.get(graph.getGraphBaseType()));
			// A single non-sortable graph turns off sorting for the whole shared x list on its
			// side.
			if (!nodeInfo.isSortable()) {
				if (xBottom) {
					sortBottom = false;
				} else {
					sortTop = false;
				}
			}
		}
		if (sortBottom) {
			Collections.sort(xValuesBottom, new ValueComparator());
		}
		if (sortTop) {
			Assertions.trapIf(xValuesTop.size() > 0);
			Collections.sort(xValuesTop, new ValueComparator());
		}
		
		ChartGraph[] graphs = chartdata.graphs();
		for (int indexGraph = 0; indexGraph < graphs.length; ++indexGraph) {
			ChartGraph graph = graphs[indexGraph];
			GraphData graphData = allGraphs.get(indexGraph);
			int indexSeries = 0;
			for (Iterator itSeriesData = graph.getSeries(); itSeriesData.hasNext();) {
				ChartSeries series = (ChartSeries)itSeriesData.next();
				SeriesData seriesData = graphData.seriesList.get(indexSeries);
				
				// The second pass runs only after the shared x lists are sorted, because each plot
				// point is stored at the index of its x value in the final list. Slots stay null
				// where this series has no point at that x, and writeAxisData skips those slots.
				seriesData.plotPoints = new ArrayList<Object[]>(Collections.nCopies(graphData.xValues.size(), null));
				for (int ptInd = 0; ptInd < series.getPlotPoints().length; ++ptInd)
				{
				    PlotPoint plotPointOn = series.getPlotPoints()[ptInd];
					Object[] points = new Object[plotPointOn.size()];
					for (int indexPlotPoint = 0; indexPlotPoint < points.length; ++indexPlotPoint) {
						Object point = plotPointOn.getValue(indexPlotPoint);
						points[indexPlotPoint] = boxForNet ? EvsavoWrapper.box(point) : point;
					}
					// The lookup uses equals, so the value must match the one stored in the first
					// pass. A repeated x in a series keeps only its last point.
					int index = graphData.xValues.indexOf(points[0]);
					seriesData.plotPoints.set(index, points);
				}
				
				++indexSeries;
			}
		}
		
		return allGraphs;
	}

    /**
     * A column of point values for writeSeriesReference. get may return null for a missing point.
     */
    private interface PointSource {
        int size();
        Object get(int index);
    }
}
