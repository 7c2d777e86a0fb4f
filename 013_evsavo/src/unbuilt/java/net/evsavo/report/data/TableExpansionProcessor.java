package net.evsavo.report.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.report.data.foreach.ExpansionSearch;
import net.evsavo.report.data.foreach.ExpansionAction;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupManager;
import net.evsavo.report.data.foreach.GroupType;
import net.evsavo.report.data.logic.LogicAction;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;

/**
 * Performs <b>for each</b> processing.
 *
 */
class TableExpansionProcessor extends ReportDataHandler {

	private static final Logger log = Logger.getLogger(TableExpansionProcessor.class);

    /**
     * Each processX method returns the iterator to continue from; most return it unchanged, and
     * table-level steps may swap in a snapshot taken earlier.
     */
    TableExpansionProcessor(ReportContext ctx) {
	    super(ctx);
    }

	private DocIterator processChar(ElementChar chr, DocIterator si) {
		if (shouldSkipPara(chr.getParentPara())) {
			return si;
		}
		// Characters left at the head of the body are dropped before this one is appended.
		removeLeadingChars(context.getBody());
		context.getBody().append(Element.dup(chr));
        return si;
    }

	/**
	 * This checks to see if the row should be duplicated or not.
	 * It first checks to see if the row shouldn't be added because its in a skip or foreach tag. Then (and only if
	 * it is to be added), checks to see if it should be duplicated.
	 *
	 * @param elem the ElementRow to check.
	 * @param si the index iterator.
     * @return the updated DocIterator.
	 */
	private DocIterator processRow(ElementRow elem, DocIterator si) {
		if (context.isSkipped(elem)) {
			return si;
		}

        // Asks for the action of the row about to be emitted, one past the current destination row
        // index.
        int rowIndex = tagContext.getRowIndex() + 1;
		LogicAction logicAction = context.peekPendingHandler() != null ?
				context.peekPendingHandler().isInActiveBlock(elem) :
				LogicAction.CONTINUE;

		ExpansionAction action = context.peekExpansionHandler() != null ?
				context.peekExpansionHandler().getRowAction(rowIndex) :
				ExpansionAction.ADD_ALL;

		// A skipped row is still tracked, and the scopes flag is raised so the skip is visible to
		// later steps.
		if ((logicAction == LogicAction.SKIP) || (action == ExpansionAction.SKIP) || context.isSkipped(elem)) {
			context.trackElement(elem);
			context.setScopesFlag(true);
			return si;
		}

		context.setScopesFlag(false);
		return addDuplicate(elem, si);
	}

	private DocIterator processRowEnd(ElementRowEnd elem, DocIterator si) {

		// With neither an expansion nor a logic handler on the stack, the row end is copied as is.
		if (context.peekExpansionHandler() == null && context.peekPendingHandler() == null) {
			return addDuplicate(elem, si);
		}

		LogicAction action = LogicAction.CONTINUE;
		boolean isSkippedRowEmpty = false;
		if (context.peekPendingHandler() != null) {
			action = context.peekPendingHandler().isInActiveBlock(elem);
			if (action == LogicAction.SKIP) {
				isSkippedRowEmpty = tagContext.getRow().isEmptyRow(true);
			}
		}

		if (si.peekNext() instanceof ElementRow) {
			// When the skipped row came out empty, the snapshot is filed under the current row
			// index rather than the next one.
			int adjustment = isSkippedRowEmpty ? 0 : 1;
			context.putRowIterator(si.snapshot(), tagContext.getRowIndex() + adjustment);
		}

		// The row iterator snapshot above is recorded even for a skipped row end, so later
		// iterations can still resume at the next row.
		if (action == LogicAction.SKIP) {
			return si;
		}

		// set the current row number on the table's cell merger.
		CellMerger cellMerger = context.getCellMerger(elem.getRow().getTable());
		cellMerger.setRowIndex(tagContext.getRowIndex());

		// Check for a delayed pop on this row
		Pair<Boolean, Integer> delayedPop = context.getRowDelay();
		boolean isDelayed = delayedPop.first;
		int rowIndex = delayedPop.second;

		// A delay set for exactly this row is consumed once and cleared to (false, -1), so it
		// cannot fire again.
		if (isDelayed && rowIndex == tagContext.getRowIndex()) {
			context.setRowDelay(false, -1);

			return addDuplicate(elem, si);
		}

		// If end of group, reset group.
		if (context.getEndRowGroup() != null) {
			// The row end is appended first, then iteration resumes from the expansion handler's
			// snapshot and the group scope is reset.
			addDuplicate(elem, si);
			DocIterator ret = context.peekExpansionHandler().snapshotIterator();
			context.findScopeForGroup((ForEachGroup) null);
			return ret;
		}

		return addDuplicate(elem, si);
	}

