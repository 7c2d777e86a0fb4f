/*
 * Runs consistency checks over a document's element lists and tables, and reports the first
 * problem it finds by throwing IllegalArgumentException. Each entry point returns at once unless
 * DebugTrap.enabled is set. validate sends the main body and each header/footer slot through
 * validateElements. That method scans elements in order, tracking whether a non-leading element
 * has been seen and whether an ElementChar is owed, and passes each table to validateTable.
 * validateTable checks rows and cells and calls validateElements on each cell body, so nested
 * tables are checked recursively.
 */
package net.evsavo.document;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.env.DebugTrap;

/**
 * Helps validate a document. used for debugging only.
 */
public class Validator
{
    public static void validate(DocumentBody body)
    {
        if (!DebugTrap.enabled)
            return;

        // validates the main elements and the elements of the cells in the tables (recursively including embedded tables).
        validateElements(body.getHeader(), body.getBody(), true);

        // validate the elements of headers and footers.
        for (int hfi=0; hfi < 8; hfi ++)
        {
            // Slots 0 through 7 are visited, and only a slot whose list has elements is checked.
            HeaderList headerList = body.getHeader().getSection().getHeader(hfi);
            if (headerList.hasElements())
                validateElements(body.getHeader(), headerList.getBody(), false);
        }
    }

    /**
     * Validates a list of elements, including the tables in it.
     *
     * @param doc The document model.
     * @param elements The elements to validate.
     * @param versionMerged Not used.
     */
    public static void validateElements(DocumentModel doc, LinkedList elements, boolean versionMerged)
    {
        if (!DebugTrap.enabled)
            return;

        boolean anyElements = false;        // true once we hit an element that is not a leading type 10 element.
        boolean hitFootnote = false;        // set on a worksheet or a type 15 element.
        boolean needChar = false;           // true if the next element must be an ElementChar.
        ListIterator iter = elements.listIterator();
        while (iter.hasNext())
        {
            Element el = (Element) iter.next();
            // A Worksheet clears any pending ElementChar requirement and skips every other check.
            if (el instanceof Worksheet)
            {
                hitFootnote = true;
                needChar = false;
                continue;
            }

            // Type 10 elements are skipped only while nothing else has been seen. After the first
            // other element, later type 10 elements go through the normal checks.
            if ((!anyElements) && (el.getTypeCode() == 10))
                continue;                   // leading type 10 elements are ignored.
            anyElements = true;

            if (el instanceof ElementChar)
            {
                ElementChar ec = (ElementChar) el;
                // All three font sizes, indexes 0 to 2, must be at least 1.
                for (int ifs = 0; ifs < 3; ifs++)
                    if (ec.getFontSize(ifs).getValue() < 1)
                        throw new IllegalArgumentException("FontSize[" + ifs + "]=" + ec.getFontSize(ifs).getValue());
            }


            // These elements leave needChar unchanged. So a type 6 element, then a mark, then an
            // ElementChar passes, and the check falls on the ElementChar.
            if (((el.getTypeCode() == 1) && ((((ElementBreak) el).getBreak() == 1) ||
                    (((ElementBreak) el).getBreak() == 3) ||
                    (((ElementBreak) el).getBreak() == 2))) ||
                    (el instanceof ElementBodyHolder) ||
                    (el instanceof ElementMark))
            {
                continue;                   // these elements get no further checks.
            }
            if (needChar && !(el instanceof ElementChar))
            {
                // the previous element required an ElementChar to follow it.
                DebugTrap.check();
                throw new IllegalArgumentException("missing a char at element" + iter.nextIndex());
            }

            if (el instanceof ElementTable)
            {
                ElementTable table = (ElementTable) el;
                validateTable(doc, table);
            }

            if (el instanceof ElementPara)
            {
                ElementPara pg = (ElementPara) el;
                // The position check applies only once the paragraph has been laid out on at least
                // one page. It fails if either coordinate of the last rectangle is below -1440.
                if (pg.getNumPages() > 0)
                {
                    Rectangle rect = ((ElementPara) el).getLastRect();
                    if (rect.x < -1440 || rect.y < -1440)
                        throw new IllegalArgumentException("para is off page, x=" + rect.x +
                            ", y=" + rect.y);
                }

                // A set list index must name an existing list, and the paragraph's list level must
                // name an existing sublist of it.
                if (pg.getListIndex().isSet())
                {
                    int index = pg.getListIndex().getValue();
                    ListDefinition list = doc.getListByIndex(index);
                    if (list == null)
                        throw new IllegalArgumentException("para uses nonexistent list at element" + iter.nextIndex());
                    int listLevel = pg.getListLevel().getValue();
                    if (list.getSublist(listLevel) == null)
                        throw new IllegalArgumentException("para uses nonexistent sublist at element" + iter.nextIndex());
                }
            }

            // Only type 3 and type 6 change needChar: 3 clears it and 6 sets it, so the next
            // checked element must be an ElementChar.
            switch (el.getTypeCode())
            {
                case 3:
                    needChar = false;
                    break;

                case 6:
                    // a type 6 element must be followed by an ElementChar.
                    needChar = true;
                    break;

                case 15:
                    hitFootnote = true;
                    break;

            default:
                break;
            }
        }
    }

