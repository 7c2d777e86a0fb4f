package net.evsavo.report.data;

import java.util.List;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.foreach.ForEachGroup;

/**
 * CellMergeCoordinator acts as a wrapper class for CellMerger in order to coordinate on a high level merge actions
 * across multiple tables, applying them to each respective CellMerger.
 */
public class CellMergeCoordinator {
    private final ReportContext context;

    CellMergeCoordinator(ReportContext context) {
        this.context = context;
    }

    /**
     * Given two cells, coordinates the merge of the source cell and its duplicate.
     */
    void mergeCellPair(ElementCell srcCell, ElementCell dstCell, ForEachGroup forEachGroup) {
        CellMerger cellMerger = context.getCellMerger(srcCell.getRow().getTable());

        // The group merge runs only when all group bounds are set, but the merger is flushed
        // either way.
        if (!forEachGroup.hasUnsetBound()) {
            cellMerger.mergeGroup(forEachGroup, srcCell.isMergeStart() ? srcCell : null);
        }
        cellMerger.flush();

        // Only continuation cells are linked; a merge start was passed to mergeGroup above.
        if (!srcCell.isMergeStart()) {
            cellMerger.linkCells(srcCell, dstCell);
        }
    }

    void mergeGroupCells(ForEachGroup forEachGroup, int destRowIndex) {
        if (forEachGroup.hasUnsetBound()) {
            return;
        }

        ElementTable table = (ElementTable) forEachGroup.getStartTag().getParentOfType(15);
        CellMerger cellMerger = context.getCellMerger(table);

        List<ForEachGroup> groups = forEachGroup.getAllDescendants();
        // The group itself is processed together with all of its descendants.
        groups.add(forEachGroup);

        for (ForEachGroup group : groups) {
            List<ElementCell> cells = cellMerger.getGroupCells(group);
            // Vertical merging across iterations needs row order and the attribute set exactly to
            // "true".
            boolean isVertMergeAcrossIterations = group.getStartTag().isRowOrder()
                && group.getStartTag().getAttribute("vertical-merge-across-iterations").equals("true");

            for (ElementCell cell : cells) {
                int startRow = cell.getRow().getIndex();
                int endRow = startRow + cell.getRowSpan() - 1;

                // Check first for whether it would extend across the entire group
                boolean extendsWholeGroup = startRow == group.getInitialRange().startRow &&
                    endRow   == group.getInitialRange().endRow;
                // A cell spanning the whole group under vertical merge skips the trackGroup below;
                // only groups without children are tracked here.
                if (extendsWholeGroup && isVertMergeAcrossIterations) {
                    // Only a group without children is tracked here.
                    if (group.getChildren().isEmpty()) {
                        cellMerger.trackGroup(group);
                    }

                    continue;
                } else if(extendsWholeGroup) {
                    // The cell spans the whole group, so extend its bottom edge to the destination row.
                    cellMerger.extendCell(cell, destRowIndex);
                } else {
                    cellMerger.trackCell(cell);
                }

                cellMerger.trackGroup(group);
            }
        }
    }

    /**
     * Registers an extended parent cell with the cell merger of the child table.
     * @param destParentCell The parent cell that is registered with the child table.
     * @param srcTable the source table (original) of the parent cell
     */
    public void registerParentCell(ElementCell destParentCell, ElementTable srcTable) {
        CellMerger cellMerger = context.getCellMerger(srcTable);
        cellMerger.setParentCell(destParentCell);
    }
}
