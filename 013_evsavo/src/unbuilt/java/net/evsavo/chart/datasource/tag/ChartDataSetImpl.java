/*
 * Builds the data behind a chart tag. For each graph select attribute it iterates the data source
 * and groups the resulting series into GraphDataSetImpl objects, merging a select into an existing
 * graph data set whose type and axis sides are compatible instead of creating a new one. Two
 * series collections, one for untitled series and one keyed by title, are shared by every graph
 * data set so that merged duplicates can be removed from them. After all selects are read,
 * categories are converted and date-based charts are sorted. applyChartML later copies per-series
 * formatting from the chart's DrawingML XML onto these series.
 */
package net.evsavo.chart.datasource.tag;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartMLMetaData;
import net.evsavo.chart.chartml.ChartMLDocument;
import net.evsavo.chart.chartml.impl.ChartTitles;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.ChartDataSetBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

class ChartDataSetImpl extends ChartDataSetBase {
    /**
     * One entry per compatible group of graphs, in the order each was created; every element is a
     * GraphDataSetImpl, which getGraphDataSet relies on when it casts.
     */
    private List<IGraphDataSet> graphDataSets;
    /**
     * Shared with every graph data set; processSelect removes an untitled series from it when that
     * series is merged into an existing one.
     */
    private ArrayList nullNameSeries;
    /**
     * Maps a series title to a list of series with that title; shared like nullNameSeries, and a
     * merged series is removed from its title's list.
     */
    private HashMap seriesByName;

    public ChartDataSetImpl(DataSourceNode node, ChartTag chartTag, DataSourceNode[] nodeStack, Locale locale)
            throws DataSourceException, TagException {
        graphDataSets = new ArrayList();
        nullNameSeries = new ArrayList();
        seriesByName = new HashMap();

        setTitles(new ChartTitles(node, nodeStack, chartTag, locale));
        
        // Counts consecutive graph{n}-select attributes, stopping at the first missing index: with
        // graph0-select and graph1-select present but no graph2-select the count is 2, and a later
        // graph3-select past that gap is never reached.
        int numGraphSlx;
        for (numGraphSlx = 0; chartTag.containsAttribute(ChartTag.indexProperty("graph{0}-select", numGraphSlx)); numGraphSlx++) {
            // do nothing
        }

        for (int graphSelectInd = 0; graphSelectInd < numGraphSlx; graphSelectInd++) {
            // Attribute map for a for-each tag that iterates the select expression with each row
            // bound to the variable series; the chart's datasource is added only when non-empty,
            // so an empty value leaves the key out.
            Map map = new HashMap();
            
            map.put("select", chartTag.getAttribute(ChartTag.indexProperty("graph{0}-select", graphSelectInd)));
            map.put("var", "series");
            if (chartTag.getDatasource().length() > 0)
                map.put("datasource", chartTag.getDatasource());
            ForEachTag forTag;
            try {
                // The level passed is one deeper than the current stack; a TagException from
                // building the tag is rethrown as a DataSourceException with code 21.
                forTag = new ForEachTag(map, false, nodeStack.length + 1, false);
            } catch (TagException te) {
                throw new DataSourceException(te.getMessage(), te, 21);
            }

            DataSourceIterator itGraphSelect = null;
            
            try {
            	itGraphSelect = node.iterator(forTag, nodeStack);

            	// Only the first compatible graph data set receives the rows, so at most one is
            	// extended per select; if none is compatible a new GraphDataSetImpl is created,
            	// and its constructor reads the rows itself.
            	boolean foundCompatibleGraph = false;
            	for (int i =  0; i < graphDataSets.size(); i++) {
            		if (getGraphDataSet(i).isGraphCompatible(chartTag, graphSelectInd)) {
            			foundCompatibleGraph = true;
            			getGraphDataSet(i).processSelect(itGraphSelect, graphSelectInd, nodeStack, nullNameSeries, seriesByName, locale);
            			break;
            		}
            	}
            	if (!foundCompatibleGraph)
            		graphDataSets.add(new GraphDataSetImpl(chartTag, itGraphSelect, graphSelectInd, nodeStack, nullNameSeries, seriesByName, locale));
            } finally {
            	// Note that itGraphSelect.close() will be called in GraphDataSetImpl.processSelect()
            	if(itGraphSelect != null)
            		itGraphSelect.close();
            }
            node.getIterator();
        }
        // Category conversion runs only after all selects are merged, so every point of each graph
        // is seen when checking that the categories share one native type.
        for (int i =  0; i < graphDataSets.size(); i++)
        	getGraphDataSet(i).convertCategories(locale);
        
        // Date sorting comes last, after categories may have been converted from text.
        if (chartTag.isDateBased()) {
        	for (int i =  0; i < graphDataSets.size(); i++)
        		getGraphDataSet(i).sortDates();
        }
    }
    