	/**
	 * Cells and the rest of the ElementCell hierarchy are inserted here. It operates by taking the source cell from
	 * the template document as an iteration source and adding all the relevant elements.
	 *
	 * The method first checks if the cell should even be added by looking at an unclosed SKIP logic tag and the
	 * case where we are currently in the middle of a <b>for each</b> tag. If it is not to be added, a cell that
	 * starts a merge is registered with the cell merger and the method exits, else call copy
	 * cell to handle the duplication.
	 *
	 * @param srcCell the source cell.
     * @param si the index iterator.
     * @return the modified index iterator.
	 */
	private DocIterator processCell(ElementCell srcCell, DocIterator si) {

		if (context.isSkipped(srcCell)) {
			return si;
		}

		ExpansionAction action = ExpansionAction.ADD_ALL;
		LogicAction logicAction = LogicAction.CONTINUE;
		ForEachGroup currentGroup = null;
		// Column index and gap filling run before the skip checks, so missing cells are filled
		// even when this cell is then skipped.
		int rowIndex = tagContext.getRowIndex();
		int columnIndex = computeColumnIndex(srcCell, rowIndex);
		fillSkippedCells(srcCell, rowIndex, columnIndex, si);

		if (context.peekPendingHandler() != null) {
			logicAction = context.peekPendingHandler().isInActiveBlock(srcCell);
		}

		if (context.peekExpansionHandler() != null) {
			ElementCell destCell = columnIndex > 0 ? tagContext.getCell() : null;

			currentGroup = context.peekExpansionHandler().findGroupForCell(srcCell);

			if (currentGroup == null) {
				// The cell isn't an end cell for a group, but it might be contained in a group
				// so search for that group for handling cell-level expansion
				ExpansionSearch groupSearch = new ExpansionSearch.Builder()
					.setRowIndex(rowIndex)
					.setColIndex(columnIndex)
					.setIncludeNonStartedGroups(context.isExpandWithContent())
					.setIncludeFinishedGroups(true)
					.setCheckCurrentCell(destCell == null)
					.setDestCell(destCell)
					.build();
				currentGroup = context.peekExpansionHandler().findGroupBySearch(groupSearch);
			}

			action = context.peekExpansionHandler().getCellAction(rowIndex, columnIndex, currentGroup, srcCell, destCell);
		}

		// isSkipped is checked again because computing the actions above may have changed the skip
		// state.
		if ((logicAction == LogicAction.SKIP) || (action == ExpansionAction.SKIP) || context.isSkipped(srcCell)) {
			// If a skipped cell is part of a merge, we need to register it with the cell merger
			if (srcCell.isMerged() && srcCell.isMergeStart()) {
				context.getCellMerger(srcCell.getRow().getTable()).registerCell(srcCell);
			}

			return si;
		}

		// ADD_NO_BODY records this cell in the context, and processCellEnd clears it again at the
		// cell end.
		if (action == ExpansionAction.ADD_NO_BODY) {
			context.setCell(srcCell);
		} else if (action == ExpansionAction.SKIP_TILL_FOREACH) {
			// Only the SKIP_TILL_FOREACH action reaches this line, and it uses the group found
			// above without a null check.
			context.setForEachTag(currentGroup.getStartTag());
		}

		return copyCell(srcCell, currentGroup, si);
	}

