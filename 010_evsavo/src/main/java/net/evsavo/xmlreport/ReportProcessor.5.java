package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartBase;
import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartDataSheetWriter;
import net.evsavo.chart.chartml.ChartMLDocument;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingElement;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.output.PdfOutputException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.TextFormatter;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.tagstate.TagState;

/**
 * Processes the tags of a template document against the data, building the output document.
 */
public class ReportProcessor implements ReportEventSink {

    /**
     * class we log against.
     */
    private static final Logger log = Logger.getLogger(ReportProcessor.class);
    private static boolean debugEnabled = false;

    private List<BaseAccessProvider> accessProviders = null;

    /**
     * Report properties, passed on to the macro evaluator.
     */
    private final ReportProperties properties;

    /**
     * Fills in the chart data of charts kept in their original OpenXML form.
     */
    private ChartDataSheetWriter chartContext = new ChartDataSheetWriter();

    private boolean chartsDisabled = false;

    /**
     * The Handler to absorb/modify DataSourceExceptions allowing the user to define whether the exceptions should be ignored or not.
     */
    private ErrorHandler errorHandler = new ErrorHandler();
    /**
     * The data sources and current nodes, used to look up the data for tags.
     */
    public DataSourceStack nodeStack;
    public int depth = 0;
    /**
     * The report being processed, with its settings and services.
     */
    private ProcessReport processReport;
    private ProcessReport.PhoneHomeStats phoneHomeStats;
    private Locale locale;
    private DocHeader docHeader;
    private DocBody body;
    /**
     * Stack of tag states; the top one holds the current paragraph, character format and cell text.
     */
    public TagStack linkTracker = new TagStack();
    /**
     * Set when a row was collapsed and the table still has to drop its collapsed rows.
     */
    private boolean hasOutput;

    /**
     * Remaps the list index of the current paragraph through the current tag state when that state resets lists.
     */
    private void syncListIndex() {
        TagState ts = this.linkTracker.currentTag();
        if (ts == null)
            return;
        // Remapping happens only when the current state resets lists, the paragraph has an
        // unmapped list index, and that list restarts numbering.
        if (!ts.getResetLists())
            return;
        ListIndexProperty li = this.linkTracker.top().getParagraph().getProperties().getListIndex();
        if (li == null)
            return;
        if (li.isMapped())
            return;
        if (!this.docHeader.getList(li.getIndex()).restartsNumbering())
            return;

        int i = ts.mapListIndex(this.docHeader, li.getIndex());
        // A new ListIndexProperty replaces the old one rather than changing it.
        li = new ListIndexProperty(i);
        this.linkTracker.top().getParagraph().getProperties().setListIndex(li);
    }

    /**
     * wrapper to access MacroState fields as IMacroState without demanding public access.
     */
    public static class MacroState implements IMacroState {
        /**
         * the event handler.
         */
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // Without a tag the attributes are an empty map and the XML type stays 0.
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return this.eventHandler;
        }

        @Override
        public int getXmlType() {
            return this.xmlType;
        }

        @Override
        public Map getAttributes() {
            return this.attributes;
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
            return this.cell != null;
        }

