package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.fields.DocumentFields;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementParaBreak;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.chart.ChartPartWriter;
import net.evsavo.util.AssertException;
import net.evsavo.util.ExcelTableWriter;

import org.apache.log4j.Logger;

/**
 * <p>Description: Represents a Document. A document is simply a header and a list of elements.</p>
 */
public class Document extends Element implements Serializable {

    /**
     * The logger for this class.
     */
    private static final Logger logger = Logger.getLogger(Document.class);
    /**
     * The header for the document (IE fonts, page info, etc)
     */
    private DocHeader header;

    /**
     * The elements in the document.
     */
    private ListBody body;


    /**
     * Builds a blank document object.
     */
    public Document() {
        header = new DocHeader();
        body = new ListBody(this);
    }

    /**
     * Get a ElementChar preceding the given index in the body.
     * If not found, a default ElementChar is returned.
     *
     * @param hdr   - the header attributes of the document to use if needed.
     * @param body  - the body of the document or table in the document.
     * @param index - the starting index to look at for a preceding ElementChar.
     * @return the ElementChar preceding the current element.
     */
    public static ElementChar findPreviousChar(final DocHeader hdr, final ListBody body,
                                               final int index) {
        // The iterator starts at index, so the search begins with the element just before it and
        // never looks at the element at index. With nothing earlier, a new ElementChar with its
        // own defaults is returned, never null.
        ListIterator li = body.listIterator(index);
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem.getType() == 3)
                return (ElementChar) elem;
        }

        // secondary -- dummy up a char from doc defaults...
        return new ElementChar();
    }

    /**
     * Get a ElementPara preceding the given index in the body.
     * If not found, a default ElementPara is returned.
     *
     * @param hdr   - the header attributes of the document to use if needed.
     * @param body  - the body of the document or table in the document.
     * @param index - the starting index to look at for a preceding ElementPara.
     * @return the ElementPara preceding the current element.
     */
    public static ElementPara findPreviousPara(DocHeader hdr, ListBody body, int index) {
        ListIterator li;
        // Same backward walk as findPreviousChar, returning a new ElementPara when no earlier
        // element matches.
        li = body.listIterator(index);
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem.getType() == 6)
                return (ElementPara) elem;
        }

        // secondary -- dummy up a para from doc defaults...
        return new ElementPara();
    }

    /**
     * Moves a PDF element that sits inside a top level paragraph out to the document level, splitting the
     * paragraph around it.
     *
     * @param docIterator the iterator positioned on the element.
     * @param element     the element to check.
     */
    public static void insertPdfElement(DocIterator docIterator, Element element) {
        if (!(element instanceof ElementPdf))
            return;
        // Only a PDF element one level below the root body is moved; deeper ones are left where
        // they are.
        if (docIterator.getDepth() != 2)
            return;
        TableIterator tiPara = docIterator.getCurrentIterator();
        if (!(tiPara.getOwner() instanceof ElementPara)) {
            // At that depth, inside anything but a paragraph, the PDF element is removed from the
            // document rather than moved.
            docIterator.remove();
            return;
        }
        ElementPara para = (ElementPara) tiPara.getOwner();
        TableIterator tiRoot = docIterator.getIterator(0);
        ListBody body = para.getChildren();

        // find the pdf element in the paragraph
        int index;
        // Matches by reference id, so the element must be one of the paragraph's direct children;
        // the search has no other stop.
        for (index = 0; ((Element) body.get(index)).getReferenceId() != element.getReferenceId(); index++) {
        }
        // A leading ElementChar only carries run properties, so a PDF element right after it still
        // counts as the start. Example: [ElementChar, PDF, text] gives index 1 and counts as the
        // start.
        boolean atStartOfPara = index == 0 || body.size() >= 2 && index == 1 && body.peekFirst() instanceof ElementChar;

        // nothing else in the paragraph - put the element in front of it
        if (atStartOfPara && body.size() <= 2) {
            // The root iterator has already passed the paragraph, so previousIndex() is the
            // paragraph's own index. Inserting there puts the element in front, and iteration
            // resumes one further, at the paragraph.
            int iteratorIndexPara = tiRoot.previousIndex();
            body.removeElem(index);
            tiRoot.getList().insertElem(iteratorIndexPara, element);
            docIterator.resetTo(iteratorIndexPara + 1);
            return;
        }

        // This is null when the element is the last child. Otherwise the copy is cut down to the
        // children after the element, so [char A, text, PDF, text2] gives [text2].
        ElementPara paraAfter = index == body.size() - 1 ? null : para.copyPara(1, 3);
        if (paraAfter != null) {
            paraAfter.getChildren().removeRange(0, index + 1);
            // the new paragraph starts with the last run properties before the element
            ListIterator<Element> li = para.getChildren().listIterator(index);
            while (li.hasPrevious()) {
                Element elemOn = li.previous();
                if (elemOn instanceof ElementChar) {
                    paraAfter.getChildren().insertChild(0, elemOn.duplicate(1, 1));
                    break;
                }
            }
        }
        // At the start nothing stays before the element, so the original paragraph is dropped,
        // including any leading ElementChar. Otherwise the original paragraph object is reused as
        // the part before, truncated at the element.
        ElementPara paraBefore = atStartOfPara ? null : para;
        if (paraBefore != null) {
            paraBefore.getChildren().removeRange(index, paraBefore.getChildren().size());
        }

        // replace the paragraph with: paraBefore, element, paraAfter
        IElementParaBreak elemBreak = (IElementParaBreak) element;
        // This is the index of the paragraph being replaced. It is advanced past paraBefore and
        // the element, so iteration resumes at paraAfter and later PDF elements in its remaining
        // children get split too.
        int iteratorIndexNext = tiRoot.previousIndex();
        tiRoot.stepBack();
        tiRoot.remove();
        if (paraBefore != null) {
            // The flags record which sides of the element had paragraph content.
            elemBreak.setParaBefore(true);
            tiRoot.insertElement(paraBefore);
            iteratorIndexNext++;
        }
        tiRoot.insertElement(element);
        iteratorIndexNext++;
        if (paraAfter != null) {
            elemBreak.setParaAfter(true);
            tiRoot.insertElement(paraAfter);
        }
        docIterator.resetTo(iteratorIndexNext);
    }

    /**
     * The new document holds its own DocHeader filled from the given one, not the caller's
     * instance.
     */
    public Document(final DocHeader header) {
        this.header = new DocHeader();
        this.header.copyFrom(header, false);
        body = new ListBody(this);
    }

    /**
     * Copy constructor. Builds a copy of the given document.
     *
     * @param src -- the Document to duplicate.
     */
    public Document(final Document src) {
        AssertDocBody.check(src);
        header = new DocHeader(src.header);
        body = src.body.copyFor(this);
        AssertDocBody.check(this);
    }

    /**
     * Applies the table formatting of each table in a spreadsheet document to its worksheet.
     *
     * @param locale     the locale to use.
     * @param xlsxReport passed on to the table writer.
     * @throws TinyException on an error writing a table.
     */
    public void applyTableFormats(Locale locale, boolean xlsxReport) throws TinyException {
        DocHeader header = getHeader();
        if (!header.isExcelFormat())
            return;
        // Each table is applied against the most recent worksheet before it in body order, so a
        // table must follow a worksheet.
        ElementWorksheet worksheet = null;
        for (Iterator iterator = getBody().iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) elem;
                continue;
            }
            if (elem instanceof ElementTable) {
                assert worksheet != null;
                // Tables on sheets whose names start with WR_DATA or either chart prefix are left
                // unformatted.
                if (!worksheet.getSheetName().startsWith("WR_DATA")
                        && !worksheet.getSheetName().startsWith(ChartPartWriter.CHART_SHEET_PREFIX)
                        && !worksheet.getSheetName().startsWith(ChartPartWriter.CHART_DATA_SHEET_PREFIX)) {
                    new ExcelTableWriter(header, header.getFormatSettings(), worksheet, (ElementTable) elem).apply(locale, xlsxReport);
                }
            }
        }
    }

    /**
     * Returns the worksheet with the given name.
     *
     * @param name the name of the worksheet.
     * @return the worksheet, or null if there is none with that name.
     */
    public ElementWorksheet getWorksheet(String name) {
        for (Iterator iterator = getBody().iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementWorksheet && ((ElementWorksheet) elem).getSheetName().equals(name))
                return (ElementWorksheet) elem;
        }
        return null;
    }

    /**
     * Free all resources for this object.
     */
    public void dispose() {
        // A second call finds body null and only clears the header again. Afterwards getHeader and
        // getBody return null.
        if (body != null) {
            body.clear();
            body = null;
        }
        header = null;
    }

    public DocHeader getHeader() {
        return header;
    }

    public ListBody getBody() {
        return body;
    }

    public void addChecked(final Element elem) {
        // Elements of type 16 and 2 are rejected here; addElement does not check.
        AssertException._assert((elem.getType() != 16) && (elem.getType() != 2));

        body.addChild(elem);
    }

    public void addElements(final ListWrapper elems) {
        body.addAll(elems);
    }

    public void addElement(final Element elem) {
        body.addElem(elem);
    }

    public int getSize() {
        return body.size();
    }

    public ListIterator elementIterator() {
        return body.listIterator();
    }

    public ListIterator elementIteratorAt(int index) {
        return body.listIterator(index);
    }

    public Element getElement(final int ind) {
        // Null only for an empty body; an out-of-range index on a non-empty body is left to
        // ListBody.get.
        if (body.size() == 0)
            return null;
        return (Element) body.get(ind);
    }

    public void insertElement(final int ind, final Element elem) {
        body.insertElem(ind, elem);
    }

    public Element getFirstElement() {
        if (body.size() == 0)
            return null;

        return body.getFirstElem();
    }

    public Element getLastElement() {
        return body.getLastElem();
    }

    public Element getElementAt(final int index) {
        // This removes the element from the body as well as returning it.
        return body.removeElem(index);
    }

    /**
     * Returns the ElementChar preceding the given index in the body.
     *
     * @param index the index where you want to find the preceding element char.
     * @return the ElementChar object (if none found, it will return a dummed up ElementChar).
     */
    public ElementChar findPreviousCharAt(final int index) {
        return findPreviousChar(getHeader(), body, index);
    }

    /**
     * Returns the ElementPara preceding the given index in the body.
     *
     * @param index the index where you want to find the preceding element para.
     * @return the ElementPara object (if none found, it will return a dummed up ElementPara).
     */
    public ElementPara findPreviousParaAt(final int index) {
        return findPreviousPara(getHeader(), body, index);
    }

    /**
     * We override as should not call this.
     *
     * @param copyProps - how much of the properties should be duplicated -- see constants.
     * @param copyBody  - how much of the body should be duplicated -- see constants.
     * @return a duplicated element.
     */
    @Override
    public Element duplicate(final int copyProps, final int copyBody) {
        // Always throws; the copy constructor makes copies of a document.
        throw new UnsupportedOperationException("You cannot dup the document");
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Rebuilds the document structure: paragraphs cut off by a section, header end or page break are
     * closed off and continued, cells are copied with their vertical merge parents, and sections inside
     * fields are moved out to the document body.
     */
    public void rebuildStructure() {
        // Rebuilds into a new document, then swaps its body and header into this one, so this
        // object stays the same while its contents are replaced.
        Document src = this;

        Document dest = new Document(src.getHeader());
        DocBody destBody = new DocBody(dest);

        // Para ends are held back until the next block-level element arrives. The list is used as
        // a stack, so the most recently held end is written first.
        LinkedList<Element> listParaEnd = new LinkedList<>();
        Map<Integer, ElementCell> vertCellParents = new HashMap<>();

        /**
         * The last para started.
         */
        ElementPara paraPrev = null;

        /**
         * The last char started.
         */
        ElementChar prevChar = null;

        /**
         * The previous element found.
         */
        Element prevElement = null;

        DocIterator li = new DocIterator(src);
        while (li.hasNext()) {
            Element elem = li.nextElement();

            // Only paragraphs and runs at depth 2 or less are remembered for continuing after a
            // break.
            if (li.getDepth() <= 2) {
                if (elem instanceof ElementPara) {
                    paraPrev = (ElementPara) elem;
                    prevChar = null;
                }
                // Keeps the first ElementChar after the paragraph start, not the latest, as the
                // run to continue with.
                if ((prevChar == null) && (elem instanceof ElementChar))
                    prevChar = (ElementChar) elem;
            }

            boolean closeOffRun = false;
            boolean closeOffPara = false;

            boolean isPrevPageBreak = prevElement instanceof ElementBreak &&
                    (((ElementBreak) prevElement).getBreakType() == 1 ||
                            ((ElementBreak) prevElement).getBreakType() == 2);
            // A section or header end just written ends the section, unless a header follows
            // directly.
            boolean endSection = !(elem instanceof ElementHeader) &&
                    ((prevElement instanceof ElementHeaderEnd) || (prevElement instanceof ElementSection));
            if (endSection || isPrevPageBreak) {
                if (paraPrev != null) {
                    // A paragraph or table starts its own block, so nothing needs continuing.
                    // Anything else after the break is wrapped in a copy of the last paragraph and
                    // its first run, so it keeps that formatting.
                    if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                        closeOffPara = true;
                        closeOffRun = (prevChar != null);
                    }
                }
            }

            if (closeOffPara) {
                ElementPara para = paraPrev.copyPara(3, 0);

                destBody.append(para);

                if (closeOffRun) {
                    Element chr = prevChar.copyChar(3, 3);

                    destBody.append(chr);
                }
                // The new paragraph's end goes on the stack like one read from the source, so it
                // closes at the next block start or at the end.
                listParaEnd.add(new ElementParaEnd(para));
            }

            // Para ends are held here rather than written. An element after a para end that is not
            // one of the block starts below is therefore appended before that end, inside the
            // paragraph.
            if (elem instanceof ElementParaEnd)
                listParaEnd.add(elem);
            else {
                boolean isPageBreak = elem instanceof ElementBreak &&
                        (((ElementBreak) elem).getBreakType() == 1 ||
                                ((ElementBreak) elem).getBreakType() == 2);
                // Only one held end is written per block start.
                if (listParaEnd.size() > 0 &&
                    (elem instanceof ElementPara ||
                     elem instanceof ElementTable ||
                     elem instanceof ElementTextbox ||
                     elem instanceof ElementCellEnd ||
                     elem instanceof ElementFieldTOC ||
                     elem instanceof ElementFieldIndex ||
                     elem instanceof ElementHeaderEnd ||
                     elem instanceof ElementSection ||
                     isPageBreak)) {
                    // close the most recent open para
                    Element paraEnd = listParaEnd.removeLast();
                    destBody.append(paraEnd);
                }

                switch (elem.getType()) {
                    case 2: {
                        // Start cells are recorded by source reference id so that later
                        // continuation cells link to the copy, not to the source cell. A
                        // continuation whose start was not met earlier gets null as its parent.
                        ElementCell cell = ((ElementCell) elem).copyCell(1, 0);

                        if (cell.isVertMergeStart())
                            vertCellParents.put(elem.getReferenceId(), cell);

                        // if this is a continuing vertical cell, find the parent cell it is continuing
                        if (cell.isVertMergeContinue()) {
                            ElementCell parent = vertCellParents.get(cell.getVertMergeSource().getReferenceId());
                            cell.setVertMergeParent(parent);
                        }
                        elem = cell;
                        break;
                    }

                    case 5:
                    case 6:
                    case 15:
                    case 16:
                    case 20:
                    case 21:
                    case 29:
                    case 31:
                    case 39:
                    case 41:
                    case 43:
                    case 48:
                        elem = elem.duplicate(1, 0);
                        break;

                    default:
                        break;
                }

                destBody.append(elem);
                // prevElement is not updated for para ends, so a held para end between a break and
                // the next element does not hide the break.
                prevElement = elem;
            }

            // Once a field has been closed in the new body, any section inside it is moved out to
            // the root body.
            if ((elem instanceof ElementFieldEnd) &&
                (destBody.getLastEnded() instanceof ElementField)) {
                boolean hasSection = false;

                ElementField field = (ElementField) destBody.getLastEnded();
                for (Element element : field.getChildren()) {
                    if (element instanceof ElementSection) {
                        hasSection = true;
                        break;
                    }
                }
                if (hasSection) {
                    for (int index = 0; index < field.getChildren().size(); index++) {
                        Element elemOn = (Element) field.getChildren().get(index);
                        if (elemOn instanceof ElementSection) {
                            // move the section out of the field to the root body.
                            field.getChildren().removeElem(index);
                            ListBody body = destBody.getLevel(0).getListBody();
                            // The side is chosen by comparing the index with half of the remaining
                            // children. A field of 5 children with the section at index 1 leaves
                            // 4, and 1 < 2 puts the section before the last root element. A
                            // section at index 3 goes after the last root element.
                            if (index < field.getChildren().size() / 2)
                                body.insertChild(body.size() - 1, elemOn);
                            else
                                body.addChild(elemOn);
                            index--;
                        }
                    }
                }
            }
        }

        // add any unclosed para ends.
        while (listParaEnd.size() > 0) {
            // Unclosed ends are written newest first, the same order used during the walk.
            Element paraEnd = listParaEnd.removeLast();
            destBody.append(paraEnd);
        }

        // Grids are refreshed on the new document before its body replaces this one's.
        dest.refreshTables();

        body = dest.body;
        header = dest.header;

        // Caches built for the old structure are cleared after the swap, so this walks the new
        // body.
        clearAllCaches();

        AssertDocBody.check(dest);
    }

    /**
     * Moves every PDF element inside a paragraph out to the document level.
     */
    public void applyPdfInsertions() {
        // insertPdfElement resets di after changing the root body, so the loop resumes from the
        // right element.
        DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
            Element elem = di.nextElement();
            insertPdfElement(di, elem);
        }
    }

    /**
     * Removes an ElementChar node that repeats the previous ElementChar of the same run, and combines
     * adjacent ElementText nodes into one.
     */
    public void cleanupRuns() {
        DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
            Element element = di.nextElement();

            ListBody body;
            // Only elements with a child list, either an IElementBody or a cell body, are cleaned.
            if (element instanceof IElementBody)
                body = ((IElementBody) element).getChildren();
            else if (element instanceof ElementCell)
                body = ((ElementCell) element).getCellBody();
            else
                continue;
            if (body.size() == 0)
                continue;

            // remove any duplicate ElementChar nodes
            di.savePosition();
            // The body is edited in place between savePosition and restorePosition.
            ElementChar prevChar = null;
            for (Iterator<Element> it = body.iterator(); it.hasNext(); ) {
                Element bodyElement = it.next();
                if (bodyElement instanceof ElementChar) {
                    // An ElementChar equal to the last kept one in the same run is dropped. Block,
                    // eoln, link, mark, tab and text elements keep the run open; any other element
                    // ends it.
                    if ((prevChar != null) && (prevChar.equals(bodyElement)))
                        it.remove();
                    else
                        prevChar = (ElementChar) bodyElement;
                } else {
                    // if this element is not in a run, then reset prevChar
                    if ((bodyElement instanceof ElementBlock) ||
                        (bodyElement instanceof ElementEoln) ||
                        (bodyElement instanceof ElementLink) ||
                        (bodyElement instanceof ElementLinkEnd) ||
                        (bodyElement instanceof ElementMark) ||
                        (bodyElement instanceof ElementMarkEnd) ||
                        (bodyElement instanceof ElementTab) ||
                        (bodyElement instanceof ElementText))
                        continue;

                    prevChar = null;
                }
            }

            // combine adjacent ElementText nodes
            ElementText text = null;
            // This runs after the ElementChar pass, so texts split only by a repeated run merge.
            // Example: [char A, "ab", char A, "cd"] becomes [char A, "abcd"].
            for (Iterator<Element> it = body.iterator(); it.hasNext(); ) {
                Element bodyElement = it.next();
                if (!(bodyElement instanceof ElementText))
                    text = null;
                else if (text == null)
                    text = (ElementText) bodyElement;
                else {
                    // The first text of each sequence absorbs the rest. Anything between two
                    // texts, a kept ElementChar included, keeps them apart.
                    text.setText(text.getText() + ((ElementText) bodyElement).getText());
                    it.remove();
                }
            }

            di.restorePosition();
        }
    }

    /**
     * Go through the tables and re-write the column layout to match the doc.
     */
    public void fixTableLayout() {
        ElementWorksheet sheetOn = null;

        // In spreadsheet documents only root-level tables are fixed, each against the most recent
        // worksheet before it.
        if (getHeader().isExcelFormat()) {
            for (Iterator iterator = body.iterator(); iterator.hasNext(); ) {
                Element el = (Element) iterator.next();
                switch (el.getType()) {
                    case 28:
                        sheetOn = (ElementWorksheet) el;
                        break;
                    case 15:
                        ElementTable table = (ElementTable) el;

                        // Columns and grid are fixed first, since the width copy below reads the
                        // refreshed grid column count.
                        table.fixColumns();
                        table.refreshGrid();

                        if (sheetOn != null) {
                            // columns of the table beyond the sheet's column widths take the width of their source column.
                            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                                ElementRow row = table.getRow(rowOn);
                                // Example: a sheet with 4 widths, a grid of 4 columns and a row of
                                // 6 cells. Column 4, whose cell came from source column 1, gets
                                // column 1's width. Cells with no source position trap and are
                                // skipped, as are cells whose source column lies beyond the
                                // sheet's widths.
                                if (row.getCellCount() > sheetOn.getColWidthCount()) {
                                    // row encompasses range beyond width of sheet
                                    for (int colOn = table.getGridColumnCount(); colOn < row.getCellCount(); colOn++) {
                                        ElementCell cell = row.getCell(colOn);
                                        PointInt sourceCell = cell.getSourcePosition();
                                        if (sourceCell == null)
                                            Diagnostics.trap();
                                        else if (sourceCell.getX() < sheetOn.getColWidthCount()) {
                                            // get that width from the sheet
                                            ElementWorksheet.ColWidth width = sheetOn.getColWidth(sourceCell.getX());
                                            // and apply it to the table
                                            sheetOn.setColWidth(colOn, width.getType2(), width.getWidth());
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        } else {
            // Outside spreadsheets, tables at every depth are fixed.
            DocIterator it = new DocIterator(this);
            while (it.hasNext()) {
                Element el = (Element) it.nextElement();
                switch (el.getType()) {
                    case 15:
                        ElementTable table = (ElementTable) el;

                        table.fixColumns();
                        table.refreshGrid();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refreshes the physical grid on all tables in the document.
     */
    public void refreshTables() {
        // Spreadsheet reports only look at root-level tables; other documents look at every depth.
        if (isXlsxReport()) {
            for (Iterator iterator = body.iterator(); iterator.hasNext(); ) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementTable) {
                    ElementTable table = (ElementTable) element;
                    table.refreshGrid();
                }
            }
        } else {
            DocIterator di = new DocIterator(this);
            while (di.hasNext()) {
                Element elem = di.nextElement();
                if (elem instanceof ElementTable) {
                    ElementTable table = (ElementTable) elem;
                    table.refreshGrid();
                }
            }
        }
    }

    public boolean isXlsxReport() {
        return getHeader().isExcelFormat();
    }

    /**
     * Returns all the ElementSection elements in the document.
     * @return  all the ElementSection elements.  If none, the array will be of size 0.
     */
    public ArrayList<ElementSection> getSections() {
        ArrayList<ElementSection> list = new ArrayList<>();
        DocIterator it = new DocIterator(this);
        while (it.hasNext()) {
            Element element = (Element) it.nextElement();
            if (element instanceof ElementSection)
                list.add((ElementSection) element);
        }
        return list;
    }

    public Document(DocumentFields fields) {
        super(fields);
        // The header stays null when the fields carry none.
        if (fields.header != null)
            header = fields.header;
        body = new ListBody(this);
    }

    @Override
    public void clearCache() {
        // Only the header's paragraph style cache is cleared here; clearAllCaches also clears each
        // element.
        header.clearParaStyleCache();
    }

    /**
     * Clears all the cached info for this object.
     */
    public void clearAllCaches() {
        clearCache();
        DocIterator it = new DocIterator(this);
        while (it.hasNext()) {
            Element element = (Element) it.nextElement();
            element.clearCache();
        }
    }
}