	private void fillSkippedCells(ElementCell srcCell, int rowIndex, int columnIndex, DocIterator si) {
		// When the current iteration of a ROW_BLOCK group starts past the end of the destination row, the
		// cells in between are copied from the matching row of the group's first iteration.

		if (context.peekExpansionHandler() == null) {
			return;
		}

		// Example: a ROW_BLOCK group whose current iteration starts at column 6 while the
		// destination row has 4 columns fills columns 4 and 5.
		boolean fillCells = false;
		int currentDestRowNumColumns = tagContext.getRow().getColumnCount();
		ForEachGroup group = context.peekExpansionHandler().findGroupAt(srcCell.getRow().getIndex(), srcCell.getColumn(), false);

		if (group != null && group.getType() == GroupType.ROW_BLOCK) {
			int currentIterationColIndex = group.getCellRange().startCol;
			if (currentIterationColIndex > currentDestRowNumColumns) {
				fillCells = true;
			}
		}

		if (!fillCells) {
			return;
		}

		// The context's current cell is saved and restored so filling does not change the caller's
		// state.
		ElementCell skipCellCurrentlySet = context.getCell();
		int groupStartRow = group.getInitialRange().startRow;
		int groupEndRow = group.getInitialRange().endRow;
		int groupHeight = groupEndRow - groupStartRow + 1;
		// Maps a later iteration back to the first one. Rows 2 to 4 give a height of 3, so row 7
		// maps to 2 + (5 % 3) = 4.
		int rowIndexFromFirstIteration = groupStartRow + (rowIndex - groupStartRow) % groupHeight;

		for (int i = currentDestRowNumColumns; i < columnIndex; i += 1) {
			ElementCell cellToUse = tagContext.getTable().getRowAt(rowIndexFromFirstIteration).getCellAt(i);
			copyCell(cellToUse, group, si);
            // Together with the loop step, this advances by the copied cell's column span, so a
            // cell of span 2 is copied once, not twice.
            i += (cellToUse.getColumnSpan() - 1);
		}

		context.setCell(skipCellCurrentlySet);
	}

	/**
	 * Computes the destination column for a new cell to be added based on the column data passed in. This is used
	 * to correctly reflect table "growth" if new columns are added by column expansion.
	 *
	 * @param srcCell the source cell.
	 * @param rowIndex index of the current row.
     * @return destination column.
	 */
	private int computeColumnIndex(ElementCell srcCell, int rowIndex) {
        int currentDestRowNumColumns = tagContext.getRow().getColumnCount();
        if (context.getExpansionHandlers().empty()) {
            return currentDestRowNumColumns;
        }

		// With no group found at this cell, the result is the destination row's current column
		// count.
		ForEachGroup group = context.peekExpansionHandler().findGroupAt(srcCell.getRow().getIndex(), srcCell.getColumn(), context.isExpandWithContent());
		if (group != null && group.getType() == GroupType.COLUMN) {
			int groupStartRowIndex = group.getCellRange().startRow;
			int groupRowStartNumColumns = tagContext.getTable().getRowAt(groupStartRowIndex).getColumnCount();

			// In a COLUMN group the index never exceeds the column count of the group's start row,
			// so each iteration starts at the same column.
			return Math.min(groupRowStartNumColumns, currentDestRowNumColumns);
		} else if (group != null && group.getType() == GroupType.ROW_BLOCK) {
			int currentIterationColIndex = group.getCellRange().startCol;
			if (currentIterationColIndex > currentDestRowNumColumns) {
				// Returning a column past the row's end leaves a gap, which fillSkippedCells fills
				// from the first iteration.
				return currentIterationColIndex;
			}
		}

		return currentDestRowNumColumns;
	}

	private DocIterator copyCell(ElementCell srcCell, ForEachGroup group, DocIterator si) {
		// At this point, we already know that we want to add the cell. Now, we have to figure out whether or not
		// we are in a merge group or not. If the original cell was part of a merge, and it should become split off,
		// then we do the work of making sure the duplicated cell has the correct row/cellspans needed to make this work.
		ElementCell dstCell = (ElementCell) Element.dup(srcCell);
		dstCell.setParentCell(context.getBody().getDocument().getCurrentCell());

		boolean expandMerge = isMergeExpandable(srcCell);
		// If we're adding the cell in such a way that the merge won't be broken, then tell the merger
		// to keep track of the new cell.
		if (expandMerge) {
			CellMerger cellMerger = context.getCellMerger(srcCell.getRow().getTable());
			cellMerger.mergeCell(srcCell, dstCell, group, context);
		} else {
			// Otherwise, we have to set the cell to be non-merged
			dstCell.setRowSpan(0);
			dstCell.setParentCell(null);
			dstCell.setMergeExpandable(false);
		}

		context.getBody().append(dstCell);

		// The body's cell position uses the destination row index with the column the duplicate
		// carries.
		context.getBody().setCellPosition(tagContext.getRowIndex(), dstCell.getColumn());

		return si;
	}

