/*
 * Runs consistency checks over a document's element tree, doing nothing when Checks reports checks
 * disabled and throwing IllegalArgumentException at the first broken rule. validate walks the
 * whole document with a BodyIterator through validateWalk, passing the header so that the list,
 * width and empty-table rules apply, then scans the top-level body to check that each linked page
 * sits next to its partner. validateBody runs the same walk with no header, so the
 * header-dependent rules are skipped. validateTable checks merge links row by row and hands each
 * non-mergee cell body to append, which calls validateTable again for nested tables.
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
import net.evsavo.document.element.ElementPage;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;

/** Consistency checks on the document structure. They only run when checks are enabled
 * and throw an IllegalArgumentException on the first problem found.
 *
 */
public class DocumentValidator
    {
    /** Validate the document structure.
     *
     * @param document the document you want to validate.
     */
    public static void validate(Document document)
        {
        // Every public entry point begins with this test, so with checks disabled none of the
        // walks run and nothing is thrown.
        if (!Checks.isEnabled())
            return;

        BodyIterator itr = new BodyIterator(document);
        // The header is passed on so the walk can apply the rules that depend on it; validateBody
        // runs the same walk with null instead.
        validateWalk(itr, document.getHeader());

        // validate page links
        for (ListIterator liter = document.getBody().listIterator(); liter.hasNext(); )
            {
            // Only top-level body entries are scanned here; pages inside nested bodies get only
            // the mutual-link test in validateWalk.
            Element element = (Element) liter.next();
            if (!(element instanceof ElementPage))
                continue;
            ElementPage page = (ElementPage) element;
            if (page.getPreviousPage() != null)
                {
                // skip back over breaks and footnote blocks
                int ind = liter.previousIndex() - 1;
                // After next() returned the page, previousIndex() is the page's own index, so ind
                // starts just before it. Breaks and footnote blocks are skipped walking back, but
                // the loop stops at index 0 without testing it. Example: body [A, break, P] with P
                // at 2 starts at 1, skips the break, stops at 0 and compares A's reference id with
                // the previous page's.
                for (; ind > 0; ind--)
                    {
                    Element thisEle = (Element) document.getBody().get(ind);
                    if ((thisEle instanceof ElementBreak) || (thisEle instanceof ElementFootnoteBlock))
                        continue;
                    break;
                    }
                // A page at index 0 makes ind -1, so a previous-page link on the first body entry
                // is always rejected.
                if ((ind < 0) || (((Element) document.getBody().get(ind)).getReferenceId() != page.getPreviousPage().getReferenceId()))
                    {
                    throw new IllegalArgumentException("getPreviousPage() element is not at body[-2]");
                    }
                }
            if (page.getNextPage() != null)
                {
                // skip forward over breaks and footnote blocks
                int ind = liter.nextIndex();
                // nextIndex() is the index just after the page; breaks and footnote blocks are
                // skipped going forward, and running off the end of the body counts as no partner.
                for (; ind < document.getBody().size(); ind++)
                    {
                    Element thisEle = (Element) document.getBody().get(ind);
                    if ((thisEle instanceof ElementBreak) || (thisEle instanceof ElementFootnoteBlock))
                        continue;
                    break;
                    }
                // Example: body [P, break] leaves ind equal to the body size, so a page with a
                // next-page link and nothing but breaks after it is rejected.
                if ((ind >= document.getBody().size()) || (((Element) document.getBody().get(ind)).getReferenceId() != page.getNextPage().getReferenceId()))
                    {
                    throw new IllegalArgumentException("getNextPage() element is not at body[+2]");
                    }
                }
            }
        }

    /**
     * Checks a body on its own; with a null header the walk skips the zero-width cell, para list
     * and empty-table rules, which are all guarded on a non-null header.
     */
    public static void validateBody(Body body)
        {
        if (!Checks.isEnabled())
            return;

        BodyIterator itr = new BodyIterator(body);
        validateWalk(itr, null);
        }

    /**
     *
     * @param itr the BodyIterator to use to walk the document
     * @param header the doc header if there is one (may be null)
     */
    private static void validateWalk(BodyIterator itr, DocHeader header)
        {
        // The char, cell and depth rules read the iterator's position as well as the element
        // (getPara, getRowIndex, getDepth, getCurrentLevel), so they depend on where the
        // BodyIterator is when the element is returned.
        while (itr.hasNext())
            {
            Element ele = (Element) itr.next();
            if (ele instanceof ElementPage)
                {
                // linked pages must point back to each other
                ElementPage page = (ElementPage) ele;
                // Each link must be returned by the partner page: if A's previous page is B, then
                // B must be an ElementPage whose next page is A itself, compared by identity.
                if (page.getPreviousPage() != null)
                    if (!(page.getPreviousPage() instanceof ElementPage) || (((ElementPage)page.getPreviousPage()).getNextPage() != ele))
                        throw new IllegalArgumentException("getPreviousPage().getNextPage() does not point to element");
                if (page.getNextPage() != null)
                    if (!(page.getNextPage() instanceof ElementPage) || (((ElementPage)page.getNextPage()).getPreviousPage() != ele))
                        throw new IllegalArgumentException("getNextPage().getPreviousPage() does not point to element");
                }
            switch (ele.getType())
                {
                case Element.TYPE_BREAK:
                    // we can't have two page breaks in a row
                    Element next = itr.peekNext();
                    if (!(next instanceof ElementBreak))
                        break;
                    int thisBreak = ((ElementBreak)ele).getBreak();
                    int nextBreak = ((ElementBreak)next).getBreak();
                    // The pair is rejected when both values are 1 or 2 and at least one of them is
                    // 2. Example: 1 then 2 throws, 2 then 2 throws, 1 then 1 passes, and 2 then 3
                    // passes.
                    if (((thisBreak == 2) || (nextBreak == 2)) &&
                            ((thisBreak == 1) || (thisBreak == 2)) &&
                            ((nextBreak == 1) || (nextBreak == 2)))
                        throw new IllegalArgumentException("two page breaks in a row");

                    break;
                case Element.TYPE_CHAR:
                    ElementChar chara = (ElementChar) ele;
                    // A char is accepted only while the iterator reports an enclosing paragraph;
                    // font sizes of zero pass and only negative values fail.
                    if (itr.getPara() == null)
                        throw new IllegalArgumentException("ElementChar not inside para body");
                    if (chara.getFontSize().getValue() < 0)
                        throw new IllegalArgumentException("FontSize=" + chara.getFontSize().getValue());
                    if (chara.getFontSizeCs().getValue() < 0)
                        throw new IllegalArgumentException("FontSizeCs=" + chara.getFontSizeCs().getValue());
                    break;
                case Element.TYPE_CELL:
                    ElementCell curCell = (ElementCell) ele;
                    // Width type 'u' is rejected outright, while a zero width is rejected only
                    // with a header whose template format is not 3 and a width type other than
                    // 'a'.
                    if (curCell.getProps().getWidth().getType().getValue() == 'u')
                        throw new IllegalArgumentException("TYPE_USE_CELL width cell");
                    if ((header != null) && (header.getTemplateFormat() != 3) &&
                            curCell.getProps().getWidth().getType().getValue() != 'a' && (curCell.getProps().getWidth().getWidth().getValue() == 0))
                        throw new IllegalArgumentException("0 width cell at row " + itr.getRowIndex() + ", col " + itr.getColumnIndex());
                    // vert-mergee cells must be empty
                    if (curCell.getVertMergeParent() != null)
                        {
                        // A mergee must have an empty body and merge no cells itself, and its
                        // parent has to appear in some row before the iterator's current row.
                        if (curCell.getBody().size() > 0)
                            throw new IllegalArgumentException("vert-mergee cell with body");
                        // a mergee cannot itself merge other cells.
                        if (curCell.getNumVertMerged() != 0)
                            throw new IllegalArgumentException("vert-mergee cell with numMerged > 0");
                        // we are going to have to loop through all prior rows to see if the parent is in the table.
                        boolean foundit = false;
                        // Only rows 0 to getRowIndex()-1 are searched, so a parent in the same row
                        // as its mergee is not found; any cellToInd result other than -1 counts as
                        // found.
                        for (int row = 0; row < itr.getRowIndex(); row++)
                            if (itr.getTable().getRow(row).cellToInd(curCell.getVertMergeParent()) != -1)
                                {
                                foundit = true;
                                break;
                                }
                        if (!foundit)
                            throw new IllegalArgumentException("vert-mergee cell's parent not in table");
                        }
                    // the last merged cell must have a parent.
                    if (curCell.isLastVertMerged() && (curCell.getVertMergeParent() == null))
                        throw new IllegalArgumentException("vert-mergee cell with null VertMergeParent");

                    // Cross-page merge links must be mutual, each partner pointing back to this
                    // very cell.
                    if ((curCell.getVertMergePrevPage() != null) && (curCell.getVertMergePrevPage().getVertMergeNextPage() != ele))
                        throw new IllegalArgumentException("getVertMergePrevPage() does not point to element");
                    if ((curCell.getVertMergeNextPage() != null) && (curCell.getVertMergeNextPage().getVertMergePrevPage() != ele))
                        throw new IllegalArgumentException("getVertMergeNextPage() does not point to element");
                    break;
                case Element.TYPE_PARA:
                    ElementPara para = (ElementPara) ele;
                    // The body passes when empty, when its first element is a char, or when it has
                    // at least two elements and either starts with an eoln or has a char second.
                    // Example: [mark, char] passes, [mark] alone fails, [eoln, mark] passes.
                    if ((para.getElementBody().size() != 0) && !(para.getElementBody().peekFirst() instanceof ElementChar) &&
                            ((para.getElementBody().size() == 1) || !((para.getElementBody().peekFirst() instanceof ElementEoln) || (para.getElementBody().get(1) instanceof ElementChar))) )
                        {
                        throw new IllegalArgumentException("ElementPara body does not start with an ElementChar");
                        }
                    // Only direct children of the paragraph body are tested for a nested
                    // paragraph.
                    for (Element paraele : (Iterable<Element>) para.getElementBody())
                        if (paraele instanceof ElementPara)
                            throw new IllegalArgumentException("ElementPara body has an ElementPara in it.");

                    RectangleInt rect = ((ElementPara) ele).getRect();
                    // Coordinates down to -2880 are accepted; anything further left or further up
                    // fails.
                    if ((rect.x < -2880) || (rect.y < -2880))
                        throw new IllegalArgumentException("para is off page, x=" + rect.x + ", y=" + rect.y);

                    // lists can only be checked when there is a header.
                    if ((header != null) && para.getListIndex().isSet() && !para.getListIndex().isOff())
                        {
                        // The list index picks the list and the list level picks the sublist; both
                        // must exist in the header.
                        ParaList dlist = header.getListByIndex(para.getListIndex().getValue());
                        if (dlist == null)
                            throw new IllegalArgumentException("para uses nonexistent list");
                        if (dlist.getSublist(para.getListLevel().getValue()) == null)
                            throw new IllegalArgumentException("para uses nonexistent sublist");
                        }
                    break;
                case Element.TYPE_TABLE:
                    ElementTable tablo = (ElementTable) ele;
                    // Empty tables and a last row without cells are allowed when there is no
                    // header or when the header is an Excel template.
                    if ((tablo.getNumRows() == 0) && (header != null) && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty table");
                    if ((tablo.getNumRows() != 0) && (tablo.getLastRow().getNumCells() == 0) && (header != null) && !header.isExcelTemplate())
                        throw new IllegalArgumentException("empty rows");
                    // Cells are scanned row by row, left to right, and a cell is recorded once it
                    // is marked first-vert-merged, so a mergee's parent must come earlier in that
                    // order. Example: a parent at (0,1) with its mergee at (1,1) passes; a mergee
                    // at (0,0) whose parent is at (0,1) fails.
                    Map<ElementCell, ElementCell> foundParents = new HashMap();
                    for (int iis = 0; iis < tablo.getNumRows(); iis++)
                        {
                        ElementRow row = tablo.getRow(iis);
                        for (int jjs = 0; jjs < row.getNumCells(); jjs++)
                            {
                            ElementCell cell = row.getCell(jjs);
                            if ((cell.getVertMergeParent() != null) && !foundParents.containsKey(cell.getVertMergeParent()))
                                throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + iis + "," + jjs);
                            if (cell.isFirstVertMerged())
                                foundParents.put(cell, cell);
                            // Besides having been recorded, the parent must also report
                            // isVertMerged.
                            if ((cell.getVertMergeParent() != null) && (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged()))
                                {
                                Checks.trap();
                                throw new IllegalArgumentException("cell [" + iis + "," + jjs + " is a mergee at but it's parent is not marked merge start");
                                }
                            }
                        }
                    break;
                // The depth limit is 1 when the current level's index is -1 and 2 otherwise.
                case 20:
                    // this element may only sit at the top levels of the document.
                    if (itr.getDepth() > ((itr.getCurrentLevel().getIndex() == -1) ? 1 : 2))
                        throw new IllegalArgumentException("ElementSection inside sub-body");
                    break;
                case Element.TYPE_WORKSHEET:
                    // ensure a worksheet is at root or root.next
                    if (itr.getDepth() > 2)
                        throw new IllegalArgumentException("ElementWorksheet inside sub-body");
                    break;
                case Element.TYPE_TEXTBOX:
                    ElementTextbox curTextbox = (ElementTextbox) ele;
                    int n = 0;
                    // Each direction is followed for at most 21 links: n is tested before it is
                    // incremented, so the 22nd step throws. This bound turns a loop of links into
                    // an exception instead of an endless walk, and a plain chain longer than 21
                    // links is rejected the same way.
                    while (curTextbox.getLinkPrevTextbox() != null)
                        {
                        curTextbox = curTextbox.getLinkPrevTextbox();
                        if (n++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkPrevTextbox circular links");
                        }
                    n = 0;
                    curTextbox = (ElementTextbox) ele;
                    while (curTextbox.getLinkNextTextbox() != null)
                        {
                        curTextbox = curTextbox.getLinkNextTextbox();
                        if (n++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkNextTextbox circular links");
                        }
                    break;
                }
            }
        }

    /**  Validates the contents of a table cell body.
     *
     * @param header the doc header used for list lookups.
     * @param toAdd the Body of the cell to check
     * @param needs_char If false an empty body is an error.
     */
    private static void append(DocHeader header, Body toAdd, boolean needs_char)
        {
        if (!Checks.isEnabled())
            return;
        // validateTable passes needs_char as cell.getCellType() != 0, so only cells of type 0 must
        // have a non-empty body.
        if (!needs_char && (toAdd.size() == 0))
            throw new IllegalArgumentException("empty body");
        // last_char is true right after a paragraph and means the next counted element must be a
        // char; a char sets it back to false.
        boolean last_char = false;
        boolean first = true;

        ListIterator liter = toAdd.listIterator();
        while (liter.hasNext())
            {
            Element element = (Element) liter.next();
            // A worksheet resets last_char but does not clear first, so type-10 elements that
            // follow a leading worksheet are still skipped.
            if (element instanceof ElementWorksheet)
                {
                last_char = false;
                continue;
                }
            // leading elements of type 10 are skipped.
            if (first && (element.getType() == 10))
                continue;
            first = false;
            if ((element instanceof ElementChar))
                {
                ElementChar chara = (ElementChar) element;
                if (chara.getFontSize().getValue() < 0)
                    throw new IllegalArgumentException("FontSize=" + chara.getFontSize().getValue());
                if (chara.getFontSizeCs().getValue() < 0)
                    throw new IllegalArgumentException("FontSizeCs=" + chara.getFontSizeCs().getValue());
                }
            // these do not change last_char.
            if (((element.getType() == Element.TYPE_BREAK) && (((ElementBreak)element).getBreak() == 1 || ((ElementBreak) element).getBreak() == 3 || ((ElementBreak) element).getBreak() == 2)) ||
                    (element instanceof ElementContainer) || (element instanceof ElementMark) ||
                    (last_char && (element instanceof ElementEoln)))
                continue;
            // The skip test runs first, so marks, containers, breaks of value 1, 2 or 3 and an
            // eoln may sit between a paragraph and its char. Example: [para, mark, char] passes,
            // [para, table] throws. The index in the message is nextIndex(), one past the
            // element's zero-based position.
            if (last_char && !(element instanceof ElementChar))
                throw new IllegalArgumentException("missing a char at element" + liter.nextIndex());
            if (element instanceof ElementTable)
                {
                // Nested tables are checked recursively, and their cell bodies come back through
                // append.
                validateTable(header, (ElementTable)element);
                }
            if (element instanceof ElementPara)
                {
                RectangleInt rect = ((ElementPara) element).getRect();
                if ((rect.x < -2880) || (rect.y < -2880))
                    throw new IllegalArgumentException("para is off page, x=" + rect.x + ", y=" + rect.y);

                if (((ElementPara) element).getListIndex().isSet() && !((ElementPara) element).getListIndex().isOff())
                    {
                    // header is dereferenced here without a null test, so append needs a non-null
                    // header whenever a body holds a paragraph with a list set.
                    ParaList dlist = header.getListByIndex(((ElementPara) element).getListIndex().getValue());
                    if (dlist == null)
                        throw new IllegalArgumentException("para uses nonexistent list at element" + liter.nextIndex());
                    if (dlist.getSublist(((ElementPara) element).getListLevel().getValue()) == null)
                        throw new IllegalArgumentException("para uses nonexistent sublist at element" + liter.nextIndex());
                    }
                }
            // Other counted elements only get here with last_char already false and leave it
            // false.
            switch (element.getType())
                {
                case Element.TYPE_CHAR:
                    last_char = false;
                    break;
                case Element.TYPE_PARA:
                    last_char = true;
                    break;
                }
            }
        }

    // validates a table and the bodies of its cells.
    public static void validateTable(DocHeader header, ElementTable tablo)
        {
        if (!Checks.isEnabled())
            return;

        // header must not be null: isExcelTemplate is called on it for an empty table, an empty
        // last row and every cell that is not a mergee.
        if (tablo.getNumRows() == 0)
            if (header.isExcelTemplate())
                return;
            else
                throw new IllegalArgumentException("empty table");
        if ((tablo.getLastRow().getNumCells() == 0) && !header.isExcelTemplate())
            throw new IllegalArgumentException("empty rows");
        // Same row-major parent tracking as the table case of validateWalk, with the width and
        // mergee rules checked here as well since no walk is used.
        Map<ElementCell, ElementCell> foundParents = new HashMap();
        for (int iis = 0; iis < tablo.getNumRows(); iis++)
            {
            ElementRow row = tablo.getRow(iis);
            for (int jjs = 0; jjs < row.getNumCells(); jjs++)
                {
                ElementCell cell = row.getCell(jjs);
                if ((cell.getVertMergeParent() != null) && !foundParents.containsKey(cell.getVertMergeParent()))
                    throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + iis + "," + jjs);
                if (cell.isFirstVertMerged())
                    foundParents.put(cell, cell);
                if ((cell.getVertMergeParent() != null) && (!cell.getVertMergeParent().isVertMerged() || !cell.getVertMergeParent().isFirstVertMerged()))
                    {
                    Checks.trap();
                    throw new IllegalArgumentException("cell [" + iis + "," + jjs + " is a mergee at but it's parent is not marked merge start");
                    }
                if (cell.getProps().getWidth().getType().getValue() == 'u')
                    {
                    Checks.trap();
                    throw new IllegalArgumentException("TYPE_USE_CELL width cell at " + iis + "," + jjs);
                    }
                // vert-mergee cells must be empty
                if (cell.getVertMergeParent() != null)
                    {
                    // A mergee's body only has to be empty; its contents are never passed to
                    // append, which below runs only for cells without a merge parent and never
                    // with an Excel template.
                    if (cell.getBody().size() > 0)
                        throw new IllegalArgumentException("vert-mergee cell with body at " + iis + "," + jjs);
                    // a mergee cannot itself merge other cells.
                    if (cell.getNumVertMerged() != 0)
                        {
                        Checks.trap();
                        throw new IllegalArgumentException("vert-mergee cell with numMerged > 0 at " + iis + "," + jjs);
                        }
                    }
                else if (!header.isExcelTemplate())
                    append(header, cell.getBody(), cell.getCellType() != 0);
                }
            }
        }
    }
