/*
 * Builds an in-memory chart data set for a chart tag. ChartDataImpl wraps a ChartDataSetImpl whose
 * constructor evaluates the tag's title and axis-label selects, then runs each indexed graph
 * select as a for-each iteration over the data source. Each select either merges into an existing
 * graph whose type and axis sides are compatible, or starts a new GraphDataSetImpl.
 * GraphSelectProcessor turns every iterated node into a ChartSeriesImpl holding ChartPlotPointImpl
 * rows, and records it in a name registry shared by the whole chart. applyChartML later reads
 * series styling from chart XML and copies it onto series matched by name, while every value
 * lookup goes through convertSelect.
 */
package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.chartml.ChartTypeConverter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.DateConverter;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Builds the chart data set for a chart tag.
 */

public class ChartDataImpl {
    /**
     * Public static logger; applyChartML uses it to warn when the chart XML cannot be loaded.
     */
    public static Logger log = Logger.getLogger(ChartDataImpl.class);

    /**
     * Built once in the constructor; getData hands out this same object on every call.
     */
    private ChartDataSetImpl chartData;

    /**
     * All data is gathered eagerly here. A TagException raised while building iteration tags is
     * rewrapped as a DataSourceException, so callers handle a single checked type.
     */
    public ChartDataImpl (DataSourceNode node, ChartTag tag, DataSourceNode nodeStack[], Locale locale) throws DataSourceException {
        try {
            chartData = new ChartDataSetImpl(node, tag, nodeStack, locale);
        } catch (TagException ex) {
            throw new DataSourceException(ex.getMessage(), ex, 22);
        }
        return;
    }

    /**
     * Returns the set built in the constructor; no data is re-read per call.
     */
    public ChartDataSet getData() throws DataSourceException {
        return chartData;
    }

    /**
     * Evaluates the select as given. If that throws a DataSourceException, it retries exactly once
     * with a single quote prepended, e.g. abc is retried as 'abc, and any failure of the retry
     * propagates. An empty select returns "" on the first attempt, so it never reaches the retry.
     */
    public static Object convertSelect(DataSourceNode node, String datasource, String select, DataSourceNode nodeStack[], String dataType, java.util.Locale locale) throws DataSourceException {
        try {
            return _convertSelect(node, datasource, select, nodeStack, dataType, locale);
        } catch (DataSourceException e) {
            return _convertSelect(node, datasource, "'" + select, nodeStack, dataType, locale);
        }
    }

    /**
     * Builds the attribute map of an out tag, asks the node for its raw output, then coerces that
     * output to the requested data type. Both select and datasource must be non-null, because
     * their lengths are read unconditionally.
     */
    private static Object _convertSelect(DataSourceNode node, String datasource, String select, DataSourceNode nodeStack[], String dataType, java.util.Locale locale) throws DataSourceException {
        Object tmp;
        Map map;
        OutTag outTag;

        // An empty select short-circuits to an empty string rather than null, so title and label
        // callers receive "" for it.
        if (select.length() == 0)
            return "";

        // The map mirrors out-tag attributes: select is always set, while type and datasource are
        // added only when non-empty. An absent key therefore differs from an empty value.
        map = new HashMap();
        map.put("select", select);
        if ((dataType != null) && (dataType.length() > 0))
            map.put("type", dataType);
        if (datasource.length() > 0)
            map.put("datasource", datasource);

        // A null locale is replaced by the reports default, so the conversions below always format
        // with some locale.
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();
        try {
            outTag = new OutTag(map, true, false);    // get raw back
            // The node evaluates the out tag against the whole stack. The result is passed through
            // unbox, so the instanceof tests below act on the unboxed value rather than on any
            // wrapper.
            tmp = EvsavoWrapper.unbox(node.getOut(outTag, nodeStack, locale, null));
            // A null result is returned as null whatever data type was requested.
            if (tmp == null)
                return tmp;
            // With no requested type the raw value passes through untouched, so it may be a
            // String, Number, Date or any other object.
            if ((dataType == null) || (dataType.length() == 0))
                return tmp;
            // For the numeric types a value that is already a Number is kept as is. Anything else
            // is parsed from its string form by dataToRaw using the locale.
            if (dataType.equals("NUMBER") || dataType.equals("CURRENCY") || dataType.equals("PERCENT")) {
                if (tmp instanceof Number)
                    return tmp;
                return StringTagFormatter.dataToRaw(tmp.toString(), dataType, "", locale);
            }
            // For the date types a Date is kept, a Calendar is unwrapped to its Date, and anything
            // else is parsed from its string form.
            if (dataType.equals("DATE") || dataType.equals("TIME") || dataType.equals("BOTH")) {
                if (tmp instanceof Date)
                    return tmp;
                if (tmp instanceof Calendar)
                    return ((Calendar) tmp).getTime();
                return StringTagFormatter.dataToRaw(tmp.toString(), dataType, "", locale); // didn't get raw
            }
            // Any other type name falls through and returns the raw value unconverted.
            return tmp;

        } catch (net.evsavo.tags.TagException te) {
            // Tag errors and all other exceptions are both rethrown as DataSourceException, each
            // with its own code. Because convertSelect catches DataSourceException, either one
            // triggers the quoted retry.
            throw new DataSourceException(te.getMessage(), te, 21);
        } catch (Exception ex) {
            throw new DataSourceException(ex.getMessage(), ex, 22);
        }
    }

    /**
     * Chart-wide data: the list of graphs, the four titles, and the registries of series keyed by
     * name that applyChartML-related code keeps in step with the graphs.
     */
    private static class ChartDataSetImpl implements ChartDataSet {
        /**
         * Grows by one element for each graph select that no existing graph is compatible with.
         * Graphs stay in the order in which their first select appeared.
         */
        private GraphDataSetImpl[] graphs;

        private String chartTitle;
        private String xAxisTitle;
        private String yAxisTitle;
        private String zAxisTitle;

        // Needed for updating chart series by name with attribute info.
        private ArrayList nullSeriesNameList = new ArrayList();
        /**
         * Maps each non-null series name to an ArrayList of the series created under that name.
         * createSeries adds to it, and processSelect removes a series again once its points have
         * been merged into an existing one.
         */
        private HashMap seriesNameMap = new HashMap();