	private boolean isMergeExpandable(ElementCell srcCell) {
		if (!srcCell.isMerged()) {
			return false;
		}

		int rowIndex = tagContext.getRowIndex();
		int columnIndex = computeColumnIndex(srcCell, rowIndex);
		// Without an expansion handler, only cells that have a merge parent are kept merged.
		if (context.peekExpansionHandler() == null) {
			if (srcCell.isMerged() && srcCell.getMergeParent() != null) {
				return true;
			}

			return false;
		}

		List<ForEachGroup> adjacentRelevantGroups =
			context.peekExpansionHandler().getRowBlockGroupsAdjacent(rowIndex, columnIndex, true);

		boolean isToTheRight = false;
		boolean isToTheLeft  = false;
		for (ForEachGroup activeGroups : adjacentRelevantGroups) {
			if (!activeGroups.isBreakPending()) {
				continue;
			}

			if (srcCell.isMerged()) {
				ElementCell firstMerge = srcCell.isMergeStart() ?
					srcCell :
					srcCell.getMergeParent();
				int startRow = firstMerge.getRow().getIndex();
				int endRow = startRow + firstMerge.getRowSpan() - 1;

				// A merge covering all of the group's initial rows is not broken by that group's
				// pending break.
				if (startRow <= activeGroups.getInitialRange().startRow &&
					endRow >= activeGroups.getInitialRange().endRow) {
					continue;
				}
			}

			// The merge breaks when the cell lies left or right of the current range of any
			// adjacent row-block group with a pending break.
			isToTheRight |= columnIndex > activeGroups.getCurrentRange().endCol;
			isToTheLeft  |= columnIndex < activeGroups.getCurrentRange().startCol;
		}

		if (!isToTheRight && !isToTheLeft) {
			return true;
		}

		return false;
	}


	private DocIterator processCellEnd(ElementCellEnd elem, DocIterator si) {

		LogicBlock currentLogicBlock = null;
		if (context.peekPendingHandler() != null) {
			LogicAction action = context.peekPendingHandler().isInActiveBlock(elem);
			if (action == LogicAction.SKIP) {
				return si;
			}

			if (action == LogicAction.SKIP_TENTATIVE) {
				currentLogicBlock = context.peekPendingHandler().getActiveBlock(elem);
			}
		}

		// Example: a tentative block starting at column 3 while the current column is 5 gives an
		// adjustment of -2.
		int columnAdjustment = currentLogicBlock != null ? currentLogicBlock.getBounds().startCol - tagContext.getColumnIndex() : 0;

		if (context.peekExpansionHandler() != null) {
			si = context.peekExpansionHandler().getIteratorForColumn(si, columnAdjustment);
		}

		// The cell set by ADD_NO_BODY stays in effect only up to its own cell end.
		ElementCell skipCell = context.getCell();
		// If this is the end of the cell we want to "omit", then reset it for subsequent cells.
		if (skipCell != null) {
			context.setCell((ElementCell )null);
		}

		if (context.isSkipped(elem)) {
			return si;
		}

		return addDuplicate(elem, si);
	}

	private DocIterator processTable(ElementTable elem, DocIterator si) throws TagException {

		if (context.isSkipped(elem)) {
			return si;
		}

        // Handlers are built and pushed only on the first pass over a table. The expansion handler
        // goes first because the logic handler takes its group tree.
        if (!elem.isInitialized()) {
            // Initialize Group Manager.
		    ForEachGroupManager newExpansionHandler = new ForEachGroupManager(elem, this);
            newExpansionHandler.processAll();
            context.pushExpansionHandler(newExpansionHandler);

            LogicTagProcessor newLogicHandler = new LogicTagProcessor(elem, this);
            newLogicHandler.applyExpansionTree(newExpansionHandler.getGroupTree());
            context.pushPendingHandler(newLogicHandler);
        }

		// The row 0 snapshot needs the expansion handler pushed above, and is taken only when a
		// row follows directly.
		if (context.peekExpansionHandler() != null && si.peekNext() instanceof ElementRow) {
			context.putRowIterator(si.snapshot(), 0);
		}
		elem.initTable();

		// Create the cell merger for this table.
		CellMerger cellMerger = context.createTableMerger(elem);
        cellMerger.flush();

        return addDuplicate(elem, si);
	}

