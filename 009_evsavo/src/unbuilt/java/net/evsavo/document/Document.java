package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.model.DocumentModel;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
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
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.TableFormulaEvaluator;

import org.apache.log4j.Logger;

/**
 * A Evsavo document. This holds the document header (the file level attributes) and the main document body.
 */
public class Document extends Element implements Serializable {
    private static final Logger logger = Logger.getLogger(Document.class);

    /**
     * The document header (the non-Element attributes of the document).<br>
     *
     * @serial
     */
    private DocHeader header;

    /**
     * The main body of the document (list of all elements in the document or section like header).<br>
     *
     * @serial
     */
    private ListBody body;

    /* (non-Javadoc)
     * @see net.evsavo.document.element.Element#getType()
     */
    @Override
    public int getType() {
        return 0;
    }

    /**
     * Create a new Document.
     */
    public Document() {
        // The body is created with this document as its owner. The header starts with DocHeader
        // defaults.
        header = new DocHeader();
        body = new ListBody(this);
    }

    /**
     * Create a new Document.
     *
     * @param docHead the initial doc header.
     */
    public Document(DocHeader docHead) {
        // The passed header is not stored. A new DocHeader receives its values through copyFrom.
        header = new DocHeader();
        header.copyFrom(docHead, false);
        body = new ListBody(this);
    }

    /**
     * Perform a deep copy of the Document, without cloning the parent (an Element can not have two parents).<br>
     *
     * @param doc The document to copy (from).<br>
     */
    public Document(Document doc) {
        // The source is checked before copying and the copy is checked afterwards, so a broken
        // structure is reported here rather than later.
        AssertDocBody.assertDocument(doc);
        header = new DocHeader(doc.header);
        // The body is copied with this document as its parent instead of sharing the source's
        // elements, since an element can not have two parents.
        body = doc.body.copyWithParent(this);
        AssertDocBody.assertDocument(this);
    }

    /**
     * get the latest ElementChar before the position.
     *
     * @param index   The position in the body to start looking backward.<br>
     * @param docHead The document header (Document, footer, footnote or endnote header).
     * @param body    The element list to look at.
     * @return The saved ElementChar or an empty ElementChar if none were found.
     */
    public static ElementChar findCharBefore(DocHeader docHead, ListBody body, int index) {
        // listIterator(index) starts between index-1 and index, so the element at index is never
        // examined. With index 0 nothing is found.
        for (ListIterator li = body.listIterator(index); li.hasPrevious(); ) {
            Element el = (Element) li.previous();
            if (el.getType() == 3)
                return (ElementChar) el;
        }

        // A new default ElementChar stands in when nothing matches, so the result is never null.
        // It is not in the body, so changing it changes nothing there.
        return new ElementChar();
    }

    /**
     * Find the last para before the body position.<br>
     *
     * @param index   The position in the body to start looking backward.<br>
     * @param docHead The document header (Document, footer, footnote or endnote header).
     * @param body    The element list to look at.
     * @return The last para before the body position, or an empty ElementPara if none were found.<br>
     */
    public static ElementPara findParaBefore(DocHeader docHead, ListBody body, int index) {
        // This is the same backward scan as findCharBefore: the nearest match below index wins,
        // and the element at index is skipped.
        for (ListIterator li = body.listIterator(index); li.hasPrevious(); ) {
            Element e = (Element) li.previous();
            if (e.getType() == 6)
                return (ElementPara) e;
        }
        // The result is never null. An unattached default ElementPara is returned when no para
        // precedes index.
        return new ElementPara();
    }

