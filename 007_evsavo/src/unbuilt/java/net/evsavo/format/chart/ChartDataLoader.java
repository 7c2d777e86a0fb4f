/*
 * Builds a StandardChartDataSet from a chart's DrawingML chart XML and sets it on the chart. Each
 * chart-type element in the plot area becomes one StandardGraphDataSet, and each of its c:ser
 * children becomes one StandardChartSeries. A series gets its style (fill, line, dash, markers
 * with embedded picture bytes from the chart parts, smoothing, per-point shapes) and its category,
 * value and bubble-size values. Values come from literal caches in the XML or from cells of the
 * chart's worksheet, which linkChartTable sets by matching the data sheet name. Values are held as
 * CellValue text/value pairs, then become ChartPlotPoint2 points. With writeAsLiteral, referenced
 * data is also written into the XML as literal elements, and the serialized XML replaces the
 * chart's part XML.
 */
package net.evsavo.format.chart;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.ChartCoordinateValue;
import net.evsavo.chart.StandardChartDataSet;
import net.evsavo.chart.ChartPlotPoint2;
import net.evsavo.chart.StandardChartSeries;
import net.evsavo.chart.StandardGraphDataSet;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ChartPart;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartTypeConverter;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.util.CellRangeParser;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;
import net.evsavo.util.ValueFormatter;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Loads the data of a chartml chart into a chart data set.
 *
 * @see net.evsavo.xmlreport.ProcessReport
 */
public class ChartDataLoader {
    /** the report we are processing */
    private ProcessReport report;
    /** the document we are processing */
    private Document document;
    
    /**
     * Static map from the prefixes a, c, c16r2 and r to their namespace URIs, filled once by the
     * static block below.
     */
    private static HashMap<String, String> namespaces = new HashMap<String, String>();
    static {
    	namespaces.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
    	namespaces.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
    	namespaces.put("c16r2", "http://schemas.microsoft.com/office/drawing/2015/06/chart");
    	namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    }
    
    /** the logger to use */
    private static Logger log = Logger.getLogger(ChartDataLoader.class);

    /**
     * Keeps both references; the document is read by linkChartTable to find the worksheet a chart
     * draws its data from.
     */
    public ChartDataLoader(final ProcessReport report, final Document document) {
        this.report = report;
        this.document = document;
    }

