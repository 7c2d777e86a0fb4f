package net.evsavo.format.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.chartml.ChartTypes;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.CellReferences;
import net.evsavo.util.StringUtil;

public class ChartDataWriter
{
	/**
	 * Names the chart's part for its place in the output package: chart{index}.xml, and its rels
	 * part after it. The part name goes in chartNames and the chart's relationship id in
	 * chartRefs.
	 */
	public void buildChartXml(ElementChartBase chart, int index, List<String> chartRefs, List<String> chartNames)
	{
		String partName = "chart" + index + ".xml";
		chart.setPart(partName, chart.getPartXml());
		if (chart.getRelsXml() != null)
			chart.setRelsPart(partName + ".rels", chart.getRelsXml());
		chartNames.add(partName);
		chartRefs.add(chart.getChartRelId());
	}

	/**
	 * Converts the list of graphs in a chart to a grid with one chart column per row.
	 */
	public void populateChart(ElementChart chart) throws TinyException
	{
		ChartTag chartTag = (ChartTag) chart.getTag();

		// The counter is per writer instance, starting at 1, so each chart populated by the same
		// writer gets a distinct data sheet name.
		String sheetname = ChartPartWriter.chartDataPrefix + sheetCounter++;
		chart.setDataSheetName(sheetname);
		XmlDocument docChart = XmlDocument.parse(chart.getPartXml());

		// graphmeta = master collection of all data from all graphs in this chart
		List<ChartTypes.GraphData> listGraphData = collectGraphs(chart.getChartData());

		// This must run before buildGraphInfo and writeAxisData. Both pair the c:ser elements one
		// to one, in document order, with the data series.
		adjustSeriesCount(docChart, listGraphData, chartTag);
		GraphInfo graphInfo = buildGraphInfo(listGraphData, docChart);

		// add series data, headers, and category headers to worksheet
		ElementTable dataWorksheet = new ElementTable();
		chart.setChartWorksheet(dataWorksheet);
		XmlNodeList listSeriesElements = docChart.selectNodesWithContext(ChartTypes.NAMESPACES, "//c:ser");

		// clear out all existing literal data
		for (Iterator it = listSeriesElements.iterator(); it.hasNext();)
		{
			XmlElement2 serElement = (XmlElement2) it.next();
			// The literal caches are removed so each series is fed only by the sheet references
			// written below.
			XmlNodeList list = serElement.selectNodesWithContext(ChartTypes.NAMESPACES, "c:cat/c:strLit | c:cat/c:numLit | c:val/c:strLit | c:val/c:numLit"); 
			for (Iterator itLiteral = list.iterator(); itLiteral.hasNext();)
			{
				XmlNode node = (XmlNode)itLiteral.next();
				node.detach();
			}
		}
		
		for (final GraphGroup axisOn : graphInfo.axisGroups)
			writeAxisData(sheetname, docChart, listGraphData, axisOn, graphInfo.seriesTypes, dataWorksheet);

		chart.getChartWorksheet().complete();
		chart.setPartXml(docChart.toXmlString(false));
		chart.setModified(true);
	}