    /**
     * If the element at the current position is an ElementPdf inside a para, split the para around it (or replace the para
     * with it if it is the only content of the para). This updates the body and the iterator.<br>
     *
     * @param it   iterator to the document body.
     * @param elem the element we just got (iterator.getCurrentElem) that may be a ElementPdf.
     */
    public static void insertPdfElement(DocIterator it, Element elem) {
        if (!(elem instanceof ElementPdf))
            return;

        // Only a PDF element one container below the main body is handled. At any other depth it
        // is left in place.
        if (it.depth() != 2)
            return;

        TableIterator ti = it.currentIterator();
        // Outside a para, the PDF element is removed from the document rather than moved out.
        if (!(ti.getOwner() instanceof ElementPara)) {
            it.remove();
            return;
        }
        ElementPara para = (ElementPara) ti.getOwner();
        // From here ti is the outer iterator, and its previous element is the para that holds the
        // PDF.
        ti = it.getIterator(0);
        ListBody body = para.getListBody();
        int index;
        // Precondition: elem is in the para's body, matched by reference id. The loop has no bound
        // of its own.
        for (index = 0; ((Element) body.get(index)).getReferenceId() != elem.getReferenceId(); index++)
            ;

        // only is true when nothing but an optional leading ElementChar comes before the PDF. For
        // [char, pdf], index is 1 and only is true. For [char, text, pdf], index is 2 and it is
        // false.
        boolean only = (index == 0 || (body.size() >= 2 && index == 1 && body.first() instanceof ElementChar));
        // If the element is the only item in the para then just replace the para with it.
        if (only && body.size() == index + 1) {
            // The para at ip is replaced by the PDF, and the iterator moves just past it.
            int ip = ti.previousIndex();
            ti.getBody().replaceAt(ip, elem);
            it.rewindTo(ip + 1);
            return;
        }

        // after para will be null if the element is the last elem in para.
        ElementPara afterPara = (index == body.size() - 1 ? null : para.copyAt(1, 3));
        if (afterPara != null) {
            // This drops everything up to and including the PDF. For [char, text, pdf, text2] with
            // index 2, it leaves [text2].
            afterPara.getListBody().removeRange(0, index + 1);
            // The nearest ElementChar before the PDF is copied to the front of afterPara, so the
            // trailing part starts with the ElementChar that preceded it in the original para.
            for (ListIterator li = para.getListBody().listIterator(index); li.hasPrevious(); ) {
                Element elem2 = (Element) li.previous();
                if (elem2 instanceof ElementChar) {
                    afterPara.getListBody().insertLinked(0, elem2.duplicate(1, 1));
                    break;
                }
            }
        }

        // before para will be null if the element is at the start of the para.
        ElementPara beforePara = only ? null : para;
        // beforePara is the original para, trimmed in place to the elements before the PDF. In the
        // example above it keeps [char, text]. When only is true, the leading ElementChar goes
        // away with the removed para.
        if (beforePara != null)
            beforePara.getListBody().removeRange(index, beforePara.getListBody().size());

        // elem is known to be an ElementPdf here, and the cast relies on it implementing
        // IElementParaBreak.
        IElementParaBreak eb = (IElementParaBreak) elem;
        // ip is the outer index of the original para. That para is removed so its pieces can be
        // inserted in its place.
        int ip = ti.previousIndex();
        ti.previousElement();
        ti.remove();
        // Each insert shifts the PDF one place right, so ip is advanced to follow it and then to
        // pass it. For a para at 5 split into both halves: beforePara goes to 5, the PDF to 6,
        // afterPara to 7, and ip ends at 7. The flags record on the PDF which sides had para
        // content split off.
        if (beforePara != null) {
            eb.setParaBefore(true);
            ti.insert(beforePara);
            ip++;
        }
        ti.insert(elem);
        ip++;
        if (afterPara != null) {
            eb.setParaAfter(true);
            ti.insert(afterPara);
        }

        // Now update the iterator.
        it.rewindTo(ip);
    }

    /**
     * Format all Excel tables (calculate formulas and format for display).
     *
     * @param locale                The locale to evaluate the tables under.
     * @param eliminateLogicalCells if true then shift and shrink cells in tables so there are no merged cells.
     */
    public void formatTables(Locale locale, boolean eliminateLogicalCells) {
        DocHeader docHeader = getHeader();
        // Only Excel documents hold worksheets and formula tables. For any other document this
        // does nothing.
        if (!docHeader.isExcel())
            return;

        ElementWorksheet ws = null;
        // Only the top-level body is scanned. Each table is evaluated against the nearest
        // worksheet before it, so a worksheet must precede its tables.
        for (Iterator si = getBody().iterator(); si.hasNext(); ) {
            Element el = (Element) si.next();
            if (el instanceof ElementWorksheet)
                ws = (ElementWorksheet) el;
            else if (el instanceof ElementTable) {
                assert (ws != null);
                new TableFormulaEvaluator(docHeader, docHeader.getWorkbook(), ws, (ElementTable) el).calculate(locale, eliminateLogicalCells);
            }
        }
    }

    /**
     * Process all native charts (transform data into model).
     */
    public void processCharts() throws TemplateParseException {
        // DocIterator visits nested elements too, so charts inside containers are built as well.
        for (DocIterator di = new DocIterator(this); di.hasNext(); ) {
            Element el = di.nextElement();
            if (el instanceof ElementChartNative)
                ((ElementChartNative) el).buildChartModel(this);
        }
    }

