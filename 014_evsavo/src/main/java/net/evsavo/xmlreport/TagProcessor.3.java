package net.evsavo.xmlreport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import net.evsavo.chart.chartml.ChartBuilder;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

import org.apache.commons.io.IOUtils;

/**
 * Process the XMLReport template, duplicate the document, and fill in the data values.
 * It iterates through a tokenized document and duplicates each element. When a XMLReport tag
 * is found, it is processed as part of the duplication.
 */
public class TagProcessor implements net.evsavo.engine.ExpandContext {
    private static final net.evsavo.env.Logger log = net.evsavo.env.Logger.getLogger(TagProcessor.class);

    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getInnerTable();
            if (table == null)
                return;

            int level = table.getLevel();
            startIndex = body.getRowIndex(level);
            endIndex = body.getColumnIndex(level);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private static class VertCell {
        ElementCell cell;
        int rowIndex;

        public VertCell(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() { return cell != null; }

        /**
         * a vertical merge over fewer than two cells is no merge - clear it.
         */
        public void release() {
            if (cell != null && cell.getVertMergeCount() < 2)
                cell.clearVertMerge();
            cell = null;
        }
    }

    public enum LinkResult {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    private List<BaseAccessProvider> accessProviders = null;

    private ProcessReportAPI processApi;
    private final ReportProperties properties;
    private ChartBuilder chartBuilder = new ChartBuilder();

    /**
     * when set, the row just started is marked for removal.
     **/
    private boolean atEndOfForEach;

    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * the data sources, looked up by name.
     **/
    public DataSourceRegistry dataSources;

    public int count = 0;

    /**
     * the report being generated - supplies the base directory and output settings.
     */
    private ProcessReport report;

    /**
     * usage statistics gathered while processing.
     **/
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    /**
     * this is the locale to use when reading chart data.
     **/
    private Locale locale;

    /**
     * the document we are building.
     **/
    private Document document;

    /**
     * the document header, including elements we will be adding during processing
     **/
    private DocHeader docHeader;

    private DocBody body;

    /**
     * The current XMLReport tag we are processing.
     */
    private BaseTag currentTag;

    /**
     * The current section we are processing.
     */
    public ElementSection currentSection;

    /**
     * The current worksheet we are processing.
     */
    private ElementWorksheet worksheet;

    private ElementMarkEnd markEnd;

    private IElementForm currentForm;

    /**
     * the state of the output being built: current paragraph, pending text and list tracking.
     **/
    public net.evsavo.xmlreport.xsnv.ElementBuildState xsnvState = new net.evsavo.xmlreport.xsnv.ElementBuildState();

    /**
     * Copies an element of the template into the output body and returns the iterator to continue with.
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean handlePrevText) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        if (xsnvState.getListTracking() != null && xsnvState.getListTracking().isJoinTable()) {
            xsnvState.getListTracking().setJoinTable(false);
            if (elem.getType() == 15) {
                Element endElem = body.getLastElement();
                if (endElem instanceof ElementTable && elem.equals(endElem)) {
                    ElementTable endTbl = (ElementTable) endElem;

                    body.joinTable(endTbl);

                    return li;
                }
            }
        }

        if (handlePrevText)
            flushPendingText();

        switch (elem.getType()) {
            case 2: {
                boolean shiftedCell = false;
                if (worksheet != null) {
                    shiftedCell = ((li.getCellIndex() != body.getCurrentRow().getNumCells()));
                }

                CellMergeTracker vmInfo = stateOf(li);
                vmInfo.forgetCell((ElementCell)elem);
                ElementCell srcCell = (ElementCell)elem;
                elem = cloneCell(li, elem, shiftedCell);

                ElementCell dupCell = (ElementCell) elem;
                if (vmInfo.changed && srcCell.isVertMergeStart()) {
                    vmInfo.registerCell(srcCell);
                    dupCell.clearVertMerge();
                }

                if (dupCell.isVertMergeContinue()) {
                    int srcMergeParentRefId = srcCell.getVertMergeParent().getReferenceId();
                    vmInfo.linkMergedCell(srcMergeParentRefId, dupCell);
                }

                // a shifted cell takes the width of the worksheet columns it now spans
                if (shiftedCell) {
                    int colIndex = body.getCurrentRow().getColumnIndex(body.getCurrentRow().getNumCells());
                    int endColumn = colIndex + dupCell.getColSpan() ;

                    if (endColumn < worksheet.getNumColumns()) {
                        int twips = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= worksheet.getNumColumns()) {
                                net.evsavo.env.Assertions.trap();
                                break;
                            }
                            twips += worksheet.getColumnWidth(ind);
                        }

                        dupCell.getProperties().setWidth(null, twips);
                        dupCell.getProperties().setPreferredWidth(twips);
                    }
                }

                xsnvState.getCurrent().clearPendingText();
                break;
            }
            case 3: {
                // skip a char that is already at the end of the current paragraph
                IElementBody bodyOn = body.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getChildren();
                    boolean lookup = true;
                    ListIterator<Element> it = list.listIterator(list.size());
                    while (lookup && it.hasPrevious()) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem))
                                    return li;
                                break;
                            case 26:
                                break;
                            default:
                                lookup = false;
                                break;
                        }
                    }
                }
                if (((ElementChar) elem).hasTarget() && isTargetSkipped(((ElementChar) elem).getTarget()))
                    return li;
                Element lastChar = body.getLastElement();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem))
                        return li;
                    body.removeLastElement();
                }
                if (li.getContainer() == null && body.getDepth() < 2) {
                    net.evsavo.env.Assertions.trap();
                    return li;
                }
                elem = elem.duplicate(1, 0);
                xsnvState.getCurrent().setChar((ElementChar) elem);
                break;
            }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    if (currentForm.getFormName() == null || currentForm.getFormName().length() == 0)
                        currentForm = null;
                }
                break;
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph "
                            + xsnvState.getCurrent().getDebugText());
                    xsnvState.getCurrent().clearDebugText();
                }
                elem = elem.duplicate(1, 0);
                xsnvState.getCurrent().setPara((ElementPara) elem);
                ListBody body = this.body.getCurrentList();
                while (body.size() > 1 && body.lastItem().getType() == 3)
                    body.removeLastItem();

                ElementPara para = (ElementPara) elem;

                if (para.getProperties().hasList())
                    document.addListParagraph(para);
                break;
            }
            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;
            case 9: {
                if (log.isDebugEnabled())
                    xsnvState.getCurrent().appendDebugText(((ElementText) elem).getText());
                Element prevText = body.getLastElement();
                if (prevText instanceof ElementText) {
                    ((ElementText) prevText).append(((ElementText) elem).getText());
                    return li;
                }
                if (body.isInCell()) {
                    ElementCell cell = body.getCurrentCell();
                    net.evsavo.env.Assertions.trap();
                    if (!cell.hasContent(true) && !cell.isFormulaCell()) {
                        cell.setValue((Object) null);
                        cell.setValueType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case 15:
                dropLastRowIfEmpty = false;
                if (docHeader.isHtml() || docHeader.isExcel()) {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getLastRow();

                        if (0 == row.getNumCells()) {
                            dropLastRowIfEmpty = true;
                        } else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if (3 == cellBody.size() && cellBody.get(2) instanceof EndForEachTag)
                                dropLastRowIfEmpty = true;
                            else if (docHeader.isExcel() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                /*
                                * if generating Excel, check for a paragraph holding just the end-for-each
                                **/
                                ElementPara p = (ElementPara) cellBody.get(0);
                                if (p.getChildren().size() == 2 && p.getChildren().get(1) instanceof EndForEachTag)
                                    dropLastRowIfEmpty = true;
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 17: {
                ElementTable table;
                if (((li.getTable() != null) && (body.getInnerTable() != null))) {
                    while (body.getCurrentTable() == null)
                        body.popBody();
                }
                table = body.getCurrentTable();
                if (dropLastRowIfEmpty && table.getNumRows() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int cellOn = 0; cellOn < row.getNumCells(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getBody();
                        if (0 == cellBody.size() || (2 == cellBody.size() && cellBody.firstItem() instanceof ElementPara)) {
                            continue;
                        }
                        dropLastRowIfEmpty = false;
                        break;
                    }
                    if (dropLastRowIfEmpty) {
                        table.removeRows(table.getNumRows()-1, 1);
                        dropLastRowIfEmpty = false;
                    }
                }
                break;
            }
            case 19:
                /*
                * evaluate a cell's formula text to its value
                */
                if (docHeader.isHtml()) {
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.isFormulaCell() && cellDest.isHtmlFormula()) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().firstItem()).getChildren().lastItem();

                        StringBuilder text = elemText.getTextBuilder();
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());

                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, properties).toString());
                            }
                            catch (DataSourceException e) {
                                //wasn't value, leave it
                                cellDest.getBody().removeLastItem();
                            }
                        }
                    }
                }

                xsnvState.getCurrent().clearPendingText();
                break;
            case 20:
                elem = new ElementSection((ElementSection) elem, false);
                currentSection = (ElementSection) elem;
                break;
            case 21: {
                ElementHeader elemHdr = (ElementHeader) elem;
                currentSection.getHeaderFooter(elemHdr.getKind()).setBody(elemHdr.getBody());
                break;
            }
            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark) elem;
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.newName());
                    if (mark.getEnd() == null)
                        markEnd = new ElementMarkEnd(mark);
                }
                break;
            }
            case 24:
                if (markEnd != null && ((ElementMarkEnd) elem).getMark().getName().startsWith("_Toc")) {
                    elem = markEnd;
                    markEnd = null;
                } else
                    elem = elem.duplicate(1, 0);
                break;
            case 28:
                elem = new ElementWorksheet((ElementWorksheet) elem, false);
                currentSection = worksheet = (ElementWorksheet) elem;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;
            case 45:
                if (0 == processApi.getModeProcessEmbedded()) {
                    //do nothing
                    break;
                }
                else {
                    ElementObject elemObject = (ElementObject) elem;
                    if (1 == processApi.getModeProcessEmbedded()) {
                        //transfer to new document
                        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
                        if (embedData == null || embedData.getData() == null) {
                            net.evsavo.env.Assertions.trap();
                            elem = elem.duplicate(1, 0);
                            break;
                        }
                        int index = docHeader.addEmbedData(embedData.getName(), embedData.getData(), embedData.getContentType());
                        ElementObject createdObject = new ElementObject(elemObject);
                        createdObject.setEmbedIndex(index);
                        elem = createdObject;
                        break;
                    }

                    // an embedded Word document in a .docx template is imported in place
                    if (elemObject.isWord() && docHeader.isDocx()) {
                        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
                        byte[] data = embedData.getData();
                        boolean haveData = (data != null && data.length > 0);
                        if (!haveData) {
                            LoadStream loadStream = null;
                            String filename = embedData.getName();
                            if (haveData || !StringUtils.isNullOrEmpty(embedData.getName())) {
                                if (!haveData) {
                                    // the data is not embedded, but is using a linked external file
                                    String connection;
                                    if (filename.startsWith("file://"))
                                        filename = filename.substring(8);
                                    connection = buildConnectionUrl(new ImportTag(new HashMap<String, String>(), true, true), filename, report.getBaseDirectory());

                                    if (log.isDebugEnabled())
                                        log.debug("read linked embedded file. connection string = " + StringUtils.scrubPassword(connection));
                                    BaseAccessProvider accessProvider = findAccessProvider(connection, report.getBaseDirectory());
                                    // Can't read any remote paths without an accessProvider
                                    if (accessProvider == null) {
                                        throw new DataSourceException("Embedded file uses unsupported connection string " + StringUtils.scrubPassword(connection), 12);
                                    }
                                    loadStream = accessProvider.readImport(connection, report.getBaseDirectory());
                                    data = IOUtils.toByteArray(loadStream.getStream());
                                }
                                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                li = importDocument(li, filename, stream, ImportTag.StripMode.NOTHING ,null, null, BaseTag.useChildStyles(null, properties), false, false, false);
                                stream.close();
                                if (loadStream != null)
                                    loadStream.close();
                                return li;
                            }
                        }
                    }

                    elem = processEmbeddedObject(elemObject);
                    elem = elem.duplicate(1, 0);
                }
                break;
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            case 47: {
                int id = docHeader.mapFootnoteId(((ElementFootnoteReference)elem).getFootnoteId());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference)elem).setFootnoteId(id);
                break;
            }
            case 63:
                return li;
            default:
                if (dataSources.getCount() > 1)
                    elem = elem.duplicate(1, 0);
        }

        if (body.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = body.getTableDepth();
            ((ElementBlock) elem).setTablePosition(new PointInt(body.getColumnIndex(tableDepth), body.getRowIndex(tableDepth)));
        }
        body.add(elem);

        switch (elem.getType()) {
            case 6:
                updateListIndex();
                break;
            case 17:
                ElementTable table = (ElementTable) body.getLastElement();
                removeMarkedRows(table);

                /*
                * hit an end-for-each where loop created empty table - remove the table
                **/
                if (table.getNumRows() == 0) {
                    body.removeLastElement();
                    break;
                }
                if (table.cellsMoved) {
                    //if we had a cell move, walk through the remaining rows and reset column numbers
                    table.resetColumnNumbers();
                }
                break;
            case 18:
                if (atEndOfForEach) {
                    markRowForRemoval(body.getInnerTable().getLastRow());
                    atEndOfForEach = false;
                }
                ElementRow srcRow = li.getRow();
                ElementTable dstInnerTable = body.getInnerTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getNumCells();
                    int dstNumCells = dstRow.getNumCells();
                    int dstTrueNumCells = dstRow.getTrueNumCells();
                    int dstNumCols = dstInnerTable.getNumColumns();

                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols)
                        dstInnerTable.cellsMoved = true;
                }
                if (currentTag instanceof EndForEachTag && worksheet != null) {
                    dstInnerTable.cellsMoved = false;
                }
                break;
        }
        return li;
    }

    /**
     * set at a table start when its last row may hold only an end-for-each; that row is removed at the table end if empty.
     */
    private boolean dropLastRowIfEmpty = false;

    /**
     * Processes an embedded Office document as a report and returns the object holding the result.
     */
    private Element processEmbeddedObject(ElementObject elemObject) throws DataSourceException, TagException, InvalidImportException {
        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
        if (embedData == null || embedData.getData() == null)
            return elemObject;

        ProcessReport procEmbed;
        try {
            if (elemObject.isExcel()) {
                procEmbed = new ProcessXlsx(new ByteArrayInputStream(embedData.getData()));
            }
            else if (elemObject.isPowerPoint())
                procEmbed = new ProcessPptx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isWord())
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
            else {
                if (log.isWarnEnabled())
                    log.warn("Don't know how to process embedded objects of type " + elemObject.getProgId());
                return elemObject;
            }
        }
        catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getName(), e, 0);
        }

        byte[] createdReport;
        int indexScreenShot = -1;
        try {
            procEmbed.processSetup(16384);
            Document doc = process(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);
            if (doc.getHeader().isModified() || !(2 == processApi.getModeProcessEmbedded() || 4 == processApi.getModeProcessEmbedded())) {
                procEmbed.docToken = doc;
                procEmbed.processComplete();
                createdReport = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();

                if (4 != processApi.getModeProcessEmbedded()) {
                    // generate a screenshot image and store it with embedding...
                    int dpi = DrawingMLGraphics.getDPI();
                    ProcessImage img = new ProcessImage(new ByteArrayInputStream(createdReport), 1, dpi);
                    img.setRenderPages("0");
                    img.setRenderExtent(7);
                    img.processSetup();
                    img.processComplete();
                    BufferedImage imageThumbnail = ImageHandler.bitmapToImage((byte[]) img.getPages().get(0), 1);
                    byte[] png = net.evsavo.env.image.ImageHandler.imageToBitmap(imageThumbnail, dpi, 1);
                    indexScreenShot = docHeader.addImage(null, 1, png, false);
                }
            }
            else {
                //keep the original embedded data
                int index = docHeader.addEmbedData(embedData.getName(), embedData.getData(), embedData.getContentType());
                ElementObject createdObject = new ElementObject(elemObject);
                createdObject.setEmbedIndex(index);
                return createdObject;
            }
        }
        catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException | SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getName(), e, 0);
        }

        int index = docHeader.addEmbedData(embedData.getName(), createdReport, embedData.getContentType());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        if (indexScreenShot != -1)
            createdObject.setImageIndex(indexScreenShot);
        return createdObject;
    }

    /**
     * Update list index to reflect new list index if we are tracking list styles (ie maintaining list positions).
     */
    private void updateListIndex() {
        net.evsavo.xmlreport.xsnv.ListTrackingState ts = xsnvState.getListTracking();
        if (ts != null && ts.isTracking()) {
            ListIndexProperty li = xsnvState.getCurrent().getPara().getProperties().getListIndex();
            if (li != null && !li.isFixed()) {
                if (docHeader.getListDefinition(li.getListId()).isContinuous()) {
                    int i = ts.nextListIndex(docHeader, li.getListId());
                    xsnvState.getCurrent().getPara().getProperties().setListIndex(new ListIndexProperty(i));
                }
            }
        }
    }

    /**
     * set when a row was marked for removal; the marked rows are removed at the table end.
     */
    private boolean finished;

    private void markRowForRemoval(ElementRow row) {
        if (null != row && row.isEmpty(true)) {
            row.markForRemoval();
            this.finished = true;
        }
    }

    private void removeMarkedRows(ElementTable table) {
        if (!this.finished) {
            return;
        }
        Iterator it = table.rowIterator();

        while(it.hasNext()) {
            ElementRow row = (ElementRow)it.next();
            if(row.isMarkedForRemoval())
                it.remove();
        }
        table.reindexRows();
        this.finished = false;
    }

    private void flushPendingText() {
        StringBuilder prevCellText = xsnvState.getCurrent().getPendingText();
        if (prevCellText != null && prevCellText.length() > 0) {
            body.add(new ElementText(prevCellText));
            xsnvState.getCurrent().clearPendingText();
        }
    }

    /**
     * process a ChartTag - reads the chart's data and writes the filled in chart.
     */
    private DocIterator processChart(DocIterator srcDocIterator, ChartTag chartTag, ElementChart elementChart) throws TagException, IOException, DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException {
        if (elementChart == null)
            throw new IllegalArgumentException("Chart element cannot be null");

        createDataElement(chartTag, null);
        phoneHomeStats.countChart();

        IChartDataSet chartData = createChartData(chartTag);
        if (report.isSameOpenXml()) {
            return processChartWithData(elementChart, chartData, srcDocIterator);
        } else {
            return processChart(elementChart, chartTag, chartData, srcDocIterator);
        }
    }

    private IChartDataSet createChartData(ChartTag chartTag) throws DataSourceException {
        IChartDataSet data = dataSources.getProvider(chartTag.getDatasource()).getData(chartTag, dataSources.getVariables(), locale);
        data.setTitles(new net.evsavo.chart.chartml.titles.ChartTitles(dataSources.getProvider(chartTag.getDatasource()), dataSources.getVariables(), chartTag, locale));
        return data;
    }

    private DocIterator processChartWithData(ElementChart elementChart, IChartDataSet data, DocIterator sourceDocIterator) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {
        elementChart = elementChart.copy(1, 0);
        elementChart.setData(data);
        chartBuilder.build(elementChart);
        return processElement(sourceDocIterator, elementChart, true);
    }

}