	private DocIterator processTableEnd(ElementTableEnd elem, DocIterator si) {
		if (context.isSkipped(elem)) {
			return si;
		}

		// The table is finished only when every expansion group and every logic block is done; the
		// end tag is appended either way.
		boolean tableExpHandlerDoneExpanding = context.peekExpansionHandler() == null ||
			context.peekExpansionHandler().allGroupsFinished();
		boolean logicHandlerDone = context.peekPendingHandler() == null ||
			context.peekPendingHandler().allGroupsInactive();
		if (tableExpHandlerDoneExpanding && logicHandlerDone) {
			// Once all groups and logic blocks are done, finish the table.
			context.finishTable(elem.getTable());
		}

		// Only pad rows if not in a spreadsheet.
		if (!context.getReport().isReportTypeExcel()) {
			// Padding runs before the row indexes are cleared, because padRows skips the rows
			// listed there.
			padRows(context.getBody().getStory());
		}

		// Reset the tracked row indexes for the next table.
		context.clearRowIndexes();

		return addDuplicate(elem, si);
	}

	/**
	 * Pads ragged-right tables by adding padding cells (dummy cells which have no content) to rows which have
	 * lesser column numbers than what is found in the table.
	 *
	 * padRows operates on a per-table basis and only pads rows that are part of the table where the call to padRows
	 * is running from.
	 *
	 *
	 * @param table the table to be padded.
	 */
	private void padRows(ElementTable table) {
		Map<Integer, ElementCell> paddingMergeMap = new HashMap<>();
		int numRows = table.getRowCount();
		// First pass: the target width is the widest row, counting only columns of cells that are
		// not force delete.
		int numColumns = 0;
		RowCellCounts[] rowCellCounts = new RowCellCounts[numRows];
		for (int i = 0; i < numRows; i += 1) {
			RowCellCounts cellCounts = countRowCells(table.getRowAt(i));
			rowCellCounts[i] = cellCounts;
			numColumns = Math.max(numColumns, cellCounts.totalCellsNoForceDelete);
		}

		for (int i = 0; i < numRows; i += 1) {
			ElementRow row = table.getRowAt(i);
			RowCellCounts cellCounts = rowCellCounts[i];

			if (context.getRowIndexes().contains(row.getIndex())) {
				continue;
			}

			// A row with no cells, or only force-delete cells, is tracked instead of padded.
			if ((row.getCellCount() == 0) || (cellCounts.totalCellsNoForceDelete == 0)) {
				context.trackElement(row);
				continue;
			}

			// Rows in the table's row map are left alone unless they are header rows that are not
			// also footer rows.
			if (table.getRowMap().containsKey(row.getIndex())) {
				if (!row.isHeaderRow() || row.isFooterRow()) {
					continue;
				}
			}

			int numCellsInRow = cellCounts.totalCells;
			// Example: widest width 5, and a row of 4 columns where 1 is force delete, gets (5 -
			// 4) + 1 = 2 padding cells. A zero or negative count adds none.
			int numCellsToAdd = (numColumns - numCellsInRow) + cellCounts.forceDeleteCells;

			for (int j = 0; j < numCellsToAdd; j += 1) {
				// Padding cells are force delete copies of the last cell in the row. Cells that start a merge
				// become merge-start cells with a row span of 1, so they are only merged with the padding
				// cells below them.
				ElementCell existingCell = row.getCellAt(numCellsInRow - 1);
				// When the last cell is already padding, it grows by one column instead of gaining
				// a new neighbour.
				if (existingCell.isPadding()) {
					existingCell.setColumnSpan(existingCell.getColumnSpan() + 1);
					numCellsInRow += 1;
				} else {
					// Clone the existing cell as a force delete cell and place it at the current column.
					ElementCell cellToAdd = existingCell.cloneCell(3, 0);
					cellToAdd.setColumn(numCellsInRow);

					// Give the padding cell an empty Para-Char set copied from the existing cell.
					if (existingCell.getPara() != null) {
						ElementPara paraToAdd = existingCell.getPara().createCopy(3, 0);
						ElementChar charToAdd = existingCell.getPara().getChars().createCopy(3, 0);
						paraToAdd.getContent().addChar(charToAdd);
						cellToAdd.setPara(paraToAdd);
					}

					numCellsInRow += cellToAdd.getColumnSpan();
					row.insertCell(cellToAdd, numCellsInRow);
					// paddingMergeMap lives for one padRows call, so padding merges never span two
					// tables.
					addPaddingCell(cellToAdd, paddingMergeMap);
				}
			}
		}
	}