	private void adjustSeriesCount(XmlDocument docChart, List<ChartTypes.GraphData> listGraphData, ChartTag chartTag)
	{
		// seperate the series-per-graph value into an array
		List<Integer> numSeriesPerGraph = new ArrayList<Integer>();
		String seriesPerGraph = chartTag.getAttribute("series-per-graph");
		// The attribute is only used when it is wrapped in brackets, e.g. "[2,3]". Empty entries
		// are skipped. Each entry is passed to Integer.parseInt as is, so it must be a bare
		// integer without spaces.
		if (!StringUtil.isNullOrEmpty(seriesPerGraph) && seriesPerGraph.charAt(0) == '[' && seriesPerGraph.charAt(seriesPerGraph.length() - 1) == ']')
		{
			String[] nums = seriesPerGraph.substring(1, seriesPerGraph.length() - 1).split(",");
			for (String numOn : nums)
				if (numOn.length() > 0)
					numSeriesPerGraph.add(Integer.parseInt(numOn));
		}

		// count the existing number of series in the chart
		XmlNodeList listSeriesElements = docChart.selectNodesWithContext(ChartTypes.NAMESPACES, "//c:ser");
		int numChartSeriesElements = listSeriesElements.size();

		// add/delete the needed number of series elements.
		int indexChartSeries = 0;
		int numDataSeries = 0;
		boolean adjustSeriesIndexes = false;
		for (int indexGraph = 0; indexGraph < listGraphData.size(); indexGraph++)
		{
			ChartTypes.GraphData graphData = listGraphData.get(indexGraph);

			numDataSeries += graphData.series.size();
			int numAddSeriesElements;
			int removeElementsOffset;
			int addElementsOffset;
			if (numSeriesPerGraph.size() <= indexGraph)
			{
				Checks.trap(indexChartSeries > 0);
				// A graph without an entry only adds its shortfall, copying the last c:ser in the
				// document. The remove offset is never used here because the count is never
				// negative.
				numAddSeriesElements = Math.max(0, graphData.series.size() - (numChartSeriesElements - indexChartSeries));
				removeElementsOffset = numChartSeriesElements;
				addElementsOffset = numChartSeriesElements;
				Checks.trap(numAddSeriesElements < 0);
				
			} else
			{
				// A graph with an entry in series-per-graph gets exactly as many c:ser elements as
				// it has data series. Example: with "[2,1]" and four series in graph 0, the count
				// is 4 - 2 = 2 and the insert position is min(total, 0 + 2) = 2, so the second
				// template series is copied twice. Graph 1's template then moves to position 5.
				numAddSeriesElements = graphData.series.size() - numSeriesPerGraph.get(indexGraph);
				addElementsOffset = Math.min(numChartSeriesElements, indexChartSeries + numSeriesPerGraph.get(indexGraph));
				removeElementsOffset = Math.max(0, indexChartSeries + graphData.series.size());
			}
			// This advances by the data series count, not the template count, so later offsets
			// refer to the already adjusted document.
			indexChartSeries += graphData.series.size();

			if (numAddSeriesElements != 0)
			{
				adjustSeriesIndexes = true;
				if (numAddSeriesElements < 0)
				{
					while (numAddSeriesElements++ < 0)
					{
						// XPath positions are 1-based, so this selects the first element after
						// this graph's kept series. The same position is reused on each pass
						// because the later elements shift down after each removal.
						XmlNode serNode = docChart.selectNodeWithContext(ChartTypes.NAMESPACES, "(//c:ser)[" + (removeElementsOffset + 1) + "]");
						serNode.detach();
						numChartSeriesElements--;
					}
				} else
				{
					while (numAddSeriesElements-- > 0)
					{
						// Each copy is inserted directly after the source, so the same position
						// keeps selecting the original. All added series are copies of the graph's
						// last template series.
						XmlElement2 srcElement = (XmlElement2) docChart.selectNodeWithContext(ChartTypes.NAMESPACES, "(//c:ser)[" + addElementsOffset + "]");
						XmlElement2 copyElement = srcElement.copy();
						((XmlElement2) srcElement.getParent()).insertAfter(srcElement, copyElement);
						numChartSeriesElements++;
					}
				}
			}
		}

		// edge case: if there are extra series in the chart that are not needed in the data
		// abandon them
		while (numChartSeriesElements > numDataSeries)
		{
			// This drops elements from the end until there is exactly one c:ser per data series.
			// The later passes walk c:ser in lockstep with the data series and rely on that.
			XmlNode serNode = docChart.selectNodeWithContext(ChartTypes.NAMESPACES, "(//c:ser)[" + numChartSeriesElements + "]");
			serNode.detach();
			numChartSeriesElements--;
		}

		// adjust series indexes
		if (adjustSeriesIndexes)
		{
			// Added copies still carry their source's idx and order, so every series is renumbered
			// 0, 1, 2, ... in document order.
			int index = 0;
			listSeriesElements = docChart.selectNodesWithContext(ChartTypes.NAMESPACES, "//c:ser");
			for (Iterator it = listSeriesElements.iterator(); it.hasNext();)
			{
				XmlElement2 serElement = (XmlElement2) it.next();

				// set idx val to the position of the series
				XmlElement2 element = (XmlElement2) serElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:idx");
				String strIndex = Integer.toString(index);
				element.addAttribute2("val", strIndex);

				// set order val to the position of the series
				element = (XmlElement2) serElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:order");
				element.addAttribute2("val", strIndex);

				index++;
			}
		}
	}

