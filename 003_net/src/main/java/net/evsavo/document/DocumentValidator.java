/*
 * Checks the structure of an assembled document and throws IllegalArgumentException at the first
 * broken rule, doing nothing unless DebugTrace.isDebugEnabled() is true. The public entry points
 * validate and validateBody hand a DocumentElementIterator to validateElements, which dispatches
 * on each element's type and uses the iterator's context (current row and cell, top table,
 * container, depth) for checks that depend on nesting. validate then walks the top-level body a
 * second time to check page-split neighbours by position. validateTable and validateBodyElements
 * form a separate recursive pair: a table checks each non-mergee cell's body, and a body checks
 * each table it reaches.
 */
package net.evsavo.document;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Validates a fully assembled document, throwing an IllegalArgumentException on the first violation found.
 * Rules cover cell vertical-merge bookkeeping, page-split links, page break placement, char font
 * sizes, orphan paragraphs, paragraph position, list-id references, section/worksheet nesting, and
 * textbox link chains. Only enabled when DebugTrace is active (DebugTrace.isDebugEnabled()).
 */
public class DocumentValidator {

    /**
     * Validates the entire document body and header; throws if malformed.
     */
    public static void validate(Document doc) {
        if (!DebugTrace.isDebugEnabled())
            return;
        // Passing the header turns on the header-dependent checks in validateElements: zero cell
        // widths, list references and empty tables.
        validateElements(new DocumentElementIterator(doc), doc.getHeader());
        ListIterator lit = doc.getBody().listIterator();
        while (lit.hasNext()) {
            Element el = (Element) lit.next();
            if (!(el instanceof PageLinks))
                continue;
            PageLinks e = (PageLinks) el;
            if (null != e.getPreviousPage()) {
                // After next(), previousIndex() is the index of the PageLinks element itself, so
                // subtracting one starts the search at its predecessor.
                int ix = lit.previousIndex() - 1;
                // Walks back over breaks and footnote blocks. The loop stops at index 0 without
                // testing its type, so index 0 is compared whatever it is. Example: body [P1,
                // Break, Footnote, P2] with P2 at 3 starts at 2, skips 2 and 1, stops at 0 and
                // compares P1 with P2's previous page.
                for (; 0 < ix; ix--) {
                    Element el2 = (Element) doc.getBody().get(ix);
                    if (el2 instanceof ElementBreak || el2 instanceof ElementFootnoteBlock)
                        continue;
                    break;
                }
                // ix is -1 only when the PageLinks element is first in the body, so a first
                // element that claims a previous page fails here.
                if (0 > ix || ((Element) doc.getBody().get(ix)).getReferenceId() != e.getPreviousPage().getReferenceId())
                    throw new IllegalArgumentException("getPreviousPage() element is not at body[-2]");
            }
            if (null != e.getNextPage()) {
                // nextIndex() is the position right after the PageLinks element; the scan moves
                // forward over breaks and footnote blocks just as the backward scan does.
                int ix = lit.nextIndex();
                for (; ix < doc.getBody().size(); ix++) {
                    Element el2 = (Element) doc.getBody().get(ix);
                    if (el2 instanceof ElementBreak || el2 instanceof ElementFootnoteBlock)
                        continue;
                    break;
                }
                // Running off the end of the body means no following element exists to match the
                // next page.
                if (ix >= doc.getBody().size() || ((Element) doc.getBody().get(ix)).getReferenceId() != e.getNextPage().getReferenceId())
                    throw new IllegalArgumentException("getNextPage() element is not at body[+2]");
            }
        }
    }

    /**
     * Validates a standalone body list (no header), throwing on the first rule violation.
     */
    public static void validateBody(ElementList pBody) {
        if (!DebugTrace.isDebugEnabled())
            return;
        validateElements(new DocumentElementIterator(pBody), null);
    }

