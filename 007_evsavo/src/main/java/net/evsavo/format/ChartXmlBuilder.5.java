package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

public class ChartXmlBuilder {
	
	private static class ChartInfo {
		private XmlElement2 chartElement;
		private List<SeriesInfo> series;
		private int count;
		
		private ChartInfo(XmlElement2 elementChart) {
			this.chartElement = elementChart;
			this.series = new ArrayList<SeriesInfo>(); 
		}
	}
	
	private static class SeriesInfo {
		// the c:dPt elements of the series
		public XmlNodeList dataLabels = null;
		// the c:dLbls element of the series
		public XmlElement2 chartElement = null;
		/**
		 * Holds the series' c:invertIfNegative child, as set by collectSeries.
		 */
		public XmlElement2 dLblsElement = null;
		/**
		 * Holds the series' c:marker child, as set by collectSeries.
		 */
		public XmlElement2 catAxis = null;
		/**
		 * Holds the series' c:spPr child, as set by collectSeries.
		 */
		public XmlElement2 plotArea = null;
		/**
		 * Holds the series' c:smooth child, as set by collectSeries.
		 */
		public XmlElement2 serAxis = null;
	}

	public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
	public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";

	private static class ChartTypeMapping
	{
		private String chartElement;
		private String subtypeElement;
		private Map subtypeMap;
		
		/**
		 * A null subtype element means no subtype child is written. The map turns the subtype
		 * command into that child's val attribute.
		 */
		private ChartTypeMapping(String chartmlElement, String chartmlSubtypeElement, Map chartTagToChartmlSubtypeMap)
		{
			chartElement = chartmlElement;
			subtypeElement = chartmlSubtypeElement;
			subtypeMap = chartTagToChartmlSubtypeMap;
		}

		public String getChartElement()
		{
			return chartElement;
		}

		public String getSubtypeElement()
		{
			return subtypeElement;
		}

		public Map getSubtypeMap()
		{
			return subtypeMap;
		}
	}

	private abstract static class AxisSet {
		private boolean enabled;
		public abstract void applySeries(XmlElement2 plotArea, XmlElement2 attachTo, List series);
		public abstract void applyBranch(AxisSet branch, List series);
		public abstract void appendAxes(XmlElement2 plotArea, XmlElement2 attachTo);

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public boolean isEnabled()
		{
			return enabled;
		}
	}
	
	/**
	 * Collect information from existing series nodes in the given chart and remove
	 * those nodes from the chart.
	 * @param chartInfo Chart information to store results in.
	 */
	private static void collectSeries(ChartInfo chartInfo) {
		// Series children are read before each c:ser is removed, so the SeriesInfo list keeps them
		// in document order. A missing child leaves that field null.
		XmlNodeList serList = chartInfo.chartElement.selectNodes("c", CHART_NAMESPACE, "./c:ser");
		Iterator serIter = serList.iterator();
		while (serIter.hasNext()) {
			XmlElement2 seriesElem = (XmlElement2)serIter.next();
			SeriesInfo series = new SeriesInfo();
			series.plotArea = (XmlElement2)seriesElem.selectSingleNode("c", CHART_NAMESPACE, "./c:spPr");
			series.catAxis = (XmlElement2)seriesElem.selectSingleNode("c", CHART_NAMESPACE, "./c:marker");
			series.dLblsElement = (XmlElement2)seriesElem.selectSingleNode("c", CHART_NAMESPACE, "./c:invertIfNegative");
			series.dataLabels = seriesElem.selectNodes("c", CHART_NAMESPACE, "./c:dPt");
			series.chartElement = (XmlElement2)seriesElem.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls");
			series.serAxis = (XmlElement2)seriesElem.selectSingleNode("c", CHART_NAMESPACE, "./c:smooth");
			chartInfo.series.add(series);
			seriesElem.remove();
		}
	}
	
	/**
	 * Remove the c:axId nodes from a chart.
	 * @param chartInfo Chart information holding the chart element.
	 */
	private static void removeAxisIds(ChartInfo chartInfo) {
		// Only c:axId elements that are direct children of the chart element are removed.
		XmlNodeList axisRefList = chartInfo.chartElement.selectNodes("c", CHART_NAMESPACE, "./c:axId");
		Iterator axisRefIter = axisRefList.iterator();
		while (axisRefIter.hasNext()) {
			XmlElement2 axisRefElem = (XmlElement2)axisRefIter.next();
			axisRefElem.remove();
		}
	}
	
