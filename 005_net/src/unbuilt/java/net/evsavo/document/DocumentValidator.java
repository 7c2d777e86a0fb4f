/*
 * Checks structural invariants of a document model and throws IllegalArgumentException at the
 * first violation; every public entry point returns at once when Checks is disabled. One path
 * walks each element an ElementCursor yields and switches on element type codes, checking page
 * back-links, vertical-merge chains, paragraph and char contents, cell widths and how deeply
 * worksheets and sections are nested. A second path, validateTable, scans a table's cells in
 * row-major order and runs append on each non-mergee cell body; append calls validateTable again
 * for nested tables, so nested tables are checked recursively. Checks that depend on the DocHeader
 * run only when one is supplied.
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
import net.evsavo.document.element.PagedElement;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;

/**
 * This class validates a document. Validation only runs when checks are enabled.
 */
public class DocumentValidator {

    /**
     * Validates the given document.
     * @param doc The document.
     */
    public static void validate(Document doc) {
        if (!Checks.isEnabled())
            return;

        ElementCursor cursor = new ElementCursor(doc);
        // The header enables the list lookups and the empty-table checks in validateElements.
        validateElements(cursor, doc.getHeader());
    }

    /**
     * Validates the given body.
     * @param body The body.
     */
    public static void validateBody(ElementList body) {
        if (!Checks.isEnabled())
            return;

        ElementCursor cursor = new ElementCursor(body);
        // A bare body has no header, so every check that needs one is skipped.
        validateElements(cursor, null);
    }