    /**
     * Get a Excel worksheet by name.
     *
     * @param name Name of the worksheet to get.
     * @return the first Excel worksheet with that name or null if not found.
     */
    public ElementWorksheet getWorksheet(String name) {
        // Only top-level worksheets are searched, and the name match is case-sensitive.
        for (Iterator si = getBody().iterator(); si.hasNext(); ) {
            Element el = (Element) si.next();
            if ((el instanceof ElementWorksheet) && ((ElementWorksheet) el).getName().equals(name))
                return (ElementWorksheet) el;
        }

        return null;
    }

    /**
     * Free up as many resources as possible (that this document is holding on to). This is only needed
     * to free up memory before calling Java's garbage collector.
     */
    public void dispose() {
        // After this call, getHeader and getBody return null. A second call finds body null and
        // only clears header again.
        if (body != null) {
            // The list is emptied before the reference is dropped, so its elements are released
            // even if other code still holds this ListBody.
            body.clear();
            body = null;
        }

        header = null;
    }

    /**
     * Get the file level attributes for the document.<br>
     *
     * @return The file level attributes of the Document document.<br>
     */
    public DocHeader getHeader() {
        return this.header;
    }

    /**
     * Get the main document body (list of elements for the main part of the document).
     *
     * @return The main document body.
     */
    public ListBody getBody() {
        return this.body;
    }

    /**
     * Append an Element to the end of the document.<br>
     *
     * @param elem The element to add to the (end of the) document.
     */
    public void addElement(Element elem) {
        AssertException._assert(elem.getType() != 16 && elem.getType() != 2);
        body.appendLinked(elem);
    }

    /**
     * Append a list of Elements to the document.
     * @param list of Elements to add to the (end of the) document.
     */
    public void addAllElements(ListWrapper list) {
        body.addAll(list);
    }

    /**
     * Add an Element to the start of the document.<br>
     *
     * @param elem The element to add to the (beginning of the) document.
     */
    public void appendElement(Element elem) {
        body.insertFirst(elem);
    }

    /**
     * Get the number of Elements in the document.<br>
     *
     * @return The number of elements.<br>
     */
    public int getElementCount() {
        return body.size();
    }

    /**
     * Perform a ListBody.listIterator() on the Document.
     *
     * @return a ListBody.listIterator()  for the element.
     */
    public ListIterator getIterator() {
        return body.listIterator();
    }

    /**
     * Perform a ListBody.listIterator(int) on the Document.
     *
     * @param index The index to start at.
     * @return a ListBody.listIterator(int)  for the element.
     */
    public ListIterator iteratorAt(int index) {
        return body.listIterator(index);
    }

    /**
     * Gets the object at the specified index.
     *
     * @param index The index (within the object) to get the object at.
     * @return Object in array at specified element, or null if the document is empty.
     */
    public Element getElementAt(int index) {
        // An empty body gives null for any index. Otherwise the index goes straight to
        // ListBody.get.
        if (body.size() == 0)
            return null;
        return (Element) body.get(index);
    }

    /**
     * Insert an Element into the document body.<br>
     *
     * @param index The offset within the element to insert.
     * @param elem  The element to add to the element at the specified index.<br>
     */
    public void insertElement(int index, Element elem) {
        body.insertLinked(index, elem);
    }

    /**
     * Get the first elem of the document body.<br>
     *
     * @return The first Element in the document, or null if the document is empty.
     */
    public Element getFirstElement() {
        if (body.size() == 0)
            return null;
        return body.first();
    }

    /**
     * Get the last Element of the document body.<br>
     *
     * @return The last Element in document.
     */
    public Element getLastElement() {
        return body.last();
    }

    /**
     * Get the Element at the specified index.<br>
     *
     * @param index The index of the Element to get.<br>
     * @return The Element at the specified index.<br>
     */
    public Element getNextElement(int index) {
        return (Element) body.get(index);
    }

    /**
     * get the saved char from the latest ElementChar before the position.
     *
     * @param elementPos The position in the elements to get the saved char before.
     * @return The saved ElementChar or an empty ElementChar if none were found.
     */
    public ElementChar getCharAt(int elementPos) {
        return findCharBefore(getHeader(), body, elementPos);
    }


    /**
     * get the current para for the point in the elements.
     *
     * @param elementPos The position in the elements to get the para at.
     * @return The current ElementPara (at the same nesting level).
     */
    public ElementPara getParaAt(int elementPos) {
        return findParaBefore(getHeader(), body, elementPos);
    }