	/**
	 * Column totals for one row, each cell weighted by its column span.
	 */
	private static class RowCellCounts {
		private final int totalCells;
		private final int totalCellsNoForceDelete;
		private final int forceDeleteCells;

		private RowCellCounts(int trueNumCells, int trueNumCellsNoForceDelete, int numForceDeleteCells) {
			totalCells = trueNumCells;
			totalCellsNoForceDelete = trueNumCellsNoForceDelete;
			forceDeleteCells = numForceDeleteCells;
		}
	}

	private RowCellCounts countRowCells(ElementRow row) {
		int trueNumCells = 0;
		int trueNumCellsNoForceDelete = 0;
		int numForceDeleteCells = 0;
		for (int i = 0; i < row.getCellCount(); i++) {
			ElementCell cell = row.getCell(i);
			int numHorzMerge = cell.getColumnSpan();

			trueNumCells += numHorzMerge;
			if (cell.isForceDelete()) {
				numForceDeleteCells += numHorzMerge;
			} else {
				trueNumCellsNoForceDelete += numHorzMerge;
			}
		}

		return new RowCellCounts(trueNumCells, trueNumCellsNoForceDelete, numForceDeleteCells);
	}

	private void addPaddingCell(ElementCell cellToAdd, Map<Integer, ElementCell> paddingMergeMap) {
		// Remove any merging issues
		if (cellToAdd.isMergeStart()) {
			cellToAdd.setRowSpan(1);
			paddingMergeMap.put(cellToAdd.getColumn(), cellToAdd);
		} else if (cellToAdd.isMergeContinuation()) {
			ElementCell parent = paddingMergeMap.get(cellToAdd.getColumn());
			if (parent != null) {
				cellToAdd.setParentCell(parent);
				parent.setRowSpan(parent.getRowSpan() + 1);
			} else {
				// A continuation with no padding merge start above it in that column becomes
				// unmerged.
				cellToAdd.clearMerge();
			}
		}
	}

	private DocIterator processWorksheet(ElementWorksheet elem, DocIterator si) {
		if (context.isSkipped(elem)) {
			return si;
		}

		// remember the worksheet being processed
		context.setWorksheet(elem);
		return addDuplicate(elem, si);
	}

	private DocIterator processSection(ElementSection elem, DocIterator si) {
		if (context.isSkipped(elem)) {
			return si;
		}

		si = addDuplicate(elem, si);
		// The section is read from the output document after the duplicate is appended.
		ElementSection freshSection = (ElementSection) context.getDocument().getCurrentSection();
		context.setSection(freshSection);
		return si;
	}

	/** Do nothing */
	private DocIterator processSectionEnd(ElementSectionEnd elem, DocIterator si) {
		return si;
	}

	private DocIterator processPara(ElementPara elem, DocIterator si) throws DataSourceException {
		if (shouldSkipPara(elem)) {
			return si;
		}

		// dup the source para
		ElementPara newPara = (ElementPara) Element.dup(elem);

		// check for list restarts
		restartListsIfNeeded(newPara);

		context.getBody().append(newPara);

		return si;
	}

	private void restartListsIfNeeded(ElementPara para) {
		if (!para.getProperties().hasList() || para.getProperties().getListDef() == null) {
			return;
		}

		// Restarts apply only to a list the header has and that is active, inside a for each whose
		// start tag asks for restarts.
		ParaList list = context.getHeader().getList(para.getProperties().getListInfo().getListId());
		if (list == null || !list.isActive()) {
			return;
		}

		TagScope scope = context.currentScope();

		boolean isRestart = scope.foreachGroup != null &&
				scope.foreachGroup.getStartTag().isRestartLists();

		if (!isRestart) {
			return;
		}

		int currentListIndex = para.getProperties().getListInfo().getListId();

		// Example: scope size 2 and list id 5 give key 2005. Keys stay distinct across iterations
		// only while list ids stay below 1000.
		int iterationFilter = scope.getSize() * 1000; // 1000 list ids per iteration
		int newListIndex = iterationFilter + currentListIndex;

		// if there's no list for the current row
		int mappedIndex = scope.indexes.getOrDefault(newListIndex, -1);
		boolean currentListExists = context.getHeader().getList(mappedIndex) != null;
		if (!currentListExists) {
			// The first paragraph of a list in an iteration gets a duplicated list, and later
			// paragraphs reuse its mapped id.
			int dupIndex = context.getHeader().duplicateList(currentListIndex);
			scope.indexes.put(newListIndex, dupIndex);
		} else {
			if (!scope.indexes.containsKey(newListIndex)) {
				scope.indexes.put(newListIndex, currentListIndex);
			}
		}
		int newIndex = scope.indexes.get(newListIndex);
		ListIndexProperty newList = new ListIndexProperty(newIndex);
		para.getProperties().setListProperty(newList);
	}

