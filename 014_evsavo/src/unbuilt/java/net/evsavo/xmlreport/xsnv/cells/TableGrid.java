package net.evsavo.xmlreport.xsnv.cells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.ImportErrorLog;

/**
 * Copies each cell's content out of a table, pairs ForEach and EndForEach tags found outside
 * nested tables, and marks deleted rows and ignored cells.
 */
public class TableGrid
{
    public int pendingRows;
    public CellData[][] cells;
    public List<ImportErrorLog<TagPosition, TagPosition>> forEachPairs;
    private final boolean[] deleteRows;
    /**
     * Maps an original first-merged cell's reference id to its duplicate. The first element naming
     * that parent consumes the entry.
     */
    private Map<Integer, ElementCell> mergedCells = new HashMap<Integer, ElementCell>();
    // The rows in the template may need to be drifted relative to the scope offset and thus
    // the state for the ForEach scope should keep track of the relative drift and the current
    // value
    public int scopeRowOffset = 0;
    public int scopeStartRow = 0;
    public int scopeStartColumn = 0;
    public int scopeEndRow = 0;
    public int scopeEndColumn = 0;

    public TableGrid(ElementTable table)
    {
        // Loop over cell by cell
        final int numRows = table.getRowCount();
        pendingRows = 0;
        cells = new CellData[numRows][];
        forEachPairs = new ArrayList<ImportErrorLog<TagPosition, TagPosition>>();
        deleteRows = new boolean[numRows];
        List<TagPosition> startTagPositions = new ArrayList<TagPosition>();
        for (int rowOn = 0; rowOn < numRows; rowOn++)
        {
            ElementRow row = table.getRow(rowOn);
            final int numCells = row.getCellCount();
            cells[rowOn] = new CellData[numCells];
            deleteRows[rowOn] = false; // unless we are in an IGNORE context
            // Get the cells (maintains column order automatically)
            for (int colOn = 0; colOn < numCells; colOn++)
            {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean ignoredColumn = false;
                // Iterate over all data records and find the FE and EFE tags in the rows
                int tableDepth = 0;
                DocIterator it = new DocIterator(cell.getBody());
                for (; it.hasNext(); )
                {

                    Element oldElem = it.nextElement();
                    boolean firstMerged = false;
                    if (oldElem instanceof ElementCell)
                        firstMerged = ((ElementCell) oldElem).isFirstMerged();

                    // The grid holds duplicates, and the scan below inspects the duplicate.
                    Element elem = oldElem.duplicate(1, 0);
                    // Must be registered before any later element refers to it, so merge parents
                    // point at the duplicate rather than the original.
                    if (firstMerged)
                        mergedCells.put(oldElem.getReferenceId(), (ElementCell) elem);
                    if ((elem instanceof ElementCell) && (((ElementCell) elem).getMergeParent() != null))
                    {
                        int oldParentId = ((ElementCell) elem).getMergeParent().getReferenceId();
                        ElementCell newParent = mergedCells.get(oldParentId);
                        ((ElementCell) elem).setMergeParent(newParent);
                        mergedCells.remove(oldParentId);
                    }

                    // Identify nested tables so that tags within such tables won't confuse the tag usage in this table
                    if (elem.getType() == 15)
                    {
                        tableDepth++;
                    }
                    else if (elem.getType() == 17)
                    {
                        tableDepth--;
                    }
                    else if (tableDepth == 0)
                    {
                        // First, find the FE Start tags (assuming they're in order)
                        if (elem instanceof ForEachTag)
                        {
                            startTagPositions.add(new TagPosition(rowOn, colOn, (ForEachTag) elem));
                        }
                        else if (elem instanceof EndForEachTag)
                        {
                            EndForEachTag endTag = (EndForEachTag) elem;
                            ImportErrorLog<TagPosition, TagPosition> pair = pairTags(startTagPositions, new TagPosition(rowOn, colOn, endTag));
                            if (pair.first == null)
                            {
                                bodyOn.add(elem);
                                continue;
                            }
                            forEachPairs.add(pair);
                            ForEachTag startTag = (ForEachTag) pair.first.tag;
                            boolean differentRows = rowOn != pair.first.row;
                            // Do not mark back to back FE entries as row-deleted!
                            // EG. <#fe1a> and <#fe1z> can not delete their common row, they are independent scopes!
                            deleteRows[rowOn] |= endTag.isDeleteRow() && (differentRows || !startTag.isColumnOrder());
                            // If the start tag is column-dependent and end is delete row, then cell is "ignored", marked.
                            ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                        }
                    }
                    bodyOn.add(elem);
                }
                // Keeps the original cell but the duplicated body.
                cells[rowOn][colOn] = new CellData(cell, bodyOn.getListBody(), rowOn, colOn);
                cells[rowOn][colOn].ignoredColumn = ignoredColumn;
            }
        }
    }