	/**
	 * Reads the chartml of a {@link net.evsavo.document.element.ElementChart} into a
	 * {@link net.evsavo.chart.StandardChartDataSet} and sets it on the chart.
	 *
	 * @param chart chart to fill in
	 * @param buildData true to build the chart data
	 * @param writeAsLiteral true to write referenced values as literal values. useful for Google Docs support.
	 * @throws net.evsavo.format.TemplateParseException if there is a problem parsing the template
	 */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
	public void loadChart(final ElementChartBase chart, final boolean buildData, final boolean writeAsLiteral) throws TemplateParseException {
    	// With both flags false the method returns before parsing, so the chart's data and part
    	// XML stay as they were.
    	if (!buildData && !writeAsLiteral) return;

        Diagnostics.check(writeAsLiteral);
        Diagnostics.check(chart instanceof ElementChart);

        try{
        	// TinyException thrown by parsing or by any later XPath selection in this block is
        	// rethrown as a RuntimeException at the end of the method.
        	XmlDocument chartXml = XmlDocument.parse(chart.getXml());
        	
        	// The chart title is looked up only at c:title/c:tx. A title element without tx leaves
        	// chartTitle null, unlike axis titles, which get a placeholder below.
        	XmlElement2 chartTitleTextElem = (XmlElement2)chartXml.selectNode("c",
        			"http://schemas.openxmlformats.org/drawingml/2006/chart",
        			"/c:chartSpace/c:chart/c:title/c:tx");
        	
        	String chartTitle = null;
        	if(chartTitleTextElem != null)
        	{
        		chartTitle = ChartXmlBuilder.extractText(chartTitleTextElem);
        	}
        	
        	XmlElement2 elemPlot = (XmlElement2)chartXml.selectNode("c",
        			"http://schemas.openxmlformats.org/drawingml/2006/chart",
        			"/c:chartSpace/c:chart/c:plotArea");
        	
        	// Each entry is a ChartXmlBuilder.ExistingChart wrapping one element whose c:ser
        	// children are the series; one graph data set is built per entry, in list order.
        	ArrayList chartNodes = ChartXmlBuilder.findExistingCharts(elemPlot, null);
    		
        	List<StandardGraphDataSet> graphs = new ArrayList<StandardGraphDataSet>();
    		
        	// Counts series across all graphs rather than per graph, so ids stay distinct in the
        	// chart: two graphs with 2 and 3 series get ids 0-1 and 2-4.
        	int serieId = 0;
        	
    		for(Object chartNode : chartNodes) {
    			XmlElement2 elemChart = ((ChartXmlBuilder.ExistingChart)chartNode).getElement();
        		//determine the position of the value axis and independent axis.
    			String axisSide, xAxSide;
    			//get the right Side for the dependent axis (so this graph can find it's value axis later)
    			axisSide = ChartXmlBuilder.getDepAxisSide(elemPlot, elemChart);
    			//same thing for independent axis
    			xAxSide = ChartXmlBuilder.getIndAxisSide(elemPlot, elemChart);
    			// The graph's c:axId children give its axis ids in document order. For each id,
    			// the plot-area axis element with that id and a c:axPos child is looked up, so
    			// axisPropNodes runs parallel to axisIds. Later code takes entry 0 as the category
    			// axis and entry 1 as the value axis.
    			XmlNodeList axIdNodes = elemChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
    			ArrayList<XmlElement2> axisPropNodes = new ArrayList<XmlElement2>();
    			//this list contains axis ids of this graph.
    			ArrayList<String> axisIds = new ArrayList<String>();
    			Iterator axIdIt = axIdNodes.iterator();
    			while(axIdIt.hasNext()){
    				XmlElement2 ndAxId = (XmlElement2)axIdIt.next();
    				String axId = ndAxId.getAttribute("val");
    				axisIds.add(axId);
    				// The axis id is spliced into the XPath as a quoted literal, so the match is
    				// an exact string comparison on the val attribute.
    				XmlElement2 ndAx = (XmlElement2)elemPlot.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+axId+"' and c:axPos]");
    				axisPropNodes.add(ndAx);
    			}
    			XmlNodeList serList  = (XmlNodeList)elemChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser");
    			//the series of this graph.
    			List<StandardChartSeries> seriesList = new ArrayList<StandardChartSeries>();
            	Iterator serIter = serList.iterator();
            	while(serIter.hasNext()){
            		XmlElement2 seriesElem = (XmlElement2)serIter.next();
            		// Captured before the loop increments serieId, so each series carries the
            		// running chart-wide index.
            		String serId = String.valueOf(serieId); 
            		//the series name (tooltip text)
            		String serTitle = getSeriesTitle(seriesElem, chart.getChartWorksheet());
            			            		
            		// Lines and markers default to shown; only a:ln/a:noFill or a marker symbol of
            		// none turns them off. The remaining style fields stay null when the XML has
            		// no matching element.
            		String serFillClr = null;
            		String serBorderClr = null;
            		String serDash = null;
            		boolean serLineOn = true;
            		String serLineWeight = null;
            		String serSmoothProp = null;
            		boolean serLineMarkerOn = true;
            		ShapeProps shapeProps = null;
            		byte[] serSymbol = null;
            		XmlElement2 spPr = (XmlElement2)seriesElem.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr"); 
            		if(spPr != null){
            			//Here our serie properties are set (if any).
            			shapeProps = ShapeProps.createFromXml(spPr.toXmlString(), ShapeProps.class);
            			// Only a direct solidFill/srgbClr is read, so fills given another way
            			// leave serFillClr null.
            			XmlElement2 ndFillClr = (XmlElement2)spPr.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
            			if(ndFillClr != null)
            				serFillClr = ndFillClr.getAttribute("val");
            			XmlElement2 ndLn = (XmlElement2)spPr.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
            			if(ndLn != null){
            				// The ln width attribute is kept as raw text, in EMUs as DrawingML
            				// defines it (for example "12700").
            				if(ndLn.hasAttribute("w"))
            					serLineWeight = ndLn.getAttribute("w");
            				XmlElement2 ndLnNoFill = (XmlElement2)ndLn.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                			if(ndLnNoFill != null)
                				serLineOn = false;
            				XmlElement2 ndLnClr = (XmlElement2)ndLn.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
            				if(ndLnClr != null)
            					serBorderClr = ndLnClr.getAttribute("val");
            				XmlElement2 ndPrstDash = (XmlElement2)ndLn.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
            				if(ndPrstDash != null)
            					serDash = ndPrstDash.getAttribute("val");
            			}
            		}
            			
            		//the marker of the series: symbol and its fill or picture
            		XmlElement2 ndMarker = (XmlElement2)seriesElem.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
            		if(ndMarker != null){
            			//<c:symbol val="circle"/><c:size val="5"/>
            			String symbolType = "square";
            			XmlElement2 ndSymbol = (XmlElement2)ndMarker.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
            			if(ndSymbol != null)
            				symbolType = ndSymbol.getAttribute("val");
            			// Only the literal symbol value "none" switches markers off; any other
            			// symbol keeps them on.
            			serLineMarkerOn = !symbolType.equals("none");
            			//<c:size val="3"/><c:spPr xmlns:mc="http://schemas.openxmlformats.org/markup-compatibility/2006" xmlns:c14="http://schemas.microsoft.com/office/drawing/2007/8/2/chart" xmlns:c15="http://schemas.microsoft.com/office/drawing/2012/chart" xmlns:c16r2="http://schemas.microsoft.com/office/drawing/2015/06/chart" mc:Ignorable="c14 c15 c16r2"><a:solidFill xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main"><a:srgbClr val="4EA72E"/></a:solidFill></c:spPr>
            			//so inner is the embedded picture
            			//<c:spPr><a:blipFill rotWithShape="1"><a:blip xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" r:embed="rId1"><a:lum bright="40000" contrast="-40000"/></a:blip></a:blipFill>
            			XmlElement2 ndMkrSpPr = (XmlElement2)ndMarker.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            			// For the picture symbol the image bytes are loaded into serSymbol.
            			// Otherwise the marker's own solid fill overrides any fill color taken
            			// from the series spPr above, since it is assigned later.
            			if(ndMkrSpPr != null){
            				//pictures: <c:spPr><a:blipFill rotWithShape="1"><a:blip> (or <a:blipFill><a:blip> without rotWithShape=1)
            				if("picture".equals(symbolType)){
            					XmlElement2 ndBlipFill = (XmlElement2)ndMkrSpPr.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", 
            							"a:blipFill");
            					//<a:blip> is an embedded picture. we need the r:embed and find the right chart rels.
                    			XmlElement2 ndBlip = (XmlElement2)ndBlipFill.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", 
                    					"a:blip");
    	        				// The r:embed attribute holds the relationship id that links the
    	        				// blip to its image part.
    	        				String blipRelID = ndBlip.getAttributeNs("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    	        				
    	        				XmlDocument docChartRels = null;
    	        				try{
    	        					// The chart's part XML is parsed as a relationships document
    	        					// here; any failure, including the UTF8 encoding step, is
    	        					// wrapped in a RuntimeException.
    	        					docChartRels = XmlDocument.parse(new ByteArrayInputStream(chart.getPartXml().getBytes("UTF8")));
    	        				}catch(Exception e){
    	        					throw new RuntimeException(e);
    	        				}
    	        				// Finds the Relationship whose Id equals the blip's embed id; its
    	        				// Target gives the image path relative to the chart.
    	        				XmlElement2 ndRelationship = (XmlElement2)docChartRels.selectNode("r", "http://schemas.openxmlformats.org/package/2006/relationships", 
    	        						"//r:Relationship[@Id = '"+blipRelID+"']");
    	        				// After normalizing, a target such as "..\media\image1.png" has
    	        				// its first two characters dropped, giving "\media\image1.png".
    	        				// This is then matched as a substring of each chart part's
    	        				// normalized name.
    	        				String target = FileNames.normalizePath(ndRelationship.getAttribute("Target"));
    	        				if(target.startsWith("..\\"))
    	        					target = target.substring(2);
    	    	    			Diagnostics.trace();
								// Every part whose name contains the target overwrites serSymbol,
								// so when several match the last one wins; with no match the
								// symbol stays null.
								for (ChartPart entry : chart.getChartParts()) {
	    	    	    			Diagnostics.trace();
									String path = FileNames.normalizePath(entry.getName());
									if(StringUtil.containsText(path, target)){
		    	    	    			Diagnostics.trace();
										serSymbol = entry.getData();
	    	    	    				}else{
		    	    	    			Diagnostics.trace();
	    	    	    				}
	    	    				}
            				}else{
                    			// For non-picture markers the marker's srgbClr becomes the series
                    			// fill color, which StandardChartSeries uses for the marker or the
                    			// series.
                    			XmlElement2 ndFillClr = (XmlElement2)ndMkrSpPr.selectNode("a",  "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    			if(ndFillClr != null)
                    				serFillClr = ndFillClr.getAttribute("val");
            				}
            			}
            		}
            		
            		// The smooth flag is kept as its raw val text, such as "1" or "0".
            		XmlElement2 ndSmooth = (XmlElement2)seriesElem.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
            		if(ndSmooth != null){
            			serSmoothProp = ndSmooth.getAttribute("val");
            		}
            		//since data point level styling can be applied on a series, we apply it now.
            		XmlNodeList ndlsDPt = (XmlNodeList)seriesElem.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dPt");
            		// When any data point carries its own styling, a new ShapeProps collects the
            		// spPr of each c:dPt in order and drops the series-level props parsed earlier.
            		// Points without spPr are skipped.
            		if(ndlsDPt != null && ndlsDPt.size() > 0){
            			//convert our shape
            			shapeProps = new ShapeProps();
            			Iterator itDPt = ndlsDPt.iterator();
            			while(itDPt.hasNext()){
            				XmlElement2 ndDPt = (XmlElement2)itDPt.next();
            				XmlElement2 ndSpPr = (XmlElement2)ndDPt.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		            		if(ndSpPr != null){
		            			shapeProps.add(ndSpPr);
		                	}
            			}            				
            		}
                	
            		// Type codes stay -1 for any role (category, value, bubble size) that the
            		// series does not contain.
            		XmlNodeList serChildren = seriesElem.getChildren();
                	ArrayList<CellValue> catValues = new ArrayList<CellValue>();
                	ArrayList<CellValue> valValues = new ArrayList<CellValue>();
                	ArrayList<CellValue> bubbleSizeValues = new ArrayList<CellValue>();
                	int catAxValType = -1;
                	int valAxValType = -1;
                	int bubbleSizeValType = -1;
                	// Counts the data children actually loaded (cat, val, bubbleSize and their
                	// scatter forms) in document order; skipped children do not advance it. It is
                	// passed down together with the graph index.
                	int coordInd = 0;
                	//load category, value and bubble size values
                	Iterator serChildIter = serChildren.iterator();
                	// Iterates all direct children of c:ser; idx, order, tx, spPr and other
                	// non-data elements fall into the final else and are skipped.
                	while(serChildIter.hasNext()){
                		XmlElement2 axisElem = (XmlElement2)serChildIter.next();
                		ArrayList<CellValue> axisToLoad = null;
                		XmlElement2 axisPropNode = null;
                		//category, value or bubble size
                		if(axisElem.getLocalName().equals("cat") || axisElem.getLocalName().equals("xVal")){
                			axisToLoad = catValues;
                			// The category data takes the graph's first axis element, which
                			// decides whether literal numbers are treated as dates.
                			if(axisPropNodes.size() > 0)
                				axisPropNode = axisPropNodes.get(0);
                		}else if(axisElem.getLocalName().equals("val") || axisElem.getLocalName().equals("yVal")){
                			// The value data takes the second axis element, matching the axId
                			// order c:axId gives.
                			axisToLoad = valValues;
                			if(axisPropNodes.size() > 0)
                    			axisPropNode = axisPropNodes.get(1);
                		}else if(axisElem.getLocalName().equals("bubbleSize")){
                			// Bubble sizes get no axis element, so a literal bubble size is
                			// treated as a date only through its own formatCode.
                			axisToLoad = bubbleSizeValues;
                		}else{
                			continue;
                		}
                		String coordType = null;
                		//Determine if we are dealing with references or literal values e.g cat, strRef or strLit, it can be str|num
                		//<c:ser xmlns:c15="http://schemas.microsoft.com/office/drawing/2012/chart" xmlns:c16="http://schemas.microsoft.com/office/drawing/2014/chart" xmlns:c16r2="http://schemas.microsoft.com/office/drawing/2015/06/chart">
            			//	<c:idx val="0"/>
            			//	<c:order val="0"/>
            			//	<c:tx><c:strRef><c:f>Blad1!$B$1</c:f><c:strCache><c:ptCount val="1"/><c:pt idx="0"><c:v>A</c:v></c:pt></c:strCache></c:strRef></c:tx><c:spPr>.
                		//	<c:invertIfNegative val="0"/></c:spPr>.
            			//	<c:invertIfNegative val="0"/>
            			//	<c:cat><c:strLit><c:ptCount val="1"/>
            			//		<c:pt idx="0"><c:v>Categorie</c:v></c:pt></c:strLit></c:cat>
            			//	<c:val><c:numLit><c:formatCode>General</c:formatCode>         <c:ptCount val="1"/>         <c:pt idx="0">           <c:v>420</c:v>         </c:pt>       </c:numLit></c:val>
            			//</c:ser>
                		XmlElement2 numStrElem = (XmlElement2)axisElem.getChildren().iterator().next();
                		String axisType = numStrElem.getLocalName();
                		if(axisType.equals("numLit") || axisType.equals("strLit")){
                			// graphs.size() is the index of the graph now being built, since it is
                			// added to the list only after all its series.
                			coordType = loadLiteralValues(axisElem,
                					axisToLoad, 
                					axisPropNode,
                					graphs.size(),
                					coordInd);
                		}else{
    	                	//referenced values are read from the chart worksheet.
            				coordType = loadReferencedValues(axisElem,
            						axisToLoad,
            						chart.getChartWorksheet(),
            						graphs.size(), coordInd);
            				// The literal copy is written only for referenced data; literal data
            				// is already in the form being written.
            				if(writeAsLiteral)
            					writeLiteralValues(axisElem, numStrElem, axisToLoad);
                		}
                		// The returned type name is turned into a type code by
                		// ElementChartBase.toTypeCode and kept per role. If a role appears twice,
                		// the later child's type wins.
                		if(axisToLoad == catValues)
                			catAxValType = ElementChartBase.toTypeCode(coordType);
                		else if(axisToLoad == valValues)
                			valAxValType = ElementChartBase.toTypeCode(coordType);
                		else if(axisToLoad == bubbleSizeValues)
                			bubbleSizeValType = ElementChartBase.toTypeCode(coordType);
                		coordInd++;
                	}
                	
                	// Points are built by value index, and the category at the same index is used.
                	// Without categories, the index itself is used as an Integer.
                	List<ChartPlotPoint2> plotPoints = new ArrayList<ChartPlotPoint2>();
                	boolean useCatVals = catValues.size() > 0;
            		for(int valIndex = 0; valIndex < valValues.size(); valIndex++){
               			Object valVal = valValues.get(valIndex).value;
               			// Values that are null or equal to "" produce no point. For values [5, "",
               			// 7] with categories [A, B, C], the points are (A,5) and (C,7). Empty text
               			// cells and numbers that fail to parse both fall into this case.
               			if(valVal != null && !valVal.equals("")){
               				Object catVal = useCatVals ? catValues.get(valIndex).value : new Integer(valIndex) ;
               				ChartPlotPoint2 plotPoint;
               				// Without bubble sizes a point has two coordinates. Otherwise the
               				// bubble size at the same index is cast to Number and stored as a
               				// double third coordinate.
               				if(bubbleSizeValues.size() < 1)
               					plotPoint = new ChartPlotPoint2(
        						new ChartCoordinateValue(catAxValType, catVal), 
        						new ChartCoordinateValue(valAxValType, valVal));
        				 	else{
        				 		Number bsVal = (Number)bubbleSizeValues.get(valIndex).value;
        				 		plotPoint = new ChartPlotPoint2(
        				 				new ChartCoordinateValue(catAxValType, catVal), 
        				 				new ChartCoordinateValue(valAxValType, valVal),
        				 				new ChartCoordinateValue(bubbleSizeValType, bsVal.doubleValue()));
        				 	}
               				plotPoints.add(plotPoint);
               			}
                	}
            		// Series arguments are positional: axis side, title, fill, border, dash, line
            		// flag, line weight, smooth, marker flag, marker picture bytes, id, points and
            		// shape properties.
            		StandardChartSeries series = new StandardChartSeries(
                			axisSide,
    						serTitle, //series title
    						serFillClr, //This is fill color of the series or the marker depending on the marker props...
    						serBorderClr, //This is the border color of the series or marker depending on the marker props
    						serDash, //="dash" can be null 
    						serLineOn, //show line or series control that draws lines between points.
    						serLineWeight, // value="12700" line thickness. moot when no line
    						serSmoothProp, // value="1", moot when no line
    						serLineMarkerOn, // show markers
    						serSymbol, // marker picture, if any
    						serId, //series id
    						plotPoints,//List of cateValues, value values and if bubble the bubble size
    						shapeProps);
                	seriesList.add(series);
                	serieId++;
            	}
            	
    			// The graph's type comes from the chart-type element; the first two entries of the
    			// result become the graph's first two constructor arguments.
    			String[] graphFullType = null;
                try {
					graphFullType = ChartTypeConverter.tagGraphType(elemChart);
				} catch (ChartTypeConverter.ChartTypeConversionException ex) {
					// A conversion failure is reported as a TemplateParseException and ends
					// loading; graphs built so far are not set on the chart.
					throw new TemplateParseException("Could not get chart-tag graph type of chartml chart while updating native chart.", ex);
				}
				
            	// The graph gets the axis sides computed for its chart element and the axis ids
            	// gathered above, so it can find its axes later.
            	StandardGraphDataSet graph = new StandardGraphDataSet(graphFullType[0],
    				graphFullType[1],
    				axisSide, xAxSide, //Here we set our axis side to be the actual side or default
    				seriesList, axisIds);
            	graphs.add(graph);
			}
    		
    		//now create and save the StandardChartDataSet
    		StandardChartDataSet chartData = new StandardChartDataSet(graphs);
    		//read the titles of the bottom, left and right axes.
    		String[] xpath = {
                    "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]"
                    , "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]"
                    , "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]"};
            // The three slots hold the titles of the bottom, left and right axes, in the order of
            // the xpath array. For each position, the first catAx, dateAx or valAx element with
            // that axPos is used.
            String[] axisTitles = new String[3];
            for (int axInd = 0; axInd < xpath.length; ++axInd) {
                axisTitles[axInd] = null;
                XmlElement2 axisElement = (XmlElement2)chartXml.selectNode("c",
                		"http://schemas.openxmlformats.org/drawingml/2006/chart",
                		xpath[axInd]);
                // An axis with c:title/c:tx gets its text if non-empty. An axis with a title but
                // no tx gets the placeholder "Axis Title". Without a title, or with empty text,
                // the slot stays null.
                if (axisElement != null) {
                    XmlElement2 element = (XmlElement2)axisElement.selectNode("c",
                    		"http://schemas.openxmlformats.org/drawingml/2006/chart",
                    		"./c:title/c:tx");
                    if (element != null) {
                    	Diagnostics.trace();
						String axisTitle = ChartXmlBuilder.extractText(element);
                        if (axisTitle.length() > 0)
                            axisTitles[axInd] = axisTitle;
                        else
                        	Diagnostics.trace();
                    } else if (axisElement.selectNode("c",
                    		"http://schemas.openxmlformats.org/drawingml/2006/chart",
                    		"./c:title")
                    		!= null)
                        axisTitles[axInd] = "Axis Title";
                }
            }
            // Only bottom, left and right axis titles are passed on; axes at other positions are
            // not read.
            chartData.setTitles(chartTitle, axisTitles[0], axisTitles[1], axisTitles[2]);
            chart.setChartData(chartData);
    		// The edited XML, now holding the literal elements written above, replaces the chart's
    		// part XML only in literal mode.
    		if(writeAsLiteral)
    			chart.setPartXml(chartXml.serialize(false));
    	}catch(TinyException e){
    		// XML selection errors leave the method as unchecked exceptions carrying the
    		// TinyException as cause.
    		throw new RuntimeException(e.getMessage(), e);
    	}
    }

	/**
	 * Adds a literal child to the cat or val element, built from the values just read for a numRef
	 * or strRef. Its name replaces "Ref" with "Lit", so numRef gives numLit and strRef gives
	 * strLit. The reference element stays in place; the new element is added as another child of
	 * the same parent.
	 */
	private static void writeLiteralValues(XmlElement2 catOrValElem, XmlElement2 numStrRefElem, ArrayList values){
		Diagnostics.trace();
		numStrRefElem.clearNamespaces();
		String elemName = numStrRefElem.getLocalName();
		elemName = StringUtil.replaceAllLiteral(elemName, "Ref", "Lit");
		
		//create the cat or value elem
		XmlElement2 numStrLitElem = catOrValElem.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:"+elemName);
		
		//<c:formatCode>General</c:formatCode>
		XmlElement2 formatCode = (XmlElement2)numStrRefElem.selectNode("c",
        		"http://schemas.openxmlformats.org/drawingml/2006/chart",
        		"c:numCache/c:formatCode");
		// Only a formatCode inside c:numCache is carried over, so strRef data gets no formatCode
		// in its literal form.
		if(formatCode != null){
			formatCode.clearNamespaces();
			// The found formatCode element is added as the first child of the new literal, before
			// ptCount, following the c:pt layout shown in the comments.
			numStrLitElem.addChild(formatCode);
		}
		//<c:ptCount val="1"/>
		numStrLitElem.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ptCount").setAttribute("val", Integer.toString(values.size()));
		//<c:pt idx="0"><c:v>1</c:v></c:pt>
		for (int valIndex = 0; valIndex < values.size(); valIndex++) {
			// The stored text is used rather than the typed value, so date cells are written as
			// the numeric text they were parsed from, not as formatted dates. Point idx is the
			// list position: three values give idx 0, 1 and 2.
			String val = ((CellValue) values.get(valIndex)).text;
			numStrLitElem.
				addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pt").setAttribute("idx", Integer.toString(valIndex)).
				addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v").setText(val);
		}
		
	}
	
	/**
	 * Reads the c:pt/c:v texts of a numLit or strLit into axisValues and returns the type of the
	 * last point read, or null when the literal has no points. graphInd and coordInd are passed
	 * through but not read here.
	 */
	@SuppressWarnings("unchecked")
	private static String loadLiteralValues(XmlElement2 axisElem,
			ArrayList axisValues, XmlElement2 axisPropNode, int graphInd, int coordInd) {
		Diagnostics.trace();
		String coordType = null;
		XmlNodeList ptElems;
		// Stays true when a numLit is found, and false when the code falls back to strLit.
		boolean isNumOrDate = true; //could be a date too
		XmlElement2 valTypeElem; // numLit or strLit
		valTypeElem = (XmlElement2)axisElem.selectNode("c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"./c:numLit");
		if(valTypeElem == null){
			isNumOrDate = false;
			valTypeElem = (XmlElement2)axisElem.selectNode("c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"./c:strLit");
		}
		
		// Points are read in document order; their idx attributes are not consulted.
		ptElems = (XmlNodeList)valTypeElem.selectNodes("c",
        		"http://schemas.openxmlformats.org/drawingml/2006/chart",
        		"./c:pt");
		Iterator ptIter = ptElems.iterator();
		while(ptIter.hasNext()){
			XmlElement2 ptElem = (XmlElement2)ptIter.next();
        	XmlElement2 valElem = (XmlElement2)ptElem.selectNode("c",
        			"http://schemas.openxmlformats.org/drawingml/2006/chart",
        			"c:v");
        	String sVal = valElem.getText();
            if(isNumOrDate){
            	// Numeric literals count as dates on a dateAx, on a catAx whose numFmt formatCode
            	// does not contain "general", or when the literal's own formatCode does not
            	// contain "general".
            	boolean isDate = axisPropNode != null && "dateAx".equals(axisPropNode.getLocalName());
            	//we could have a date value on a catAx without a formatcode
            	if(!isDate && axisPropNode != null && "catAx".equals(axisPropNode.getLocalName())){
            		XmlElement2 ndCatAxNumFmt = (XmlElement2)axisPropNode.selectNode("c",
                    		"http://schemas.openxmlformats.org/drawingml/2006/chart",
                    		"c:numFmt");
            		if(ndCatAxNumFmt != null){
            			String catAxFmtCode = ndCatAxNumFmt.getAttribute("formatCode");
            			//if the formatcode is not general then this is a date
            			isDate = catAxFmtCode != null ? !StringUtil.containsText(catAxFmtCode.toLowerCase(), "general") : false;
            		}
            	}
            	//look for a formatcode 
            	if(!isDate){
            		XmlElement2 formatCodeElem = (XmlElement2)valTypeElem.selectNode("c",
                    		"http://schemas.openxmlformats.org/drawingml/2006/chart",
                    		"c:formatCode");
                	// For example, numLit data on a valAx with formatCode "General" stays a
                	// number, while formatCode "0%" would also be taken as a date by this rule.
                	if(formatCodeElem != null && formatCodeElem.getText() != null && !StringUtil.containsText(formatCodeElem.getText().toLowerCase(), "general"))
        				isDate = true;
            	}
            	//dates are saved as numbers with a format code, so the format decides whether to convert them to a date.
            	if(isDate){
            		// Dates are stored as a serial number in the text, so the number is parsed and
            		// converted through ValueFormatter.toDate. The original text is kept for
            		// literal writing.
            		Double cvDouble = Double.valueOf(sVal);
            		Date cvDate = ValueFormatter.toDate(cvDouble);
            		axisValues.add(new CellValue(sVal, cvDate));
            		coordType = "date";
            	}else{
            		Double cvDouble = Double.valueOf(sVal);
            		axisValues.add(new CellValue(sVal, cvDouble));
            		coordType = "number";
            	}
            }else{
            	// String literals keep the same text as both text and value, and mark the
            	// coordinate as "category".
            	CellValue value = new CellValue(sVal, sVal);
            	axisValues.add(value);
            	coordType = "category";
            }
        }
		return coordType;
	}
	
    /**
     * Returns the series name. With c:tx/c:strRef, it is read from the first cell of the reference
     * in the given table. Otherwise it is the text of c:tx/c:v, or null when neither exists. The
     * part before '!' is not used to pick a sheet; the passed table is always read.
     */
    private static String getSeriesTitle(XmlElement2 serElem, ElementTable table){
    	XmlElement2 serTextRef = (XmlElement2)serElem.selectNode("c",
        		"http://schemas.openxmlformats.org/drawingml/2006/chart",
        		"./c:tx/c:strRef");
    	if(serTextRef == null){
    		XmlElement2 serTexV = (XmlElement2)serElem.selectNode("c",
            		"http://schemas.openxmlformats.org/drawingml/2006/chart",
            		"c:tx/c:v");
    		if(serTexV != null)
    			return serTexV.getText();
    		else
    			return null;
    	}
    	String rangeFormula = serTextRef.selectNode("c",
        		"http://schemas.openxmlformats.org/drawingml/2006/chart",
        		"./c:f").getText();
        // "Sheet1!$B$1" gives indExclm 6 and no colon, so sFirstCell is "$B$1", which becomes
        // "B1". A range such as "$B$1:$C$1" uses only its first cell.
        int indExclm = rangeFormula.indexOf('!');
        int indSemi = rangeFormula.indexOf(':',indExclm);
        String sFirstCell = (indSemi == -1) ?
        	rangeFormula.substring(indExclm+1) :
        	rangeFormula.substring(indExclm+1, indSemi);
        String startRef = toRelativeCellRef(sFirstCell);
        
        CellRangeParser.CellRef ref = new CellRangeParser.CellRef(startRef);
        int indStartRow =  ref.getRow().getIndex();
        int indStartCol = ref.getColumn().getIndex();
        // When the parsed row or column index is -1, the spreadsheet error text "#REF!" is
        // returned as the title.
        if((indStartRow == -1) || (indStartCol == -1))
        	return "#REF!";
        ElementRow row =  table.getRow(indStartRow);
        ElementCell cell = row.getCell(indStartCol);
        String val = cell.getText();
        // When the cell has no direct text, its paragraphs are searched. The break leaves only the
        // inner loop, so the first text element of the last paragraph that has one wins.
        if(val == null){
        	Iterator cellIter = cell.elementIterator();
        	while(cellIter.hasNext()){
        		Element elemInCell = (Element)cellIter.next();
        		if(elemInCell instanceof ElementPara){
        			Iterator<Element> paraIter = ((ElementPara)elemInCell).getElements().iterator();
        			while(paraIter.hasNext()){
        				Element elemInPara = (Element)paraIter.next();
        				if(elemInPara instanceof ElementText){
        					val = ((ElementText)elemInPara).getText();
        					break;
        				}
        			}
        		}
        	}
        }
        return val;
    }
    
	/**
	 * Reads the cells of the c:f range of a numRef or strRef from the given table into axisValues.
	 * Returns the type of the last cell read, or null when nothing is read. The formula must
	 * contain '!', since the sheet part is cut at that index.
	 */
	@SuppressWarnings("unchecked")
	private static String loadReferencedValues(XmlElement2 axisElem,
            ArrayList<CellValue> axisValues, ElementTable table, int graphInd, int coordInd) {
		XmlElement2 valTypeElem; // numRef or strRef
		valTypeElem = (XmlElement2)axisElem.selectNode("c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"./c:numRef");
		if(valTypeElem == null)
			valTypeElem = (XmlElement2)axisElem.selectNode("c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"./c:strRef");
        String rangeFormula = valTypeElem.selectNode("c",
        		"http://schemas.openxmlformats.org/drawingml/2006/chart",
        		"./c:f").getText();
        int indExclm;
        String coordType = null;
        
        indExclm = rangeFormula.indexOf('!');
    	// A quoted sheet name loses its first and last characters: "'Sheet 1'" becomes "Sheet 1".
    	String sheetName = rangeFormula.substring(0, indExclm);
        if(sheetName.startsWith("'"))
        	sheetName = sheetName.substring(1, sheetName.length()-1);
        
        // "Sheet1!A1:B2" or "'Sheet 1'!$A$1:$A$4"
        int indSemi = rangeFormula.indexOf(':',indExclm);
        String sLastCell;
        // "'Sheet 1'!$A$1:$A$4" gives first cell "$A$1" and last cell "$A$4", both stripped of '$'
        // before being parsed as a range.
        String sFirstCell = (indSemi == -1) ?
        	rangeFormula.substring(indExclm+1) :
        	rangeFormula.substring(indExclm+1, indSemi);
        String startRef = toRelativeCellRef(sFirstCell);
        
        if(indSemi != -1){
            sLastCell = rangeFormula.substring(indSemi + 1);
        	String endRef = toRelativeCellRef(sLastCell);
	        CellRangeParser.CellRef[] refs = CellRangeParser.parseRange(startRef+":"+endRef);
	        //in case they're flipped
	        int n = Math.max(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex());
	        refs[0].getColumn().setIndex(Math.min(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex()));
	        refs[1].getColumn().setIndex(n);
	        n = Math.max(refs[0].getRow().getIndex(), refs[1].getRow().getIndex());
	        refs[0].getRow().setIndex(Math.min(refs[0].getRow().getIndex(), refs[1].getRow().getIndex()));
	        refs[1].getRow().setIndex(n);
	   
	        int indStartRow = refs[0].getRow().getIndex();
	        int indEndRow = refs[1].getRow().getIndex();
	        int indStartCol = refs[0].getColumn().getIndex();
	        int indEndCol = refs[1].getColumn().getIndex();
	        // Cells are read row by row, left to right within each row: A1:B2 yields A1, B1, A2,
	        // B2.
	        for(int rowInd = indStartRow; rowInd <= indEndRow; rowInd++){
	        	ElementRow row = table.getRow(rowInd);
	        	for(int colInd = indStartCol; colInd <= indEndCol; colInd++){
	        		ElementCell cell = row.getCellAt(colInd);
	        		coordType = addCellValue(axisValues, graphInd, coordInd, cell);
	        	}
	        }
        }else{
        	Diagnostics.trace();
	        // a single cell
	        CellRangeParser.CellRef ref = new CellRangeParser.CellRef(startRef);
	        ElementRow row =  table.getRow(ref.getRow().getIndex());
	        ElementCell cell = row.getCell(ref.getColumn().getIndex());
	        coordType = addCellValue(axisValues, graphInd, coordInd, cell);
        }
		return coordType;
	}

	/**
	 * Turns one cell into a CellValue. Numeric cells (type 1) with style format id 14 become
	 * dates. Other numeric cells go through addCellValueAsNumber. All other cells become text
	 * categories whose value equals their text, such as "Q1" giving ("Q1", "Q1").
	 */
	private static String addCellValue(ArrayList<CellValue> axisValues, int graphInd, int coordInd,
			ElementCell cell) {
		String coordType;
		if((cell.getCellType() == 1) && (cell.getStyle().getFormatId() == 14)){
            String val = getCellText(cell);
            // The cell text is expected to hold the serial number, which ValueFormatter.toDate
            // turns into a Date.
            Double cvDouble = Double.valueOf(val);
            Date cvDate = ValueFormatter.toDate(cvDouble);
            axisValues.add(new CellValue(val, cvDate));
            coordType = "date";
        }else if(cell.getCellType() == 1){//double (1) and percentage values in the chart
        	coordType = addCellValueAsNumber(cell, axisValues);
        }else{
        	String val = getCellText(cell);
        	CellValue value = new CellValue(val, val); 
        	axisValues.add(value);
        	
        	coordType = "category";
        }
		return coordType;
	}
    
	/**
	 * Never returns null: it falls back from the cell text to the display text, and then to "" for
	 * an empty cell.
	 */
	private static String getCellText(ElementCell cell){
		String val = cell.getText();
        if(val == null){
        	val = cell.getDisplayText();//fall back to the display text
        	if(val == null)//empty cell
        		val = "";
        }
        return val;
	}
	
	/**
	 * Parses the cell text as a double. "12.5" gives value 12.5 and type "number". Empty text
	 * gives ("0.0", 0.0) and type "category". Callers keep only the last cell's type, so a
	 * trailing empty cell makes the whole range report "category".
	 */
	private static String addCellValueAsNumber(ElementCell cell, List<CellValue> axisValues){
		String val = getCellText(cell);
    	Double num = null;
    	try{
    		num = Double.valueOf(val);
    	}catch(Exception ex){
    		//invalid number or empty value?
    		if(StringUtil.isNullOrEmpty(val)){
    			axisValues.add(new CellValue("0.0", 0.0));
        		return "category";
    		}
    		// Non-empty text that is not a number is logged. It is still added with a null value,
    		// so loadChart makes no plot point for it.
    		log.warn("Invalid value encountered in chart data: " + val + ". Expected a number.");
    	}
    	axisValues.add(new CellValue(val, num));
    	return "number";
	}
	
	/**
	 * Removes the '$' markers from an A1-style reference. For "$B$12", the first digit is at index
	 * 3, colSpec "$B$" is trimmed at both ends to "B", and the result is "B12". A reference with
	 * no digit, such as "$B", is returned unchanged.
	 */
	private static String toRelativeCellRef(String cell) {
		int index = 0;
		for (; index < cell.length(); index++) {
			if (Character.isDigit(cell.charAt(index)))
				break;
		}
		if (index == cell.length())
			return cell;
		String colSpec = cell.substring(0, index);
		if (colSpec.charAt(colSpec.length() - 1) == '$')
			colSpec = colSpec.substring(0, colSpec.length() - 1);
		if (colSpec.charAt(0) == '$')
			colSpec = colSpec.substring(1);
		String rowSpec = cell.substring(index);
		return colSpec + rowSpec;
	}
	
	/** A value of a chart data point. */
	private static class CellValue {

		/**
		 * Text of the data point.
		 * It is kept as text to support literal data management.
		 */
		String text;

		/**
		 * Actual value of the data point, e.g., number or date.
		 */
		Object value;
		
		/**
		 * Both parts are stored as given; value may be null, a Double, a Date or a String,
		 * depending on the loader that made it.
		 */
		CellValue(String text, Object value) {
			this.text = text;
			this.value = value;
		}

	}
	
    /**
     * Links the chart to the worksheet holding its data.
     *
     * @param chart the chart to link to a data sheet
     */
    public void linkChartTable(final ElementChartBase chart) {
      // Only runs when the chart names a data sheet, a document is present and its header reports
      // xlsx. Otherwise, or when no worksheet name matches exactly, the chart worksheet is left as
      // it was.
      if ((!StringUtil.isNullOrEmpty(chart.getDataSheetName())) && (document != null) && (document.getHeader().isXlsx()))
      {
        Iterator<Element> iterator = document.getBody().iterator();
        while (iterator.hasNext())
        {
          Element element = (Element)iterator.next();
          if ((element instanceof ElementWorksheet)) {
            if (((ElementWorksheet)element).getName().equals(chart.getDataSheetName()))
            {
              // The element that follows the matching worksheet in body order is taken as its
              // table and cast to ElementTable. This relies on each worksheet being directly
              // followed by its table.
              chart.setChartWorksheet((ElementTable)iterator.next());
              return;
            }
          }
        }
      }
    }

}