    /* (non-Javadoc)
     * @see net.evsavo.document.element.Element#duplicate(int, int)
     */
    @Override
    public Element duplicate(int type, int mode) {
        // This always throws. Documents are copied with the Document(Document) constructor
        // instead.
        throw new UnsupportedOperationException("You cannot dup the document");
    }

    /**
     * Take the elements and (re)build the body based on any (presumably) new table features.<br>
     */
    public void rebuildBody() {
        // The new document gets a copy of this header. Its body is filled through dbNew and is
        // later swapped into this document.
        Document newDoc = new Document(this.getHeader());

        DocBody dbNew = new DocBody(newDoc);
        // This list is used as a stack: each closing element emits only the most recently queued
        // end, and the rest stay queued.
        LinkedList newEndParas = new LinkedList(); // ElementParaEnd elements still waiting to be added.
        // A row-span start cell must be copied before any cell that merges into it. Otherwise the
        // merge target is looked up as null.
        Map cellRowSpans = new HashMap(); // collection key = old cell id; value = ElementCell where duplicated (on a document copy).
        ElementChar currChar = null;
        ElementPara currPara = null;
        Element lastElem = null;
        DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
            Element elem = di.nextElement();
            // Only elements in the top two levels update the current para and char, so the
            // contents of nested containers do not change what a restart copies.
            if (di.depth() <= 2) {
                if (elem instanceof ElementPara) {
                    currPara = (ElementPara) elem;
                    // A new para resets currChar, so only the first ElementChar after it is
                    // remembered.
                    currChar = null;
                }
                if ((currChar == null) && (elem instanceof ElementChar))
                    currChar = (ElementChar) elem;
            }

            // after a header end, section or column/page break, restart the current para unless the element starts one.
            boolean eb = ((lastElem instanceof ElementBreak) && ((((ElementBreak) lastElem).getBreakType() == 1)
                || (((ElementBreak) lastElem).getBreakType() == 2)));
            boolean elemStart = (!(elem instanceof ElementHeader) && ((lastElem instanceof ElementHeaderEnd) || (lastElem instanceof ElementSection)));
            if (((elemStart || eb)) && (currPara != null)) {
                // A para or table opens its own block, so no restart para is added before it.
                if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                    // The restart is a copy of the current para followed by a copy of its first
                    // ElementChar. A matching end is queued for later.
                    ElementPara para = currPara.copyAt(3, 0);
                    dbNew.addElement(para);
                    if (currChar != null)
                        dbNew.addElement(currChar.copyAt(3, 3));
                    newEndParas.add(new ElementParaEnd(para));
                }
            }

            // Original para ends are not added here. They wait in newEndParas.
            if (elem instanceof ElementParaEnd) {
                // hold it until an element that closes the para
                newEndParas.add(elem);
                continue;
            }

            // put the new endParas in where appropriate.
            boolean eb2 = (elem instanceof ElementBreak) && (((((ElementBreak) elem).getBreakType() == 1) || (((ElementBreak) elem)
                .getBreakType() == 2)));
            // A queued para end is emitted before any of these elements. For text, then a para
            // end, then a new para, the held end lands just before the new para.
            if ((newEndParas.size() > 0)
                && ((elem instanceof ElementPara) || (elem instanceof ElementTable) || (elem instanceof ElementTextbox) || (elem instanceof ElementCellEnd)
                || (elem instanceof ElementFieldTOC) || (elem instanceof ElementFieldIndex) || (elem instanceof ElementHeaderEnd)
                || (elem instanceof ElementSection) || eb2))
                dbNew.addElement((Element) newEndParas.removeLast());
            // Elements of these types are added as copies made by duplicate(1, 0). Types not
            // listed are added as the same objects.
            switch (elem.getType()) {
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
                case 2:
                    // The copy is registered under the old cell's reference id. A later merged
                    // cell is then pointed at that copy instead of at the old cell.
                    ElementCell cell = ((ElementCell) elem).copy(1, 0);
                    if (cell.isRowSpanStart())
                        cellRowSpans.put(elem.getReferenceId(), cell);
                    if (cell.hasMergeTarget())
                        cell.setMergeTarget((ElementCell) cellRowSpans.get(Integer.valueOf(cell.getMergeTarget().getReferenceId())));
                    elem = cell;
                    break;
            }
            dbNew.addElement(elem);

            // lastElem is the element as added, which has the same class as the original, so the
            // checks above still apply on the next pass.
            lastElem = elem;