    /**
     * Casts because graphDataSets only ever receives GraphDataSetImpl instances; an index outside
     * 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public GraphDataSetImpl getGraphDataSet(int index) {
        return (GraphDataSetImpl) graphDataSets.get(index);
    }

    @Override
    public List<IChartSeries> getAllSeriesData() {
        // Flattens all series into a new list, graph by graph and in each graph's own series
        // order.
        List<IChartSeries> ret = new ArrayList<IChartSeries>();
        for (int i = 0; i < graphDataSets.size(); i++) {
            Iterator serieses = ((IGraphDataSet) graphDataSets.get(i))
                    .getSeries().iterator();
            while (serieses.hasNext())
                ret.add((IChartSeries) serieses.next());
        }
        return ret;
    }

    @Override
    public void applyChartML(ChartMLDocument chart, DocHeader docHdr) throws DataSourceException {
        // Apply the series formatting set in the chartML onto our
        // datasource series.
        XmlDocument docChartML = null;
        // The chart XML string is encoded as UTF-8 bytes before parsing; a load or encoding
        // failure calls Debug.onError and is logged through ChartDataImpl.log.
        try {
            docChartML = XmlDocument.load(new ByteArrayInputStream(chart.getXml()
                    .getBytes("UTF8")));
        } catch (TinyException e) {
            net.evsavo.env.Debug.onError();
            String errorMessage = "Could not load chart XML to set series colors in chart data set. (XML exception.)";
            ChartDataImpl.log.error(errorMessage, e);
        } catch (UnsupportedEncodingException e) {
            net.evsavo.env.Debug.onError();
            String errorMessage = "Could not load chart XML to set series colors in chart data set. (Encoding exception.)";
            ChartDataImpl.log.error(errorMessage, e);
        }
        // Queries use the c prefix for the DrawingML chart namespace and the a prefix for the
        // DrawingML main namespace; the plot area sits at chartSpace/chart/plotArea.
        XmlElement ndPlotArea = (XmlElement) docChartML
                .selectSingleNode("c",
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "/c:chartSpace/c:chart/c:plotArea");
        // Selects every plot area child whose local name contains Chart, such as a lineChart or
        // barChart element, in document order; each is handled as one graph.
        net.evsavo.env.xml.XmlNodeList ndlsChart = ndPlotArea
                .selectNodes("c",
                        "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "*[contains(local-name(),'Chart')]");
        Iterator itChart = ndlsChart.iterator();
        while (itChart.hasNext()) {
            XmlElement ndChart = (XmlElement) itChart.next();
            String[] ndFullType;
            GraphDataSetImpl graph;
            try {
                // getFullType gives the base type at index 0 and the subtype at 1; a metadata
                // failure is wrapped in the unchecked EvsavoRuntimeException.
                ndFullType = ChartMLMetaData.getFullType(ndChart);
            } catch (ChartMLMetaData.MetaDataException e) {
                throw new EvsavoRuntimeException(
                        "Error applying chartml.", e);
            }
            graph = null;
            for (int gdsi = 0; gdsi < graphDataSets.size(); gdsi++) {
                // The axis sides depend only on the plot area and the chart element, so they are
                // the same on every pass of this loop.
                String ndYAxSide = net.evsavo.chart.AxisSides.getYAxisSide(ndPlotArea, ndChart);
                String ndXAxSide = net.evsavo.chart.AxisSides.getXAxisSide(ndPlotArea, ndChart);
                GraphDataSetImpl _graph = getGraphDataSet(gdsi);
                // The first graph data set whose base type, subtype and both axis sides are
                // compatible with the chart element wins; several chart elements can match the
                // same graph data set.
                if (ChartTag.isGraphCompatible(
                        _graph.baseType, _graph.subtype, _graph.yAxSide, _graph.xAxSide,
                        ndFullType[0], ndFullType[1], ndYAxSide, ndXAxSide)) {
                    graph = _graph;
                    break;
                }
            }

            // A chart element with no compatible graph data set fails the whole call with code 22.
            if (graph == null)
                throw new DataSourceException("Can not find chart in template to match dataset of type "
                                + ndFullType[0] + ":" + ndFullType[1], 22);
            net.evsavo.env.xml.XmlNodeList ndlsSer = ndChart.selectNodes("c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:ser");
            
            // Series elements pair with the graph's series by position, not title: the first c:ser
            // formats series 0, the second series 1, and so on.
            int indexSeries = 0;
            for (Iterator itSer = ndlsSer.iterator(); itSer.hasNext();) {
                XmlElement ndSer = (XmlElement) itSer.next();
                // Each property stays null when its element is absent; the line counts as on
                // unless an a:noFill is found under a:ln.
                String sBrdrClr = null;
                String sDash = null;
                boolean isLineOn = true;
                String sLineWeight = null;
                String sSmoothProp = null;
                ArrayList ptColors = new ArrayList();
                String sFillClr = null;
                XmlElement ndSpPr = (XmlElement) ndSer
                        .selectSingleNode("c",
                                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                "c:spPr");
                if (ndSpPr != null) {
                    XmlElement ndFillClr = (XmlElement) ndSpPr
                            .selectSingleNode("a",
                                    "http://schemas.openxmlformats.org/drawingml/2006/main",
                                    "a:solidFill/a:srgbClr");
                    // Fill colour is taken only from an explicit RGB value under solidFill.
                    if (ndFillClr != null)
                        sFillClr = ndFillClr.getAttribute("val");
                    XmlElement ndLn = (XmlElement) ndSpPr
                            .selectSingleNode("a",
                                    "http://schemas.openxmlformats.org/drawingml/2006/main",
                                    "a:ln");
                    if (ndLn != null) {
                        // Line weight is kept as the raw w attribute string, unparsed.
                        if (ndLn.hasAttribute("w"))
                            sLineWeight = ndLn.getAttribute("w");
                        
                        // check for no line drawn!
                        XmlElement ndLnNoFill = (XmlElement) ndLn.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                        if (ndLnNoFill != null)
                        	isLineOn = false;
                        
                        XmlElement ndBorderClr = (XmlElement) ndLn
                                .selectSingleNode("a",
                                        "http://schemas.openxmlformats.org/drawingml/2006/main",
                                        "a:solidFill/a:srgbClr");
                        // Border colour prefers an explicit RGB value; otherwise a scheme colour
                        // name is resolved through the document header's theme.
                        if (ndBorderClr != null)
                            sBrdrClr = ndBorderClr.getAttribute("val");
                        else {
                        	ndBorderClr = (XmlElement) ndLn
                                .selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:schemeClr");
                        	if (ndBorderClr != null) {
                        		// check for modifications to the border color
                        		RgbColor clr = docHdr.getTheme().getSchemeColor(ndBorderClr.getAttribute("val"));
                        		XmlElement lumMod = (XmlElement) ndBorderClr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lumMod");
                        		// A lumMod child changes the theme colour: it is converted to HSL,
                        		// its luminance is modulated by the integer val, and it is
                        		// converted back to RGB before being written as hex.
                        		if (lumMod != null) {
                        			HSLColor hslclr = new HSLColor(clr);
                        			hslclr.modulateLuminance(Integer.parseInt(lumMod.getAttribute("val")));
                        			clr = hslclr.toRgb();  
                        		}
                        		sBrdrClr = clr.toHexString();
                        	}  
                        }
                        
                        XmlElement ndPrstDash = (XmlElement) ndLn
                                .selectSingleNode("a",
                                        "http://schemas.openxmlformats.org/drawingml/2006/main",
                                        "a:prstDash");
                        if (ndPrstDash != null)
                            sDash = ndPrstDash.getAttribute("val");
                    }
                }
                // Smoothing is stored as the raw val string of c:smooth, or null when absent.
                XmlElement ndSmooth = (XmlElement) ndSer
                        .selectSingleNode("c",
                                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                "c:smooth");
                if (ndSmooth != null)
                    sSmoothProp = ndSmooth.getAttribute("val");
                net.evsavo.env.xml.XmlNodeList ndlsDPt = ndSer
                        .selectNodes("c",
                                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                "c:dPt");
                // Each c:dPt that carries an explicit RGB fill adds an Object[] pair of its c:idx
                // value and that colour; a point with no spPr or with another fill kind adds
                // nothing.
                for (Iterator itDPt = ndlsDPt.iterator(); itDPt
                        .hasNext();) {
                    XmlElement ndDPt = (XmlElement) itDPt.next();
                    XmlElement ndPtIdx = (XmlElement) ndDPt
                            .selectSingleNode("c",
                                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                    "c:idx");
                    Integer ptInd = new Integer(ndPtIdx.getAttribute("val"));
                    XmlElement ndDPtSpPr = (XmlElement) ndDPt
                            .selectSingleNode("c",
                                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                    "c:spPr");
                    if (ndDPtSpPr != null) {
                        XmlElement ndDptSolidFillClr = (XmlElement) ndDPtSpPr
                                .selectSingleNode("a",
                                        "http://schemas.openxmlformats.org/drawingml/2006/main",
                                        "a:solidFill/a:srgbClr");
                        if (ndDptSolidFillClr != null) {
                            // The colour is parsed in base 16, so val FF0000 becomes 16711680.
                            Integer color = Integer.parseInt(
                                    ndDptSolidFillClr.getAttribute("val"), 16);
                            ptColors.add(new Object[] { ptInd, color });
                        }
                    }
                }
                XmlElement ndOrder = (XmlElement) ndSer
                        .selectSingleNode("c",
                                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                                "c:order");
                // Order defaults to 0 when c:order or its val attribute is missing.
                int order = 0;
                if (ndOrder != null) {
                    if (ndOrder.hasAttribute("val"))
                        order = Integer.valueOf(ndOrder.getAttribute("val"));
                }
                // c:ser elements beyond the graph's series count are skipped, while indexSeries
                // still advances for them.
                if (indexSeries < graph.series.size()) {
                    ChartSeriesImpl ser = (ChartSeriesImpl) graph.series
                            .get(indexSeries);
                    // Every field is assigned, so a property absent from the XML sets its field to
                    // null.
                    ser.fillColor = sFillClr;
                    ser.borderColor = sBrdrClr;
                    ser.dash = sDash;
                    ser.lineOn = isLineOn;
                    ser.lineWeight = sLineWeight;
                    ser.smooth = sSmoothProp;
                    ser.order = order;
                    ser.setPointColors(ptColors);
                }
                indexSeries++;
            }
        }
    }

    @Override
    public List<IGraphDataSet> graphs() {
        // Returns the internal list itself, so callers see and can change the live graph data
        // sets.
        return graphDataSets;
    }

    @Override
    public void close() {
        // Closes each graph data set in list order.
        for (int ind = 0; ind < graphDataSets.size(); ind++)
            graphDataSets.get(ind).close();
    }
}
