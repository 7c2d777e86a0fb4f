/*
 * Collects document elements and later removes those left empty: paragraphs, cells, rows and
 * content controls. register stores each element by reference id, so registering two elements with
 * the same id keeps only the last. pruneAll then walks the stored elements in HashMap order,
 * dispatches on element type and ignores any other type. Removing a row or a cell also repairs
 * vertical merges, column spans and cell indexes in the table.
 */
package net.evsavo.engine;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Logger;

public class ElementPruner {
    private static final Logger LOG = Logger.getLogger(ElementPruner.class);

    private final Map<Integer, Element> elements = new HashMap<>();

    public void register(Element elem) {
        elements.put(elem.getReferenceId(), elem);
    }

    public void pruneAll() {
        for (Element elem : elements.values()) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Considering %s", elem));
            switch (elem.getType()) {
                case 6: // paragraph
                    prunePara( (ElementPara) elem);
                    break;
                case 2: // cell
                    pruneCell( (ElementCell) elem);
                    break;
                case 16: // row
                    pruneRow( (ElementRow) elem);
                    break;
                case 31: // content control
                    pruneContentControl( (ElementContentControl) elem);
                    break;
            }
        }
    }

    private void pruneContentControl(ElementContentControl elem) {
        // The parent must implement IElementBody; the control is removed only when its own body is
        // empty.
        if (!elem.getBody().isEmpty())
            return;
        removeFromBody(((IElementBody) elem.getParent()).getBody(), elem);
    }

    private void prunePara(ElementPara elem) {
        if (!elem.isEmptyPara())
            return;
        Element parent = elem.getParent();
        // An empty paragraph under a parent other than a cell or the body is kept.
        switch (parent.getType()) {
            case 2: { // cell
                ElementCell cell = (ElementCell) parent;
                // A cell keeps at least one paragraph: the empty one is removed only when the cell
                // body holds more than one element.
                if (cell.getCellBody().size() > 1)
                    removeFromBody(cell.getCellBody(), elem);
                break;
            }
            case 0: // body; a paragraph followed by a table (type 20) is kept
                if (elem.getNext() == null || elem.getNext().getType() != 20)
                    removeFromBody(((IElementBody) parent).getBody(), elem);
                break;
        }
    }

    private void pruneRow(ElementRow elem) {
        // A row is removed if it is empty itself or if its whole table is empty.
        if (elem.isEmptyRow(true)
                || elem.getTable().isEmptyTable())
            removeRow(elem);
    }

    private void pruneCell(ElementCell elem) {
        if (elem.isEmptyCell(true)
                || elem.getRow().getTable().isEmptyTable())
            removeCell(elem);
    }

    private void removeFromBody(ListBody parentBody, Element elem) {
        // Logs only when removeElement reports that the element was actually removed.
        if (parentBody.removeElement(elem) && LOG.isDebugEnabled())
            LOG.debug(String.format("Removed %s", elem));
    }

    private void removeRow(ElementRow elem) {
        for (int i = 0; i < elem.getCellCount(); ++i) {
            ElementCell cell = elem.getCell(i);

            // Each vertically merged cell shortens its merge parent's row span by one and hands
            // its merge links to the cell at the same index in the row above. Example: a parent
            // spanning 3 rows drops to 2, and a second removal drops it to 1, which clears the
            // merge.
            if (cell.isVerticallyMerged()) {
                ElementCell parent = cell.getMergeParent();
                parent.setRowSpan(parent.getRowSpan() - 1);

                // The first row has no row above to inherit the merge flags.
                if (elem.getRowIndex() > 0) {
                    ElementRow prevRow = elem.getTable().getRow(elem.getRowIndex() - 1);
                    if (cell.isLastMerged())
                        prevRow.getCell(i).markLastMerged();
                    if (cell.isMergeContinued()) {
                        prevRow.getCell(i).setMergeContinued(true);
                        prevRow.getCell(i).setMergeParent(parent);
                    } else {
                        prevRow.getCell(i).setMergeParent(parent);
                    }
                }

                if (parent.getRowSpan() == 1) {
                    parent.clearMerge();
                }
            }
        }

        elem.getTable().removeRows(elem.getRowIndex(), 1);
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Removed %s", elem));
    }

    private void removeCell(ElementCell elem) {
        final ElementRow row = elem.getRow();
        final int cellIndex = elem.getCellIndex();

        // A spanning cell passes its span minus one to the next cell, so colSpan 3 leaves the next
        // cell with 2; a next cell must exist.
        if (elem.getColSpan() > 1) {
            ElementCell nextCell = row.getCell(cellIndex + 1);
            nextCell.setColSpan(elem.getColSpan() - 1);
        }

        // Later cells shift their index down before the removal, so removing index 1 of four cells
        // renumbers cells 2 and 3 to 1 and 2.
        for (int i = cellIndex + 1; i < row.getCellCount(); ++i) {
            ElementCell cell = row.getCell(i);
            cell.setCellIndex(cell.getCellIndex() - 1);
        }

        row.removeCells(cellIndex, 1);

        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Removed %s", elem));
    }
}