    /**
     * Checks each element the iterator yields in turn; a null header turns off every check that
     * needs a template format, an Excel flag or a list table.
     */
    private static void validateElements(DocumentElementIterator docIt, DocHeader header) {
        while (docIt.hasNext()) {
            Element el = docIt.next();
            //check the page-split links point back to this element
            if (el instanceof PageLinks) {
                PageLinks e = (PageLinks) el;
                // Page-split links must be reciprocal and compared by identity: the previous page
                // must itself be a PageLinks whose next page is this exact element, and
                // likewise the other way.
                if (null != e.getPreviousPage() && (!(e.getPreviousPage() instanceof PageLinks) || ((PageLinks) e.getPreviousPage()).getNextPage() != el))
                    throw new IllegalArgumentException("getPreviousPage().getNextPage() does not point to element");
                if (null != e.getNextPage() && (!(e.getNextPage() instanceof PageLinks) || ((PageLinks) e.getNextPage()).getPreviousPage() != el))
                    throw new IllegalArgumentException("getNextPage().getPreviousPage() does not point to element");
            }

            switch (el.getType()) {
                case Element.TYPE_BREAK: // break
                    // The iterator's currentElement() supplies the break this one is compared
                    // with; anything other than a break ends the check.
                    Element prevEl = docIt.currentElement();
                    if (!(prevEl instanceof ElementBreak))
                        break;
                    int type1 = ((ElementBreak) el).getBreak();
                    int type2 = ((ElementBreak) prevEl).getBreak();
                    // The three tests throw only when both break values lie in {1, 2} and at least
                    // one of them is 2. Example: 2 then 1 throws, 1 then 1 passes, 2 then 3
                    // passes.
                    if (type1 != 2 && type2 != 2)
                        break;
                    if (type1 != 1 && type1 != 2)
                        break;
                    if (type2 != 1 && type2 != 2)
                        break;
                    throw new IllegalArgumentException("two page breaks in a row");

                case Element.TYPE_CELL: // cell
                    ElementCell cell = (ElementCell) el;
                    if (cell.getProps().getWidth().getType().getValue() == 'u')
                        throw new IllegalArgumentException("TYPE_USE_CELL width cell");
                    // The zero-width test needs a header and is skipped for HTML templates and for
                    // width type 'a'; the row and column in the message come from the iterator's
                    // current position.
                    if (null != header && header.getTemplateFormat() != ProcessReport.TEMPLATE_TYPE_HTML && cell.getProps().getWidth().getType().getValue() != 'a' && cell.getProps().getWidth().getWidth().getValue() == 0)
                        throw new IllegalArgumentException("0 width cell at row " + docIt.currentRowIndex() + ", col " + docIt.currentCellIndex());
                    // A mergee, a cell with a vertical-merge parent, holds no content of its own,
                    // so it must have an empty body and a zero merged count.
                    if (null != cell.getVertMergeParent()) {
                        if (cell.getBody().size() > 0)
                            throw new IllegalArgumentException("vert-mergee cell with body");
                        if (0 != cell.getNumVertMerged())
                            throw new IllegalArgumentException("vert-mergee cell with numMerged > 0");
                        boolean parentFound = false;
                        // Only rows before the current one in the iterator's top table are
                        // searched, so the parent has to sit in an earlier row; cellToInd
                        // returning -1 means the parent is not in that row.
                        for (int r = 0; r < docIt.currentRowIndex(); r++) {
                            if (-1 != docIt.topTable().getRow(r).cellToInd(cell.getVertMergeParent())) {
                                parentFound = true;
                                break;
                            }
                        }
                        if (!parentFound)
                            throw new IllegalArgumentException("vert-mergee cell's parent not in table");
                    }
                    // A cell flagged as last of a vertical merge is a mergee and so needs a
                    // parent.
                    if (cell.isLastVertMerged() && null == cell.getVertMergeParent())
                        throw new IllegalArgumentException("vert-mergee cell with null VertMergeParent");
                    // Page-split links between cells must be reciprocal by identity, as for
                    // PageLinks elements.
                    if (null != cell.getVertMergePrevPage() && cell.getVertMergePrevPage().getVertMergeNextPage() != cell)
                        throw new IllegalArgumentException("getVertMergePrevPage() does not point to element");
                    if (null != cell.getVertMergeNextPage() && cell.getVertMergeNextPage().getVertMergePrevPage() != cell)
                        throw new IllegalArgumentException("getVertMergeNextPage() does not point to element");
                    break;

                case Element.TYPE_CHAR: // char
                    // A char is only accepted when the iterator's currentContainer() is non-null.
                    if (null == docIt.currentContainer())
                        throw new IllegalArgumentException("ElementChar not inside para body");
                    ElementChar chr = (ElementChar) el;
                    // Zero font sizes pass; only negative ones are rejected.
                    if (chr.getFontSize().getValue() < 0)
                        throw new IllegalArgumentException("FontSize=" + chr.getFontSize().getValue());
                    if (chr.getFontSizeCs().getValue() < 0)
                        throw new IllegalArgumentException("FontSizeCs=" + chr.getFontSizeCs().getValue());
                    break;

                case Element.TYPE_PARA: // paragraph
                    //the body may be empty, start with an ElementChar, start with an ElementEoln, or have an ElementChar second.
                    ElementPara para = (ElementPara) el;
                    // The test throws when the body is non-empty, its first element is not a char,
                    // and either it has one element or the first is not an Eoln and the second is
                    // not a char. Example: [Eoln] throws, [Eoln, X] passes, [Mark, Char] passes,
                    // [Mark, Mark] throws.
                    if (0 != para.getElementBody().size() && !(para.getElementBody().getFirstElement() instanceof ElementChar) && (1 == para.getElementBody().size() || (!(para.getElementBody().getFirstElement() instanceof ElementEoln) && !(para.getElementBody().get(1) instanceof ElementChar))))
                        throw new IllegalArgumentException("ElementPara body does not start with an ElementChar");
                    // Only direct children are scanned by this loop, so a paragraph held deeper
                    // inside another element of the body is not caught here.
                    for (Element eN : (Iterable<Element>) para.getElementBody()) {
                        if (eN instanceof ElementPara)
                            throw new IllegalArgumentException("ElementPara body has an ElementPara in it.");
                    }
                    RectangleInt rect = para.getRect();
                    // Either coordinate below -2880 rejects the paragraph; values from -2880
                    // upward pass.
                    if (rect.x < -2880 || rect.y < -2880)
                        throw new IllegalArgumentException("para is off page, x=" + rect.x + ", y=" + rect.y);
                    // List references are checked only with a header, and only when the list index
                    // is set and not switched off; the list level must then select an existing
                    // sublist.
                    if (null != header && para.getListIndex().isSet() && !para.getListIndex().isOff()) {
                        ParaList paraList = header.getListByIndex(para.getListIndex().getValue());
                        if (null == paraList)
                            throw new IllegalArgumentException("para uses nonexistent list");
                        if (null == paraList.getSublist(para.getListLevel().getValue()))
                            throw new IllegalArgumentException("para uses nonexistent sublist");
                    }
                    break;

                case Element.TYPE_TABLE: // table
                    ElementTable table = (ElementTable) el;
                    // Empty tables and a last row with no cells are tolerated without a header or
                    // in an Excel template; earlier rows are not checked for cells.
                    if (0 == table.getNumRows() && null != header && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty table");
                    if (0 != table.getNumRows() && 0 == table.getLastRow().getNumCells() && null != header && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty rows");
                    // Used as a set of merge starts seen so far in row-major order, so a mergee's
                    // parent must appear before it, in an earlier row or earlier in the same row.
                    Map<ElementCell, ElementCell> mergeParents = new HashMap<ElementCell, ElementCell>();
                    for (int r = 0; r < table.getNumRows(); r++) {
                        ElementRow row2 = table.getRow(r);
                        for (int c = 0; c < row2.getNumCells(); c++) {
                            ElementCell cell2 = row2.getCell(c);
                            if (null != cell2.getVertMergeParent() && !mergeParents.containsKey(cell2.getVertMergeParent()))
                                throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + r + "," + c);
                            // Recording happens after the containment test, so a cell naming
                            // itself as parent still fails.
                            if (cell2.isFirstVertMerged()) {
                                mergeParents.put(cell2, cell2);
                            }
                            // The parent must carry both the vertical-merge and first-merged
                            // flags; DebugTrace.trace() runs before the throw.
                            if (null != cell2.getVertMergeParent() && (!cell2.getVertMergeParent().isVertMerged() || !cell2.getVertMergeParent().isFirstVertMerged())) {
                                DebugTrace.trace();
                                throw new IllegalArgumentException("cell [" + r + "," + c + " is a mergee at but it's parent is not marked merge start");
                            }
                        }
                    }
                    break;

                case Element.TYPE_SECTION: // section
                    // A section may sit at depth 1, or at depth 2 when the iterator's top level
                    // has a sub index other than -1.
                    int maxDepth = (-1 == docIt.topLevel().getSubIndex() ? 1 : 2);
                    if (docIt.depth() > maxDepth) {
                        throw new IllegalArgumentException("ElementSection inside sub-body");
                    }
                    break;

                case Element.TYPE_WORKSHEET: // worksheet
                    // Worksheets may sit at depth 2 at most, whatever the top level's sub index.
                    if (docIt.depth() > 2) {
                        throw new IllegalArgumentException("ElementWorksheet inside sub-body");
                    }
                    break;

                case Element.TYPE_TEXTBOX: { // textbox
                    int c2 = 0;
                    ElementTextbox prev = (ElementTextbox) el;
                    // Follows the backward link chain with a step counter; because c2 is tested
                    // before it is incremented, the 22nd step throws, so a cycle cannot loop
                    // forever, and any chain longer than 21 links is rejected as well.
                    while (null != prev.getLinkPrevTextbox()) {
                        prev = prev.getLinkPrevTextbox();
                        if (c2++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkPrevTextbox circular links");
                    }
                    c2 = 0;
                    ElementTextbox next = (ElementTextbox) el;
                    // The forward chain is bounded the same way, with the counter reset to 0.
                    while (null != next.getLinkNextTextbox()) {
                        next = next.getLinkNextTextbox();
                        if (c2++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkNextTextbox circular links");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Validates a partially assembled body (body contents may be empty).
     *
     * @param header    The header.
     * @param pBody     The partial body.
     * @param allowEmpty Yes if the body is allowed to be empty.
     * @see #validate(Document)
     */
    private static void validateBodyElements(DocHeader header, ElementList pBody, boolean allowEmpty) {
        if (!DebugTrace.isDebugEnabled())
            return;
        // Called with allowEmpty true for cells whose cell type is non-zero; like the public entry
        // points it returns at once unless debugging is enabled.
        if (!allowEmpty && 0 == pBody.size())
            throw new IllegalArgumentException("empty body");
        // needChar becomes true after a paragraph and false after a char; while true, the next
        // content element must be a char. isFirst stays true until the first element that is
        // neither a worksheet nor of type 10.
        boolean needChar = false, isFirst = true;
        for (ListIterator i = pBody.listIterator(); i.hasNext(); ) {
            Element el = (Element) i.next();
            // Worksheets clear the pending char requirement and are skipped without clearing
            // isFirst.
            if (el instanceof ElementWorksheet) {
                needChar = false;
                continue;
            }
            // Leading elements of type 10 are skipped entirely, including the font and needChar
            // checks.
            if (isFirst && 10 == el.getType())
                continue;
            isFirst = false;

            // Font checks run for every char before the skip list below is applied.
            if (el instanceof ElementChar) {
                ElementChar chr = (ElementChar) el;
                if (chr.getFontSize().getValue() < 0)
                    throw new IllegalArgumentException("FontSize=" + chr.getFontSize().getValue());
                if (chr.getFontSizeCs().getValue() < 0)
                    throw new IllegalArgumentException("FontSizeCs=" + chr.getFontSizeCs().getValue());
            }
            // The three break kinds, containers, marks and, while a char is pending, Eoln elements
            // are passed over: they neither satisfy nor violate needChar and get no table or
            // paragraph checks.
            if (el.getType() == Element.TYPE_BREAK && (((ElementBreak) el).getBreak() == ElementBreak.HARD_PAGE ||
                    ((ElementBreak) el).getBreak() == ElementBreak.SOFT_CELL || ((ElementBreak) el).getBreak() == ElementBreak.SOFT_PAGE) ||
                    el instanceof ElementContainer || el instanceof ElementMark ||
                    (needChar && el instanceof ElementEoln))
                continue;
            // The reported position is i.nextIndex(), one past the offending element: an element
            // at index 4 is reported as element5.
            if (needChar && !(el instanceof ElementChar))
                throw new IllegalArgumentException("missing a char at element" + i.nextIndex());
            if (el instanceof ElementTable) {
                ElementTable table = (ElementTable) el;
                // Recurses into the table, which in turn validates each non-mergee cell body
                // through this method.
                validateTable(header, table);
            }
            if (el instanceof ElementPara) {
                ElementPara para = (ElementPara) el;
                RectangleInt rect = para.getRect();
                if (rect.x < -2880 || rect.y < -2880)
                    throw new IllegalArgumentException("para is off page, x=" + rect.x + ", y=" + rect.y);
                // Unlike validateElements, the header is used here without a null test, so callers
                // must pass one.
                if (para.getListIndex().isSet() && !para.getListIndex().isOff()) {
                    ParaList paraList = header.getListByIndex(para.getListIndex().getValue());
                    if (null == paraList)
                        throw new IllegalArgumentException("para uses nonexistent list at element" + i.nextIndex());
                    if (null == paraList.getSublist(para.getListLevel().getValue()))
                        throw new IllegalArgumentException("para uses nonexistent sublist at element" + i.nextIndex());
                }
            }
            // The state change comes last, after the element's own checks.
            switch (el.getType()) {
                case Element.TYPE_PARA: // paragraph
                    needChar = true;
                    break;
                case Element.TYPE_CHAR: // char
                    needChar = false;
                    break;
            }
        }
    }

    /**
     * Validates a table, throwing on the first rule violation, such as empty tables or rows, vert-mergee cells with a body,
     * or mergees whose parent is not marked as a merge start.
     */
    public static void validateTable(DocHeader header, ElementTable table) {
        if (!DebugTrace.isDebugEnabled())
            return;
        // header must be non-null, as it is read for the Excel flag without a test; an Excel
        // template may hold a table with no rows, which ends the check early.
        if (0 == table.getNumRows()) {
            if (!header.isExcelTemplate())
                throw new IllegalArgumentException("empty table");
            else
                return;
        }

        // Only the last row's cell count is tested.
        if (0 == table.getLastRow().getNumCells() && !header.isExcelTemplate())
            throw new IllegalArgumentException("empty rows");

        // Same row-major bookkeeping as the table case in validateElements: a mergee's parent must
        // be a merge start already seen.
        Map<ElementCell, ElementCell> mergeParents = new HashMap<ElementCell, ElementCell>();
        for (int r = 0; r < table.getNumRows(); r++) {
            ElementRow row = table.getRow(r);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                if (null != cell.getVertMergeParent() && !mergeParents.containsKey(cell.getVertMergeParent()))
                    throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + r + "," + c);
                if (cell.isFirstVertMerged()) {
                    mergeParents.put(cell, cell);
                }
                if (null != cell.getVertMergeParent() && (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged())) {
                    DebugTrace.trace();
                    throw new IllegalArgumentException("cell [" + r + "," + c + " is a mergee at but it's parent is not marked merge start");
                }
                // Width type 'u' is rejected for every cell, mergee or not.
                if (cell.getProps().getWidth().getType().getValue() == 'u') {
                    DebugTrace.trace();
                    throw new IllegalArgumentException("TYPE_USE_CELL width cell at " + r + "," + c);
                }

                // Mergees are held to the same empty-body and zero-count rules as in
                // validateElements; their bodies are not walked.
                if (null != cell.getVertMergeParent()) {
                    if (cell.getBody().size() > 0)
                        throw new IllegalArgumentException("vert-mergee cell with body at " + r + "," + c);
                    if (0 != cell.getNumVertMerged()) {
                        DebugTrace.trace();
                        throw new IllegalArgumentException("vert-mergee cell with numMerged > 0 at " + r + "," + c);
                    }
                } else {
                    // Cell bodies are validated only outside Excel templates; a non-zero cell type
                    // allows the body to be empty.
                    if (!header.isExcelTemplate()) {
                        validateBodyElements(header, cell.getBody(), (0 != cell.getCellType()));
                    }
                }
            }
        }
    }

}