	private static class GraphInfo
	{
		List<GraphGroup> axisGroups = new ArrayList<GraphGroup>();
		List<SeriesType> seriesTypes = new ArrayList<SeriesType>();
	}
	
  private GraphInfo buildGraphInfo(List<ChartTypes.GraphData> listGraphData, XmlDocument docChart)
  {
    GraphInfo info = new GraphInfo();
    
    // figure out which axis group this belongs to
    Map<String, Integer> mapAxisIdToSeriesSet = new HashMap<String, Integer>();
    XmlNodeList listSeriesElements = docChart.selectNodesWithContext(ChartTypes.NAMESPACES, "//c:ser");
    Iterator itSeriesElements = listSeriesElements.iterator();

    for (ChartTypes.GraphData graph : listGraphData)
    {
      for (int indexSeries = 0; indexSeries < graph.series.size(); indexSeries++)
      {
        XmlElement2 serElement = (XmlElement2) itSeriesElements.next();
        // The series type is the local name of the chart-type element that holds the c:ser.
        String seriesType = serElement.getParent().getName();
        info.seriesTypes.add(new SeriesType(seriesType));
        
        int index;
        ChartTypes.NodeInfo nodeInfo = ChartTypes.NODE_INFO.get(seriesType);
        if (nodeInfo.hasAxes())
        {
          // make a mapping from axis id => which axis group this is referring to
          String axisId = null;

          // the series may reference either axis - test to find first existing element
          Iterator it = serElement.getParent().selectNodesWithContext(ChartTypes.NAMESPACES, "c:axId").iterator();
          while (it.hasNext())
          {
            // The series takes the first axis id of its chart-type element whose axis lies on the
            // bottom or top (a horizontal axis). If none matches, the chart is rejected below.
            String id = ((XmlElement2) it.next()).getAttributeValue("val");
            // The id is substituted unquoted, so the XPath compares it numerically against the
            // axis ids.
            String select = String.format(AXIS_SELECT_FORMAT, id);
            XmlNode axisElement = serElement.selectNodeWithContext(ChartTypes.NAMESPACES, select);
            if (axisElement != null)
            {
              axisId = id;
              break;
            }
          }
          if (axisId == null)
            throw new IllegalArgumentException("Cannot find axis for series in chart");

          // Axis ids are numbered in order of first appearance: the first distinct id is group 0,
          // the next is group 1, and so on.
          if (!mapAxisIdToSeriesSet.containsKey(axisId))
            mapAxisIdToSeriesSet.put(axisId, info.axisGroups.size());

          index = mapAxisIdToSeriesSet.get(axisId);
          Checks.trap(index > 0);
        }
        else
          index = 0;

        // A group is created only the first time its index is reached. It holds the GraphData of
        // the first graph seen on that axis. Types without axes always use group 0.
        if (info.axisGroups.size() <= index)
          info.axisGroups.add(new GraphGroup(graph));
      }
    }
    return info;
  }