        public void release() {
            // The vertical merge is cleared only when getVertMerge() is below 2; the cell
            // reference is always dropped.
            if (this.cell != null && this.cell.getVertMerge() < 2)
                this.cell.clearVertMerge();
            this.cell = null;
        }
    }

    /**
     * Position in the current table at its nesting level, -1 when outside a table.
     */
    private static class TablePosition {
        private int rowIndex = -1;
        private int columnIndex = -1;

        public TablePosition(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                this.rowIndex = body.getRowIndex(level);
                this.columnIndex = body.getColumnIndex(level);
            }
        }

        public int getRowIndex() {
            return this.rowIndex;
        }

        public int getColumnIndex() {
            return this.columnIndex;
        }
    }

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        public static LinkStatus[] all() {
            // Returns a separate array on each call.
            return values().clone();
        }

        public static LinkStatus byName(String name) {
            return Enum.valueOf(LinkStatus.class, name);
        }
    }

    private void collapseRow(ElementRow row) {
        if ((row != null) && row.isCollapsible(true)) {
            row.collapse();
            // Marks that removeCollapsedRows has rows to drop.
            hasOutput = true;
        }
    }

    /**
     * Removes the collapsed rows from the table.
     */
    private void removeCollapsedRows(ElementTable table) {
        // Nothing was collapsed since the last removal, so the table is left as it is.
        if (!hasOutput)
            return;
        for (Iterator it = table.rowIterator(); it.hasNext(); ) {
            ElementRow row = (ElementRow) it.next();
            if (row.isCollapsed()) {
                it.remove();
            }
        }
        // Rows are updated after removal and the flag is reset, so the next call does nothing
        // until another row collapses.
        table.updateRows();
        hasOutput = false;
    }

    private void flushCellText() {
        StringBuilder prevCellText = this.linkTracker.top().getCellText();
        // Pending text is written once and then cleared, so it is not written twice.
        if ((prevCellText != null) && (prevCellText.length() > 0)) {
            this.body.add(new ElementText(prevCellText));
            this.linkTracker.top().clearCellText();
        }
    }

    private DocIterator processChart(DocIterator srcDocIterator, final ChartTag chartTag, final ElementChart elementChart) throws TagException, IOException, DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException {
        // Checked first, so nothing is recorded or counted for a missing element.
        if (elementChart == null) {
            throw new IllegalArgumentException("Chart element cannot be null");
        }
        // The data element and the chart count are recorded before the data is fetched, so they
        // happen even if fetching fails.
        createDataElement((BaseTag) chartTag, (String) null);
        phoneHomeStats.incrementCharts();
        IChartDataSet chartData = this.buildChartData(chartTag);

        if (this.processReport.isSameOpenXml()) {
            return renderSameOpenXmlChart(elementChart, chartData, srcDocIterator);
        } else {
            return renderChart(elementChart, chartTag, chartData, srcDocIterator);
        }
    }

    private IChartDataSet buildChartData(ChartTag chartTag) throws DataSourceException {
        // Both the data and its title source come from the data source named on the tag, resolved
        // against the current node stack.
        IChartDataSet data = nodeStack.findByName(chartTag.getDatasource()).getData(chartTag, nodeStack.toArray(), this.locale);

        data.setTitles(new net.evsavo.chart.chartml.titles.ChartTitleSource
                (this.nodeStack.findByName(chartTag.getDatasource()),
                        this.nodeStack.toArray(),
                        chartTag,
                        this.locale));
        return data;
    }

    private DocIterator renderSameOpenXmlChart(ElementChart elementChart, IChartDataSet data, DocIterator sourceDocIterator)
            throws IOException, DataSourceException, TagException,
            TemplateParseException, OutputLimitationException {
        // The data and chart data are set on the element returned by copy(1, 0), not on the
        // template's element.
        elementChart = elementChart.copy(1, 0);
        elementChart.setData(data);
        chartContext.populateChartData(elementChart);
        return processElement(sourceDocIterator, elementChart, true);
    }

    private DocIterator renderChart(ElementChart elementChart, ChartTag chartTag, IChartDataSet chartData,
                                    DocIterator sourceDocIterator) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        Pair<Integer, Integer> chartDimensions = getChartDimensions(elementChart);
        ChartMLDocument chartml = buildChartML(chartTag, chartData, chartDimensions.first, chartDimensions.second);

        // Width, height and ChartML come from the template element above; from here on the element
        // returned by copy(1, 0) is used.
        elementChart = elementChart.copy(1, 0);
        /*deal with original chart*/
        try {
            // A chart over the point limits keeps its own XML, populated with the data, instead of
            // being drawn as an image. Within the limits it falls through to the image rendering
            // below.
            if (!this.isChartWithinLimits(chartTag, chartData)) {
                String xmlPopulated = ChartBuilder.populateXml(elementChart.getRawXml(), (ChartTag) elementChart.getTag(), chartData, this.docHeader.getChartSettings());
                elementChart.setRawXml(xmlPopulated);
                String xml = ChartBuilder.cleanXml(elementChart.getXml(), null);
                elementChart.setXml(xml);
                elementChart.setProcessed(true);
                elementChart.setData(chartData);
                return processElement(sourceDocIterator, elementChart, true);
            }
        } catch (TinyException | PdfOutputException e) {
            // If populating the XML fails, the raw XML is cleared and the chart is drawn as an
            // image below.
            Assertions.fail();
            log.error("processChart", e);
            //process using own rendering
            elementChart.setRawXml(null);//no raw chart - force rendering our own instead of using Word's
        }

        // The data set is closed when the image path ends, whether it returns or throws.
        try {
            ChartProvider chartProvider = this.processReport.getChartProvider();
            if (chartProvider == null)
                throw new TagException(28,
                        "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            int imageFormat = this.processReport.getChartRenderType();
            ElementPict pict = new ElementPict(this.docHeader,
                    chartProvider.buildChart(chartml,
                            chartData,
                            chartDimensions.first,
                            chartDimensions.second,
                            this.locale,
                            this.docHeader.getFonts(),
                            imageFormat, this.docHeader
                    ).getImage(),
                    chartTag,
                    imageFormat);
            pict.setSize(new DrawingSize(chartDimensions.first, chartDimensions.second));

            // Excel output gets a new drawing and shape id 1; other formats keep the shape id of
            // the chart element.
            if (this.docHeader.isExcel()) {
                pict.drawing = new DrawingElement((byte) 110);
                pict.setShapeId(1L);
            } else {
                pict.setShapeId((elementChart == null) ? 0L : elementChart.getShapeId());
            }
            pict.setProcessed(true);
            return this.processElement(sourceDocIterator, pict, true);
        } finally {
            chartData.close();
        }

    }

    private Pair<Integer, Integer> getChartDimensions(ElementChart chart) {
        // first is the width, second the height.
        return new Pair<>(chart.getSize().getWidth(), chart.getSize().getHeight());
    }

    private ChartMLDocument buildChartML(ChartTag chartTag, IChartDataSet chartData, int chartWidth, int chartHeight)
            throws IOException, DataSourceException {
        try {
            ChartMLDocument chartml = ChartBuilder.buildChartML(chartTag, chartData, docHeader.getChartSettings());
            ((ChartBase) chartml).setWidth(chartWidth);
            ((ChartBase) chartml).setHeight(chartHeight);

            // Apply ChartML overrides from elements modifying chartml
            chartData.applyChartML(chartml, docHeader);

            return chartml;
        } catch (TinyException | PdfOutputException | TagException error) {
            // Checked errors become an unchecked exception whose message names the tag.
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + chartTag.safeToText());
        }
    }

    private boolean isChartWithinLimits(ChartTag chartTag, IChartDataSet chartData) {
        boolean okToDoChart = true;
        int totalPoints;
        // More than 255 graphs rejects the chart without counting points.
        if (chartData.graphs().size() <= 255) {
            totalPoints = 0;
            for (int i = 0; i < chartData.graphs().size(); i++) {
                boolean is3D = chartTag.is3D(i);
                int numPoints = 0;
                //add all the points on a series to see if the overall total is too many
                for (Object aChartData : ((IGraphDataSet) chartData.graphs().get(i)).getSeries()) {
                    IChartSeries series = (IChartSeries) aChartData;
                    numPoints += series.getPlotPoints().length;
                }
                // The sum of plot points over all series of one graph is checked: more than 4000
                // for a 3D graph or 32000 for a flat one rejects the chart.
                if ((is3D && numPoints > 4000) || (!is3D && numPoints > 32000)) {
                    okToDoChart = false;//too many points
                    break;
                }
                totalPoints += numPoints;
                // This is a running limit over all graphs. Nine flat graphs of 30000 points each
                // pass one by one, but the ninth brings the total to 270000 and rejects the chart.
                if (totalPoints > 256000) {
                    okToDoChart = false;
                    break;
                }
            }
        } else {
            Assertions.fail();
            okToDoChart = false;//too many graphs
        }
        return okToDoChart;
    }

    /**
     * We are at an "out" - start processing starting with it.
     */
    private DocIterator processOut(DocIterator iterator, OutTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException {
        boolean addAsText = true;
        TextFormatter.Result result = null;
        Object rawValue = null;
        boolean isExcelTemplate = this.docHeader.isExcel();
        int tableDepth = this.body.getTableDepth();

        String format = tag.getFormat();
        // In an Excel template cell with no format on the tag, the cell's own number format is
        // used. Failing that, TIME gets a 12-hour clock pattern and any other type gets "General".
        if ((format.isEmpty()) && isExcelTemplate && (tableDepth != -1)) {
            String fmt = this.docHeader.getNumberFormats().getFormat(this.body.getCell(tableDepth).getProperties().getNumberFormat());
            if ((fmt != null) && (fmt.length() > 0))
                format = fmt;
            else if (tag.getAttribute("type").equals("TIME"))
                format = "hh:mm:ss a";
            else
                format = "General";
        }

        try {
            // A tag with an empty node produces no value. result stays null and the display,
            // condition and debug handling below decide the output.
            if (tag.getNode().length() > 0) {
                MacroState wms = this.acquireMacroState();
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        String equation = tag.getAttribute("equation");
                        rawValue = MacroEvaluator.evaluate(wms, equation, null, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray(), this.locale, this.properties);
                    } catch (Exception e) {
                        log.error("processOut", e);
                        Assertions.fail();
                        // A failing equation is logged and the plain node value is used instead.
                        rawValue = this.nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), this.locale, wms);
                    }
                } else {
                    rawValue = this.nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), this.locale, wms);
                }
                this.releaseMacroState(wms);

                errorHandler.check(tag, rawValue, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

                // In data mode the formatted text is also recorded as a data element. This happens
                // before the null check, so null values are recorded too.
                if (this.processReport.getDataMode() != 0)
                    createDataElement(tag, tag.formatText(rawValue, null, this.locale, false, false).getText());

                if (rawValue != null) {
                    rawValue = EvsavoWrapper.unbox(rawValue);

                    // A PDF value is added as its own element from the raw bytes and returns at
                    // once, with no paragraph, cell data or index entry.
                    if (tag.getAttribute("type").equals("PDF")) {
                        this.body.add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawValue)));
                        return iterator;
                    }

                    // With a pattern attribute, the named date styles SHORT, MEDIUM, LONG and FULL
                    // are not passed, so the tag formats with its pattern.
                    String _fmt2 = format;
                    //for date/time only format
                    if (tag.containsAttribute("pattern")
                            && (format.equals("SHORT") || format.equals("MEDIUM")
                            || format.equals("LONG") || format.equals("FULL")))
                        _fmt2 = null;
                    result = tag.formatText(rawValue, _fmt2, this.locale, false, false);

                    if (log.isDebugEnabled()) {
                        log.debug("formatText(" + rawValue + ", " + _fmt2 + ", " + this.locale + ")");
                    }
                    // From here on format holds the Java format string; the formatText call above
                    // used the template's form.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);//converted to Java format string

                    if (tableDepth != -1) {//we are within a cell, so set the data
                        ElementCell cell = this.body.getCell(tableDepth);
                        // A cell that refuses data keeps no value and is marked as text, type 0.
                        if (!cell.acceptsData(true)) {
                            cell.setValue((Object) null);
                            cell.setDataType((byte) 0);
                        } else {
                            int cellFormatNumber = cell.getProperties().getNumberFormat();
                            if (isExcelTemplate) {
                                // Only an Excel cell without a format of its own gets the tag's
                                // format registered; a format containing "General" is never
                                // registered.
                                String _fmt = this.docHeader.getNumberFormats().getFormat(cell.getProperties().getNumberFormat());
                                //see if we can determine the format of the cell now
                                if ((_fmt.length() == 0) && (format.length() > 0) && (!format.contains("General"))) {
                                    cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat(format);
                                }

                                //an '@' (text) in the format keeps the value as text
                                boolean okToConvert = (format != null) && (format.indexOf('@') == -1);
                                if (!okToConvert)
                                    cell.setDataType((byte) 0);
                                else if (rawValue instanceof String) {
                                    Number num = NumberUtils.parse((String) rawValue, this.locale);
                                    if (num != null) {
                                        rawValue = num;
                                        result = tag.formatText(rawValue, format, this.locale, false, false);
                                    } else {
                                        Object date = StringTagFormatter.dataToRaw((String) rawValue, tag.getAttribute("type"), format, this.locale, false);
                                        if (date instanceof Date) {
                                            rawValue = date;
                                            result = tag.formatText(rawValue, format, this.locale, false, false);
                                        }
                                    }
                                }

                            } else if (format.length() > 0) {
                                cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat(format);
                            }

                            //Custom format isn't defined in <W:Out>. Set format according "type" attribute
                            boolean hasType = (tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0);
                            // With no format, the type attribute picks a fixed format number.
                            // Without a type, dates and numbers still get a format, so a text
                            // format from the template is not kept.
                            if (format.length() == 0)
                                if (hasType) {
                                    switch (tag.getAttribute("type")) {
                                        case "NUMBER":
                                            cellFormatNumber = 0x03;
                                            break;
                                        case "CURRENCY":
                                            cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat("\"$\"#,##0.00");
                                            break;
                                        case "PERCENT":
                                            cellFormatNumber = 0x0a;
                                            break;
                                        case "BOTH":
                                            cellFormatNumber = 0x16;
                                            break;
                                        case "DATE":
                                            cellFormatNumber = 0x0e;
                                            break;
                                        case "TIME":
                                            cellFormatNumber = 0x15;
                                            break;
                                    }
                                } else {//type is not specified
                                    if (rawValue instanceof Date) {
                                        cellFormatNumber = 0x0e;
                                    } else if (rawValue instanceof Number)
                                        cellFormatNumber = 2;//set to simple Number format instead of using '@' (text) format from template
                                }

                            // The cell gets a new properties object built from its current one
                            // before the format changes, so the old properties object is left as
                            // it was.
                            if (cellFormatNumber != cell.getProperties().getNumberFormat()) {
                                cell.setProperties(new ElementCellProps(cell, cell.getProperties()));
                                cell.getProperties().setNumberFormat(cellFormatNumber);
                            }

                            // The value is cleared first. Only numbers, dates and DateTimeValue
                            // values are stored; anything else leaves the cell as text, type 0.
                            cell.setValue((Object) null);
                            if (!(rawValue instanceof Number) && !(rawValue instanceof Date) && !(rawValue instanceof DateTimeValue)) {
                                cell.setDataType((byte) 0);
                            } else {
                                Assertions.check(rawValue instanceof Date);
                                cell.setValue(rawValue);
                                // A data type of 2 already on the cell is kept; otherwise numbers
                                // get 1 and other stored values get 6.
                                if (cell.getDataType() != 2)
                                    if (rawValue instanceof Number)
                                        cell.setDataType((byte) 1);
                                    else
                                        cell.setDataType((byte) 6);
                                // Outside Excel the text is always written. In Excel it is written
                                // only when the cell stayed text, or, with a type attribute, when
                                // a pattern is given or the format is empty or contains '@'.
                                addAsText = !isExcelTemplate || (cell.getDataType() == 0);
                                //if its a an excel template and no type attribute is specified then just write out the value and not the format
                                if (!addAsText && hasType) {
                                    //specifying the pattern on the tag requires processing the format string
                                    if ((tag.getAttribute("pattern") != null) && (tag.getAttribute("pattern").length() > 0))
                                        addAsText = true;
                                    else
                                        //types are specified so write out both the value and the format only if there exists an @
                                        //if the format string has an @ then we are forced to write out the format so we add the 'addAsText = true'
                                        addAsText = (format == null) || (format.length() == 0) || (format.indexOf('@') != -1);
                                }
                                // Text that is not written inline is kept as pending cell text in
                                // the top tag state, to be written later by flushCellText.
                                if (!addAsText && !tag.containsAttribute("condition") && (!isExcelTemplate || !hasType))
                                    this.linkTracker.top().setCellText(result.getText());
                            }
                        }
                    }
                }
            }
        } catch (DataSourceException e) {
            // An error the handler ignores leaves the tag without output and skips paragraph
            // creation.
            if (!this.errorHandler.ignore(tag, e)) {
                // The tag is attached only when the exception has none, so an earlier tag is not
                // overwritten.
                if (e.getTag() == null)
                    e.setProperties(tag);
                log.error("processOut", e);
                throw e;
            }
            return iterator;
        } catch (NumberFormatException e) {
            if (!this.errorHandler.ignore(tag, e)) {
                log.error("processOut", e);
                throw e;
            }
            return iterator;
        } catch (IOException e) {
            if (!this.errorHandler.ignore(tag, e)) {
                log.error("processOut", e);
                // A read failure surfaces as a DataSourceException with code 1.
                throw new DataSourceException("Error processing PDF read from tag select", e, 1);
            }
            return iterator;
        }

        ElementPara prevPara = this.linkTracker.top().getParagraph();
        ElementChar prevChar = this.linkTracker.top().getCharacter();
        ElementPara newPara = null;
        ElementChar newChar = null;
        //if have not created out paragraph for this tag yet, do so now.
        if (this.body.getCurrentParagraph() == null) {
            if (prevPara != null)
                newPara = prevPara.copy(0, 0);
            else
                newPara = new ElementPara();
            if (prevChar != null)
                newChar = prevChar.copy(3, 0);
            else
                newChar = new ElementChar();
            this.body.add(newPara);
            this.body.add(newChar);

            this.linkTracker.top().setParagraph(newPara);
            this.linkTracker.top().setCharacter(newChar);
        }

        // A non-null display result replaces the iterator and drops any pending cell text and cell
        // value for this tag. Otherwise a condition gets "" when there is no result, and debug
        // mode shows a missing value as placeholder text naming the tag.
        DocIterator rtn = this.evaluateDisplay(tag.getAttribute("display"), (result == null) ? null : result.getText(), iterator, tag.getDatasource());
        if (rtn != null) {
            this.linkTracker.top().clearCellText();
            if (tableDepth != -1) {
                ElementCell cell = this.body.getCell(tableDepth);
                cell.setValue((Object) null);
                cell.setDataType((byte) 0);
            }
            iterator = rtn;
        } else if (tag.containsAttribute("condition"))
            iterator = this.applyConditionalFormatting2(iterator, tag, (result == null) ? "" : result.getText(), rawValue, false);
        else if ((result == null) && this.processReport.isDebugMode())
            iterator = this.processElement(iterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        else if (addAsText && (result != null) && (result.getText().length() > 0)) {
            // A color from formatting is applied by adding a character format with that color,
            // based on the current one, before the text.
            if (result.getColor() != null) {
                ElementChar ch = this.linkTracker.top().getCharacter();
                ElementChar chrColor = (ch != null) ? new ElementChar(ch) : new ElementChar();
                chrColor.setColor(new ColorProperty(result.getColor()));
                this.processElement(iterator, chrColor, false);
            }
            iterator = addText(iterator, result.getText());
        }

        // The new paragraph is set again on the top state, since output above may have changed it,
        // and is then closed with a paragraph end.
        if (newPara != null) {
            this.linkTracker.top().setParagraph(newPara);
            this.linkTracker.top().setCharacter(newChar);
            this.body.addLast(new ElementParaEnd(newPara));
        }
        // An index entry is added for every tag that reaches this point.
        this.addIndexEntry(this.body, iterator);
        return iterator;
    }
}
