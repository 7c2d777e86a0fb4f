package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.ChartTag;

/**
 * Builds individual charts from graphs and groups.
 *
 */
public class ChartXmlBuilder {


	public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
	public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
	public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	public static final String MARKUP_COMPATIBILITY_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";
	public static final String CAT_AX = "catAx"; // category axis xml element name
	public static final String LEADER_LINES_TOKEN = "l";
	// chart element name -> ChartSpec describing the child elements of that chart element
	private static Map CHART_TYPES_BY_NAME;

	static {
		CHART_TYPES_BY_NAME = new HashMap();
		CHART_TYPES_BY_NAME.put("area3DChart", new ChartSpec(new String[] {"grouping", "varyColors"}, "c:area3DChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("areaChart", new ChartSpec(new String[] {"grouping", "varyColors"}, "c:areaChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("bar3DChart", new ChartSpec(new String[] {"barDir", "grouping"}, "c:bar3DChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("barChart", new ChartSpec(new String[] {"barDir", "grouping", "varyColors"}, "c:barChart", new String[] {"c:cat", "c:val"}, new String[] {"dLbls", "gapWidth", "overlap"}));
		CHART_TYPES_BY_NAME.put("bubbleChart", new ChartSpec(new String[] {"varyColors"}, "c:bubbleChart", new String[] {"c:xVal", "c:yVal", "c:bubbleSize"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("doughnutChart", new ChartSpec(new String[] {"varyColors"}, "c:doughnutChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("line3DChart", new ChartSpec(new String[] {"barDir", "grouping", "varyColors"}, "c:line3DChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("lineChart", new ChartSpec(new String[] {"grouping", "varyColors"}, "c:lineChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("pie3DChart", new ChartSpec(new String[] {"varyColors"}, "c:pie3DChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("pieChart", new ChartSpec(new String[] {"varyColors"}, "c:pieChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("radarChart", new ChartSpec(new String[] {"radarStyle", "varyColors"}, "c:radarChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("scatterChart", new ChartSpec(new String[] {"scatterStyle", "varyColors"}, "c:scatterChart", new String[] {"c:xVal", "c:yVal"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("stockChart", new ChartSpec(new String[] {}, "c:stockChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("surface3DChart", new ChartSpec(new String[] {"wireframe"}, "c:surface3DChart", new String[] {"c:cat", "c:val"}, new String[] {}));
		CHART_TYPES_BY_NAME.put("surfaceChart", new ChartSpec(new String[] {"wireframe"}, "c:surfaceChart", new String[] {"c:cat", "c:val"}, new String[] {}));
	}

	private static class ChartTypeMapping {

		private String chartElement;
		private String subtypeElement;
		private Map subtypeMap;

		private ChartTypeMapping(String chartElement, String subtypeElement, Map subtypeMap) {
			this.chartElement = chartElement;
			this.subtypeElement = subtypeElement;
			this.subtypeMap = subtypeMap;
		}

		public String getChartElement() {
			return chartElement;
		}

		public String getSubtypeElement() {
			return subtypeElement;
		}

		public Map getSubtypeMap() {
			return subtypeMap;
		}
	}

	// captures some information about a series of the template chart, copied into the generated series
	private static class SeriesInfo {


		public XmlElement plotArea;
		public XmlElement catAxis;
		public XmlElement dLblsElement;
		public XmlNodeList dataLabels = null;
		public XmlElement chartElement;

		public XmlElement serAxis = null;

		private SeriesInfo() {
			chartElement = null;
			dLblsElement = null;
			catAxis = null;
			plotArea = null;
		}


	}

	// captures some information about the chart including any series information contained in that chart
	private static class ChartInfo {


		private XmlElement chartElement; // chart element, bar chart or line chart
		/**
		 * Filled in template order; reused in the same order as series are written.
		 */
		private List<SeriesInfo> series; // one per <c:ser>
		/**
		 * Starts at 0 and grows by one for each series written into this chart element.
		 */
		private int count; // index of the next template series to reuse

		private ChartInfo(XmlElement elementChart) {
			this.chartElement = elementChart;
			series = new ArrayList<SeriesInfo>();
		}

	}

	/**
	 * A single row of data containing one or more columns of data values.
	 */
	public static class DataRow {

		private String stringValues[];
		private Object values[];
		private Double errorUp;
		private Double errorDown;

		/**
		 * Both arrays share the same fixed length. setCell and the getters throw for an index
		 * outside 0 to numCols-1.
		 */
		private DataRow(int numCols) {

			stringValues = new String[numCols];
			values = new Object[numCols];
		}

		/**
		 * Sets the string value and actual (object) value for the specified cell 
		 * (column) position in this row.
		 * 
		 * @param index
		 * @param stringVal
		 * @param actualVal
		 */
		public void setCell(int index, String stringVal, Object actualVal) {

			stringValues[index] = stringVal;
			values[index] = actualVal;
		}

		/**
		 * The upper and lower error values associated with this data row.
		 * 
		 * @param errUp
		 * @param errDown
		 */
		public void setErrorBars(Double errUp, Double errDown) {
			this.errorUp = errUp;
			this.errorDown = errDown;
		}

		/**
		 * Returns the string representation of the data value located at the specified
		 * column position in this row.
		 * 
		 * @param index the index (zero-based position) of the data column you want the
		 *              value for from this data row.
		 * @return String
		 */
		public String getStringValue(int index) {

			return stringValues[index];
		}

		/**
		 *  Returns the actual data value at the specified index position in this row.
		 *  
		 * @param index the index (zero-based position) of the data column you want the
		 *              value for from this data row.
		 * @return Object
		 */
		public Object getValue(int index) {

			return values[index];
		}

		/**
		 * The number of data columns in this row.
		 * 
		 * @return int
		 */
		public int getColumnCount() {

			// Valid because both arrays are created with the same length.
			return stringValues.length;
		}

		/**
		 * The upper error value of this row.
		 */
		public Double getErrorUp() {
			return this.errorUp;
		}

		/**
		 * The lower error value of this row.
		 */
		public Double getErrorDown() {
			return this.errorDown;
		}
	}

	// Creates the AxisSet for a chart element name
	private static abstract class AxisSetFactory {

		private static HashMap factories = new HashMap();

		static {

			// One factory instance is shared by all chart types of the same axis family.
			CategoryAxisSetFactory categoryAxisSetFactory = new CategoryAxisSetFactory();
			factories.put("areaChart", categoryAxisSetFactory);
			factories.put("barChart", categoryAxisSetFactory);
			factories.put("lineChart", categoryAxisSetFactory);

			ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
			factories.put("scatterChart", scatterAxisSetFactory);
			factories.put("bubbleChart", scatterAxisSetFactory);
		}

		public static AxisSet forGraphType(String graphMainType) {

			if (!factories.containsKey(graphMainType)) {
				return null;
			}

			// Unknown main types yield null, which callers must handle.
			return ((AxisSetFactory) factories.get(graphMainType)).create();
		}

		protected abstract AxisSet create();
	}

	// An axis set accepts data (series), some structure (branch), and writes out the 
	// axis elements that are structurally related to one chart type.
	//
	// See ChartXmlBuilder.AxisSetFactory.forGraphType
	//

	private static abstract class AxisSet {


		public abstract void applySeries(XmlElement plotElem, XmlElement serElem, List series);

		public abstract void applyBranch(AxisSet branch, List series);

		public abstract void appendAxes(XmlElement plotElem, XmlElement serAxisElem);

		private boolean enabled;

		public void setEnabled(boolean enabled) {

			this.enabled = enabled;
		}

		public boolean isEnabled() {

			return enabled;
		}
	}

	private static class ChartSpec {

		/**
		 * Local names of chart children that may come before the series. They are skipped when
		 * finding the insert position.
		 */
		String[] prevElements;
		String seriesName;
		/**
		 * Element name for each data column's cache, indexed by column position.
		 */
		String[] axisData;
		String[] postElements;

		ChartSpec(String[] prevDataElements, String series, String[] axisData, String[] postDataElements) {

			prevElements = prevDataElements;
			seriesName = series;
			this.axisData = axisData;
			postElements = postDataElements;
		}
	}

	/**
	 * Fills the chart XML with the chart data and returns the resulting XML.
	 */
	public static String buildChartXml(String str, ChartTag tag, ChartDataSet chartData, int version) throws TinyException, IOException, DataSourceException {
		// maxPoints stays 0 here, so no series are removed and the removal counts are dropped.
		return new Builder()
				.setChartXml(str)
				.setTag(tag)
				.setChartData(chartData)
				.setOfficeVersion(version)
				.build()
				.document
				.toXml(false);
	}

	public static class RemovalResult {
		public final XmlDocument document;
		public final int seriesRemoved;
		public final int pointsRemoved;

		public RemovalResult(XmlDocument document, int totalSeriesRemoved, int totalPointsRemoved) {
			this.document = document;
			this.seriesRemoved = totalSeriesRemoved;
			this.pointsRemoved = totalPointsRemoved;
		}
	}

	public static class Builder {
		private String chartXml;
		private ChartTag tag;
		private ChartDataSet chartData;
		private int officeVersion;
		private XmlDocument document;
		private int maxPoints;
		private int removedPoints;
		private int removedSeries;

		public Builder setChartXml(String chartXml) {
			this.chartXml = chartXml;
			return this;
		}

		public Builder setTag(ChartTag tag) {
			this.tag = tag;
			return this;
		}

		public Builder setChartData(ChartDataSet chartData) {
			this.chartData = chartData;
			return this;
		}

		public Builder setOfficeVersion(int officeVersion) {
			this.officeVersion = officeVersion;
			return this;
		}

		public Builder setMaxPoints(int maxPoints) {
			this.maxPoints = maxPoints;
			return this;
		}

		public RemovalResult build() throws TinyException, IOException, DataSourceException {
			// Required inputs are checked before any parsing so a bad call fails without touching
			// a document.
			if (chartXml == null || chartXml.length() == 0)
				throw new IllegalArgumentException("Chart xml input is required");
			if (tag == null)
				throw new NullPointerException("ChartTag is required");
			if (chartData == null)
				throw new NullPointerException("ChartData is required");
			// maxPoints may be 0, which disables point limiting.
			if (maxPoints < 0)
				throw new NullPointerException("MaxPoint limit must be non-zero");

			return buildChart();
		}

		private RemovalResult buildChart() throws TinyException, IOException, DataSourceException {
			document = parseChartXml();

			// step 1: set the date1904 element
			applyDate1904(officeVersion, document);

			// step 2: put the series data into the rows of an array
			ChartDataSet chartData = this.chartData;
			// Read after applyDate1904 so the flag sees the element as set there; buildDataGraphs
			// depends on it.
			boolean date1904 = isDate1904(document, officeVersion);
			GraphData[] graphs = buildDataGraphs(chartData, date1904);

			// step 3: align the category column values across all data and series
			alignXAxisRows(graphs);

			// step 3.5: extra pass for date based charts
			if (tag.isDateBased()) {
				// Runs after alignment so it sees the aligned rows.
				finalizeSeries(graphs);
			}

			// step 4: get an array of CHART nodes (<c:barChart>, <c:lineChart>, etc...)
			List chartInfoArray = buildChartInfos(document, graphs);

			// step 5: set the chart title, if any
			if (chartData.getChartTitle() != null && chartData.getChartTitle().length() > 0) {
				XmlElement elemTitle = (XmlElement) document.selectSingleNode("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title/c:tx/c:rich");
				if (elemTitle != null) {

					// keep the first run for the title text and remove all the others
					Diagnostics.checkpoint();
					XmlNodeList ndlsRun = elemTitle.selectNodes("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ".//a:r");

					boolean fFirst = true;
					for (Iterator itRun = ndlsRun.iterator(); itRun.hasNext(); ) {
						if (fFirst) {
							fFirst = false;
							itRun.next();
						} else {
							XmlElement elemRun = (XmlElement) itRun.next();
							elemRun.remove();
						}
					}

					// set the title text
					elemTitle = (XmlElement) elemTitle.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:p/a:r/a:t");
					if (elemTitle != null) {
						elemTitle.setText(chartData.getChartTitle());
					}
				}
			}

			// step 6: set the x, y, and z axis titles
			setAxisTitle(document, chartData.getXAxisTitle(), 'b');
			setAxisTitle(document, chartData.getYAxisTitle(), 'l');
			setAxisTitle(document, chartData.getZAxisTitle(), 'r');

			// step 7: put the series XML and data cache for graphs into the XML
			int indexSeries = 0;
			for (int indexGraph = 0; indexGraph < graphs.length; indexGraph++) {
				GraphData graph = graphs[indexGraph];
				// Graphs and chart infos are matched by position, so buildChartInfos must return
				// at least one entry per graph.
				ChartInfo chartInfo = (ChartInfo) chartInfoArray.get(indexGraph);
				XmlElement chartElement = chartInfo.chartElement;
				ChartSpec chartType = (ChartSpec) CHART_TYPES_BY_NAME.get(chartElement.getLocalName());
				// Chart elements without a ChartSpec get no series, and indexSeries does not
				// advance for them.
				if (chartType == null)
					continue; // graph type not handled here; we must skip

				Diagnostics.checkpoint(chartElement.getLocalName().equals("area3DChart"));
				Diagnostics.checkpoint(chartElement.getLocalName().equals("stockChart"));
				Diagnostics.checkpoint(chartElement.getLocalName().equals("surface3DChart"));
				Diagnostics.checkpoint(chartElement.getLocalName().equals("surfaceChart"));

				// Step 1. Find where we should insert the <c:ser> element.

				int indexInsertPos = 0;

				// Iterate through all child elements, skip series and anything
				// specified in chartType.prevElements; stop when we find an unhandled
				// chart child element.
				XmlNodeList nodeList = chartElement.selectNodes("c", CHART_NAMESPACE, "./*");
				// Counts the leading children of the chart element that are either existing c:ser
				// elements or listed in prevElements, and stops at the first other child. For
				// example, with children [varyColors, ser, ser, dLbls] and "varyColors" in
				// prevElements, the insert position is 3. New series then land after the template
				// series and before dLbls.
				for (Iterator it = nodeList.iterator(); it.hasNext(); ) {
					XmlElement node = (XmlElement) it.next();
					if (!node.getLocalName().equals("ser")) {
						boolean fSkip = false;
						for (int index = 0; index < chartType.prevElements.length; index++) {
							if (chartType.prevElements[index].equals(node.getLocalName())) {
								fSkip = true;
								break;
							}
						}

						if (!fSkip) {
							break; // we found the insert position
						}
					}
					// Existing c:ser children also advance the position, so new series always
					// follow them.
					indexInsertPos++;
				}

				// Step 2. Now that we found the element insert position, write our series
				// elements out in order.

				Iterator it = graph.series.iterator();
				while (it.hasNext()) {
					DataSeries series = (DataSeries) it.next();
					// Each series is inserted at the current position, which advances by one per
					// series, so series keep the order of graph.series.
					XmlElement elemSeries = chartElement.insertElement(indexInsertPos, CHART_NAMESPACE, "c:ser");
					// idx and order come from indexSeries, which runs across all graphs rather
					// than per chart element. If the first graph has two series they get 0 and 1,
					// and the next graph starts at 2.
					elemSeries.appendElement(CHART_NAMESPACE, "c:idx").setAttribute("val", Integer.toString(indexSeries));
					elemSeries.appendElement(CHART_NAMESPACE, "c:order").setAttribute("val", Integer.toString(indexSeries));

					// Write out the series name
					elemSeries
							.appendElement(CHART_NAMESPACE, "c:tx")
							.appendElement(CHART_NAMESPACE, "c:v")
							.setText(series.title == null ? "" : series.title);

					// an 'exploded' chart is handled by the <explosion> tag in <c:ser>
					if (ChartTag.isExploded(graph.getTypeKey())) {
						// Every series of an exploded type gets the same fixed explosion value.
						elemSeries.appendElement(CHART_NAMESPACE, "c:explosion").setAttribute("val", "25");
					}

					// if we have previous chart XML data for this series, use it; else,
					// we stub out some data based on the data series values

					if (chartInfo.count < chartInfo.series.size()) {
						// count is only advanced after the whole series is written, so this lookup
						// and the later one for serAxis read the same SeriesInfo.
						SeriesInfo serInfo = (SeriesInfo) chartInfo.series.get(chartInfo.count);
						if (serInfo.plotArea != null) {
							// Template parts are appended in a fixed order ahead of the error bars
							// and data caches; serAxis is added after the caches.
							elemSeries.appendChild(serInfo.plotArea);
						}
						if (serInfo.catAxis != null) {
							elemSeries.appendChild(serInfo.catAxis);
						}
						if (serInfo.dLblsElement != null) {
							elemSeries.appendChild(serInfo.dLblsElement);
						}
						if (serInfo.dataLabels != null) {
							for (Iterator iProps = serInfo.dataLabels.iterator(); iProps.hasNext(); ) {
								elemSeries.appendChild((XmlElement) iProps.next());
							}
						}
						if (serInfo.chartElement != null) {
							elemSeries.appendChild(serInfo.chartElement);
						}
					} else {

						// line-standard charts get a <c:marker> element
						// with <c:symbol val="none"> to have lines AND no markers by default.
						if ("line:standard".equals(graph.getTypeKey())) {
							XmlElement ndMarker = elemSeries.appendElement(CHART_NAMESPACE, "c:marker");
							ndMarker.appendElement(CHART_NAMESPACE, "c:symbol").setAttribute("val", "none");
						}

					}

					// only scatter out XY charts can specify markers and lines
					if ("xy:markers".equals(graph.getTypeKey())) {
						// add <c:spPr> and <a:ln> and <a:noFill/> if missing
						XmlElement ndSpPr = (XmlElement) elemSeries.selectSingleNode("c", CHART_NAMESPACE, "c:spPr");
						if (ndSpPr == null) {
							ndSpPr = elemSeries.appendElement(CHART_NAMESPACE, "c:spPr");
						}

						XmlElement ndLn = (XmlElement) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
						if (ndLn == null) {
							ndLn = ndSpPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
						}

						XmlElement ndNoFill = (XmlElement) ndLn.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
						if (ndNoFill == null) {
							ndLn.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
						}
					}

					// markers-off types get <c:marker> with <c:symbol val="none">
					if (ChartTag.isMarkersOffType(graph.getGraphBaseType(), graph.getGraphSubtype())) {
						XmlElement ndMarker = (XmlElement) elemSeries.selectSingleNode("c", CHART_NAMESPACE, "c:marker");
						if (ndMarker == null) {
							XmlElement ndChartMarker = (XmlElement) chartElement.selectSingleNode("c", CHART_NAMESPACE, "c:marker");
							if (ndChartMarker != null) {
								String chartMarkerVal = ndChartMarker.getAttribute("val");
								// A chart-level marker with any other val adds nothing.
								if (chartMarkerVal.equals("0")) {
									// only added when the chart-level <c:marker> has val "0"
									ndMarker = elemSeries.appendElement(CHART_NAMESPACE, "c:marker");
									ndMarker.appendElement(CHART_NAMESPACE, "c:symbol").setAttribute("val", "none");
								}
							}
						}
					}

					// error bars are written at the series level with custom plus and minus values
					if (series.hasErrorBars()) {

						XmlElement ndErrBars = elemSeries.appendElement(CHART_NAMESPACE, "c:errBars");

						XmlElement ndErrBarType = ndErrBars.appendElement(CHART_NAMESPACE, "c:errBarType");
						ndErrBarType.setAttribute("val", "both");

						XmlElement ndErrValType = ndErrBars.appendElement(CHART_NAMESPACE, "c:errValType");
						ndErrValType.setAttribute("val", "cust");

						XmlElement ndNoEndCap = ndErrBars.appendElement(CHART_NAMESPACE, "c:noEndCap");
						ndNoEndCap.setAttribute("val", "0");

						XmlElement ndPlus = ndErrBars.appendElement(CHART_NAMESPACE, "c:plus");
						XmlElement ndPlusNumLit = ndPlus.appendElement(CHART_NAMESPACE, "c:numLit");

						XmlElement ndPlusFormatCode = ndPlusNumLit.appendElement(CHART_NAMESPACE, "c:formatCode");
						ndPlusFormatCode.setText("General");

						double dataErrUp[] = series.getErrorUps();
						XmlElement ndPlusPtCnt = ndPlusNumLit.appendElement(CHART_NAMESPACE, "c:ptCount");
						// ptCount equals the array length and point indices run from 0 to
						// length-1. The minus list is counted separately from its own array.
						ndPlusPtCnt.setAttribute("val", "" + dataErrUp.length);

						for (int pt = 0; pt < dataErrUp.length; pt++) {
							XmlElement ndPt = ndPlusNumLit.appendElement(CHART_NAMESPACE, "c:pt");
							ndPt.setAttribute("idx", "" + pt);
							XmlElement ndV = ndPt.appendElement(CHART_NAMESPACE, "c:v");
							// Java's double-to-string conversion is used, so 0.5 becomes "0.5" and
							// 0.0001 becomes "1.0E-4".
							ndV.setText("" + dataErrUp[pt]);
						}

						XmlElement ndMinus = ndErrBars.appendElement(CHART_NAMESPACE, "c:minus");
						XmlElement ndMinusNumLit = ndMinus.appendElement(CHART_NAMESPACE, "c:numLit");

						XmlElement ndMinusFormatCode = ndMinusNumLit.appendElement(CHART_NAMESPACE, "c:formatCode");
						ndMinusFormatCode.setText("General");

						double dataErrDown[] = series.getErrorDowns();
						XmlElement ndMinusPtCnt = ndMinusNumLit.appendElement(CHART_NAMESPACE, "c:ptCount");
						ndMinusPtCnt.setAttribute("val", "" + dataErrDown.length);

						for (int pt = 0; pt < dataErrDown.length; pt++) {
							XmlElement ndPt = ndMinusNumLit.appendElement(CHART_NAMESPACE, "c:pt");
							ndPt.setAttribute("idx", "" + pt);
							XmlElement ndV = ndPt.appendElement(CHART_NAMESPACE, "c:v");
							ndV.setText("" + dataErrDown[pt]);
						}

					}

					// write the literal data cache of each data column of this series
					for (int indexDataCol = 0; indexDataCol < graph.columnCount; indexDataCol++) {
						// Columns with no metadata get no element, but axisData is still indexed
						// by column position. It must therefore have at least columnCount entries.
						ColumnMetaData columnInfo = graph.axes[indexDataCol];
						if (columnInfo == null)
							continue;

						// <c:cat>, <c:xVal>, <c:yVal>
						XmlElement elemCat = elemSeries.appendElement(CHART_NAMESPACE, chartType.axisData[indexDataCol]);

						XmlElement elemDataCache;
						// Types 0 and 2 give a string cache, 1 a numeric cache with "General", and
						// 3 a numeric cache with the "m/d/yyyy" format. Any other type aborts the
						// build.
						switch (columnInfo.getDataType()) {
							case 0:
							case 2:
								Diagnostics.checkpoint(columnInfo.getDataType() == 0);
								elemDataCache = elemCat.appendElement(CHART_NAMESPACE, "c:strLit");
								break;

							case 1:
								elemDataCache = elemCat.appendElement(CHART_NAMESPACE, "c:numLit");
								XmlElement elemFormat = elemDataCache.appendElement(CHART_NAMESPACE, "c:formatCode");
								elemFormat.setText("General");
								break;

							case 3:
								elemDataCache = elemCat.appendElement(CHART_NAMESPACE, "c:numLit");
								XmlElement elemFormatCode = elemDataCache.appendElement(CHART_NAMESPACE, "c:formatCode");
								elemFormatCode.setText("m/d/yyyy");
								break;

							default:
								throw new RuntimeException("unknown data type " + columnInfo.getDataType());
						}

						// ptCount is always the full series size. Null cells still get a c:pt
						// holding "#N/A", so every index from 0 to size-1 is present.
						int cPoints = series.getSize();

						elemDataCache
								.appendElement(CHART_NAMESPACE, "c:ptCount")
								.setAttribute("val", Integer.toString(cPoints));

						for (int idx = 0; idx < series.getSize(); idx++) {
							DataRow row = series.getRow(idx);

							// The cache is written from the string values, not from the actual
							// object values.
							String cellValue = row.stringValues[indexDataCol];
							if (cellValue != null) {
								XmlElement ndPt = elemDataCache
										.appendElement(CHART_NAMESPACE, "c:pt")
										.setAttribute("idx", Integer.toString(idx));

								ndPt
										.appendElement(CHART_NAMESPACE, "c:v")
										.setText(cellValue);

							} else {
								XmlElement ndPt = elemDataCache
										.appendElement(CHART_NAMESPACE, "c:pt")
										.setAttribute("idx", Integer.toString(idx));

								ndPt
										.appendElement(CHART_NAMESPACE, "c:v")
										.setText("#N/A");
							}
						}
					}

					// reuse the template's trailing series element if we have series info;
					// else line and xy series get <c:smooth val="0">
					if (chartInfo.count < chartInfo.series.size()) {
						SeriesInfo serInfo = (SeriesInfo) chartInfo.series.get(chartInfo.count);
						if (serInfo.serAxis != null) {
							elemSeries.appendChild(serInfo.serAxis);
						} else {
							String graphBaseType = graph.getGraphBaseType();
							if ("line".equals(graphBaseType) || "xy".equals(graphBaseType)) {
								XmlElement elemSmooth = elemSeries.appendElement(CHART_NAMESPACE, "c:smooth");
								elemSmooth.setAttribute("val", "0");
							}
						}
					}

					// line charts: a series without <c:smooth> takes val "0" from the chart level
					if ("line".equals(graph.getGraphBaseType()) || "xy".equals(graph.getGraphBaseType())) {
						XmlElement ndSmooth = (XmlElement) elemSeries.selectSingleNode("c", CHART_NAMESPACE, "c:smooth");
						if (ndSmooth == null) {
							XmlElement ndChartSmooth = (XmlElement) chartElement.selectSingleNode("c", CHART_NAMESPACE, "c:smooth");
							if (ndChartSmooth != null) {
								String chartSmoothVal = ndChartSmooth.getAttribute("val");
								if (chartSmoothVal.equals("0")) {
									elemSeries.appendElement(CHART_NAMESPACE, "c:smooth").setAttribute("val", "0");
								}
							}
						}
					}

					// smooth value is special. are we an xy chart? then we need to examine the overridden xy scatter style
					if ("xy".equals(graph.getGraphBaseType())) {
						// the chart xml might already have <c:smooth> but we need to set the correct value
						XmlElement ndSmooth = (XmlElement) elemSeries.selectSingleNode("c", CHART_NAMESPACE, "c:smooth");
						if (ndSmooth == null) {
							ndSmooth = elemSeries.appendElement(CHART_NAMESPACE, "c:smooth");
						}
						if (ndSmooth.hasAttribute("val")) {
							ndSmooth.removeAttribute("val");
						}

						if (ChartTag.isSmoothScatter(graph.getGraphBaseType(), graph.getGraphSubtype())) {
							// update to match the overridden value
							ndSmooth.setAttribute("val", "1");
						} else {
							// update to match the overridden value
							ndSmooth.setAttribute("val", "0");
						}
					}

					// increment series on both graph data and chart XML data count
					indexInsertPos++;
					indexSeries++;

					chartInfo.count++;
				}
			}

			// A limit of 0 means no limit; negative limits are rejected in build.
			if (maxPoints > 0) {
				limitPoints();
			}

			return new RemovalResult(document, removedSeries, removedPoints);
		}

		// removes whole series until the total number of points is within maxPoints
		private void limitPoints() throws TinyException {
			// Walks the whole document depth-first with an explicit stack. Every c:pt child,
			// including those in error bar literals, counts toward the ser element most recently
			// popped.
			Stack<XmlNode> s = new Stack<XmlNode>();
			Map<XmlNode, List<XmlElement>> series = new HashMap<XmlNode, List<XmlElement>>();
			int count = 0;

			s.add(document.getRootNode());

			XmlNode seriesEl = null;
			while (!s.isEmpty()) {
				XmlNode el = s.pop();
				if (el.getLocalName().equals("ser")) {
					seriesEl = el;
				}

				for (Iterator it = el.getChildNodes().iterator(); it.hasNext();) {
					XmlNode child = (XmlNode)it.next();
					if (child.getLocalName().equals("pt")) {
						List<XmlElement> points = series.get(seriesEl);
						if (points == null) {
							points = new ArrayList<XmlElement>();
							series.put(seriesEl, points);
						}
						points.add((XmlElement)seriesEl);
						count++;
					} else {
						s.add(child);
					}
				}
			}

			// For example, maxPoints 10 and 25 counted points give extra 15. If the first two keys
			// removed hold 12 and 8 points, both series go and 20 points are reported removed.
			int extra = count - maxPoints;
			if (extra <= 0) {
				return;
			}

			// Removal follows the HashMap key set order, so which series go first is not tied to
			// document order.
			List<XmlNode> keys = new ArrayList<XmlNode>(series.keySet());
			for (int i = 0; i < keys.size(); i++) {
				XmlNode k = keys.get(i);
				List<XmlElement> v = series.get(k);
				k.remove();
				// Whole series are removed, so more points than the excess can disappear.
				extra -= v.size();
				removedSeries++;
				removedPoints += v.size();
				if (extra <= 0)
					break;
			}
		}

		private XmlDocument parseChartXml() throws TinyException, IOException {
			// The string is encoded as UTF-8 ("UTF8" is a Java charset alias) before parsing.
			return XmlDocument.parse(new ByteArrayInputStream(this.chartXml.getBytes("UTF8")));
		}
	}
}