    /**
     * Same scan as the other constructor, but it also records where scopeTag starts and where its
     * pair ends.
     */
    public TableGrid(ElementTable table, ForEachTag scopeTag)
    { // Loop over cell by cell
        final int numRows = table.getRowCount();
        pendingRows = 0;
        new ArrayList<>();
        cells = new CellData[numRows][];
        forEachPairs = new ArrayList<ImportErrorLog<TagPosition, TagPosition>>();
        deleteRows = new boolean[numRows];
        // Row of the latest depth-0 start tag seen before the current element. It stays 0 until
        // the first one.
        int previousFERow = 0;
        List<TagPosition> startTagPositions = new ArrayList<TagPosition>();
        for (int rowOn = 0; rowOn < numRows; rowOn++)
        {
            ElementRow row = table.getRow(rowOn);
            final int numCells = row.getCellCount();
            cells[rowOn] = new CellData[numCells];
            deleteRows[rowOn] = false; // unless we are in an IGNORE context
            // Get the cells (maintains column order automatically)
            for (int colOn = 0; colOn < numCells; colOn++)
            {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean ignoredColumn = false;
                // Iterate over all data records and find the FE and EFE tags in the rows
                int tableDepth = 0;
                DocIterator it = new DocIterator(cell.getBody());
                for (; it.hasNext(); )
                {

                    Element oldElem = it.nextElement();
                    boolean firstMerged = false;
                    if (oldElem instanceof ElementCell)
                        firstMerged = ((ElementCell) oldElem).isFirstMerged();

                    Element elem = oldElem.duplicate(1, 0);

                    // Tested on the original element and before previousFERow is updated below, so
                    // the offset is measured from the previous start tag.
                    if (oldElem instanceof ForEachTag)
                    {
                        if (oldElem.equals(scopeTag))
                        {
                            // Example: previous start on row 2 and scope tag on row 5 gives 3.
                            // Both on row 4 gives 4.
                            scopeRowOffset = (rowOn == previousFERow) ? rowOn : rowOn - previousFERow;
                            scopeStartColumn = colOn;
                            scopeStartRow = rowOn;
                        }
                    }

                    if (firstMerged)
                        mergedCells.put(oldElem.getReferenceId(), (ElementCell) elem);
                    if ((elem instanceof ElementCell) && (((ElementCell) elem).getMergeParent() != null))
                    {
                        int oldParentId = ((ElementCell) elem).getMergeParent().getReferenceId();
                        ElementCell newParent = mergedCells.get(oldParentId);
                        ((ElementCell) elem).setMergeParent(newParent);
                        mergedCells.remove(oldParentId);
                    }

                    // Identify nested tables so that tags within such tables won't confuse the tag usage in this table
                    if (elem.getType() == 15)
                    {
                        tableDepth++;
                    }
                    else if (elem.getType() == 17)
                    {
                        tableDepth--;
                    }
                    else if (tableDepth == 0)
                    {
                        // First, find the FE Start tags (assuming they're in order)
                        if (elem instanceof ForEachTag)
                        {
                            previousFERow = rowOn;
                            startTagPositions.add(new TagPosition(rowOn, colOn, (ForEachTag) elem));
                        }
                        else if (elem instanceof EndForEachTag)
                        {
                            EndForEachTag endTag = (EndForEachTag) elem;
                            ImportErrorLog<TagPosition, TagPosition> pair = pairTags(startTagPositions, new TagPosition(rowOn, colOn, endTag));
                            if (pair.first == null)
                            {
                                bodyOn.add(elem);
                                continue;
                            }
                            forEachPairs.add(pair);
                            ForEachTag startTag = (ForEachTag) pair.first.tag;
                            boolean differentRows = rowOn != pair.first.row;
                            // Do not mark back to back FE entries as row-deleted!
                            // EG. <#fe1a> and <#fe1z> can not delete their common row, they are independent scopes!
                            deleteRows[rowOn] |= endTag.isDeleteRow() && (differentRows || !startTag.isColumnOrder());
                            // If the start tag is column-dependent and end is delete row, then cell is "ignored", marked.
                            ignoredColumn = startTag.isColumnOrder() && endTag.isDeleteRow();
                            // The end position is recorded from the end tag paired with the scope
                            // tag, so it stays 0 if no such pair forms.
                            if (pair.first.tag.equals(scopeTag))
                            {
                                scopeEndColumn = colOn;
                                scopeEndRow = rowOn;
                            }
                        }
                    }

                    bodyOn.add(elem);
                }
                cells[rowOn][colOn] = new CellData(cell, bodyOn.getListBody(), rowOn, colOn);
                cells[rowOn][colOn].ignoredColumn = ignoredColumn;
            }
        }
    }


    public boolean isRowDeleted(int rowIndex)
    {
        return deleteRows[rowIndex];
    }

    public boolean isCellIgnored(int rowIndex, int cellIndex)
    {
        return cells[rowIndex][cellIndex].ignoredColumn;
    }

    public boolean isRowOrCellIgnored(int rowIndex, int cellIndex)
    {
        // True if either the whole row is deleted or this cell alone is ignored.
        return isRowDeleted(rowIndex) || isCellIgnored(rowIndex, cellIndex);
    }



    private ImportErrorLog<TagPosition, TagPosition> pairTags(List<TagPosition> startList, TagPosition end)
    {
        return new ImportErrorLog<TagPosition, TagPosition>(findStartTag(startList, end), end);
    }

    /**
     * Searches newest first. A block start matches if its column is at or left of the end's
     * column, whatever its row. A non-block start matches on equal level. Example: block starts at
     * columns 0 and 3 with an end at column 2 picks column 0.
     */
    private TagPosition findStartTag(List<TagPosition> startList, TagPosition end)
    {
        // find first matching (new style closest start < end, old style, same scope level)
        TagPosition start = null;
        for (int i = startList.size() - 1; i >= 0; i--)
        {
            start = startList.get(i);
            ForEachTag startTag = (ForEachTag) start.tag;
            // NOTE: column number, not tag order (legacy) is used to determine if a block level construct matches
            if (startTag.isBlock() && (end.column >= start.column))
                break; // column order rule matches
            if (!startTag.isBlock() && (startTag.getLevel() == end.tag.getLevel()))
                break; // Item order
            // Cleared so that a loop ending without a match returns null.
            start = null;
        }
        // Delete the matching entry, if found.
        if (start != null)
            startList.remove(start);
        return start;
    }
}
