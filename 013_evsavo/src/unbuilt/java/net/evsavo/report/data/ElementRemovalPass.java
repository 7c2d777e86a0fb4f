/*
 * Collects elements marked for deletion, keyed by reference id, and deletes them later in one
 * call. removeMarkedElements walks a snapshot of the marked set and sends each element to a
 * type-specific remover. That remover checks whether the element still qualifies and, if so,
 * detaches it from its parent and unregisters it. Removing a row's last cell can mark the row
 * itself, so the walk repeats until a pass adds no new ids. Elements that do not qualify stay
 * registered.
 */
package net.evsavo.report.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ReportLogger;

/**
 * Marks elements for removal and removes them in a later pass.
 */
public class ElementRemovalPass {
    private final static ReportLogger log = ReportLogger.forClass(ElementRemovalPass.class);

    /**
     * Marked elements by reference id; registering a second element with the same id replaces the
     * first.
     */
    private final Map<Integer, Element> elements;

    public ElementRemovalPass() {
        this.elements = new HashMap<Integer, Element>();
    }

    public void register(Element elem) {
        this.elements.put(elem.getReferenceId(), elem);
    }

    public void unregister(Element elem) {
        this.elements.remove(elem.getReferenceId());
    }

    /**
     * Executes a multi-stage removal pass to account for previously
     * marked elements (pending removal in case their parent already
     * qualifies for removal)
     */
    public void removeMarkedElements() {
        boolean hasNewMarks;
        do {
            // Ids present before the pass; any id found afterwards that is not in here was marked
            // during the pass and forces another round.
            Set<Integer> idsAtPassStart = new HashSet<Integer>(elements.keySet());
            // The walk runs over a copy because the removers take entries out of, and may add
            // entries to, the map while it runs.
            List<Element> tempList = new ArrayList<Element>(elements.values());
            for (Element elem : tempList) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Considering %s", elem));
                }
                // An element unregistered earlier in this same pass, for example by its own
                // remover or a parent's, is skipped.
                if ( !isMarked(elem)) continue;
                // Element types not listed here are left registered and untouched.
                switch (elem.getType()) {
                    case 6:
                        removePara((ElementPara) elem);
                        break;
                    case 2:
                        removeCell((ElementCell) elem);
                        break;
                    case 16:
                        removeRow((ElementRow) elem);
                        break;
                    case 15:
                        removeTable((ElementTable) elem);
                        break;
                    case 31:
                        removeContentControl( ( ElementContentControl ) elem);
                        break;
                }
            }
            // Example: removing the last cell of an unmarked row registers that row, so the next
            // pass sees a new id and deletes the row as a forced delete.
            hasNewMarks = false;
            for (Integer id : elements.keySet()) {
                if (!idsAtPassStart.contains(id)) {
                    hasNewMarks = true;
                    break;
                }
            }
        } while (hasNewMarks);
    }

    public boolean isMarked(Element e) {
        return elements.containsKey(e.getReferenceId());
    }

    private void removeContentControl(ElementContentControl elem) {
        // Only an empty content control is removed, from the body of its parent.
        if (!elem.getBody( ).isEmpty( )) return;
        removeFromBody( ( (IElementBody) elem.getParent( ) ).getBody( ), elem);
    }

    private void removePara( ElementPara elem) {
        if (!elem.isRemovable( )) return;

        Element parent = elem.getParent( );
        // Inside a cell the paragraph goes only if the cell body holds more than one element, so a
        // cell keeps its last element. Under a type 0 parent it goes unless the next sibling is of
        // type 20, and other parent types leave it in place.
        switch (parent.getType( )) {
            case 2:
                ElementCell cell = (ElementCell)parent;
                if (cell.getBody( ).size( ) > 1) {
                    removeFromBody( cell.getBody( ), elem);
                }
                break;
            case 0:
                if ((elem.getNext() == null) ||
                        (elem.getNext().getType() != 20)) {
                    removeFromBody( ( (IElementBody) parent ).getBody( ), elem);
                }
                break;
        }
    }

    private void removeTable( ElementTable elem) {
        // The table goes only when every row it still holds is registered; a table left with no
        // rows, for example after all its rows were deleted earlier, also qualifies.
        boolean allRowsPendingRemoval = true;
        for (int i = 0; i < elem.getRowCount( ); i++) {
            ElementRow row = elem.getRow(i);
            if ( !elements.containsKey(row.getReferenceId())) {
                allRowsPendingRemoval = false;
                break;
            }
        }
        if (allRowsPendingRemoval) {
            // Eliminate the entire table
            if (elem.getParent() instanceof IElementBody) {
                removeFromBody( ( (IElementBody) elem.getParent() ).getBody( ), elem);
            } else if (elem.getParent() instanceof ElementCell) {
                ElementCell parentCell = (ElementCell)elem.getParent();
                removeFromBody( parentCell.getBody( ), elem);
            }
        }
    }

    private void removeRow( ElementRow elem) {
        // A for-each row is never removed here; any other row goes when force-deleted, empty, or
        // in a table that expands columns without block expansion.
        boolean isForeachRow = elem.isForeachRow();
        boolean isForceDelete = elem.isForceDelete();
        boolean isColumnExpandWithoutBlockExpand = elem.getTable().isColumnExpand() && !elem.getTable().isBlockExpand();
        if (!isForeachRow) {
            if (isForceDelete || elem.isEmpty(true) || isColumnExpandWithoutBlockExpand) {
                removeRowFromTable(elem);
            }
        }
    }

    private void removeCell( ElementCell elem) {
        // Cells of for-each rows are kept; others go when empty, pending deletion, or in a
        // column-expanding table.
        if (!elem.getRow().isForeachRow()) {
            if (elem.isEmpty(true) || elem.getRow().getTable().isColumnExpand() || elem.isDeletePending()) {
                removeCellFromRow(elem);
            }
        }
    }

    private void removeFromBody( ListBody parentBody, Element elem) {
        // The id is unregistered even when the body did not contain the element, so it is not
        // tried again; only an actual removal is logged.
        if ( parentBody.remove( elem ) )
            if ( log.isDebugEnabled( ) )
                log.debug( String.format( "Removed %s", elem ) );
        elements.remove(elem.getReferenceId());
    }

    private void removeRowFromTable( ElementRow elem) {
        ElementTable table = elem.getTable();
        int rowIndex = elem.getRowIndex();
        // The stored row index can be stale after earlier deletions in the same table, so it is
        // trusted only if the row at that position has the same reference id; otherwise the rows
        // are searched.
        if ((rowIndex < 0) || (rowIndex >= table.getRowCount()) ||
                (table.getRow(rowIndex).getReferenceId() != elem.getReferenceId())) {
            // At least one row has been deleted, check all rows for a match
            rowIndex = -1;
            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                if (table.getRow(rowOn).getReferenceId() == elem.getReferenceId()) {
                    rowIndex = rowOn;
                    break;
                }
            }
            if (rowIndex < 0) {
                // Row was force-deleted, short circuit and track actual deletion
                elements.remove(elem.getReferenceId());
                return;
            }
        }
        // Each merged cell of the row being deleted hands its merge role up. The merge parent
        // loses one from its count, and the cell in the same column of the row above loses anchor
        // status, takes over target status, or is pointed at the same parent.
        for (int i = 0; i < elem.getCellCount(); i++) {
            ElementCell cell = elem.getCell(i);
            // Only merged cells need merge bookkeeping.
            if (!cell.isMerged()) {
                continue;
            }
            ElementCell parent = cell.getMergeParent();
            parent.setMergeCount(parent.getMergeCount() - 1);
            // Adjust merge direction for cell above the one getting removed
            if (rowIndex > 0) {
                ElementRow prevRow = table.getRow(rowIndex - 1);
                if (cell.isMergeAnchor()) {
                    // Reset any merge anchor status
                    prevRow.getCell(i).clearMergeAnchor();
                }
                if (cell.isMergeTarget()) {
                    // Inherit existing merge target status, and transfer merge parent pointers
                    prevRow.getCell(i).setMergeTarget(true);
                    prevRow.getCell(i).setMergeParent(parent);
                } else if (prevRow.getCell(i) != parent) {
                    // Transfer merge parent pointer
                    prevRow.getCell(i).setMergeParent(parent);
                }
            }
            // Example: a parent with merge count 3 drops to 2 when one such row goes, then to 1 on
            // the next, at which point the count is reset.
            if (parent.getMergeCount() == 1) {
                // Last cell in vertically merged set, reset merge count
                parent.resetMergeCount();
            }
        }
        table.removeRows(rowIndex, 1);
        elements.remove(elem.getReferenceId());
        if (log.isDebugEnabled( )) {
                log.debug(String.format("Removed %s", elem));
        }
    }

    private void removeCellFromRow( ElementCell elem) {
        ElementRow row = elem.getRow();
        int cellIndex = elem.getCellIndex();
        // Same stale-index check as for rows: the cell index is trusted only when the cell at that
        // position carries the same reference id.
        if ((cellIndex < 0) || (cellIndex >= row.getCellCount()) ||
                (row.getCell(cellIndex).getReferenceId() != elem.getReferenceId())) {
            // At least one other cell has been deleted, check all cells for a match
            cellIndex = -1;
            for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                if (row.getCell(cellOn).getReferenceId() == elem.getReferenceId()) {
                    cellIndex = cellOn;
                    break;
                }
            }
        }
        if (cellIndex < 0) {
            // Cell was force-deleted, short circuit and track actual deletion
            elements.remove(elem.getReferenceId());
            return;
        }
        // Cells after the removed one have their stored index lowered first, so stored indexes
        // keep matching positions; removing index 1 of four cells turns indexes 2 and 3 into 1 and
        // 2.
        for (int i = cellIndex + 1; i < row.getCellCount(); i++) {
            ElementCell cell = row.getCell(i);
            cell.setCellIndex(cell.getCellIndex() - 1);
        }
        row.removeCells(cellIndex, 1);
        elements.remove(elem.getReferenceId());
        if ((row.getCellCount() == 0) && !elements.containsKey(row.getReferenceId())) {
            // Last cell was deleted from non-marked row, add the row to the list
            // so that we can delete it from the parent
            row.setForceDelete(true);
            register(row);
        }
        if (log.isDebugEnabled( )) {
            log.debug(String.format("Removed %s", elem));
        }
    }
}