    /**
     * header may be null; each check that needs it tests for null first, and table checks also
     * skip Excel templates.
     */
    private static void validateElements(ElementCursor cursor, DocHeader header)
    {
        while (cursor.hasNext()) {
            Element elem = cursor.next();

            // Page links must be symmetric: if A names B as next page, B must be a PagedElement
            // naming A as previous page, and the reverse.
            if (elem instanceof PagedElement) {
                // check that previous/next page (if set) points back to us.
                PagedElement pge = (PagedElement)elem;
                if (pge.getPreviousPage() != null) {
                    if (!(pge.getPreviousPage() instanceof PagedElement) || ((PagedElement)pge.getPreviousPage()).getNextPage() != elem)
                        throw new IllegalArgumentException("getPreviousPage().getNextPage() does not point to element");
                }
                if (pge.getNextPage() != null) {
                    if (!(pge.getNextPage() instanceof PagedElement) || ((PagedElement)pge.getNextPage()).getPreviousPage() != elem)
                        throw new IllegalArgumentException("getNextPage().getPreviousPage() does not point to element");
                }
            }

            switch (elem.getType()) {
                case 15: // table
                    ElementTable tbl = (ElementTable)elem;
                    // Only the last row is tested for having no cells; earlier empty rows pass
                    // this check.
                    if (tbl.getNumRows() == 0 && header != null && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty table");
                    if (tbl.getNumRows() != 0 && tbl.getLastRow().getNumCells() == 0 && header != null && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty rows");
                    // Collects cells seen so far that start a vertical merge, so a mergee is
                    // accepted only if its parent appeared earlier in row-major order, i.e. in an
                    // earlier row or further left in the same row.
                    Map<ElementCell, ElementCell> mapStart = new HashMap<ElementCell, ElementCell>();
                    for (int rowNum = 0; rowNum < tbl.getNumRows(); rowNum++) {
                        ElementRow row = tbl.getRow(rowNum);
                        for (int colNum = 0; colNum < row.getNumCells(); colNum++) {
                            ElementCell cell = row.getCell(colNum);
                            // The lookup runs before the current cell is added, so a cell naming
                            // itself as parent fails here.
                            if (cell.getVertMergeParent() != null && !mapStart.containsKey(cell.getVertMergeParent()))
                                throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + rowNum + "," + colNum);
                            if (cell.isFirstVertMerged())
                                mapStart.put(cell, cell);

                            if (cell.getVertMergeParent() != null) {
                                // The parent must carry both the merged and the first-merged
                                // flags; Checks.onFailure is called before the throw.
                                if (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged()) {
                                    Checks.onFailure();
                                    throw new IllegalArgumentException("cell [" + rowNum + "," + colNum + " is a mergee at but it's parent is not marked merge start");
                                }
                            }
                        }
                    }
                    break;

                case 6: // paragraph
                    ElementPara para = (ElementPara)elem;
                    // Passes if the body is empty, starts with an ElementChar, or has two or more
                    // elements where the head is an ElementEoln or the second is an ElementChar;
                    // e.g. [Mark] fails, [Mark, Char] passes.
                    if (para.getElementBody().size() != 0 && !(para.getElementBody().getHead() instanceof ElementChar) &&
                            (para.getElementBody().size() == 1 || !(para.getElementBody().getHead() instanceof ElementEoln) && !(para.getElementBody().get(1) instanceof ElementChar)))
                        throw new IllegalArgumentException("ElementPara body does not start with an ElementChar");

                    // Paragraphs may not nest: a para body holding another ElementPara is
                    // rejected.
                    for (Element child : para.getElementBody()) {
                        if (child instanceof ElementPara)
                            throw new IllegalArgumentException("ElementPara body has an ElementPara in it.");
                    }

                    RectangleInt bnds = para.getRect();
                    // A rectangle is rejected only when x or y is below -2880; large positive
                    // values pass.
                    if (bnds.x < -2880 || bnds.y < -2880)
                        throw new IllegalArgumentException("para is off page, x=" + bnds.x + ", y=" + bnds.y);

                    if (header != null) {
                        // A list index that is unset or off needs no list; otherwise both the list
                        // and the sublist for the paragraph's level must exist in the header.
                        if (para.getListIndex().isSet() && !para.getListIndex().isOff()) {
                            ParaList list = header.getListByIndex(para.getListIndex().getValue());
                            if (list == null)
                                throw new IllegalArgumentException("para uses nonexistent list");
                            if (list.getSublist(para.getListLevel().getValue()) == null)
                                throw new IllegalArgumentException("para uses nonexistent sublist");
                        }
                    }
                    break;

                case 3: // char
                    // A char must have an enclosing frame object on the cursor, meaning it was
                    // reached from inside a para body.
                    if (cursor.topFrameObject() == null)
                        throw new IllegalArgumentException("ElementChar not inside para body");

                    {
                        ElementChar ec = (ElementChar)elem;
                        // Font sizes may be zero but not negative.
                        if (ec.getFontSize().getValue() < 0)
                            throw new IllegalArgumentException("FontSize=" + ec.getFontSize().getValue());
                        if (ec.getFontSizeCs().getValue() < 0)
                            throw new IllegalArgumentException("FontSizeCs=" + ec.getFontSizeCs().getValue());
                    }
                    break;

                case 2: // cell
                    ElementCell cell = (ElementCell)elem;
                    // A width type of 'u' is always rejected; any type other than 'a' must also
                    // have a non-zero width value.
                    if (cell.getProps().getWidth().getType().getValue() == 'u')
                        throw new IllegalArgumentException("TYPE_USE_CELL width cell");
                    if (cell.getProps().getWidth().getType().getValue() != 'a' && cell.getProps().getWidth().getWidth().getValue() == 0)
                        throw new IllegalArgumentException("0 width cell at row " + cursor.topRowIndex() + ", col " + cursor.topColumn());
                    // A mergee must be empty, must not start its own merge, and its parent must be
                    // found in a row above the current one in the table on top of the cursor.
                    if (cell.getVertMergeParent() != null) {
                        // vert merged cells should have no contents and no sub-merges
                        if (cell.getBody().size() > 0)
                            throw new IllegalArgumentException("vert-mergee cell with body");
                        if (cell.getNumVertMerged() != 0)
                            throw new IllegalArgumentException("vert-mergee cell with numMerged > 0");
                        boolean found = false;
                        // cellToInd returns -1 when the parent is not in that row, so only rows
                        // before topRowIndex are searched and a parent in the same row is not
                        // found.
                        for (int ii = 0; ii < cursor.topRowIndex(); ii++) {
                            ElementRow tmpRow = cursor.topTable().getRow(ii);
                            int tmpcellnum = tmpRow.cellToInd(cell.getVertMergeParent());
                            if (tmpcellnum != -1) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            throw new IllegalArgumentException("vert-mergee cell's parent not in table");
                    }
                    else if (cell.isLastVertMerged()) {
                        // Reached only when there is no parent, so any cell marked as the last of
                        // a vertical merge without a parent is rejected.
                        if (cell.getVertMergeParent() == null)
                            throw new IllegalArgumentException("vert-mergee cell with null VertMergeParent");
                    }
                    // Vertical-merge links across pages must be symmetric, like the page links of
                    // a PagedElement.
                    if (cell.getVertMergePrevPage() != null && cell.getVertMergePrevPage().getVertMergeNextPage() != elem)
                        throw new IllegalArgumentException("getVertMergePrevPage() does not point to element");
                    if (cell.getVertMergeNextPage() != null && cell.getVertMergeNextPage().getVertMergePrevPage() != elem)
                        throw new IllegalArgumentException("getVertMergeNextPage() does not point to element");
                    break;

                case 28: // worksheet
                    // Worksheets may sit at cursor depth 1 or 2, never deeper.
                    if (cursor.depth() > 2)
                        throw new IllegalArgumentException("ElementWorksheet inside sub-body");
                    break;

                case 20: // section
                    // The allowed depth is 1 when the top frame's index is -1 and 2 otherwise.
                    if (cursor.depth() > (cursor.top().getIndex() == -1 ? 1 : 2))
                        throw new IllegalArgumentException("ElementSection inside sub-body");
                    break;
            }
        }
    }

    /**
     * Validates a flat element list with a small state machine: after an ElementPara, inPara
     * requires the next checked element to be an ElementChar, which clears it again. isHeader
     * allows the list to be empty.
     */
    private static void append(DocHeader header, ElementList body, boolean isHeader)
    {
        if (!Checks.isEnabled())
            return;

        if (!isHeader && body.size() == 0)
            throw new IllegalArgumentException("empty body");

        // hitFirstNonChar stays false only while the list starts with elements of type 10, which
        // are skipped without any checks.
        boolean inPara = false;
        boolean hitFirstNonChar = false;
        for (ListIterator<Element> iter = body.listIterator(); iter.hasNext(); ) {
            Element se = iter.next();
            // A worksheet ends any open paragraph and is not checked further.
            if (se instanceof ElementWorksheet) {
                inPara = false;
                continue;
            }

            if (!hitFirstNonChar && se.getType() == 10)
                continue;
            hitFirstNonChar = true;

            if (se instanceof ElementChar) {
                ElementChar ec = (ElementChar)se;
                if (ec.getFontSize().getValue() < 0)
                    throw new IllegalArgumentException("FontSize=" + ec.getFontSize().getValue());
                if (ec.getFontSizeCs().getValue() < 0)
                    throw new IllegalArgumentException("FontSizeCs=" + ec.getFontSizeCs().getValue());
            }
            // Breaks of kind 1, 2 or 3, containers, marks, and eolns inside a paragraph are
            // skipped before the inPara test, so they may sit between a para and its char without
            // breaking the pairing.
            if (se.getType() == 1 && (((ElementBreak)se).getBreak() == 1 || ((ElementBreak)se).getBreak() == 3 ||((ElementBreak)se).getBreak() == 2)
                || se instanceof ElementContainer || se instanceof ElementMark || inPara && se instanceof ElementEoln)
            continue;

            // Any other element while a paragraph is open fails; e.g. [Para, Table] throws, while
            // [Para, Eoln, Char] passes.
            if (inPara && !(se instanceof ElementChar))
                throw new IllegalArgumentException("missing a char at element" + iter.nextIndex());

            // Nested tables recurse through validateTable, which in turn calls append on their
            // cell bodies.
            if (se instanceof ElementTable)
                validateTable(header, (ElementTable)se);

            // check all paragraphs are in correct places
            if (se instanceof ElementPara) {
                RectangleInt bnds = ((ElementPara)se).getRect();
                if (bnds.x < -2880 || bnds.y < -2880)
                    throw new IllegalArgumentException("para is off page, x=" + bnds.x + ", y=" + bnds.y);

                // Unlike validateElements, header is used without a null check here; in the shown
                // code append is reached only through validateTable, which already reads the
                // header.
                if (((ElementPara)se).getListIndex().isSet() && !((ElementPara)se).getListIndex().isOff()) {
                    ParaList list = header.getListByIndex(((ElementPara)se).getListIndex().getValue());
                    if (list == null)
                        throw new IllegalArgumentException("para uses nonexistent list at element" + iter.nextIndex());
                    if (list.getSublist(((ElementPara)se).getListLevel().getValue()) == null)
                        throw new IllegalArgumentException("para uses nonexistent sublist at element" + iter.nextIndex());
                }
            }

            // Updated after all checks, so a para sets inPara for the elements that follow it, not
            // for itself.
            switch (se.getType()) {
                case 3: // char
                    inPara = false;
                    break;
                case 6: // paragraph
                    inPara = true;
                    break;
                default:
                    break;
            }
        }
    }

    public static void validateTable(DocHeader header, ElementTable tbl)
    {
        if (!Checks.isEnabled())
            return;

        // Excel templates may contain tables without rows; for them the checks end here.
        if (tbl.getNumRows() == 0) {
            if (header.isExcelTemplate())
                return;
            throw new IllegalArgumentException("empty table");
        }
        // As in validateElements, only the last row is tested for having cells.
        if (tbl.getLastRow().getNumCells() == 0 && !header.isExcelTemplate())
            throw new IllegalArgumentException("empty rows");

        // Same row-major rule for merge parents as in validateElements, with positions added to
        // the messages.
        Map<ElementCell, ElementCell> mapStart = new HashMap<ElementCell, ElementCell>();
        for (int rowNum = 0; rowNum < tbl.getNumRows(); rowNum++) {
            ElementRow row = tbl.getRow(rowNum);
            for (int colNum = 0; colNum < row.getNumCells(); colNum++) {
                ElementCell cell = row.getCell(colNum);

                if (cell.getVertMergeParent() != null && !mapStart.containsKey(cell.getVertMergeParent()))
                    throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + rowNum + "," + colNum);

                if (cell.isFirstVertMerged())
                    mapStart.put(cell, cell);

                if (cell.getVertMergeParent() != null) {
                    if (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged()) {
                        Checks.onFailure();
                        throw new IllegalArgumentException("cell [" + rowNum + "," + colNum + " is a mergee at but it's parent is not marked merge start");
                    }
                }

                // Width rules match the cell case in validateElements, but here Checks.onFailure
                // is called before throwing.
                if (cell.getProps().getWidth().getType().getValue() == 'u') {
                    Checks.onFailure();
                    throw new IllegalArgumentException("TYPE_USE_CELL width cell at " + rowNum + "," + colNum);
                }
                if (cell.getProps().getWidth().getType().getValue() != 'a' && cell.getProps().getWidth().getWidth().getValue() == 0) {
                    Checks.onFailure();
                    throw new IllegalArgumentException("0 width cell at " + rowNum + "," + colNum);
                }
                // Mergee bodies must be empty, so only non-mergee cells have their bodies walked
                // by append below.
                if (cell.getVertMergeParent() != null) {
                    // vert merged cells should have no contents and no sub-merges
                    if (cell.getBody().size() > 0)
                        throw new IllegalArgumentException("vert-mergee cell with body at " + rowNum + "," + colNum);
                    if (cell.getNumVertMerged() != 0) {
                        Checks.onFailure();
                        throw new IllegalArgumentException("vert-mergee cell with numMerged > 0 at " + rowNum + "," + colNum);
                    }
                } else {
                    // Cell bodies of Excel templates are not walked. A cell type other than 0 is
                    // passed as isHeader, which lets that cell's body be empty.
                    if (!header.isExcelTemplate()) {
                        boolean hdr = (cell.getCellType() != 0);
                        append(header, cell.getBody(), hdr);
                    }
                }
            }
        }
    }
}