  private void writeAxisData(String sheetname, XmlDocument docChart, List<ChartTypes.GraphData> listGraphData, GraphGroup axisOn, List<SeriesType> seriesInfo, ElementTable dataWorksheet)
  {
    // save the index of the first row of this data block for the reference writer
    int indexRowStart = dataWorksheet.getNumRows();

    Checks.trap(indexRowStart > 0);
    // Each block starts with a header row whose column 0 stays empty. Then comes one row per x
    // value, with the x value in column 0.
    dataWorksheet.addRow(new ElementRow());
    dataWorksheet.getLastRow().addCell(newCell(null));
    for (Object xValue : axisOn.graphData.xValues)
    {
      ElementRow row = new ElementRow();
      dataWorksheet.addRow(row);
      row.addCell(newCell(EvsavoWrapper.unbox(xValue)));
    }

    // save to the data sheet. note that there is no data for the x values (already set above)
    XmlNodeList listSeriesElements = docChart.selectNodesWithContext(ChartTypes.NAMESPACES, "//c:ser");
    int indexSeries = 0;
    Iterator itSeriesElements = listSeriesElements.iterator();
    for (int indexGraphData = 0; indexGraphData < listGraphData.size(); indexGraphData++)
    {
      final ChartTypes.GraphData graphData = listGraphData.get(indexGraphData);
      
      for (int indexSeriesData = 0; indexSeriesData < graphData.series.size(); indexSeriesData++, indexSeries++)
      {
        final ChartTypes.SeriesData seriesData = graphData.series.get(indexSeriesData);
        XmlElement2 seriesElement = (XmlElement2) itSeriesElements.next();

        // the data of this series goes into the next free column
        int indexColumnStart = dataWorksheet.getRow(indexRowStart).getNumCells();

        // handle column header
        dataWorksheet.getRow(indexRowStart).addCell(newCell(seriesData.name));

        // write each data value into the row of its x value
        for (int ptInd = 0; ptInd < seriesData.points.size(); ptInd++)
        {
          Object[] plotPoints = seriesData.points.get(ptInd);
          if (plotPoints == null)
            continue;
          
          // The row is found from the x value's position in the group's x list, so it lines up
          // with column 0.
          int index = axisOn.graphData.xValues.indexOf(plotPoints[0]);
          for (int indexPoint = 1; indexPoint < plotPoints.length; indexPoint++)
          {
            Object val = EvsavoWrapper.unbox(plotPoints[indexPoint]);
            ElementRow row = dataWorksheet.getRow(indexRowStart + index + 1);
            // A point with more than one value past x adds the extra values to the same cell
            // instead of opening new columns.
            if (row.getNumCells() <= indexColumnStart)
              row.addCell(newCell(val));
            else
            {
              Checks.trap();
              row.getLastCell().addValue(val);
            }
          }
        }
        // Rows that got no value are padded with an empty cell so the next series starts in the
        // same column on every row.
        for (int index = indexRowStart + 1; index <= indexRowStart + axisOn.graphData.xValues.size(); index++)
        {
          ElementRow row = dataWorksheet.getRow(index);
          if (row.getNumCells() <= indexColumnStart)
            row.addCell(newCell(null));
        }

        // set/adjust reference to this data from the tx element
        XmlElement2 txFormulaElement = (XmlElement2) seriesElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:tx");
        if (txFormulaElement != null)
        {
          // string cache value and formula will be next to each other, with formula coming first
          XmlElement2 formulaElement = (XmlElement2) txFormulaElement.selectNodeWithContext(ChartTypes.NAMESPACES, "*/c:f");
          // This points at the header cell of this series: row 0, column indexSeries + 1, since
          // column 0 holds the x values.
          if (formulaElement != null)
            formulaElement.setText(sheetname + '!' + CellReferences.Cell.toReference(indexSeries + 1, 0));

          if (!StringUtil.isNullOrEmpty(seriesData.name))
          {
	          String select = "*/*/*/c:v | c:v";  // also matches the "c:strRef/c:strCache/c:pt/c:v" path
	          XmlElement2 valueElement = (XmlElement2) txFormulaElement.selectNodeWithContext(ChartTypes.NAMESPACES, select);
	          if (valueElement == null)
	            valueElement = txFormulaElement.addChild(ChartTypes.NAMESPACES.get("c"), "c:v");
	          valueElement.setText(seriesData.name);
          }
        }
        else
          Checks.trap();
        
        // typical values that use reference data:
        // (in tx element) c:strRef/c:f: value of series header
        // (in tx element) c:strRef/c:strCache/c:v: value of series header
        // c:cat/c:strRef/c:f: formula of category labels
        // c:cat/c:strRef/c:strCache/c:pt/c:v: value of category labels
        // c:val/c:numRef/c:f: formula of data
        // c:val/c:numRef/c:numCache/c:v: value of data
        // c:xVal/c:strRef/c:f: formula of category labels
        // c:xVal/c:strRef/c:strCache/c:pt/c:v: value of category labels
        XmlNodeList list = seriesElement.selectNodesWithContext(
          ChartTypes.NAMESPACES,
          "c:cat/c:strRef | c:cat/c:numRef | c:cat/c:multiLvlStrRef | c:val/c:numRef | c:xVal/c:strRef | c:xVal/c:numRef | c:xVal/c:multiLvlStrRef | c:yVal/c:numRef | c:bubbleSize/c:numRef");
        // Reference elements are taken in document order. The first one receives the x values and
        // each later one receives one y (or bubble) value set.
        Iterator itRef = list.iterator();

        // names of the axis data elements of this series type, one per plot point value
        String[] axisDataNames = ChartTypes.NODE_INFO.get(seriesInfo.get(indexSeries).chartType).getAxisDataNames();
        
        // write x value series
        writeSeriesReference(sheetname, seriesElement, itRef, new PointInt(0, indexRowStart + 1), 
        		new ValueSource()
        		{
							@Override
							public int size()
							{
								return graphData.xValues.size();
							}
		
							@Override
							public Object valueAt(int index)
							{
								return graphData.xValues.get(index);
							}
        		}, axisDataNames[0], graphData.columnMetaData[1], true);

        // write y value series (and additional series for scatter and bubble charts)
        Checks.trap(seriesData.valuesPerPoint > 2);
        // Plot point value 0 is x, so y values start at 1. Column metadata is indexed one higher
        // than the plot point value, so x uses columnMetaData[1].
        for (int indexPlotPoints = 1; indexPlotPoints < seriesData.valuesPerPoint; indexPlotPoints++)
        {
        	final int finalIndexPlotPoints = indexPlotPoints;
          writeSeriesReference(sheetname, seriesElement, itRef, new PointInt(indexColumnStart, indexRowStart + 1), 
        			new ValueSource()
        			{
								@Override
								public int size()
								{
									return seriesData.points.size();
								}
			
								@Override
								public Object valueAt(int index)
								{
									Object[] points = seriesData.points.get(index);
									// x values without a point give null, and with writeNulls
									// false they get no c:pt. That leaves gaps in idx while
									// ptCount still counts every x.
									return points == null ? null : seriesData.points.get(index)[finalIndexPlotPoints];
								}
        			}, 
             axisDataNames[indexPlotPoints], graphData.columnMetaData[indexPlotPoints + 1], false);
        }
      }
    }
  }