    public static void validateTable(DocumentModel doc, ElementTable table)
    {
        if (!DebugTrap.enabled)
            return;

        if (table.getNumRows() == 0)
        {
            // An empty table is accepted only in an alt template.
            if (doc.isAltTemplate())
                return;
            DebugTrap.check();
            throw new IllegalArgumentException("empty table");
        }
        // Only the last row is tested for having no cells.
        if ((table.getLastRow().getNumCells() == 0) && !doc.isAltTemplate())
            throw new IllegalArgumentException("empty rows");

        // used for checking vert-links.
        Map<ElementCell,ElementCell> cellLUT = new HashMap<ElementCell,ElementCell>();
        // Rows are scanned top to bottom and cells left to right. So a mergee's parent must appear
        // earlier in the scan. For example, a parent at row 0, cell 2 is in cellLUT before row 1,
        // cell 2 is checked.
        for (int ir=0; ir < table.getNumRows(); ir ++)
        {
            ElementRow row = table.getRow(ir);
            for (int ic=0; ic < row.getNumCells(); ic ++)
            {
                ElementCell cell = row.getCell(ic);

                // The lookup runs before the current cell is added, so a cell naming itself as its
                // parent fails here.
                if ((cell.getVertMergeParent() != null) && !cellLUT.containsKey(cell.getVertMergeParent()))
                    throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + ir + "," + ic);
                if (cell.isFirstVertMerged())
                    cellLUT.put(cell, cell);
                if ((cell.getVertMergeParent() != null) &&
                        ((!cell.getVertMergeParent().isVertMerged()) || (!cell.getVertMergeParent().isFirstVertMerged())))
                {
                    DebugTrap.check();
                    throw new IllegalArgumentException("cell [" + ir + "," + ic + " is a mergee at but it's parent is not marked merge start");
                }
                
                // A width-units value of 0 is always rejected. Any value other than 1 also needs a
                // nonzero width.
                if (cell.getProps().getWidthUnits() == 0)
                {
                    DebugTrap.check();
                    throw new IllegalArgumentException("WIDTH_UNITS_USE_CELL width cell at " + ir + "," + ic);
                }

                if ((cell.getProps().getWidthUnits() != 1) && (cell.getProps().getWidth() == 0))
                {
                    DebugTrap.check();
                    throw new IllegalArgumentException("0 width cell at " + ir + "," + ic);
                }

                // A mergee must have an empty body and a merge count of 0. Only non-mergee cells
                // have their bodies validated, and none are validated in an alt template.
                if (cell.getVertMergeParent() != null)
                {
                    if (cell.getBody().size() > 0)
                    {
                        DebugTrap.check();
                        throw new IllegalArgumentException("vert-mergee cell with body at " + ir + "," + ic);
                    }

                    if (cell.getNumVertMerged() != 0)
                    {
                        DebugTrap.check();
                        throw new IllegalArgumentException("vert-mergee cell with numMerged > 0 at " + ir + "," + ic);
                    }
                }
                else if (!doc.isAltTemplate())
                    validateElements(doc, cell.getBody(), cell.getCellType() != 0);
            }
        }
    }
}
