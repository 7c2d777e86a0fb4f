package net.evsavo.xmlreport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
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
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;

import org.apache.commons.io.IOUtils;

public class ReportProcessor implements ReportEventSink {
    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    /**
     * Debug switch for detailed parsing info.
     */
    private static boolean debugEnabled = false;

    /**
     * Access providers available to this processor.
     */
    private List<BaseAccessProvider> accessProviders = null;

    /**
     * Settings of the report, such as how embedded objects are processed.
     */
    private ProcessReportAPI reportApi;

    private final ReportProperties reportProperties;

    /**
     * If a row is marked to delete (i.e. we may want to delete this after doing conditional formatting).
     */
    private boolean deleteRowPending;

    /**
     * Tracks and manages the various errors during report processing.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * The stack of data sources.
     */
    public DataSourceStack nodeStack;

    /**
     * The current depth (nesting) of this.
     */
    public int depth = 0;

    /**
     * The report being processed.
     */
    private ProcessReport rootProcessor;

    private ProcessReport.PhoneHomeStats phoneHomeStats;

    private DocHeader parsedHeader;

    private DocBody parsedBody;

    /**
     * Last parsed tag.
     */
    private BaseTag parsedTag;

    public ElementSection parsedSection;

    /**
     * Only for excel - currently parsed worksheet
     */
    private ElementWorksheet parsedWorksheet;

    /**
     * Used to pull out Table of Contents heading end marks
     */
    private ElementMarkEnd markEnd;

    /**
     * Form field that isn't finished yet.
     */
    private IElementForm parsedForm;

    /**
     * Set when a table looks like it holds only a forEach/endForEach pair in its last row; that row is removed when
     * the table ends.
     */
    private boolean pendingBreak = false;

    public TagStack linkTracker = new TagStack();

    /**
     * Holds the first vertical-merge parent cell and the row it was found on; release always drops
     * the reference.
     */
    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // only while it is still a vertical merge parent (vmnum < 2)
            if (cell != null && cell.getVertMergeNum() < 2)
                cell.clearVertMerge();