	private boolean shouldSkipPara(ElementPara paraToCheck) {
		if (context.peekPendingHandler() != null) {
			// A paragraph in a SKIP logic block is dropped even inside a for each.
			if (context.peekPendingHandler().isInActiveBlock(paraToCheck) == LogicAction.SKIP)
			{
				return true;
			}
		}
		// Skipped paras are only dropped here when not in a for each.
		if (context.isSkipped(paraToCheck) && !context.isInForEach()) {
			return true;

		}

		// While in a for each, skip paras other than the one enclosing its tag.
		if (context.isInForEach() && context.getForEachTag().getParentOfType(6) != paraToCheck) {
			return true;
		}

		return false;
	}


	private DocIterator processParaEnd(ElementParaEnd elem, DocIterator si) throws DataSourceException {

		if (context.peekPendingHandler() != null) {
			LogicAction action = context.peekPendingHandler().isInActiveBlock(elem);
			if (action == LogicAction.SKIP) {
				return si;
			}
		}

		// Close a pending mark before the paragraph ends
		if (context.getMark() != null) {
			// The mark end is appended before the paragraph end so the mark closes inside the
			// paragraph.
			addDuplicate(new ElementMarkEnd(context.getMark()), si);
			context.setMark((ElementMark )null);
		}

		return addDuplicate(elem, si);
	}


	private DocIterator processHeader(ElementHeader elem, DocIterator si) {
		if (context.isSkipped(elem)) {
			return si;
		}

		((ProcessingContext) context).getHeaderState().setInHeader(false);
		context.getSection().setHeaderStyle(elem.getHeaderStyle()).setHeaderId(elem.getHeaderId());

		return addDuplicate(elem, si);
	}


	private DocIterator processHeaderEnd(ElementHeaderEnd elem, DocIterator si) throws TagException {
		if (context.isSkipped(elem)) {
			return si;
		}

		((ProcessingContext) context).getHeaderState().finishHeader();
		return addDuplicate(elem, si);
	}

	private void removeLeadingChars(DocBody body) {
		// remove leading chars, implying first child is paragraph or at eof
		Element elem = body.peekFirst();
		while (elem instanceof ElementChar) {
			body.removeFirst();
			elem = body.peekFirst();
		}
	}

	/**
	 * Process IMDocument element.
	 *
	 * @param elem the IMDocument element to be processed.
     * @param si the index iterator.
     * @return the modified index iterator.
	 */
	@Override
	DocIterator expand(Element elem, DocIterator si) throws TagException, DataSourceException, TableForEachExpansionHandlerException {
		// Tags are expected to be handled before this point; only document elements arrive here.
		assert !(elem instanceof BaseTag);

		switch (elem.getType()) {
			case 2:
				si = processCell((ElementCell) elem, si);
				break;
			case 19:
				si = processCellEnd((ElementCellEnd) elem, si);
				break;
			case 3:
				si = processChar((ElementChar) elem, si);
				break;
			case 21:
				si = processHeader((ElementHeader) elem, si);
				break;
			case 22:
				si = processHeaderEnd((ElementHeaderEnd) elem, si);
				break;
			case 6:
				si = processPara((ElementPara) elem, si);
				break;
			case 35:
				si = processParaEnd((ElementParaEnd) elem, si);
				break;
			case 16:
				si = processRow((ElementRow) elem, si);
				break;
			case 18:
				si = processRowEnd((ElementRowEnd) elem, si);
				break;
			case 20:
				si = processSection((ElementSection) elem, si);
				break;
			case 63:
				si = processSectionEnd((ElementSectionEnd) elem, si);
				break;
			case 15:
				si = processTable((ElementTable) elem, si);
				break;
			case 17:
				si = processTableEnd((ElementTableEnd) elem, si);
				break;
			case 28:
				si = processWorksheet((ElementWorksheet) elem, si);
				break;
			// Element types without a case are copied to the output unchanged.
			default:
				si = addDuplicate(elem, si);
				break;
		}
		return si;
	}

};