        /**
         * nodeStack must be non-empty, because the title selects are evaluated with its last
         * element as the context node.
         */
        public ChartDataSetImpl(DataSourceNode node, ChartTag tag, DataSourceNode[] nodeStack, Locale locale) throws DataSourceException, TagException {
            this.graphs = new GraphDataSetImpl[0];

            // The title and the three axis labels are evaluated against the innermost stack node,
            // not against node. The axis attributes are the label-axis names indexed with 0, 1 and
            // 2.
            Object title = ChartDataImpl.convertSelect(nodeStack[nodeStack.length - 1], tag.getDatasource(), tag.getAttribute("chart-title"), nodeStack, null, locale);
            Object axis0 = ChartDataImpl.convertSelect(nodeStack[nodeStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 0)), nodeStack, null, locale);
            Object axis1 = ChartDataImpl.convertSelect(nodeStack[nodeStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 1)), nodeStack, null, locale);
            Object axis2 = ChartDataImpl.convertSelect(nodeStack[nodeStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 2)), nodeStack, null, locale);

            // Null results stay null; any other value becomes its toString form, so a numeric
            // title becomes its text.
            setTitles(title == null ? null : title.toString(),
                    axis0 == null ? null : axis0.toString(),
                    axis1 == null ? null : axis1.toString(),
                    axis2 == null ? null : axis2.toString());

            // load data into graphs
            int numGraphSlx;
            // Counts the indexed graph select attributes consecutively from index 0. The first
            // missing index ends the count, so a select after a gap is never read.
            for (numGraphSlx = 0; tag.containsAttribute(ChartTag.indexProperty("graph{0}-select", numGraphSlx)); numGraphSlx++) {
                // empty
            }

            for (int graphSelectInd = 0; graphSelectInd < numGraphSlx; graphSelectInd++) {
                // Each select becomes a for-each tag over var "series". The datasource is added
                // only when it is non-empty, and the level argument is one deeper than the current
                // stack.
                Map map = new HashMap();
                map.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", graphSelectInd)));
                map.put("var", "series");
                if (tag.getDatasource().length() > 0)
                    map.put("datasource", tag.getDatasource());
                ForEachTag forTag = null;
                try {
                    forTag = new ForEachTag(map, false, nodeStack.length + 1, false);
                } catch (net.evsavo.tags.TagException te) {
                    throw new DataSourceException(te.getMessage(), te, 21);
                }

                // The series iterator is taken from node, not from the top of the stack used for
                // the titles.
                DataSourceIterator itGraphSelect = node.iterator(forTag, nodeStack);
                boolean foundCompatibleGraph = false;
                // The first compatible graph wins, and the select's series are merged into it. For
                // example, two selects of the same type on the same axis sides produce one graph
                // holding the series of both.
                for (int i = 0; i < graphs.length; ++i) {
                    if (graphs[i].isGraphCompatible(tag, graphSelectInd)) {
                        foundCompatibleGraph = true;
                        graphs[i].processSelect(itGraphSelect, graphSelectInd, nodeStack, nullSeriesNameList, seriesNameMap, locale);
                        break;
                    }
                }

                // When no graph is compatible, the array is copied into one that is one element
                // longer. The new graph is appended, and its constructor processes this select.
                if (!foundCompatibleGraph) {
                    GraphDataSetImpl tmpGraph[] = new GraphDataSetImpl[graphs.length + 1];
                    System.arraycopy(graphs, 0, tmpGraph, 0, graphs.length);
                    tmpGraph[tmpGraph.length - 1] = new GraphDataSetImpl(tag, itGraphSelect, graphSelectInd, nodeStack, nullSeriesNameList, seriesNameMap, locale);
                    graphs = tmpGraph;
                }

                // The iterator is closed here as well. processSelect already closed it and ignored
                // any failure, whereas a failure here propagates.
                itGraphSelect.close();
                node.getIterator();
            }

            // After every select is merged, each series of a date-based chart is sorted by the
            // date in its first value, so points appended by later selects also end up in date
            // order.
            if (tag.isDateBased()) {
                for (int i = 0; i < graphs.length; ++i)
                    graphs[i].sortDates();
            }
        }

        @Override
        public String getChartTitle() {
            return chartTitle;
        }

        @Override
        public String getXAxisTitle() {
            return xAxisTitle;
        }

        @Override
        public String getYAxisTitle() {
            return yAxisTitle;
        }

        @Override
        public String getZAxisTitle() {
            return zAxisTitle;
        }

        @Override
        public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
            this.chartTitle = chartTitle;
            this.xAxisTitle = xAxisTitle;
            this.yAxisTitle = yAxisTitle;
            this.zAxisTitle = zAxisTitle;
        }

        /**
         * Parses the document's chart XML and, for each chart-type element in the plot area, picks
         * a compatible graph. It then copies each c:ser element's fill, border, dash, line weight,
         * line and marker switches, picture symbol, smoothing and per-point colors onto the
         * graph's series whose name matches.
         */
        @Override
        public void applyChartML(ChartMLDocument chart, DocHeader docHdr) {
            GraphDataSetImpl graph;
            XmlDocument docChartML = null;
            try {
                // The XML is encoded as UTF-8 bytes before parsing. Parse and encoding failures
                // are reported and logged as warnings rather than thrown.
                docChartML = XmlDocument.parse(new ByteArrayInputStream(chart.getChartXml().getBytes("UTF8")));
            } catch (TinyException e1) {
                Diagnostics.report();
                String errorMessage = "Could not load chart XML to set series colors in chart data set. (XML exception.)";
                log.warn(errorMessage, e1);
            } catch (UnsupportedEncodingException e2) {
                Diagnostics.report();
                String errorMessage = "Could not load chart XML to set series colors in chart data set. (Encoding exception.)";
                log.warn(errorMessage, e2);
            }

            // Looks up plotArea under chartSpace/chart, with prefix c bound to the DrawingML chart
            // namespace.
            XmlElement2 ndPlotArea = (XmlElement2) docChartML.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
            XmlElement2 ndChart;
            // Children of plotArea whose local name contains "Chart", such as barChart or
            // lineChart, are the per-type chart groups, and each one is paired with a graph.
            XmlNodeList ndlsChart = ndPlotArea.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[contains(local-name(),'Chart')]");
            XmlNodeList ndlsSer;
            XmlNodeList ndlsDPt;
            XmlElement2 ndSer;
            XmlElement2 ndSmooth;
            XmlElement2 ndDPt;
            XmlElement2 ndFillClr;
            XmlElement2 ndSpPr;
            XmlElement2 ndLn;
            XmlElement2 ndBorderClr;
            XmlElement2 ndPrstDash;
            String sFillClr;
            String sBrdrClr;
            String sDash;
            boolean isLineOn;
            String sLineWeight;
            String sSmoothProp;
            String serName;
            boolean isLineMarkerOn;
            XmlElement2 ndMarker;
            String symbolType;
            XmlElement2 ndSymbol;
            XmlElement2 ndMkrSpPr;
            XmlElement2 ndBlipFill;
            XmlElement2 ndBlip;
            String blipRelID;
            byte[] symbol;
            XmlElement2 ndDPtSpPr;
            XmlElement2 ndDptSolidFillClr;
            Integer color;
            ArrayList ptColors;
            XmlElement2 ndPtIdx;
            Integer ptInd;

            for (Iterator itChart = ndlsChart.iterator(); itChart.hasNext(); ) {
                ndChart = (XmlElement2) itChart.next();
                graph = null;

                // Scans the graphs in order and stops at the first one whose base type, subtype
                // and both axis sides are compatible with this element. If none is compatible, the
                // loop ends with graph set to the last graph scanned.
                for (int gdsi = 0; gdsi < graphs.length; gdsi++) {
                    graph = graphs[gdsi];

                    String[] ndFullType = null;
                    try {
                        // A type that cannot be converted aborts the whole apply with an unchecked
                        // EvsavoRuntimeException.
                        ndFullType = ChartTypeConverter.tagGraphType(ndChart);
                    } catch (ChartTypeConverter.ChartTypeConversionException e) {
                        throw new EvsavoRuntimeException("Error applying chartml.", e);
                    }
                    // Axis sides are derived from the plot area and the chart element, giving the
                    // same four inputs that the tag-side compatibility test uses.
                    String ndYAxSide = ChartXmlBuilder.getDepAxisSide(ndPlotArea, ndChart);
                    String ndXAxSide = ChartXmlBuilder.getIndAxisSide(ndPlotArea, ndChart);

                    if (ChartTag.isGraphCompatible(graph.graphBaseType, graph.graphSubtype, graph.yAxSide, graph.xAxSide, ndFullType[0], ndFullType[1], ndYAxSide, ndXAxSide))
                        break;
                }

                ndlsSer = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");

                for (Iterator itSer = ndlsSer.iterator(); itSer.hasNext(); ) {
                    ndSer = (XmlElement2) itSer.next();
                    ChartSeriesImpl ser;

                    // Defaults are reset for every series: line and marker on, every other setting
                    // null, and no point colors. An element missing from this series' XML
                    // therefore never inherits a value from the previous series.
                    sFillClr = null;
                    sBrdrClr = null;
                    sDash = null;
                    isLineOn = true;
                    sLineWeight = null;
                    sSmoothProp = null;
                    isLineMarkerOn = true;
                    symbol = null;
                    ptColors = new ArrayList();

                    // From the series shape properties: the solid fill gives the fill color, the
                    // a:ln width gives the line weight, a:noFill under a:ln switches the line off,
                    // the line's solid fill gives the border color, and prstDash gives the dash
                    // style.
                    ndSpPr = (XmlElement2) ndSer.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (ndSpPr != null) {
                        ndFillClr = (XmlElement2) ndSpPr.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (ndFillClr != null)
                            sFillClr = ndFillClr.getAttribute("val");

                        ndLn = (XmlElement2) ndSpPr.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                        if (ndLn != null) {
                            if (ndLn.hasAttribute("w"))
                                sLineWeight = ndLn.getAttribute("w");

                            XmlElement2 ndLnNoFill = (XmlElement2) ndLn.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                            if (ndLnNoFill != null)
                                isLineOn = false;

                            ndBorderClr = (XmlElement2) ndLn.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                            if (ndBorderClr != null)
                                sBrdrClr = ndBorderClr.getAttribute("val");

                            ndPrstDash = (XmlElement2) ndLn.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                            if (ndPrstDash != null)
                                sDash = ndPrstDash.getAttribute("val");
                        }
                    }

                    // When a marker is present its symbol defaults to "square" if c:symbol is
                    // absent, and a symbol of "none" switches the marker off.
                    ndMarker = (XmlElement2) ndSer.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
                    if (ndMarker != null) {
                        symbolType = "square";    //default

                        ndSymbol = (XmlElement2) ndMarker.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
                        if (ndSymbol != null)
                            symbolType = ndSymbol.getAttribute("val");

                        isLineMarkerOn = !symbolType.equals("none");

                        // Picture markers resolve the blip's embed relationship id to a picture
                        // index through getRelIds and load that picture's bytes from docHdr. Any
                        // other symbol takes the marker's solid fill, which overrides the series
                        // fill color read above.
                        ndMkrSpPr = (XmlElement2) ndMarker.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                        if (ndMkrSpPr != null) {
                            if ("picture".equals(symbolType)) {
                                ndBlipFill = (XmlElement2) ndMkrSpPr.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                                ndBlip = (XmlElement2) ndBlipFill.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                                blipRelID = ndBlip.getNsAttribute("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

                                try {
                                    // A failure to parse the drawing XML aborts the apply with an
                                    // unchecked RuntimeException.
                                    XmlDocument.parse(new ByteArrayInputStream(chart.getDrawingXml().getBytes("UTF8")));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                // Relationship ids are map keys, so at most one entry matches.
                                // With a null docHdr, symbol stays null even when an entry
                                // matches.
                                for (Iterator it = chart.getRelIds().entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry entry = (Map.Entry) it.next();
                                    String relId = (String) entry.getKey();

                                    if (relId.equals(blipRelID)) {
                                        int dInd = ((Integer) entry.getValue()).intValue();

                                        if (docHdr != null) {
                                            symbol = docHdr.getPicture(dInd).getData();
                                        }
                                    }
                                }
                            } else {
                                ndFillClr = (XmlElement2) ndMkrSpPr.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");

                                if (ndFillClr != null)
                                    sFillClr = ndFillClr.getAttribute("val");
                            }
                        }
                    }

                    // The smoothing flag is kept as the raw val string, not converted to a
                    // boolean.
                    ndSmooth = (XmlElement2) ndSer.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                    if (ndSmooth != null)
                        sSmoothProp = ndSmooth.getAttribute("val");

                    // Each data-point override pairs its c:idx value with its solid fill parsed as
                    // hexadecimal. For example, FF0000 gives 16711680 (255 × 65536), which is
                    // stored in ptColors as the pair {index, 16711680}.
                    ndlsDPt = ndSer.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt");

                    for (Iterator itDPt = ndlsDPt.iterator(); itDPt.hasNext(); ) {
                        ndDPt = (XmlElement2) itDPt.next();
                        ndPtIdx = (XmlElement2) ndDPt.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                        ptInd = new Integer(ndPtIdx.getAttribute("val"));

                        ndDPtSpPr = (XmlElement2) ndDPt.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                        if (ndDPtSpPr != null) {
                            ndDptSolidFillClr = (XmlElement2) ndDPtSpPr.selectElement("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                            if (ndDptSolidFillClr != null) {
                                color = Integer.parseInt(ndDptSolidFillClr.getAttribute("val"), 16);
                                ptColors.add(new Object[]{ptInd, color});
                            }
                        }
                    }

                    // The series name comes from the trimmed text of c:tx/c:v, or null when that
                    // element is absent.
                    XmlElement2 ndSerName = (XmlElement2) ndSer.selectElement("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:v");
                    serName = ndSerName == null ? null : ndSerName.getText().trim();

                    // An absent or empty XML name matches only unnamed series, and any other name
                    // needs exact equality. Every matching series gets all fields overwritten,
                    // including with nulls for settings this series' XML omits.
                    for (Iterator serIt = graph.series.iterator(); serIt.hasNext(); ) {
                        ser = (ChartSeriesImpl) serIt.next();
                        boolean seriesNamesMatch;
                        if (serName == null || serName.length() == 0) {
                            seriesNamesMatch = ser.seriesName == null;
                        } else {
                            seriesNamesMatch = serName.equals(ser.seriesName);
                        }
                        if (!seriesNamesMatch)
                            continue;

                        ser.fillColor = sFillClr;
                        ser.borderColor = sBrdrClr;
                        ser.dashStyle = sDash;
                        ser.lineOn = isLineOn;
                        ser.lineWeight = sLineWeight;
                        ser.smoothProp = sSmoothProp;
                        ser.markerOn = isLineMarkerOn;
                        ser.symbol = symbol;
                        ser.applyPointColors(ptColors);
                    }
                }
            }
        }

        /**
         * Returns the internal array itself, so the caller sees the same array that close
         * iterates.
         */
        @Override
        public GraphDataSet[] graphs() {
            return graphs;
        }

        /**
         * Delegates to each graph; GraphDataSetImpl.close releases nothing.
         */
        @Override
        public void close() {
            for (int ind = 0; ind < this.graphs.length; ind++)
                this.graphs[ind].close();
        }
    }

    /**
     * One plotted graph. It holds the graph's type and axis sides, metadata for the series column
     * plus one column per data select, and the series merged from every compatible select.
     */
    private static class GraphDataSetImpl implements GraphDataSet {
        /**
         * Display names for data columns 1 to 3; later columns are named "data " followed by their
         * index.
         */
        private static String[] axisNames = {"X", "Y", "Z"};

        private ChartTag tag;

        /**
         * Series are kept unique by name through isSameSeries, so a repeated name merges into the
         * cached series instead of adding one.
         */
        private List<ChartSeries> series = new ArrayList();

        private ColumnMetaData columnMetaData[];
        private String dateRange;
        private String graphBaseType;
        private String graphSubtype;
        private String yAxSide;
        private String xAxSide;

        /**
         * True for column 0 and for columns whose type the tag declares. The remaining columns are
         * inferred from the data the first time processSelect runs, and are then marked resolved
         * for good.
         */
        private boolean[] columnTypeResolved;

        /**
         * Reads the type and axis sides that the tag declares for this graph, sizes the column
         * metadata, and processes the graph's first select immediately.
         */
        public GraphDataSetImpl(ChartTag tag, DataSourceIterator itGraphSelect, int indexGraph, DataSourceNode[] nodeStack, ArrayList nullSerNameImplList,
                                HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
            this.tag = tag;
            String[] graphFullType = tag.chartFullType(indexGraph);
            graphBaseType = graphFullType[0];
            graphSubtype = graphFullType[1];
            yAxSide = tag.getAxisSide(indexGraph);
            xAxSide = tag.getXAxisSide(indexGraph);
            // For example, two data selects give three columns: series, X and Y.
            columnMetaData = new ColumnMetaData[countDataColumns(tag, indexGraph)];
            columnTypeResolved = new boolean[columnMetaData.length];
            // column types: 1 = number, 2 = string, 3 = date
            columnMetaData[0] = new ColumnMetaData(2, "series");
            columnTypeResolved[0] = true;
            // Data column ind reads type attribute ind - 1. "number" maps to 1 and "date" to 3,
            // while any other value, including empty, maps to 2. Column 4 is named "data 4".
            for (int ind = 1; ind < columnMetaData.length; ind++) {
                String prop = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, ind - 1);
                prop = tag.getAttribute(prop);
                // Only a non-empty declared type counts as final; a column with an empty type
                // still gets 2 here, but that may be replaced by inference.
                columnTypeResolved[ind] = !StringUtil.isNullOrEmpty(prop);
                int xType = prop.equals("number") ? 1 :
                            prop.equals("date") ? 3 : 2;
                columnMetaData[ind] = new ColumnMetaData(xType, (ind < 4) ? axisNames[ind - 1] : "data " + ind);
            }

            // The date range is taken from the attribute of this graph's data index 0, and stays
            // null when the tag lacks it.
            String dateRangeAttr = BaseTag.indexProperty("graph{0}-data{1}-date", indexGraph, 0);
            if (tag.containsAttribute(dateRangeAttr))
                dateRange = tag.getAttribute(dateRangeAttr);

            processSelect(itGraphSelect, indexGraph, nodeStack, nullSerNameImplList, serNameImplMap, locale);
        }

        /**
         * Turns one select's iterated nodes into series, merges each one into a same-named cached
         * series or appends it, closes the iterator, and then infers the types of undeclared
         * columns.
         */
        public void processSelect(DataSourceIterator itGraphSelect, int indexGraph, DataSourceNode[] nodeStack, ArrayList nullSerNameImplList, HashMap serNameImplMap, Locale locale) throws DataSourceException, TagException {
            // Series with the same name as an existing series get their points merged into it.
            boolean shouldSumRows = tag.isCategoryType(indexGraph);

            // The series stack is one slot longer than the caller's; createSeries fills the last
            // slot with each series node in turn.
            DataSourceNode[] seriesNodeStack = new DataSourceNode[nodeStack.length + 1];
            System.arraycopy(nodeStack, 0, seriesNodeStack, 0, nodeStack.length);

            // The processor reads the whole iterator in its constructor, so every series of the
            // select exists before merging starts.
            GraphSelectProcessor graphSelectProcessor = new GraphSelectProcessor(itGraphSelect, indexGraph, tag, seriesNodeStack, locale, nodeStack, nullSerNameImplList, serNameImplMap, columnMetaData.length, shouldSumRows);
            for (Iterator itNewSeries = graphSelectProcessor.seriesIterator(); itNewSeries.hasNext();) {
                ChartSeries newSeries = (ChartSeries) itNewSeries.next();
                ChartSeries match = null;
                // Linear search: a cached series matches when both names are null or both are
                // equal.
                for (Iterator itCachedSeries=series.iterator(); itCachedSeries.hasNext();) {
                    ChartSeries cachedSeries = (ChartSeries) itCachedSeries.next();
                    if (isSameSeries(newSeries, cachedSeries)) {
                        match = cachedSeries;
                        break;
                    }
                }
                if (match == null) {
                    series.add(newSeries);
                } else {
                    // Points are appended only when the new series has any, and they are summed
                    // for category graphs. The discarded new series is then removed from whichever
                    // registry createSeries put it in, so registry entries follow the series
                    // actually kept.
                    if (newSeries.getPlotPoints().length > 0 && newSeries.getPlotPoints().length > 0) {
                        match.appendPlotPoints(newSeries.getPlotPoints(), shouldSumRows);
                        if (newSeries.getSeriesName() == null) {
                            nullSerNameImplList.remove(newSeries);
                        } else {
                            ArrayList serImplList = (ArrayList) serNameImplMap.get(newSeries.getSeriesName());
                            serImplList.remove(newSeries);
                        }
                    }
                }
            }

            // A close failure is ignored, so type inference below still runs.
            try {
                itGraphSelect.close();
            } catch (DataSourceException e) {
                // close failures are ignored
            }

            // resolve column types from the data: 2 = string, 0 = mixed
            for (int index = 0; index < columnTypeResolved.length; ++index) {
                // For each unresolved column, the first point's type becomes the guess; a string
                // (2) or mixed (0) guess stops the scan at once. A later point of a different type
                // sets 0, so values 1, 2 and then "x" give 1, then a mismatch, then 0. With no
                // points at all the type stays -1.
                if (!columnTypeResolved[index]) {
                    columnTypeResolved[index] = true;
                    int type = -1;
                    for (ChartSeries seriesOn : this.series) {
                        for (ChartPlotPoint ptOn : seriesOn.getPlotPoints()) {
                            // Points omit the series column, so metadata column index maps to
                            // point value index - 1. Column 0 is always resolved, so -1 is never
                            // passed.
                            int ptType = ptOn.getColumnType(index-1);
                            if (type == -1) {
                                type = ptType;
                                if (type == 2 ||
                                    type == 0) {
                                    break;
                                }
                            } else if (type != ptType) {
                                Diagnostics.report();
                                type = 0;
                                break;
                            }
                        }
                        if (type == 2 || type == 0) {
                            break;
                        }
                    }
                    columnMetaData[index].setType(type);
                }
            }
        }

        /**
         * Sorts every series by the date of its first value. Each series must be a ChartSeriesImpl
         * for the cast.
         */
        public void sortDates() {
            for (Iterator serIt = series.iterator(); serIt.hasNext();) {
                ChartSeriesImpl ser = (ChartSeriesImpl) serIt.next();
                ser.sortByDate();
            }
        }

        @Override
        public java.util.Iterator getSeries() {
            return series.iterator();
        }

        @Override
        public int getNumSeries() {
            return series.size();
        }

        /**
         * Joins base type and subtype with a colon, e.g. "bar" and "stacked" give "bar:stacked".
         */
        @Override
        public String getGraphFullType() {
            return graphBaseType + ":" + graphSubtype;
        }

        @Override
        public String getGraphBaseType() {
            return this.graphBaseType;
        }

        @Override
        public String getGraphSubtype() {
            return this.graphSubtype;
        }

        @Override
        public String getGraphYAxSide() {
            return this.yAxSide;
        }

        @Override
        public String getGraphXAxSide() {
            return this.xAxSide;
        }

        /**
         * Compares this graph's stored type and axis sides with those the tag declares for
         * graphInd. It uses the same ChartTag test that applyChartML applies to XML chart
         * elements.
         */
        public boolean isGraphCompatible(ChartTag tag, int graphInd) {
            String[] tagFullType = tag.chartFullType(graphInd);
            String tagBaseType = tagFullType[0];
            String tagSubtype = tagFullType[1];
            String tagYAxSide = tag.getAxisSide(graphInd);
            String tagXAxSide = tag.getXAxisSide(graphInd);

            return ChartTag.isGraphCompatible(this.graphBaseType, this.graphSubtype, this.yAxSide, this.xAxSide, tagBaseType, tagSubtype, tagYAxSide, tagXAxSide);
        }

        @Override
        public int getNumColumns() {
            return columnMetaData.length;
        }

        @Override
        public ColumnMetaData[] getColumnMetaData() {
            return columnMetaData;
        }

        /**
         * Nothing to release; select iterators are already closed during processing.
         */
        @Override
        public void close() {
        }

        @Override
        public String getDateRange() {
            return this.dateRange;
        }

        /**
         * Counts data selects consecutively from index 0 and adds one for the series column, so
         * zero selects give 1 column and three give 4.
         */
        private static int countDataColumns(ChartTag tag, int indexGraph) {
            int num;
            for (num = 0; tag.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", indexGraph, num)); num++) {
            }
            return num + 1;
        }

        /**
         * A named and an unnamed series never match, and two unnamed series always do.
         */
        private static boolean isSameSeries(ChartSeries newSeries, ChartSeries cachedSeries) {
            boolean isEmptyTitles = (cachedSeries.getSeriesName() == null) && (newSeries.getSeriesName() == null);
            boolean isSameTitles = (cachedSeries.getSeriesName() != null) && (newSeries.getSeriesName() != null) &&
                    (cachedSeries.getSeriesName().equals(newSeries.getSeriesName()));
            return isEmptyTitles || isSameTitles;
        }
    }

    /**
     * Consumes an entire graph select iterator in its constructor and builds one series per
     * iterated node, holding them for seriesIterator.
     */
    private static class GraphSelectProcessor {
        ArrayList seriesList = new ArrayList();

        /**
         * seriesDSNodeStack is shared across all series and overwritten per node, while stack is
         * the caller's shorter stack used to size the rows for-each tag.
         */
        public GraphSelectProcessor(DataSourceIterator itGraphSelect, int indexGraph, ChartTag tag, DataSourceNode[] seriesDSNodeStack, Locale locale, DataSourceNode[] stack, ArrayList nullSerNameImplList, HashMap serNameImplMap, int numColumns, boolean shouldSumRows) throws DataSourceException, TagException {
            while (itGraphSelect.hasNext()) {
                seriesList.add(createSeries((DataSourceNode) itGraphSelect.next(), indexGraph, tag, seriesDSNodeStack, locale, stack, nullSerNameImplList, serNameImplMap, numColumns, shouldSumRows));
            }
        }

        public java.util.Iterator seriesIterator() {
            return seriesList.iterator();
        }

        /**
         * Evaluates and formats the series name, collects points either from the series node
         * itself or from its rows select, then registers the new series by name before returning
         * it.
         */
        private ChartSeriesImpl createSeries(DataSourceNode graphSelectNodeOn, int indexGraph, ChartTag tag, DataSourceNode[] seriesDSNodeStack, Locale locale, DataSourceNode[] stack, ArrayList nullSerNameImplList, HashMap serNameImplMap, int numColumns, boolean shouldSumRows) throws DataSourceException, TagException {
            String propSeriesSelect = ChartTag.indexProperty("graph{0}-series-select", indexGraph);
            String propSeriesFormat = ChartTag.indexProperty("graph{0}-series-format", indexGraph);
            String propDataSelect = ChartTag.indexProperty("graph{0}-rows-select", indexGraph);

            // Overwriting the last slot makes this node the innermost context for the name and
            // value selects. The array is reused, so its content after the call reflects only the
            // latest series.
            seriesDSNodeStack[seriesDSNodeStack.length - 1] = graphSelectNodeOn;
            Object seriesName = ChartDataImpl.convertSelect(graphSelectNodeOn, tag.getDatasource(),
                    tag.getAttribute(propSeriesSelect),
                    seriesDSNodeStack, null, locale);

            // An empty-string name is treated as null, so a blank-named series groups with the
            // unnamed ones.
            String name = (seriesName == null) ? null : (seriesName.toString().equals("") ? null : seriesName.toString());

            // The series format is applied only to a non-null name.
            if ((name != null) && (tag.containsAttribute(propSeriesFormat)))
                name = StringTagFormatter.rawToText(name, tag.getAttribute(propSeriesFormat), locale);

            List plotPointList = new ArrayList();

            // Create a sub series for each sub series select.
            if (!tag.containsAttribute(propDataSelect)) {
                // Without a rows select, the series node itself supplies a single point, or none
                // when its first value is null.
                addPlotPoints(plotPointList, graphSelectNodeOn, seriesDSNodeStack, numColumns, indexGraph, tag, locale, shouldSumRows);
            } else {
                // A leading "!" on the rows select is stripped before use, and each row is exposed
                // as var "data".
                Map map = new HashMap();
                if (tag.getAttribute(propDataSelect).startsWith("!"))
                    map.put("select", tag.getAttribute(propDataSelect).substring(1));
                else
                    map.put("select", tag.getAttribute(propDataSelect));
                map.put("var", "data");
                if (tag.getDatasource().length() > 0)
                    map.put("datasource", tag.getDatasource());
                ForEachTag forTag = new ForEachTag(map, false, stack.length + 1, false);

                DataSourceIterator itGraphRowsSelect;
                // For a literal node with an enclosing stack, rows are iterated from the parent
                // node (second to last in the series stack). With a stack length of 1, or for a
                // non-literal node, the series node is used.
                if (!graphSelectNodeOn.isLiteralDataSourceNode() || seriesDSNodeStack.length <= 1)
                    itGraphRowsSelect = graphSelectNodeOn.iterator(forTag, seriesDSNodeStack);
                else
                    itGraphRowsSelect = seriesDSNodeStack[seriesDSNodeStack.length - 2].iterator(forTag, seriesDSNodeStack);

                try {
                    // Row stack: the series stack plus one slot, which is set to each row node so
                    // that value selects see the row as innermost.
                    DataSourceNode tmp[] = new DataSourceNode[seriesDSNodeStack.length + 1];
                    System.arraycopy(seriesDSNodeStack, 0, tmp, 0, seriesDSNodeStack.length);

                    // add a series without values
                    if (!itGraphRowsSelect.hasNext()) {
                        // The placeholder point holds numColumns nulls and has no error bars, so
                        // the series still appears with one point.
                        Object emptyData[] = new Object[numColumns];
                        plotPointList.add(new ChartPlotPointImpl(Arrays.asList(emptyData), null, null));
                    }

                    while (itGraphRowsSelect.hasNext()) {
                        DataSourceNode graphRowNodeOn = (DataSourceNode) itGraphRowsSelect.next();
                        tmp[tmp.length - 1] = graphRowNodeOn;
                        addPlotPoints(plotPointList, graphRowNodeOn, tmp, numColumns, indexGraph, tag, locale, shouldSumRows);
                    }
                } finally {
                    // The rows iterator is closed even when evaluating a row throws.
                    itGraphRowsSelect.close();
                }
            }

            // Only stock graphs carry a subtype on the series; every other graph gets "".
            String stockSubtype = "";
            if (tag.isStock(indexGraph))
                stockSubtype = tag.chartSubtype(indexGraph);

            ChartPlotPoint[] plotPointArray = new ChartPlotPoint[plotPointList.size()];
            plotPointArray = (ChartPlotPoint[]) (ChartPlotPoint[]) plotPointList.toArray(plotPointArray);

            ChartSeriesImpl series = new ChartSeriesImpl(tag.getAxisSide(indexGraph), name, plotPointArray, stockSubtype);
            // Unnamed series go into the shared list. A named series joins the list for its name,
            // which is created on first use, so two "North" series from different graphs share one
            // entry.
            if (name == null) {
                nullSerNameImplList.add(series);
            } else if (serNameImplMap.containsKey(name)) {
                ArrayList seriesForName = (ArrayList) serNameImplMap.get(name);
                seriesForName.add(series);
            } else {
                ArrayList newSeriesList = new ArrayList();
                newSeriesList.add(series);
                serNameImplMap.put(name, newSeriesList);
            }
            return series;
        }

        /**
         * Adds the plot point selected from the given node to the list. When rows are summed,
         * a point whose category repeats is added into the existing point instead.
         */
        private void addPlotPoints(List plotPointList, DataSourceNode nodeOn, DataSourceNode[] stack, int numColumns, int indexGraph, ChartTag tag, Locale locale, boolean shouldSumRows) throws DataSourceException {
            // Evaluates one value per data select; numCoords excludes the series column.
            List coordVals = new ArrayList();
            int numCoords = numColumns - 1;
            String[] coordTypes = new String[numCoords];
            for (int coordInd = 0; coordInd < numCoords; ++coordInd) {
                String propSelect = ChartTag.indexProperty("graph{0}-data{1}-select", indexGraph, coordInd);
                String propType = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, coordInd);
                String propFormat = ChartTag.indexProperty("graph{0}-data{1}-format", indexGraph, coordInd);

                String coordSelect = tag.getAttribute(propSelect);

                // Type "number" coerces with NUMBER and "date" with BOTH. Any other type keeps the
                // raw value, which is formatted to text when a format attribute exists.
                if (tag.getAttribute(propType).equals("number")) {
                    coordTypes[coordInd] = "number";
                    coordVals.add(ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "NUMBER", locale));
                } else if (tag.getAttribute(propType).equals("date")) {
                    coordTypes[coordInd] = "date";
                    coordVals.add(ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "BOTH", locale));
                } else {
                    Object coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, null, locale);
                    if (tag.containsAttribute(propFormat))
                        coordVal = StringTagFormatter.rawToText(coordVal, tag.getAttribute(propFormat), locale);
                    coordVals.add(coordVal);
                }
            }

            Double errUp = null;
            Double errDown = null;
            // Error bars come only from the attributes of data index 1, and both bounds must
            // exist; one bound without the other gives no error bars.
            String propErrUpSelect = ChartTag.indexProperty("graph{0}-data{1}-errup", indexGraph, 1);
            String propErrDownSelect = ChartTag.indexProperty("graph{0}-data{1}-errdown", indexGraph, 1);
            if (tag.containsAttribute(propErrUpSelect) && tag.containsAttribute(propErrDownSelect)) {
                errUp = ((Number) ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(),
                        tag.getAttribute(propErrUpSelect),
                        stack, "NUMBER", locale)).doubleValue();
                errDown = ((Number) ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(),
                        tag.getAttribute(propErrDownSelect),
                        stack, "NUMBER", locale)).doubleValue();
            }

            // Points whose first value is missing are skipped.
            if (coordVals.size() > 0 && coordVals.get(0) != null) {
                // When summing, every existing point with an equal first value gets the second
                // values of both points added as doubles, and the new point is dropped. For
                // example, rows ("Q1", 5) and ("Q1", 3) leave one point ("Q1", 8.0).
                ChartPlotPointImpl newPt = new ChartPlotPointImpl(coordVals, errUp, errDown);
                boolean isRepeatCategory = false;
                if (shouldSumRows) {
                    for (int i=0; i<plotPointList.size(); i++){
                        ChartPlotPointImpl oldPt = (ChartPlotPointImpl) plotPointList.get(i);
                        if (oldPt.getValue(0) != null && oldPt.getValue(0).equals(newPt.getValue(0))) {
                            isRepeatCategory = true;
                            oldPt.values[1] = (oldPt.getNumber(1).doubleValue()) + (newPt.getNumber(1).doubleValue());
                        }
                    }
                }
                if (!isRepeatCategory)
                    plotPointList.add(newPt);
            }
        }
    }


    /**
     * One series: its axis side, name, stock subtype and points, plus the styling fields that
     * applyChartML writes directly.
     */
    private static class ChartSeriesImpl implements ChartSeries {
        private String axisSide;
        private String seriesName;

        private String fillColor;
        private String borderColor;
        private String dashStyle;
        private boolean lineOn;
        private String lineWeight;
        private String smoothProp;
        private boolean markerOn;
        private byte[] symbol;

        private ChartPlotPoint[] plotPoints;

        private String stockSubtype;

        /**
         * The ohlvc argument is stored as the stock subtype.
         */
        public ChartSeriesImpl(String axisSide, String seriesName, ChartPlotPoint[] plotPoints, String ohlvc) {
            this.axisSide = axisSide;
            this.seriesName = seriesName == null ? null : seriesName;
            this.plotPoints = plotPoints;
            this.stockSubtype = ohlvc;
        }

        @Override
        public String getAxisSide() {
            return this.axisSide;
        }

        @Override
        public String getSeriesName() {
            return this.seriesName;
        }

        @Override
        public void setFillColor(String fillColor) {
            this.fillColor = fillColor;
        }

        @Override
        public String getFillColor() {
            return this.fillColor;
        }

        @Override
        public void setBorderColor(String borderColor) {
            this.borderColor = borderColor;
        }

        @Override
        public String getBorderColor() {
            return this.borderColor;
        }

        @Override
        public String getDashStyle() {
            return this.dashStyle;
        }

        @Override
        public boolean isLineOn() {
            return lineOn;
        }

        @Override
        public String getLineWeight() {
            return this.lineWeight;
        }

        @Override
        public String getSmoothProp() {
            return this.smoothProp;
        }

        @Override
        public boolean isMarkerOn() {
            return markerOn;
        }

        @Override
        public byte[] getSymbol() {
            return symbol;
        }

        /**
         * Each pair is {index, color}. An index beyond the last point is ignored, and a later pair
         * for the same index overwrites an earlier one.
         */
        public void applyPointColors(ArrayList ptColors) {
            Object[] ptColor;
            Integer color;
            Integer index;

            for (Iterator it = ptColors.iterator(); it.hasNext(); ) {
                ptColor = (Object[]) it.next();

                index = (Integer) ptColor[0];
                color = (Integer) ptColor[1];

                if (index < this.plotPoints.length) {
                    ((ChartPlotPointImpl) this.plotPoints[index]).color = color;
                }
            }
        }

        /**
         * Series carry no category label here; the method always returns null.
         */
        @Override
        public String getCategoryLabel() {
            return null;
        }

        @Override
        public ChartPlotPoint[] getPlotPoints() {
            return plotPoints;
        }

        @Override
        public String getStockSubtype() {
            return stockSubtype;
        }

        /**
         * Uses the natural order of ChartPlotPointImpl, which compares values numerically from
         * index 1 onward.
         */
        @Override
        public void sortPoints() {
            Arrays.sort(plotPoints);
        }

        /**
         * Column types live on points and graphs; the series level always reports -1.
         */
        @Override
        public int getColumnType(int col) {
            return -1;
        }

        /**
         * Sums only when requested and when the last value of the first new point is a Number.
         * newPoints must be non-empty, which processSelect checks before calling.
         */
        @Override
        public void appendPlotPoints(ChartPlotPoint[] newPoints, boolean shouldSumRows) {
            shouldSumRows = shouldSumRows && newPoints[0].getValue(newPoints[0].size() - 1) instanceof java.lang.Number;

            // No need to manage duplicates.
            if (!shouldSumRows) {
                // A plain append keeps the existing points first and the new ones after, in their
                // original order.
                ChartPlotPoint[] tmp = new ChartPlotPoint[plotPoints.length + newPoints.length];
                System.arraycopy(this.plotPoints, 0, tmp, 0, this.plotPoints.length);
                System.arraycopy(newPoints, 0, tmp, this.plotPoints.length, newPoints.length);
                this.plotPoints = tmp;
                return;
            }

            int numSkip = 0;
            try {
                // A new point matches an existing one when every value before the last is equal.
                // The last values are then added with NumberUtils.add and the new point is nulled,
                // e.g. ("Q1", "East", 5) plus ("Q1", "East", 2) leaves one point whose last value
                // is 5 + 2. Each new point merges into at most one existing point.
                int offset = newPoints[0].size() - 1;
                for (int indAdd = 0; indAdd < newPoints.length; indAdd++) {
                    ChartPlotPoint plotPointAdd = newPoints[indAdd];
                    for (int indExist = 0; indExist < plotPoints.length; indExist++) {
                        ChartPlotPointImpl plotPointExist = (ChartPlotPointImpl) plotPoints[indExist];
                        boolean isMatch = true;
                        for (int indData = 0; indData < offset; indData++) {
                            if (!plotPointAdd.getValue(indData).equals(plotPointExist.getValue(indData))) {
                                isMatch = false;
                                break;
                            }
                        }
                        if (isMatch) {
                            plotPointExist.values[offset] = NumberUtils.add(plotPointExist.getNumber(offset),
                                    plotPointAdd.getNumber(offset));
                            numSkip++;
                            newPoints[indAdd] = null; // merged, not copied
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops merging early. Points merged so far stay merged and nulled,
                // and the rest are appended below.
                Diagnostics.report();
            }
            // When every new point merged, the array is left as it is.
            int numCopy = newPoints.length-numSkip;
            if (numCopy == 0)
                return;
            ChartPlotPoint[] tmp = new ChartPlotPoint[plotPoints.length + numCopy];
            System.arraycopy(this.plotPoints, 0, tmp, 0, this.plotPoints.length);
            // The compacting copy skips nulled points and preserves the order of the remaining
            // ones.
            for (int indDest = plotPoints.length, indSrc = 0; indSrc < newPoints.length; indSrc++) {
                if (newPoints[indSrc] != null) {
                    tmp[indDest++] = newPoints[indSrc];
                }
            }
            this.plotPoints = tmp;
        }

        /**
         * Orders points by the date that DateConverter derives from value 0, and points with a
         * null date sort toward the front.
         */
        public void sortByDate() {
            class _1DateComparator implements Comparator {
                @Override
                public int compare(Object obj0, Object obj1) {
                    ChartPlotPointImpl pt0 = (ChartPlotPointImpl) obj0;
                    ChartPlotPointImpl pt1 = (ChartPlotPointImpl) obj1;

                    if (pt0.getDate(0) == null)
                        return -1;
                    if (pt1.getDate(0) == null)
                        return 1;
                    return pt0.getDate(0).compareTo(pt1.getDate(0));
                }
            }

            Arrays.sort(this.plotPoints, new _1DateComparator());
        }
    }

    /**
     * One row of data values, excluding the series name, with an optional color set by
     * applyChartML and optional error bounds.
     */
    private static class ChartPlotPointImpl implements Comparable, ChartPlotPoint {
        private Object values[];
        private Integer color;
        private Double errUp;
        private Double errDown;

        public ChartPlotPointImpl(List data, Double errUp, Double errDown) {
            // The list is copied into an array, and string values are trimmed straight away.
            this.values = data.toArray(new Object[data.size()]);
            trimStrings();
            this.color = color;
            this.errUp = errUp;
            this.errDown = errDown;
        }

        /**
         * Strings give 2 and numbers give 1; every other value, including null, gives 3.
         */
        @Override
        public int getColumnType(int ind) {
            Object val = getValue(ind);
            return val instanceof String ? 2 :
                    val instanceof Number ? 1
                            : 3;
        }

        @Override
        public Object getValue(int ind) {
            // An index past the end yields null instead of throwing; getValueString and isNull
            // index the array without this guard.
            if (ind >= values.length)
                return null;
            return values[ind];
        }

        @Override
        public String getValueString(int ind) {
            return values[ind].toString();
        }

        @Override
        public boolean isNull(int ind) {
            return values[ind] == null;
        }

        /**
         * A null value stays null, and a non-Number is parsed by stringToNumber: "3" gives Long 3,
         * "2.5" gives Double 2.5, and "" gives Long 0.
         */
        @Override
        public Number getNumber(int ind) {
            Object rtn = getValue(ind);
            if ((rtn != null) && !(rtn instanceof Number))
                rtn = stringToNumber(rtn.toString());
            return (java.lang.Number) rtn;
        }

        /**
         * Converts the result of getNumber to a primitive double.
         */
        @Override
        public double getDouble(int ind) {
            return getNumber(ind).doubleValue();
        }

        @Override
        public long getLong(int ind) {
            return getNumber(ind).longValue();
        }

        /**
         * Delegates the conversion of the raw value to DateConverter.
         */
        @Override
        public Date getDate(int ind) {
            return DateConverter.toDate(getValue(ind));
        }

        @Override
        public int size() {
            return this.values.length;
        }

        @Override
        public Integer getColor() {
            return color;
        }

        @Override
        public Double getErrUp() {
            return errUp;
        }

        @Override
        public Double getErrDown() {
            return errDown;
        }

        /**
         * Ignores value 0 and compares the values from index 1 over the shorter length; the first
         * difference decides. For example, (a, 1, 5) against (b, 1, 7) gives -1. A non-numeric
         * value is reported and the points compare as equal.
         */
        @Override
        public int compareTo(Object o) {
            if (!(o instanceof ChartPlotPointImpl))
                return 0;
            ChartPlotPointImpl cmp = (ChartPlotPointImpl) o;
            int len = values.length < cmp.values.length ? values.length : cmp.values.length;
            for (int ind = 1; ind < len; ind++) {
                if (!(values[ind] instanceof Number) || !(cmp.values[ind] instanceof Number)) {
                    Diagnostics.report();
                    return 0;
                }
                double diff = ((Number) values[ind]).doubleValue() - ((Number) cmp.values[ind]).doubleValue();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
            }
            return 0;
        }

        /**
         * Trimming lets " Q1 " and "Q1" count as the same category when rows are summed.
         */
        private void trimStrings() {
            for (int ind = 0; ind < values.length; ++ind) {
                if (values[ind] instanceof String) {
                    values[ind] = ((String) values[ind]).trim();
                }
            }
        }
    }

    /**
     * Converts a string to a number.
     *
     * @param number string which must be in a form Java Double.valueOf or Long.decode
     *               can handle (no localization).
     * @return resulting number - Long or Double.
     */
    private static Number stringToNumber(String number) {
        // Null or empty gives Long 0. Text without a dot goes to Long.decode, so "0x1F" gives 31
        // and "1e3" fails with IllegalArgumentException; text with a dot becomes a Double.
        try {
            if ((number == null) || (number.length() == 0))
                return new Long(0);
            if (number.indexOf('.') == -1)
                return Long.decode(number);
            else
                return Double.valueOf(number);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }

}