            // If a field just ended and it holds sections, move the sections out of the field: those in its first half
            // before the last element of the enclosing body, the rest at its end.
            if ((elem instanceof ElementFieldEnd) && (dbNew.getLastBodyElement() instanceof ElementField)) {
                boolean sections = false;
                ElementField ef = (ElementField) dbNew.getLastBodyElement();
                for (Iterator li = ef.getListBody().iterator(); li.hasNext(); ) {
                    Element elem2 = (Element) li.next();
                    if (elem2 instanceof ElementSection) {
                        sections = true;
                        break;
                    }
                }
                if (sections) {
                    for (int i = 0; i < ef.getListBody().size(); i++) {
                        Element elem2 = (Element) ef.getListBody().get(i);
                        if (elem2 instanceof ElementSection) {
                            ef.getListBody().removeAt(i);
                            ListBody body = dbNew.getTableBody(0).getLastTable();
                            // The half is taken of the size after the removal. For a field body of
                            // 6 with a section at 1, the size becomes 5 and 1 < 2, so the section
                            // goes before the last element.
                            if (i < ef.getListBody().size() / 2)
                                body.insertLinked(body.size() - 1, elem2);
                            else
                                body.addLinked(elem2);
                            i--;
                        }
                    }
                }
            }
        }
        // Any ends still queued are closed at the end of the document, newest first.
        while (newEndParas.size() > 0)
            dbNew.addElement((Element) newEndParas.removeLast());

        // Table positions are computed on the new body before it becomes this document's body.
        newDoc.layoutTables();

        // finally, replace all links into this.
        this.body = newDoc.body;
        this.header = newDoc.header;
        this.clearAllCaches();

        AssertDocBody.assertDocument(newDoc);
    }

    /**
     * Fix up all ElementPdf elements in the document.
     */
    public void fixPdfElements() {
        for (DocIterator si = new DocIterator(this); si.hasNext(); ) {
            Element elem = si.nextElement();
            insertPdfElement(si, elem);
        }
    }

    /**
     * Remove repeated ElementChar runs and merge adjacent ElementText in each body.
     */
    public void mergeTextRuns() {
        Element elem;
        ListBody body;

        for (DocIterator si = new DocIterator(this); si.hasNext(); ) {
            elem = si.nextElement();
            // Only containers are processed here: elements with a list body, and table cells. Each
            // is cleaned one level deep, while the DocIterator reaches the deeper ones.
            if (elem instanceof IElementBody)
                body = ((IElementBody) elem).getListBody();
            else if (elem instanceof ElementCell)
                body = ((ElementCell) elem).getBody();
            else
                continue;
            if (body.size() == 0)
                continue;

            // The body is edited directly while the DocIterator walks the document. These two
            // calls bracket that edit.
            si.startAllIterators();
            // A repeated ElementChar is removed when only inline elements lie between it and an
            // equal earlier one. [char A, text, char A] loses the second; [char A, X, char A] with
            // X any other element keeps both.
            ElementChar lastEC = null;
            for (Iterator ei = body.iterator(); ei.hasNext(); ) {
                elem = (Element) ei.next();

                if (elem instanceof ElementChar) {
                    if ((lastEC != null) && lastEC.equals(elem))
                        ei.remove();
                    else
                        lastEC = (ElementChar) elem;
                } else if (!((elem instanceof ElementBlock) || (elem instanceof ElementEoln) || (elem instanceof ElementLink) ||
                        (elem instanceof ElementLinkEnd) ||
                        (elem instanceof ElementMark) || (elem instanceof ElementMarkEnd) || (elem instanceof ElementTab) ||
                        (elem instanceof ElementText)))
                    lastEC = null;
            }

            // This runs after the char pass, so texts separated only by a removed duplicate char
            // now sit side by side and are merged. Adjacent texts "ab" and "cd" become one
            // ElementText holding "abcd", and the first element is changed in place.
            ElementText lastText = null;
            for (Iterator ei = body.iterator(); ei.hasNext(); ) {
                elem = (Element) ei.next();
                if (!(elem instanceof ElementText)) {
                    lastText = null;
                    continue;
                }
                if (lastText == null) {
                    lastText = (ElementText) elem;
                } else {
                    lastText.setText(lastText.getText() + ((ElementText) elem).getText());
                    ei.remove();
                }
            }

            si.endAllIterators();
        }
    }


    /**
     * Layout table columns in this document (link merged cells and update cell positions; for Excel also
     * set the worksheet column widths of added columns).<br>
     */
    public void layoutColumns() {
        // For Excel only the top-level body is scanned, and each table uses the nearest worksheet
        // before it. Other documents are searched at every depth.
        if (getHeader().isExcel()) {
            ElementWorksheet ws = null;
            for (Iterator si = body.iterator(); si.hasNext(); ) {
                Element elem = (Element) si.next();
                switch (elem.getType()) {
                    case 28:
                        ws = (ElementWorksheet) elem;
                        break;

                    case 15:
                        ElementTable table = (ElementTable) elem;
                        table.linkMergedCells();
                        // Positions are updated before the width step below reads each cell's
                        // point.
                        table.updatePositions();
                        if (ws != null) {
                            // rows with more cells than the worksheet has column widths take the width of the column the cell points to.
                            for (int r = 0; r < table.getRowCount(); r++) {
                                ElementRow er = table.getRow(r);
                                if (er.getCellCount() > ws.getColWidthCount()) {
                                    // Cells from the table's column count upward take the width of
                                    // the column their point names, when that column has a width.
                                    // With 3 widths, 3 columns and a row of 5 cells, cells 3 and 4
                                    // copy a width only if their point x is below 3.
                                    for (int c = table.getColumnCount(); c < er.getCellCount(); c++) {
                                        PointInt pi = er.getCell(c).getPoint();
                                        // A cell without a point is reported through
                                        // Diagnostics.trap() and gets no width.
                                        if (pi == null)
                                            Diagnostics.trap();
                                        else {
                                            if (pi.getX() < ws.getColWidthCount()) {
                                                ElementWorksheet.ColWidth cw = ws.getColWidth(pi.getX());
                                                ws.setColWidth(c, cw.getFirstCol(), cw.getWidth());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        } else {
            for (DocIterator si = new DocIterator(this); si.hasNext(); ) {
                Element elem = si.nextElement();
                switch (elem.getType()) {
                    case 15:
                        ElementTable table = (ElementTable) elem;
                        table.linkMergedCells();
                        table.updatePositions();
                        break;
                }
            }
        }
    }


    /**
     * Update the cell positions of all tables in this document.<br>
     */
    public void layoutTables() {
        // As in layoutColumns, Excel tables are found only in the top-level body, while other
        // documents are walked at every depth. Merged cells are not linked here.
        if (getHeader().isExcel()) {
            for (Iterator si = body.iterator(); si.hasNext(); ) {
                Element elem = (Element) si.next();
                if (elem instanceof ElementTable)
                    ((ElementTable) elem).updatePositions();
            }
            return;
        }

        for (DocIterator si = new DocIterator(this); si.hasNext(); ) {
            Element elem = si.nextElement();
            if (elem instanceof ElementTable)
                ((ElementTable) elem).updatePositions();
        }
    }

    /**
     * Is this a spreadsheet rather than a document?
     * @return  true if an Excel document, false if a Word document.
     */
    public boolean isSpreadsheet() {
        return getHeader().isExcel();
    }

    /**
     * Get all sections within the document.
     * @return A collection of all ElementSections in the document.  May be empty but never null.
     */
    public ArrayList<ElementSection> getSections() {
        // Sections are collected at every depth, in document order. The list is new on every call.
        ArrayList<ElementSection> list = new ArrayList<ElementSection>();
        for (DocIterator di = new DocIterator(this); di.hasNext(); ) {
            Element elem = di.nextElement();
            if (elem instanceof ElementSection)
                list.add((ElementSection) elem);
        }
        return list;
    }

    /**
     * Create a Document from a document model class.
     * @param docModel     the object model for the document.
     */
    public Document(DocumentModel docModel) {
        // The model's header object is used directly. When the model has none, a default DocHeader is used.
        super(docModel);
        if (docModel.header != null)
            this.header = docModel.header;
        else
            this.header = new DocHeader();
        body = new ListBody(this);
    }

    /**
     * Clear any cached items in the element (because some items effect the output).
     */
    @Override
    public void clearCache() {
        // The only cache the document itself holds is the header's heading-style cache.
        header.clearHeadingStyleCache();
    }

    /**
     * Clear any cached items in the element (because some items effect the output) and all children.
     */
    public void clearAllCaches() {
        // The document's own cache is cleared first, then that of every nested element DocIterator
        // reaches.
        clearCache();
        for (DocIterator di = new DocIterator(this); di.hasNext(); ) {
            Element elem = di.nextElement();
            elem.clearCache();
        }
    }
}