  private void writeSeriesReference(String sheetname, XmlElement2 seriesElement, Iterator itRef, PointInt ptSheet, ValueSource data, String axisDataName,
  		ColumnMeta columnMetaData, boolean writeNulls)
  {
  	
    XmlElement2 refElement;
    // If the series has fewer references than needed, one is created under c:<axisDataName>. It is
    // numRef for numeric columns and strRef otherwise.
    if (itRef.hasNext())
      refElement = (XmlElement2) itRef.next();
    else
    {
      XmlElement2 catElement = (XmlElement2) seriesElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:" + axisDataName);
      String refName = (columnMetaData.isNumeric() ? "c:numRef" : "c:strRef");
      refElement = catElement.addChild(ChartTypes.NAMESPACES.get("c"), refName);
    }

    // set formula data reference to this item
    XmlElement2 formulaElement = (XmlElement2) refElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:f");
    if (formulaElement == null)
    {
      formulaElement = refElement.addChild(ChartTypes.NAMESPACES.get("c"), "c:f");
    }
    // This is a single-column range. Example: start row 1, column 0 and 3 values give rows 1 to 3
    // of column 0.
    formulaElement.setText(sheetname + '!' + CellReferences.Range.toRangeReference(ptSheet.getX(), ptSheet.getY(), ptSheet.getX(), ptSheet.getY() + data.size() - 1));

    // set cache data of this item
    XmlElement2 cacheElement = (XmlElement2) refElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:strCache | c:numCache");
    if (cacheElement == null)
    {
      // A new cache must match its reference: numCache under numRef, strCache otherwise.
      cacheElement = refElement.addChild(ChartTypes.NAMESPACES.get("c"), (refElement.getName().equals("numRef") ? "c:numCache" : "c:strCache"));
    }
    XmlElement2 countElement = (XmlElement2) cacheElement.selectNodeWithContext(ChartTypes.NAMESPACES, "c:ptCount");
    if (countElement == null)
      countElement = cacheElement.addChild(ChartTypes.NAMESPACES.get("c"), "c:ptCount");
    // The count is the full size even when null points are skipped below.
    countElement.addAttribute2("val", Integer.toString(data.size()));

    // clear out existing data
    XmlNodeList list = cacheElement.selectNodesWithContext(ChartTypes.NAMESPACES, "c:pt");
    for (Iterator it = list.iterator(); it.hasNext();)
    {
      XmlNode node = (XmlNode)it.next();
      node.detach();
    }

		for (int index = 0; index < data.size(); index++)
    {
      Object point = EvsavoWrapper.unbox(data.valueAt(index));
      if (point == null)
      {
        // For x values a null becomes an empty point so every category keeps its idx. For y values
        // it is skipped.
        if (!writeNulls)
        	continue;
        point = "";
      }
      
      XmlElement2 ptElement = cacheElement.addChild(ChartTypes.NAMESPACES.get("c"), "c:pt");
      ptElement.addAttribute2("idx", Integer.toString(index));
      XmlElement2 valueElement = ptElement.addChild(ChartTypes.NAMESPACES.get("c"), "c:v");
      // Dates are written as spreadsheet serial numbers, as double text.
      if (point instanceof Date)
        valueElement.setText(Double.toString(ValueFormatter.toSerialNumber((Date)point)));
      else if (point != null)
        valueElement.setText(point.toString());
    }
  }