            cell = null;
        }
    }

    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;

        private int xmlType;

        private Map attributes;

        /**
         * With a null tag, xmlType stays 0 and attributes is an empty map.
         */
        public MacroState(final BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap();
            if (null != tag) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override
        public int getXmlType() {
            return xmlType;
        }

        @Override
        public Map getAttributes() {
            return attributes;
        }
    }


    private static class TableBounds {
        /**
         * The index of the first element in the table in the body document.
         */
        private int startIndex = -1;
        /**
         * The index of the last element in the table in the body document.
         */
        private int endIndex = -1;

        /**
         * Both indices stay -1 when the body has no inner table.
         */
        public TableBounds(final DocBody body) {
            ElementTable table = body.getInnerTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public enum LinkState {
        LINK_NONE,          // the state cannot be fully evaluated
        LINK_GOOD,          // the state is full
        LINK_EMPTY;         // the state is fully empty

        /**
         * Returns a new array on each call, so callers may change it.
         */
        public static LinkState[] copyValues()
        {   return (LinkState[])values().clone();   }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static LinkState fromName(String name)
        {   return Enum.valueOf(LinkState.class, name); }
    }

    /**
     * Process an Element and add it to the parsed body.
     *
     * @param li       list iterator
     * @param elem     element just parsed
     * @param isBefore true to flush the pending cell text first
     * @return updated list position
     * @throws DataSourceException
     *                             when actions cannot be performed due to dynamic errors within the data source.
     * @throws TagException
     *          When error with tag.
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean isBefore)
            throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException {
        // A pending table join is consumed by whichever element comes next, so the flag is cleared
        // first. The join happens only when that element equals the table last added to the
        // output; the table is then merged into it and nothing new is added.
        if (linkTracker.getTableJoin() != null && linkTracker.getTableJoin().isPending()) {
            linkTracker.getTableJoin().setPending(false);

            if (elem.getType() == 15) {
                Element endElem = parsedBody.getLastElement();
                if (endElem instanceof ElementTable && elem.equals(endElem)) {
                    parsedBody.mergeTable((ElementTable) endElem);
                    return li;
                }
            }
        }

        if (isBefore)
            flushCellText();

        switch (elem.getType()) {
            case 2: {
                boolean shiftedCell = false;
                // Only in a worksheet: the cell counts as shifted when the template cell index
                // differs from the number of cells already in the output row.
                if (parsedWorksheet != null)
                    shiftedCell = li.getCellIndex() != parsedBody.getCurrentRow().getNumCells();
                IteratorState vmInfo = stateOf(li);
                vmInfo.enterCell((ElementCell) elem);
                ElementCell srcCell = (ElementCell) elem;
                elem = createCell(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell) elem;
                // The source cell is recorded as the vertical-merge parent in the iterator state,
                // and the copy starts with no vertical merge.
                if (vmInfo.inVertMerge && srcCell.isVertMergeParent()) {
                    vmInfo.setVertMergeParent(srcCell);
                    dupCell.clearVertMerge();
                }
                // Merge children are filed under the reference id of their source merge parent so
                // they can be matched to its copy.
                if (dupCell.isMergeChild()) {
                    int srcMergeParentRefId = srcCell.getMergeParent().getReferenceId();
                    vmInfo.addMergedCell(srcMergeParentRefId, dupCell);
                }
                // When the cell has moved to a different column, its width is rebuilt from the
                // worksheet column widths it now covers. For example, colIndex 2 with colSpan 3
                // sums columns 2, 3 and 4: widths 1000, 1200 and 800 give 3000 twips. A cell
                // reaching the last column or beyond keeps its width.
                if (shiftedCell) {
                    int colIndex = parsedBody.getCurrentRow().getColumnIndex(
                            parsedBody.getCurrentRow().getNumCells());
                    int endColumn = colIndex + dupCell.getColSpan();
                    if (endColumn < parsedWorksheet.getColumnCount()) {
                        int twips = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= parsedWorksheet.getColumnCount()) {
                                Assertions.trap();
                                break;
                            }
                            twips += parsedWorksheet.getColumnWidth(ind);
                        }
                        dupCell.getFormat().setWidth(null, twips);
                        dupCell.getFormat().setWidthTwips(twips);
                    }
                }
                linkTracker.getParaTracker().endCell();
                break;
            }

            case 3: {
                IElementBody bodyOn = parsedBody.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getContents();
                    boolean lookup = true;
                    // Walks back over the paragraph's trailing elements, passing any of types 3
                    // and 26. If an equal element is found the character is already present and
                    // nothing is added; any other element ends the search.
                    ListIterator<Element> it = list.listIterator(list.size());
                    for (; lookup && (it.hasPrevious()); ) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem))
                                    // only need one character, and it has already been added.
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

                Element lastChar = parsedBody.getLastElement();
                if (lastChar instanceof ElementChar) {
                    // only need one char per run and it has already been added
                    if (lastChar.equals(elem))
                        return li;

                    // Only one such element is kept at the end of the output; a different one is
                    // replaced by the new one.
                    parsedBody.removeLast();
                }

                // With no current template paragraph and fewer than two levels, there is nothing
                // to attach the character to, so it is dropped.
                if (li.getCurrentPara() == null && parsedBody.getLevelCount() < 2) {
                    Assertions.trap();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                linkTracker.getParaTracker().addChar((ElementChar) elem);
                break;
            }

            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                // A form stays pending only when it has a non-empty field name.
                if (elem instanceof IElementForm) {
                    parsedForm = (IElementForm) elem;
                    if (parsedForm.getFieldName() == null || parsedForm.getFieldName().length() == 0)
                        parsedForm = null;
                }
                break;

            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + linkTracker.getParaTracker().getText());
                    linkTracker.getParaTracker().reset();
                }
                elem = elem.duplicate(1, 0);
                linkTracker.getParaTracker().startPara((ElementPara) elem);
                ListBody body = parsedBody.getCurrentList();
                // Trailing type-3 elements are removed from the current list before the new
                // paragraph is appended, but at least one element always stays.
                while (body.size() > 1 && body.last().getType() == 3)
                    body.dropLast();
                break;
            }

            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;

            case 9: {
                if (log.isDebugEnabled())
                    linkTracker.getParaTracker().addText(((ElementText) elem).getText());
                Element prevText = parsedBody.getLastElement();
                // Consecutive text is merged into the previous text element, so no new element is
                // added.
                if (prevText instanceof ElementText) {
                    // text was added to previous one
                    ((ElementText) prevText).append(((ElementText) elem).getText());
                    return li;
                }
                if (parsedBody.isInCell()) {
                    ElementCell cell = parsedBody.getCurrentCell();
                    Assertions.trap();
                    if (!cell.hasValue(true) && !cell.isTextFormat()) {
                        cell.setValue((Object) null);
                        cell.setValueType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }

            case 15:
                // Reset at every table start so only the table just started can have its last row
                // removed. The flag is set when that row has no cells, when its first cell's body
                // has exactly three elements ending in EndForEachTag, or, for Word, when the first
                // paragraph of that cell holds exactly two items, the second being EndForEachTag.
                pendingBreak = false;
                if (parsedHeader.isSpreadsheet() || parsedHeader.isWordDocument()) {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getLastRow();
                        if (row.getNumCells() == 0)
                            pendingBreak = true;
                        else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag)
                                pendingBreak = true;
                            else if (parsedHeader.isWordDocument() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara para = (ElementPara) cellBody.get(0);
                                if (para.getContents().size() == 2 && para.getContents().get(1) instanceof EndForEachTag)
                                    pendingBreak = true;
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;

            case 17: {
                // When both template and output are inside a table, non-table levels are popped so
                // the table being closed is current.
                if ((li.getCurrentTable() != null) && (parsedBody.getInnerTable() != null)) {
                    // drop levels until a table level is current
                    while (parsedBody.getTable() == null)
                        parsedBody.popLevel();
                }
                ElementTable table = parsedBody.getTable();     // the inner table should be the last parsed table
                // Every cell of the last row must be empty or hold exactly two elements starting
                // with a paragraph. Any other cell cancels the removal.
                if (pendingBreak && table.getNumRows() > 0) {
                    ElementRow row = table.getLastRow();
                    int cellOn = 0;
                    for (; cellOn < row.getNumCells(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getBody();
                        if (cellBody.size() == 0 || cellBody.size() == 2 && cellBody.first() instanceof ElementPara) {
                        } else {
                            pendingBreak = false;
                            break;
                        }
                    }
                    if (pendingBreak) {
                        // the last row holds only the foreach and endforeach - remove it
                        table.removeRows(table.getNumRows() - 1, 1);
                        pendingBreak = false;
                    }
                }
                break;
            }

            case 19:
                if (parsedHeader.isSpreadsheet()) {
                    ElementCell cellDest = parsedBody.getCurrentCell();
                    if (cellDest.isTextFormat() && cellDest.hasSingleText()) {
                        // hasSingleText guarantees the cell body starts with a paragraph whose
                        // last item is text.
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().first()).getContents().last();
                        StringBuilder text = elemText.getTextBuilder();
                        // text starting with '=' is a formula - keep it and show its evaluated value
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, reportProperties).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getBody().dropLast();
                            }
                        }
                    }
                }
                linkTracker.getParaTracker().endCell();
                break;

            case 20:
                // Sections are copied and become current; header formats below are applied to the
                // current section.
                elem = new ElementSection((ElementSection) elem, false);
                parsedSection = (ElementSection) elem;
                break;

            case 21: {
                ElementHeader hdr = (ElementHeader) elem;
                parsedSection.getHeader(hdr.getHeaderType()).setFormat(hdr.getFormat());
                break;
            }

            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark) elem;
                // Table-of-contents bookmarks get a fresh name. If the mark has no end, one is
                // created and held so the matching end element below is replaced with it, keeping
                // start and end paired under the new name.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.newTocName());
                    if (mark.getMarkEnd() == null)
                        markEnd = new ElementMarkEnd(mark);
                }
                break;
            }

            case 24:
                // The held end is used once and then cleared; other ends are copied as they are.
                if (markEnd != null && ((ElementMarkEnd) elem).getMark().getName().startsWith("_Toc")) {
                    elem = markEnd;
                    markEnd = null;
                } else
                    elem = elem.duplicate(1, 0);
                break;

            case 28:
                // A worksheet is both the current section and the current worksheet, which turns
                // on the cell width handling above.
                elem = new ElementWorksheet((ElementWorksheet) elem, false);
                parsedSection = parsedWorksheet = (ElementWorksheet) elem;
                break;

            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;

            case 45: {
                // Mode 0 keeps the template object as it is, not duplicated.
                if (reportApi.getModeProcessEmbedded() == 0)
                    break;

                ElementObject elemObject = (ElementObject) elem;
                // Mode 1 copies the embedded bytes unchanged into the output header and points a
                // new object at the new index.
                if (reportApi.getModeProcessEmbedded() == 1) {
                    DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
                    if (embedData == null || embedData.getData() == null) {
                        // should not get here
                        Assertions.trap();
                        elem = elem.duplicate(1, 0);
                    } else {
                        int index = parsedHeader.addEmbedData(embedData.getFilename(), embedData.getData(), embedData.getContentType());
                        ElementObject createdObject = new ElementObject(elemObject);
                        createdObject.setEmbedIndex(index);
                        elem = createdObject;
                    }
                    break;
                }
                // A linked docx with no stored bytes is read through an access provider and merged
                // inline as an import.
                if (elemObject.isDocx() && parsedHeader.canMergeEmbedded()) {
                    DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
                    byte[] data = embedData.getData();
                    boolean existsData = data != null && data.length > 0;
                    if (!existsData) {
                        LoadStream loadStream = null;
                        String fileOrConnect = embedData.getFilename();
                        if (existsData || (!TextUtils.isNullOrEmpty(embedData.getFilename()))) {
                            if (!existsData) {
                                if (fileOrConnect.startsWith("file:///")) {
                                    fileOrConnect = fileOrConnect.substring(8);
                                }
                                String url = resolveUrl(new ImportTag(new HashMap(), true, true), fileOrConnect, rootProcessor.getBaseDirectory());
                                if (log.isDebugEnabled())
                                    log.debug("read linked embedded file. connection string = " + TextUtils.maskPassword(url));
                                BaseAccessProvider provider = findAccessProvider(url, rootProcessor.getBaseDirectory());
                                // A connection string no provider accepts fails with error code
                                // 12.
                                if (provider == null)
                                    throw new DataSourceException("Embedded file uses unsupported connection string " + url, 12);
                                loadStream = provider.readImport(url, rootProcessor.getBaseDirectory());
                                data = IOUtils.toByteArray(loadStream.getStream());
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);

                            //Do a sub merge of this embedded file
                            li = processImport(li, fileOrConnect, stream, ImportTag.StripMode.NOTHING, null, null, resolveChildStyles((BaseTag) null), false, false, false);

                            stream.close();
                            if (loadStream != null)
                                loadStream.close();
                            // The merged content takes the object's place, so the object itself is
                            // not added.
                            return li;
                        }
                    }
                }

                // All other embedded objects are run as reports of their own.
                elem = processEmbeddedObject(elemObject);
                elem = elem.duplicate(1, 0);
                break;
            }

            case 46:
                elem = elem.duplicate(1, 0);
                break;

            case 47: {
                // The footnote id is mapped to the output header's numbering before the reference
                // is copied.
                int id = parsedHeader.getFootnoteId(((ElementFootnoteReference) elem).getNoteId());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference) elem).setNoteId(id);
                break;
            }

            // These elements are dropped entirely.
            case 63:
                return li;
            default:
                // Otherwise the element is copied only when more than one data source is on the
                // stack; with one, the template element itself is added.
                if (nodeStack.size() > 1)
                    elem = elem.duplicate(1, 0);
                break;
        }

        // Block elements inside a table record the current table's end and start indices, in that
        // order.
        if (parsedBody.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = parsedBody.getTableDepth();
            ((ElementBlock) elem).setTablePosition(
                    new PointInt(parsedBody.getTableEnd(tableDepth), parsedBody.getTableStart(tableDepth)));
        }

        parsedBody.add(elem);
        switch (elem.getType()) {
            case 6:
                syncListIndex();
                break;

            case 17: {
                ElementTable table = (ElementTable) parsedBody.getLastElement();

                removeCollapsedRows(table);

                // A table left with no rows after collapsing is removed; otherwise its columns are
                // rebuilt only when a row changed them.
                if (table.getNumRows() == 0) {
                    // remove the now empty table
                    parsedBody.removeLast();
                } else if (table.columnsChanged) {
                    table.rebuildColumns();
                }
                break;
            }

            case 18: {
                // A row marked for deletion is collapsed at its end, before its cell count is
                // compared below.
                if (deleteRowPending) {
                    // collapse the row marked for deletion
                    collapseRow(parsedBody.getInnerTable().getLastRow());
                    deleteRowPending = false;
                }

                ElementRow srcRow = li.getCurrentRow();
                ElementTable dstInnerTable = parsedBody.getInnerTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getNumCells();
                    int dstNumCells = dstRow.getNumCells();
                    int dstTrueNumCells = dstRow.getTrueNumCells();
                    int dstNumCols = dstInnerTable.getNumColumns();
                    // A row whose cell count differs from the template row, or whose true cell
                    // count differs from the table's column count, forces a column rebuild when
                    // the table ends.
                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols)
                        dstInnerTable.columnsChanged = true;
                }

                // In a worksheet, a row ending right after an EndForEachTag does not force a
                // column rebuild.
                if ((parsedTag instanceof EndForEachTag) && parsedWorksheet != null)
                    dstInnerTable.columnsChanged = false;
                break;
            }
        }

        return li;
    }

    /**
     * Take a single embedded object (ElementObject) and return the template result object.
     *
     * @param elemObject the object to process.
     * @return the resulting object to place in parsed structure.
     * @throws DataSourceException
     * @throws TagException
     *                             When error with tag.
     */
    private Element processEmbeddedObject(ElementObject elemObject) throws DataSourceException, TagException {
        DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
        if (embedData == null || embedData.getData() == null)
            return elemObject;

        final ProcessReport procEmbed;
        try {
            if (elemObject.isXlsx())
                procEmbed = new ProcessXlsx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isPptx())
                procEmbed = new ProcessPptx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isDocx())
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
            else {
                if (log.isInfoEnabled())
                    log.info("Don't know how to process embedded objects of type " + elemObject.getProgId());
                return elemObject;
            }
        } catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getFilename(), e, 0);
        }
        // index of the rendered image of the created report
        int indexScreenShot = -1;
        final byte[] createdReport;
        try {
            procEmbed.processSetup(16384);
            final Document doc = applyDataSources(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);

            // Output is generated when the embedded template has tags or the mode is neither 2 nor
            // 4. Otherwise the original bytes are copied unchanged and no screenshot is made.
            if (doc.getHeader().hasTags() || (reportApi.getModeProcessEmbedded() != 2 &&
                    reportApi.getModeProcessEmbedded() != 4)) {
                procEmbed.docToken = doc;
                procEmbed.processComplete();

                // The embedded processor's report must be a ByteArrayOutputStream here, or the
                // cast fails.
                createdReport = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();
            } else {
                int index = parsedHeader.addEmbedData(embedData.getFilename(), embedData.getData(), embedData.getContentType());
                ElementObject createdObject = new ElementObject(elemObject);
                createdObject.setEmbedIndex(index);
                return createdObject;
            }

            // Mode 4 skips the screenshot. Otherwise the first page is rendered at the DrawingML
            // DPI and stored as an image, which becomes the object's image.
            if (reportApi.getModeProcessEmbedded() != 4) {
                int dpi = DrawingMLGraphics.getDPI();
                ProcessImage img = new ProcessImage(new ByteArrayInputStream(createdReport), 1, dpi);
                img.setRenderPages("0");
                img.setRenderExtent(7);
                img.processSetup();
                img.processComplete();
                final BufferedImage bufferedImage = ImageHandler.bitmapToImage((byte[]) img.getPages().get(0), 1);
                final byte[] bytes = ImageHandler.imageToBitmap(bufferedImage, dpi, 1);
                indexScreenShot = parsedHeader.addImage(null, 1, bytes, false);
            }
        } catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException | SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getFilename(), e, 0);
        }

        // create embedded object holding the created report
        int index = parsedHeader.addEmbedData(embedData.getFilename(), createdReport, embedData.getContentType());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        // the rendered screen shot is used as the image
        if (indexScreenShot != -1)
            createdObject.setImageIndex(indexScreenShot);
        return createdObject;
    }
}