	/**
	 * Add a new chart type to the given plot area.
	 * @param plotElem a c:plotArea element in which the new chart node will be placed.
	 * @param targetNodeIndex the position at which the new chart node is inserted.
	 * @param chartSubtypeCmd The subtype of the chart, like "stacked" or "bubble" or
	 *     the empty string.
	 * @param typeMapping The information for which chart to insert and how to process
	 *     the subtype value.
	 */ 
	private static XmlElement2 addChartType(XmlElement2 plotElem, int targetNodeIndex, String chartSubtypeCmd, ChartTypeMapping typeMapping) {
		net.evsavo.env.Diagnostics.trap(typeMapping.getChartElement().equals("area3DChart"));
		net.evsavo.env.Diagnostics.trap(typeMapping.getChartElement().equals("stockChart"));
		net.evsavo.env.Diagnostics.trap(typeMapping.getChartElement().equals("surface3DChart"));
		net.evsavo.env.Diagnostics.trap(typeMapping.getChartElement().equals("surfaceChart"));
		XmlElement2 newChartElem = plotElem.insertElement(targetNodeIndex, CHART_NAMESPACE, "c:" + typeMapping.getChartElement());
		if (typeMapping.getSubtypeElement() != null) {
			// If the command has no entry in the map, the subtype element is left out and the
			// chart node is still returned.
			String styleVal = (String)typeMapping.getSubtypeMap().get(chartSubtypeCmd);
			net.evsavo.env.Diagnostics.trap(styleVal == null);
			if (styleVal != null)
				newChartElem.appendElement(CHART_NAMESPACE, "c:" + typeMapping.getSubtypeElement()).setAttribute("val",styleVal);
		}
		// The match is a case-sensitive substring test, so "pie3DChart" also gets varyColors. Only
		// doughnut types add holeSize, after varyColors.
		if (typeMapping.getChartElement().indexOf("pie") != -1 || typeMapping.getChartElement().indexOf("doughnut") != -1) {
			newChartElem.appendElement(CHART_NAMESPACE, "c:varyColors").setAttribute("val", "1");
			if (typeMapping.getChartElement().indexOf("doughnut") != -1)
				newChartElem.appendElement(CHART_NAMESPACE, "c:holeSize").setAttribute("val", "50");
		}
		if (typeMapping.getChartElement().indexOf("line") != -1
				|| typeMapping.getChartElement().indexOf("scatter") != -1) {
			// add line specific attributes
			String markerVal = "0", smoothVal = "0";
			// The subtype is searched for substrings, so "smoothMarkers" sets both values to "1".
			// A null subtype leaves both at "0".
			if (chartSubtypeCmd != null) {
				if (chartSubtypeCmd.indexOf("markers") != -1)
					markerVal = "1";
				if (chartSubtypeCmd.indexOf("smooth") != -1)
					smoothVal = "1";
			}
			// marker and smooth are appended after any subtype element, in this fixed order.
			newChartElem.appendElement(CHART_NAMESPACE, "c:marker").setAttribute("val", markerVal);
			newChartElem.appendElement(CHART_NAMESPACE, "c:smooth").setAttribute("val", smoothVal);
		}
		return newChartElem;
	}

	
	/**
	 * Determines if the chart in general (or a specific series) is to be a bar chart
	 * (horizontal) or a column chart (vertical).
	 * @param elemBarChart Xml elem of a c:barChart or c:bar3DChart element in an existing chart.
	 * @param isBar true if the chart in general is or series is to force as a bar
	 * 	 chart (horizontal).
	 */
	private static void setBarDirection(XmlElement2 elemBarChart, boolean isBar) {
		// Only barChart and bar3DChart take a direction. Any other chart element is left
		// unchanged.
		if (!elemBarChart.getLocalName().equals("barChart") && !elemBarChart.getLocalName().equals("bar3DChart"))
			return;

		XmlElement2 elem = (XmlElement2)elemBarChart.selectSingleNode("c", CHART_NAMESPACE, "./c:barDir");
		// A created barDir goes first among the chart element's children.
		if (elem == null)
			elem = elemBarChart.insertElement(0, CHART_NAMESPACE, "c:barDir");
		// Any old val is dropped before the new one is set, so exactly one direction value
		// remains.
		if (elem.hasAttribute("val"))
			elem.removeAttribute("val");
		elem.setAttribute("val", (isBar ? "bar" : "col"));
	}
		