	/**
	 * Orders x values. Two numbers or two dates compare by the sign of their difference; any other
	 * pairing falls back to string order. A null compares equal to any value.
	 */
	private static class ValueComparator implements Comparator<Object>
  {
    @Override
    public int compare(Object o1, Object o2)
    {
      if (o1 == null || o2 == null)
        return 0;

      Checks.trap(!(o1 instanceof Number) && !(o1 instanceof String));
      o1 = EvsavoWrapper.unbox(o1);
      o2 = EvsavoWrapper.unbox(o2);
      if ((o1 instanceof Number) && (o2 instanceof Number))
      {
        double d = ((Number) o1).doubleValue() - ((Number) o2).doubleValue();
        return (d < 0) ? -1 : ((d > 0) ? 1 : 0);
      }

      if ((o1 instanceof Date) && (o2 instanceof Date))
      {
        long l = ((Date) o1).getTime() - ((Date) o2).getTime();
        return (l < 0) ? -1 : ((l > 0) ? 1 : 0);
      }

			Checks.trap();
      return o1.toString().compareTo(o2.toString());
    }
  }

	/**
	 * This maps an XlChartType to its chart.xml node, then to its node info. An unknown value at
	 * either step throws IllegalArgumentException.
	 */
	public static ChartTypes.NodeInfo lookupGraphType(String xlChartType)
	{
		if (!ChartTypes.XL_TYPE_NODES.containsKey(xlChartType))
			throw new IllegalArgumentException("Unrecognized XlChartType " + xlChartType);
		String key = ChartTypes.XL_TYPE_NODES.get(xlChartType); 

		if (!ChartTypes.NODE_INFO.containsKey(key))
			throw new IllegalArgumentException("Unrecognized chart.xml type " + key);
    return ChartTypes.NODE_INFO.get(key);
	}

