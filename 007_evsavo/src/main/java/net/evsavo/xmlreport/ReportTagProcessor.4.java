package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartSeries;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartDocument;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chart.ChartDataWriter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Property;
import net.evsavo.util.Props;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtil;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.XmlBuilder.XmlWriter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ListIndexMapper;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.XsnvState;
import net.evsavo.xmlreport.xsnv.formatting.FormatProcessor;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements TagProcessor {
	// Log
	private static Logger log = Logger.getLogger(ReportTagProcessor.class);

	private ChartDataWriter chartRenderer = new ChartDataWriter();
	private boolean useOldChartRendering = (Boolean)Props.get(Property.USE_OLD_CHART_RENDERING);

    // General state
    private ErrorHandler errorHandler = new ErrorHandler();

    public DataSourceRegistry dataSourceManager;

    // Processing references
    private ProcessReport processReport;
    private ProcessReport.PhoneHomeStats phoneHomeStats;
    private Locale locale;
    private DocHeader header;
    private DocBody body;
    public ElementSection section;


    public int currentLevel = 0;
    public RemoveMode removeMode;

    /**
     * Both indexes stay -1 when the body has no current table.
     */
    private static class TableRange {
    	private int startIndex = -1;
    	private int endIndex = -1;
    	
    	public TableRange(DocBody body) {
    		ElementTable table = body.getCurrentTable();
    		if (table != null) {
    			int level = table.getLevel();
    			// Get the start and end indexes of the table at this level
    			startIndex = body.getTableStartIndex(level);
    	    	endIndex = body.getTableEndIndex(level);
    		}
    	}
    	
    	public int getStartIndex() {
    		return startIndex;
    	}
    	
    	public int getEndIndex() {
    		return endIndex;
    	}
    }

    public static class MacroState implements IMacroState {
    	private EvsavoEventHandler eventHandler;
    	private int xmlType;
		private Map attributes;

		/**
		 * With a null tag, attributes is an empty map and xmlType is 0.
		 */
		public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
			this.eventHandler = eventHandler;
			attributes = new HashMap();
			
			if (tag != null) {
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}
    	
		/* (non-Javadoc)
		 * @see net.evsavo.util.macro.IMacroState#getEventHandler()
		 */
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}
		
		/* (non-Javadoc)
		 * @see net.evsavo.util.macro.IMacroState#getXmlType()
		 */
		public int getXmlType() {
			return xmlType;
		}
		
		
		/* (non-Javadoc)
		 * @see net.evsavo.util.macro.IMacroState#getAttributes()
		 */
		public Map getAttributes() {
			return attributes;
		}
		
	}
    
    private static class VertMergeState {
    	ElementCell cell;
    	int rowIndex;
    	
    	public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
			this.cell = firstVertParent;
			this.rowIndex = firstVertRowIndex;
		}

    	public boolean hasCell() {
    		return cell != null;
    	}
    	
    	public void release() {
			// The merge is cleared only when the cell spans fewer than two rows. The reference is
			// dropped either way.
			if (cell != null && cell.getVertMergeCount() < 2)
				cell.clearVertMerge();
			cell = null;
    	}
    }

    private int counter = 0;

    public static enum LinkState {
    	LINK_NONE,
    	
    	LINK_GOOD,
    	
    	LINK_EMPTY;

    	/**
    	 * Returns a copy, so changing the array does not affect the enum's own values.
    	 */
    	public static LinkState[] copyValues() {
            return (LinkState[])values().clone();
        }

    	/**
    	 * Translate from the name of a LinkState to the value...
    	 * @param name name of state
    	 * @return matching state
    	 */
        public static LinkState fromName(String name) {
            // An unknown name throws IllegalArgumentException.
            return Enum.valueOf(LinkState.class, name);
        }
    };
    
    /**
     * Open data XML elements; the last one is the parent of new elements.
     */
    private LinkedList<XmlWriter> dataXmlElements;
    
    // Current nested tag state
	public NestedTagState defaults = new NestedTagState();
    
    /**
     * True if any rows have been marked for removal
     */
    private boolean hasPendingImports;
    
    /**
     * Marks the row for removal if it can be removed.
     */
    private void finishRow(ElementRow row) {
		// Rows that cannot be removed are left alone. The flag tells removeMarkedRows there is
		// work to do.
		if (row != null && row.canRemove(true)) {
            row.markForRemoval();
            hasPendingImports = true;
		}
    }
	
    /**
     * Removes the rows marked for removal from the table.
     */
    private void removeMarkedRows(ElementTable table) {
		// Returns at once when no row was marked. Otherwise it walks every row of the table.
		if (!hasPendingImports) return; // nothing to do
		
		Iterator rit = table.rowIterator();
		while (rit.hasNext()) {
		    ElementRow row = (ElementRow)rit.next();
            if (row.isMarkedForRemoval())
                rit.remove();
		}

		// The flag is reset so the next table starts with no pending rows.
		hasPendingImports = false;
    }

    /**
     * Adds the pending cell text to the body and clears it.
     */
    private void flushCellText() {
        // Empty or null pending text adds nothing to the body.
        StringBuilder prevCellText = defaults.getCurrent().getCellText();
        if (prevCellText != null && prevCellText.length() > 0) {
            body.add(new ElementText(prevCellText));
            defaults.getCurrent().clearCellText();
        }
    }

    /**
     * Remaps the list index of the current paragraph when its list needs remapping.
     */
    private void syncListIndex() {
		ListIndexMapper ts = defaults.getListIndexMapper();
		if (ts == null || !ts.isActive()) return; 	// nothing to do
	
		ListIndexProperty li = defaults.getCurrent().getPara().getParaProps().getListIndex();
		// Remapping happens only when a mapper is active, the paragraph has a non-empty list
		// index, and that list needs remapping.
		if (li == null || li.isEmpty() || !header.getListByIndex(li.getIndex()).needsRemap()) return;
	
		int i = ts.remapListIndex(header, li.getIndex());
		defaults.getCurrent().getPara().getParaProps().setListIndex(new ListIndexProperty(i));
    }

    /**
     * Fills a chart from its data source, either as populated chart XML or as a rendered picture.
     */
    private DocIterator processChart(DocIterator di, ChartTag tag, ElementChart chart) throws TagException, IOException,
    										DataSourceException, TemplateParseException, TinyException {
        // The count goes up before any work, so charts that later fail are counted too.
        phoneHomeStats.numCharts++;
        ChartDataSet data = dataSourceManager.getDataSource(tag.getDatasource()).getData(tag, dataSourceManager.getVariables(), locale);
        data.setTitles(getChartAttribute(tag, "chart-title"),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 0)),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 1)),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 2)));
        // Null text means the data XML element gets no closing text.
        createNamedElement(tag, (String)null);

        if (chart != null) {
	        chart.setChartData(data);

	        // only use the part XML directly when the output is the same OpenXML format
	        if (!useOldChartRendering && chart.hasPartXml() && processReport.isSameOpenXml()) {
    	        chart = chart.copy(1, 0);
    	        chart.setChartData(data);
        		chartRenderer.populateChart(chart);
    			return processElement(di, chart, true);
	        }
	        Diagnostics.recordFlag(useOldChartRendering);
        }

        // A width or height attribute that is not numeric throws NumberFormatException.
        int width = (tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0);
        int height = (tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0);
        if (width <= 0) {
            if (body.isTopLevel())
                if (header.isExcelFormat())
                    width = body.getBounds().getSize().x() / 2;
                else
                    width = body.getPage().getPageSize().x() - body.getCurrentSection().getProps().getMargins().getLeft() - body.getCurrentSection().getProps().getMargins().getRight();
            else
                width = defaults.getCurrent().getPara().getWidth(header.getSection(), -1, null, null, null, true);
            // A computed width is never below 5760.
            width = Math.max(width, 5760);
        }
        if (height <= 0) {
            if (body.isTopLevel())
                // approximate
                height = Math.abs(body.getBounds().getSize().getHeight()) - body.getCurrentSection().getProps().getMargins().getTop() - body.getCurrentSection().getProps().getMargins().getBottom();
            else
                height = width * 3 / 4;
            // A computed height is at least three quarters of the width. For example, a width of
            // 8000 gives a height of at least 6000.
            height = Math.max(height, width * 3 / 4);
        }
        ChartMLDocument chartml;
        try {
            chartml = net.evsavo.format.ChartXmlBuilder.createChart(tag, data, header.getOfficeVersion());
            if (chartml instanceof net.evsavo.format.ChartDocument) {
                ((ChartDocument)chartml).setHeight(height);
                ((ChartDocument)chartml).setWidth(width);
            }
            data.applyChartML(chartml, header);
        } catch (TinyException ex) {
        	// The tag text can still be null in the message if toText itself fails.
        	String tagText = null;
        	
        	try {
        		tagText = tag.toText();
            } catch (TagException e) {}
            
        	throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
        }
        
        try {
            String xml;
            if (chart != null) {
            	chart = chart.copy(1, 0);
                try {
                	boolean okToDoChart = true;
                	// Charts with more than 255 graphs, more than 4000 points in one 3D graph,
                	// more than 32000 in one 2D graph, or more than 256000 points in total skip
                	// the populated chart XML and fall through to a rendered picture. For example,
                	// nine 2D graphs of 30000 points each pass the per-graph test but total
                	// 270000, so a picture is drawn. With no graphs at all, the part XML is left
                	// as it is and the drawing XML is still used.
                	if (data.graphs().length > 0) {
	                    if (data.graphs().length <= 255) {
	                    	int totalPoints = 0;
		                	for (int ind = 0; ind < data.graphs().length; ind++) {
		                		// check if 3d
		                		boolean is3D = tag.is3D(ind);

	                    		int numPoints = 0;
	                    		for(Iterator it = data.graphs()[ind].getSeries(); it.hasNext(); ) {
	                    			ChartSeries series = (ChartSeries)it.next();
		                    		numPoints += series.getValues().length;
	                    		}

	                    		if ((is3D && (numPoints > 4000)) || ((!is3D) && (numPoints > 32000))) {
	    	                    	okToDoChart = false;
		                    		break;
	                    		}
		                    	
	                    		totalPoints += numPoints;
	                    		if (totalPoints > 256000) {
	    	                    	okToDoChart = false;
		                    		break;
	                    		}
		                	}
	                    }
	                    else {
	                    	Diagnostics.checkpoint();
                    		okToDoChart = false;
	                    }
	                    
	                    if (okToDoChart) {
	                    	String xmlPopulated = net.evsavo.format.ChartXmlBuilder.buildChartXml(chart.getPartXml(), (ChartTag)chart.getTag(), data, header.getOfficeVersion());
	                        chart.setPartXml(xmlPopulated);
	                    }
	                }
                	
                	if (okToDoChart) {
		                xml = net.evsavo.format.ChartXmlBuilder.replaceDrawingDescription(chart.getDrawingXml(), null);
		                chart.setDrawingXml(xml);
		                chart.setPopulated(true);
		                chart.setChartData(data);
		    			return processElement(di, chart, true);
                	}
                }
                catch(TinyException e) { // on a problem, fall back to rendering a picture
                	Diagnostics.checkpoint();
                    log.warn("processChart", e);
                    chart.setPartXml(null);
                }
            }
            
            Diagnostics.checkpoint();

            ChartProvider chartProvider = processReport.getChartProvider();

            // Without a chart provider no picture can be drawn, so the tag fails with error 28.
            if (chartProvider == null)
            	throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

            int imageFormat = processReport.getChartRenderType();

            Diagnostics.checkpoint();
            ElementPict pict = new ElementPict(header, chartProvider.render(chartml, data, width, height, locale, header.getTheme(), imageFormat, header).getData(), tag, imageFormat);
            Diagnostics.checkpoint();
            pict.setSize(new DrawingSize(width, height));
            if (header.isExcelFormat()) {
                pict.wrapType = new WrapType((byte) 110);
                pict.setPosition(1L);
            }
            else
            	pict.setPosition(chart == null ? 0L : chart.getPosition());

            return processElement(di, pict, true);
        } finally {
            data.close();
        }

    }

    /**
     * Returns null when the attribute is absent or its substitution evaluates to null. Values
     * without "${" are returned trimmed and unevaluated.
     */
    private String getChartAttribute(ChartTag tag, String key) throws DataSourceException {
        if(!tag.containsAttribute(key))
            return null;

        String val = tag.getAttribute(key).trim();
        if(val.indexOf("${") == -1) //no substitutions
            return val;

        Object value = ChartDataImpl.convertSelect(dataSourceManager.getDataSource(tag.getDatasource()), tag.getDatasource(), val, dataSourceManager.getVariables(), "", locale);
        if(value != null)
            return value.toString();

        Diagnostics.checkpoint();
        return null;
    }

    /**
     * Place evaluated value result in the document. Determines formatting based on
     * combination of format attribute, and cell formatting.
     * @param di pointer to current position in the document body 
     * @param tag out tag to evaluate
     * @return updated pointer
     */
    private DocIterator processOut(DocIterator di, OutTag tag) throws DataSourceException, TagException, TinyException {
        boolean addAsText = true;
        ValueFormatter.FormattedText result = null;
        Object rawValue = null;
        boolean isExcelTemplate = header.isExcelFormat();
        int tableDepth = body.getTableDepth();
        
        String format = tag.getFormat();
        // In an Excel template inside a table with no format attribute, the cell's own Excel
        // format is used. Failing that, TIME gets "hh:mm:ss a" and every other type gets
        // "General".
        if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
        	// may already have time type specified, otherwise assume current cell format

        	// First check if there is an Excel format at the tableDepth.
        	 String fmt = header.getWorkbook().getFormatString(body.getCell(tableDepth).getProps().getFormatNumber());
        	 if(fmt != null && fmt.length() > 0)
        		 format = fmt;
        	 else{
				if(tag.getAttribute("type").equals("TIME")){
					format = "hh:mm:ss a";
				}else{
					format = "General";
				}
        	 }
        	
        }
        
        try { // support ignore-errors
        	
        	// An empty node evaluates nothing, so the result stays null.
        	if (tag.getNode().length() > 0) {
        		MacroState wms = obtainMacroState();
        		
        		// If evaluating the equation throws, the value falls back to the plain node lookup
        		// instead of failing the tag.
        		if(tag.getAttribute("equation")!= null && tag.getAttribute("equation").length() > 0){
        			
        			try {
        				String e = tag.getAttribute("equation");
	                	rawValue = MacroEvaluator.evaluate(wms, e, null, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables(), locale);
	            	} catch(Exception ex) {
	                    log.warn("processOut", ex);
		            	Diagnostics.checkpoint();
	                	rawValue = dataSourceManager.getDataSource(tag.getDatasource()).getOut(tag, dataSourceManager.getVariables(), locale, wms); 
	            	}
        		}else{
        			rawValue = dataSourceManager.getDataSource(tag.getDatasource()).getOut(tag, dataSourceManager.getVariables(), locale, wms);
            	}
        		// The macro state is released only after a value was obtained.
        		releaseMacroState(wms);
        		
                errorHandler.check(tag, rawValue, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables());

                // In any data mode other than 0, the data XML element receives the value formatted
                // with no format.
                if (processReport.getDataMode() != 0)
                	createNamedElement(tag, tag.formatText(rawValue, null, locale, false, false).getText());

                
                if (rawValue != null) {
                	
                	rawValue = EvsavoWrapper.unbox(rawValue);

                    String formatForText = format;
                    // When a pattern attribute is present with one of the style names SHORT,
                    // MEDIUM, LONG or FULL, no format is passed, so the pattern decides the text.
                    if((tag.containsAttribute("pattern")) 
                       && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")))
                        formatForText = null;
                    
                    result = tag.formatText(rawValue, formatForText, locale, false, false);
                    if(log.isDebugEnabled())
                        log.debug("formatText(" + rawValue + ", " + formatForText + ", " + locale + ")");
                    // The format is converted only after the text is formatted. The converted form
                    // is used below for the cell format index.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (tableDepth != -1) {
                        ElementCell cell = body.getCell(tableDepth);
                        int cellFormatNumber;

                        // A cell that cannot hold a value is left with no value and data type 0.
                        if (!cell.canHoldValue(true)) {
                            cell.setValue((Object) null);
                            cell.setDataType((byte) 0);
                        } else {  // force date and decimal values into the cell properly
                        	cellFormatNumber = cell.getProps().getFormatNumber();
                            if (isExcelTemplate) {
                            	String existingFormat = header.getWorkbook().getFormatString(cell.getProps().getFormatNumber());

                            	// The Excel format index is taken only when the cell has no format
                            	// of its own and the format is neither empty nor "General".
                            	if (existingFormat.length() == 0 && format.length() > 0 && !format.equals("General"))
                                    cellFormatNumber = header.getWorkbook().getFormatIndex(format);

	                            // An '@' in the format marks the cell as text, so the value is not
	                            // converted and the data type is cleared.
	                            boolean okToConvert = format != null && format.indexOf('@') == -1;
	
	                            if(!okToConvert)
	                            	cell.setDataType((byte) 0);
	                            else if (rawValue instanceof String) {
	                                // A string value is tried first as a number and then as a
	                                // date. When either succeeds, the display text is formatted
	                                // again from the converted value.
	                                Number num = StringUtil.parseNumber((String)rawValue, locale);
	                                if (num != null) {
	                                	rawValue = num;
                                        result = tag.formatText(rawValue, format, locale, false, false);
	                                } else {
	                                    Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale);
	                                    if (date instanceof Date) {
	                                    	rawValue = date;
	                                        result = tag.formatText(rawValue, format, locale, false, false);
	                                    }
	                                }
	                            }
                            } else {
                                if (format.length() > 0)
                                    cellFormatNumber = header.getWorkbook().getFormatIndex(format);
                            }

                            boolean hasType = tag.getAttribute("type")!= null && tag.getAttribute("type").length() > 0;
                            // With no format, the cell format number comes from the type
                            // attribute. Without a type, it comes from the value being a Date or a
                            // Number. Any other value keeps the cell's current number.
                            if (format.length() == 0) { //don't have a current format, create one
                                if (hasType) {
                                    if (tag.getAttribute("type").equals("NUMBER"))
                                        cellFormatNumber = 3;
                                    else if (tag.getAttribute("type").equals("CURRENCY"))
                                        cellFormatNumber = header.getWorkbook().getFormatIndex("\"$\"#,##0.00");
                                    else if (tag.getAttribute("type").equals("PERCENT"))
                                        cellFormatNumber = 10;
                                    else if (tag.getAttribute("type").equals("BOTH"))
                                        cellFormatNumber = 22;
                                    else if (tag.getAttribute("type").equals("DATE"))
                                        cellFormatNumber = 14;
                                    else if (tag.getAttribute("type").equals("TIME"))
                                        cellFormatNumber = 21;
                                } else if (rawValue instanceof Date) {
                                    cellFormatNumber = 14;
                                }
                                else if(rawValue instanceof Number){
                                	cellFormatNumber = 2;
                                }
                            }

                            // The cell gets its own new props object before the format number
                            // changes, so the props object it held before is not modified.
                            if (cellFormatNumber != cell.getProps().getFormatNumber()) {
                                cell.setProps(new ElementCellProps(cell, cell.getProps()));
                                cell.getProps().setFormatNumber(cellFormatNumber);
                            }

                            // Only Number and Date values are stored in the cell. Any other value
                            // leaves it empty with data type 0.
                            cell.setValue((Object) null);
                            if ((rawValue instanceof Number) || (rawValue instanceof Date)) {
                                cell.setValue(rawValue);
                                // A data type of 2 already on the cell is kept. Otherwise a Number
                                // becomes type 1 and a Date type 6.
                                if (cell.getDataType() != 2) {
                                	if (rawValue instanceof Number)
                                        cell.setDataType((byte) 1);
                                	// then we must be a date
                                	else
                                		cell.setDataType((byte) 6);
                                }

                                // we set the text unless the user just gave us a successful date/number with no format
                                addAsText = !isExcelTemplate || cell.getDataType() == 0;
                                // In an Excel template the cell value normally stands alone
                                // without text. A type attribute brings the text back when there
                                // is a pattern attribute, or when the format is empty or contains
                                // '@'.
                                if(!addAsText && hasType) {

	                                if((tag.getAttribute("pattern") != null) && (tag.getAttribute("pattern").length() > 0)) {
	                                    //we have a specific pattern so use it
		                                addAsText = true;
	                                }
	                                else if((format == null) || (format.length() == 0) || (format.indexOf('@') != -1))
	                                {
		                                addAsText = true;
	                                }
                                }

                                // The text is held as pending cell text, and flushCellText adds it
                                // to the body later. A condition attribute inserts its own text,
                                // so nothing is held then.
                                if (!addAsText && !tag.containsAttribute("condition"))
                                    defaults.getCurrent().setCellText(result.getText());
                            } else
                                cell.setDataType((byte) 0);
                        }
                    }
                }
            }
        } catch(DataSourceException e) {
            // When the error handler ignores the error, the iterator is returned unchanged and
            // nothing is written for the tag.
            if (!errorHandler.ignore(tag, e)) {
                // The tag is attached to the exception only if it does not already carry one.
                if (e.getTag() == null)
                    e.setProperties(tag);
                log.warn("processOut", e);
                throw e;
            } else
                return di;
        } catch(NumberFormatException e) {
            if (!errorHandler.ignore(tag, e)) {
                log.warn("processOut", e);
                throw e;
            } else
                return di;
        }

        ElementPara prevPara = defaults.getCurrent().getPara();
        ElementChar prevChar = defaults.getCurrent().getChar();
        ElementPara newPara = null;
        ElementChar newChar = null;
        // With no open paragraph, copies of the current paragraph and character are added so the
        // value has somewhere to go. Line 649 closes that paragraph after the value.
        if (body.getCurrentPara() == null) {
            newPara = prevPara.copy(0, 0);
            newChar = prevChar.copy(3, 0);
            body.add(newPara);
            body.add(newChar);
            defaults.getCurrent().setPara(newPara);
            defaults.getCurrent().setChar(newChar);
        }

        // Only one output runs, in this order: display attribute, then condition, then the debug
        // message for a missing node, then plain text.
        DocIterator rtn = applyDisplay(tag.getAttribute("display"), result == null ? null : result.getText(), di, tag.getDatasource());
        if (rtn != null) {
            // A display result replaces the value, so the pending cell text and the cell value are
            // cleared.
            defaults.getCurrent().clearCellText();
            if (tableDepth != -1) {
                ElementCell cell = body.getCell(tableDepth);
                cell.setValue((Object) null);
                cell.setDataType((byte) 0);
            }
            di = rtn;
        } else if(tag.containsAttribute("condition"))
            di = applyConditionalFormatting2(di, tag, result == null ? "" : result.getText(), rawValue, false);
        else if (result == null && processReport.isDebugMode())
            di = processElement(di, new ElementText("Nonexistent node: " + tag.toText()), true);
        else if (addAsText && result != null && result.getText().length() > 0) {
	        //apply the color of the format
	        if (result.getColor() != null) {
	            ElementChar ch = defaults.getCurrent().getChar();
	            ElementChar chrColor = ch != null ? new ElementChar(ch) : new ElementChar();
	            chrColor.setColor(new ColorProperty(result.getColor()));
	            // The returned iterator is ignored here. The colored character takes effect
	            // through the insertText call that follows.
	            processElement(di, chrColor, false);
	        }
	        di = insertText(di, result.getText());
		}
        
        if (newPara != null) {
            defaults.getCurrent().setPara(newPara);
            defaults.getCurrent().setChar(newChar);
            body.insert(new ElementParaEnd(newPara));
        }
        
        // This runs after every path that reaches the end, so an index entry right after the tag
        // picks up the inserted text.
        addIndexEntry(body, di);
        return di;
    }

    /**
     * Adds a copy of the index entry at the source position, carrying the text of the last
     * element of the body, when that element is text.
     */
    private void addIndexEntry(DocBody dest, DocIterator src) {
        // The index entry is consumed only when it is next in the source and the body ends in
        // text. Otherwise the iterator is left untouched.
        if (!(src.peek() instanceof ElementFieldIndexEntry))
        	return;
        if (!(dest.getLastElement() instanceof ElementText))
        	return;

        ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.next();
        xe = new ElementFieldIndexEntry(xe, 3);
        ElementText text = (ElementText)dest.getLastElement();
        xe.setText(text.getText());
        dest.add(xe);
	}

    /**
     * Creates the data XML element with the proper name and attributes for the Tag.
     * @param tag        Tag we are formatting Xml for
     * @param text        text of the Out record, (null if not an out).
     * @return Created XmlWriter
     */
    private XmlWriter createNamedElement(BaseTag tag, String text) throws DataSourceException, TinyException {
        // Data mode 0 produces no data XML, and this returns null.
        if(processReport.getDataMode() == 0)
            return null;

        //set the output type
        String name = tag.getAttribute("nickname");
        // Surrounding brackets are stripped, so "[Total]" becomes "Total". "[]" becomes empty and
        // falls back to the tag node name.
        if(name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() -1) ==  ']')
            name = name.substring(1, name.length() -1);
        name = StringUtil.toValidXmlName(name);
        if(name == null || name.length() == 0)
            name = tag.tagNodeName();

        // The new element is created under the last open data element.
        XmlWriter element = dataXmlElements.getLast().startTag(name);

        // Mode bit 4 writes all attributes. Otherwise bit 2 writes only the select. Bit 1 closes
        // the element with the text, but only when text is given.
        if((processReport.getDataMode() & 4) != 0) {
            Iterator it = tag.getAttributes().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                element.elementWithText((String)entry.getKey(), (String)entry.getValue());
            }
        }
        else if((processReport.getDataMode() & 2) != 0) {
        	Diagnostics.checkpoint();
            element.elementWithText("select", tag.getNode());
        }
        if((processReport.getDataMode() & 1) != 0 && text != null)
            element.endTag(text);

        return element;
    }

    /**
     * Evaluates the conditions of the tag's condition attribute, applies the formatting of
     * the ones that are true and inserts the text.
     *
     * @param li             position in the document body
     * @param tag            tag we are processing.
     * @param formattedText  formatted text of the value.
     * @param rawValue       value before formatting.
     * @param isTemplate     if true, the character properties are not restored after the text.
     * @return Modified value of li
     */
    private DocIterator applyConditionalFormatting2(DocIterator li, OutTag tag, String formattedText, Object rawValue, boolean isTemplate) {
    	String property = null;
    	
    	try
    	{
			if(!tag.containsAttribute("condition"))
				return li;

			property = tag.getAttribute("condition");
			
			// split into condition/formatting sets
			String sets[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), ";;");
			// This is reached only when the trimmed condition is empty.
			if(sets.length == 0)
				return insertText(li, formattedText);
			
			// Both start as copies of the current character. Only preChar is changed by the
			// formatting below, and it is inserted only if it differs from postChar. postChar then
			// restores the original properties after the text, unless isTemplate is set.
			ElementChar preChar = new ElementChar(defaults.getCurrent().getChar());
			ElementChar postChar = new ElementChar(defaults.getCurrent().getChar());

			ElementCell cell = null;
			if (body.isInTable()) {
		        cell = body.getCell(body.getTableDepth());
		        // A cell of data type 7 is reset to type 0 before the formats are applied.
		        if (cell.getDataType() == 7)
		            cell.setDataType((byte) 0);
			}

			for(int i=0; i < sets.length; i++)
			{
				// Each set has the form condition::formatting[::stopIfTrue], and sets are
				// separated by ";;". For example, "=a::f1//f2;;=b::f3" gives two sets, the first
				// with two format settings. Sets with fewer than two parts are skipped.
				String conditionSet[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(sets[i].trim(), "::");
				if(conditionSet.length < 2)
					continue;
				
				String condition = conditionSet[0].trim();
				String formatting = conditionSet[1].trim();
				String stopIfTrue = conditionSet.length >= 3 ? conditionSet[2].trim() : "false";
				// A condition without a leading '=' is still evaluated, with the '=' added.
				if(!condition.startsWith("=")){
					log.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
					condition = "=" + condition;
				}
                MacroState wms = obtainMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables(), locale, wms);
                releaseMacroState(wms);

				if(result)
				{
					String formatSettings[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), "//");
					for(int j=0; j < formatSettings.length; j++)
					{
						String format = formatSettings[j].trim();

						FormatProcessor formatProccesor = new FormatProcessor();

			            XsnvState xsnvState = createXsnvState(preChar, cell);

						formatProccesor.apply(format, tag, xsnvState, rawValue);
						// A format replaces the text only when it produces non-empty text.
						if(!StringUtils.isEmpty(xsnvState.formattedText))
							formattedText = xsnvState.formattedText;
					}

					// Any case of "true" stops evaluation of the remaining sets.
					if(stopIfTrue.equalsIgnoreCase("true"))
						break;
				}
			}

        	if(!preChar.equals(postChar))
        		li = processElement(li, preChar, true);

        	li = insertText(li, formattedText);

        	if(postChar != null && !isTemplate)
        		li = processElement(li, postChar, true);
        	
        	return li;
    	}
    	catch(Exception e) {
            log.warn("applyConditionalFormatting(" + property + ")", e);
            li = insertText(li, formattedText);
            return li;
    	}
    }
    
    private XsnvState createXsnvState(ElementChar preChar, ElementCell cell) {
        XsnvState state = new XsnvState();
        
        state.character = preChar;
        state.cell = cell;
        state.locale = locale;
        state.setProcessor(this);
        state.header = header;
        
        return state;
    }
}