	/**
	 * Add a new x or y axis to a set of axes.
	 * @param elemPlot the c:plotArea element in which to place the new axis.
	 * @param axisNodeName "catAx" for the x-axis; "valAx" for the y-axis.
	 * @param id The two axes of a chart are tied together by their id values. This is the
	 *     id for this axis.
	 * @param crossAx the axisId of the axis to which this axis crosses; if this axis is
	 *     horizontal, this will be a vertical axis; if this is vertical, this will be a
	 *     horizontal.
	 * @param side "l", "r", "b" and "t" for left, right, bottom or top respectively.
	 * @param hidden true to hide this axis (same as not having one).
	 * @param crossesMax for a horizontal axis: false indicates this axis would cross
	 *     at the very left of the chart to the bar/column; true indicates this axis would
	 *     cross at the very right of the chart beyond the bar/columns.
	 */
	private static XmlElement2 createAxis(XmlElement2 elemPlot, String axisNodeName, String id,
										  String crossAx, String side, boolean hidden, boolean crossesMax) {
		// we need to put the new axis immediately before the c:spPr element.
		int ind = 0;
		// Every child is cast to XmlElement2. If there is no c:spPr, ind ends at the child count
		// and the axis is appended last.
		for (Iterator it = elemPlot.getChildNodes().iterator(); it.hasNext(); ) {
			XmlElement2 nd = (XmlElement2)it.next();
			if ("spPr".equals(nd.getLocalName()))
				break;
			ind++;
		}

		XmlElement2 axis = elemPlot.insertElement(ind, CHART_NAMESPACE, "c:" + axisNodeName);
		// The children are appended in a fixed order: axId, scaling, delete, axPos, tickLblPos,
		// crossAx, then crosses only when crossesMax is set.
		axis.appendElement(CHART_NAMESPACE, "c:axId").setAttribute("val", id);
		axis.appendElement(CHART_NAMESPACE, "c:scaling").appendElement(CHART_NAMESPACE, "c:orientation").setAttribute("val", "minMax");
		axis.appendElement(CHART_NAMESPACE, "c:delete").setAttribute("val", (hidden ? "1" : "0"));
		axis.appendElement(CHART_NAMESPACE, "c:axPos").setAttribute("val", side);
		axis.appendElement(CHART_NAMESPACE, "c:tickLblPos").setAttribute("val", "nextTo");
		axis.appendElement(CHART_NAMESPACE, "c:crossAx").setAttribute("val", crossAx);
		if (crossesMax)
			axis.appendElement(CHART_NAMESPACE, "c:crosses").setAttribute("val", "max");
		
		return axis;
	}
	
	/**
	 * Set the text of an existing category axis title.
	 * @param doc Document to update
	 * @param title Axis title
	 * @param side "l", "r", "b" and "t" for left, right, bottom or top respectively.
	 */
	private static void setAxisTitle(XmlDocument doc, String title, char side) {
		// A null or empty title leaves the document unchanged.
		if (title == null || title.length() == 0)
			return;
		
		net.evsavo.env.Diagnostics.trap();
		// Only a category axis whose axPos equals side is matched, and it must already have a rich
		// text title. Nothing new is created.
		XmlElement2 elemTitle = (XmlElement2)doc.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/c:catAx[./c:axPos[@val='" + side + "']]/c:title/c:tx/c:rich");
		if (elemTitle == null)
			return;
		// Only the first a:t of the first run in the first paragraph is replaced.
		elemTitle = (XmlElement2)elemTitle.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:p/a:r/a:t");
		if (elemTitle != null)
			elemTitle.setText(title);
	}
	
	/**
	 * Returns the series-level value if present, else the chart-level one, else defaultValue. For
	 * example, chart c:showVal 0 and series c:showVal 1 gives "1". Only the first c:ser with that
	 * dLbls child is looked at.
	 */
	private static String getDataLabelValue(XmlElement2 chartElement, String nodeName, String defaultValue) {
		// The value to be used is defined globally at the chartxxxxx level
		XmlElement2 elemProp = (XmlElement2)chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:dLbls/" + nodeName);
		if (elemProp != null)
			defaultValue = elemProp.getAttribute("val");
		// It may or may not be overridden locally at the c:ser level
		elemProp = (XmlElement2)chartElement.selectSingleNode("c", CHART_NAMESPACE, "./c:ser/c:dLbls/" + nodeName);
		if (elemProp != null)
			defaultValue = elemProp.getAttribute("val");
		return defaultValue;
	}

}