	/**
	 * Returns data calculated from the input chart set.
	 */
	public static List<ChartTypes.GraphData> collectGraphs(ChartDataSet chartdata)
	{
		// used latter
    GraphDataSet[] graphs = chartdata.graphs();

    // x values are kept in one bucket per x axis side so they can be sorted
		
		List<ChartTypes.GraphData> allGraphs = new ArrayList<ChartTypes.GraphData>();

    // values and which side they go on
    List<Object> xValuesBottom = new ArrayList<Object>();
    List<Object> xValuesTop = new ArrayList<Object>();
    
    // collect sets and find all values that can be in use in this block
    boolean sortBottom = true;
    boolean sortTop = true;
    for (GraphDataSet graph : chartdata.graphs())
    {
      ChartTypes.GraphData graphData = new ChartTypes.GraphData();
      allGraphs.add(graphData);
      
      boolean xBottom = !"top".equals(graph.getGraphXAxSide());
      // All graphs on the same side share one x list, so each graph's xValues also holds the other
      // graphs' x values.
      List<Object> xValues = graphData.xValues = (xBottom ? xValuesBottom : xValuesTop);
      graphData.xBottom = xBottom;
      graphData.yLeft = !"right".equals(graph.getGraphYAxSide());
      graphData.fullType = graph.getGraphFullType();
      graphData.graphType = ChartTypes.parseFullType(graph.getGraphFullType());
      graphData.columnMetaData = graph.getColumnMetaData();

      for (Iterator itSeries = graph.getSeries(); itSeries.hasNext();)
      {
      	ChartSeriesSource series = (ChartSeriesSource)itSeries.next();
      	ChartTypes.SeriesData seriesData = new ChartTypes.SeriesData();
      	graphData.series.add(seriesData);
      	seriesData.name = series.getSubtitle();

        // This is decided once per series. If the side's list was empty when the series began, all
        // its x values are added without the contains test.
        boolean checkContains = (xValues.size() > 0); // for performance; skip first check
        for (int ptInd = 0; ptInd < series.getPlotPoints().length; ptInd++)
        {
          if (ptInd == 0)
          	seriesData.valuesPerPoint = series.getPlotPoints()[0].getCount();

          // collect the distinct x values of this axis side
          Object x = series.getPlotPoints()[ptInd].getValueAt(0);

          x = EvsavoWrapper.box(x);
          if (!checkContains || !xValues.contains(x))
            xValues.add(x);
        }
      }

      // if any of the types in this graph are non-sortable, this whole side becomes non-sortable
      ChartTypes.NodeInfo nodeInfo = ChartTypes.NODE_INFO.get(ChartTypes.BASE_TYPE_NODES.get(graph.getGraphBaseType()));
      // One non-sortable graph type keeps its whole side in insertion order.
      if (!nodeInfo.isSortable())
      {
        if (xBottom)
          sortBottom = false;
        else
          sortTop = false;
      }
    }
    if (sortBottom)
      Collections.sort(xValuesBottom, new ValueComparator());

    if (sortTop)
    {
      Checks.trap(xValuesTop.size() > 0);
      Collections.sort(xValuesTop, new ValueComparator());
    }

    // collect data
    for (int indexGraph = 0; indexGraph < graphs.length; indexGraph++)
    {
      // Points are placed only after sorting, so the slot indexes refer to the final x order. This
      // pass walks graphs() again and relies on the same order as the first pass.
      final GraphDataSet graph = graphs[indexGraph];
      final ChartTypes.GraphData graphData = allGraphs.get(indexGraph);
      
      // place each plot point at the index of its x value
      int indexSeries = 0;
      for (final Iterator itSeriesData = graph.getSeries(); itSeriesData.hasNext();)
      {
        ChartSeriesSource series = (ChartSeriesSource)itSeriesData.next();
        ChartTypes.SeriesData seriesData = graphData.series.get(indexSeries);
        
        // There is one slot per x value on the side. Slots this series has no point for stay null,
        // and the writers skip them.
        seriesData.points = new ArrayList<Object[]>(Collections.nCopies(graphData.xValues.size(), null));
        for (int ptInd = 0; ptInd < series.getPlotPoints().length; ptInd++)
        {
          DataSeries plotPointOn = series.getPlotPoints()[ptInd];
          Object[] points = new Object[plotPointOn.getCount()];
          for (int indexPlotPoint = 0; indexPlotPoint < points.length; indexPlotPoint++)
          	points[indexPlotPoint] = EvsavoWrapper.box(plotPointOn.getValueAt(indexPlotPoint));

          // Both passes box values the same way, so indexOf finds the value collected earlier. A
          // second point with the same x overwrites the first.
          final int index = graphData.xValues.indexOf(points[0]);
          seriesData.points.set(index, points);
        }
        
        indexSeries++;
      }
    }
    return allGraphs;
	}

	/**
	 * One per distinct axis group, holding the graph whose x values fill that block of the data
	 * sheet.
	 */
	private static final class GraphGroup
	{
		final ChartTypes.GraphData graphData;

		public GraphGroup(ChartTypes.GraphData graphData)
    {
			this.graphData = graphData;
    }
	}

	// used on series info we have been asked to write
	private static final class SeriesType
	{
  	final String chartType;
		
		public SeriesType(String chartType)
    {
	    this.chartType = chartType;
    }
	}

	/**
	 * Lazily supplies the values written into one reference's cache. size() also sets the length
	 * of the formula range.
	 */
	private interface ValueSource
  {
		int size();
		Object valueAt(int index);
  }
	
  private static final String AXIS_SELECT_FORMAT = "//c:plotArea/c:catAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:dateAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:serAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:valAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')]";  

  private int sheetCounter = 1;

  // a data sheet cell holding the value
  private static ElementCell newCell(Object value)
  {
    ElementCell cell = new ElementCell();
    cell.setValue(value);
    return cell;
  }
}
