/*
 * Splits a document element at a page break into a part kept on the current page, a break element,
 * and a continuation. Each call returns a SplitResult whose keepCount tells how many of its
 * leading elements stay before the break. splitElement sends tables to splitTable and everything
 * else to splitElementBody. splitBodies and splitElementBody call splitElement again for nested
 * content, so splitting is recursive. Status bytes decide placement: status 3 items stay before
 * the break, status 2 items are split, and other statuses go to the continuation. Each
 * continuation is linked to its original through next and previous page break references, and
 * header rows can be copied into a continued table.
 */
package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;

public class PageSplitter {

	static SplitResult splitElement(Element element, int breakType) {

		// A break of type 1 is reported to Diagnostics and returned whole, counted as kept.
		if ((element instanceof ElementBreak) && (((ElementBreak)element).getBreakType() == 1)) {
			Diagnostics.fail();
			SplitResult result = new SplitResult();
			result.elements.add(element);
			result.keepCount = 1;
			return result;
		}

		if (element instanceof ElementTable)
			return splitTable((ElementTable)element, breakType);

		return splitElementBody(element, breakType);
	}

	private static SplitResult splitTable(ElementTable table, int breakType) {
		byte splitStatus = 0;
		// splitStatus takes the status of the first row that cannot be split, or stays 0 if every
		// row can be split.
		for (int j = 0; j < table.getRowCount(); j++) {
			ElementRow row = table.getRow(j);
			if (!row.getSplitInfo().isSplittable()) {
				splitStatus = row.getStatus();
				break;
			}
		}

		// When that status is 2 or 3, splittable header rows with status 4 are set to 3, so they
		// stay on this page.
		if ((splitStatus == 3) || (splitStatus == 2)) {
			for (int j = 0; j < Math.min(table.getRowCount(), table.getHeaderRows()); j++) {
				ElementRow row = table.getRow(j);
				if (row.getSplitInfo().isSplittable()
						&& (row.getStatus() == 4))
					row.setStatus((byte) 3);
			}
		}

		int i;
		SplitResult result = new SplitResult();
		ElementRow splitRow = null;
		for (i = 0; i < table.getRowCount(); i++) {
			splitRow = table.getRow(i);
			if (splitRow.getStatus() != 3)
				break;
		}

		// If every row has status 3, the whole table stays and only the break follows it.
		if (i >= table.getRowCount()) {
			result.elements.add(table);
			result.elements.add(new ElementBreak(breakType));
			result.keepCount = 1;
			return result;
		}

		// the row itself is split: its remainder starts the second table
		if ((splitRow.getStatus() != 1) && (splitRow.getStatus() != 4)) {
			// Splitting at i + 1 keeps the split row in the first table. Its clone then becomes
			// row 0 of the second table.
			ElementTable table2 = splitTableAt(table, i + 1);
			ElementRow rowSplit2 = splitRow.cloneAt(3, 0);
			splitRow.setNextPageBreak(rowSplit2);
			rowSplit2.setPreviousPageBreak(splitRow);
			table2.insertRow(0, rowSplit2);
			splitRow.setSplit(true);
			splitRowCells(splitRow, rowSplit2);

			// Passing false makes linkCells leave row spans of the first table's cells unreduced.
			linkCells(table2, table.getLastRow(), false);

			for (int j = 0; j < splitRow.getCellCount(); j++) {
				ElementCell cell = splitRow.getCell(j);
				if (cell.hasMergeTarget())
					cell.setContinued(true);
			}

			// Header rows are repeated only when shouldSplitTable allows it.
			if (shouldSplitTable(table, i))
				copyHeaderRows(table2);

			table2.reindexRows();
			table2.updateOffset();

			// keep the top of the split row where it was laid out
			int prevTop = splitRow.getBounds().y;
			splitRow.setTable(table);
			// If reattaching the row moved it down, setTop pulls its top back. Otherwise y is
			// simply restored.
			if (splitRow.getBounds().y > prevTop) {
				splitRow.getBounds().setTop(prevTop);
			} else {
				splitRow.getBounds().y = prevTop;
			}
			rowSplit2.setTable(table2);

			result.elements.add(table);
			result.elements.add(new ElementBreak(breakType));
			result.elements.add(table2);
			result.keepCount = 2;
			return result;
		}

		// If the first row already belongs after the break, the break comes first and the whole
		// table moves, so only the break is kept.
		if (i == 0) {
			result.elements.add(new ElementBreak(breakType));
			result.elements.add(table);
			result.keepCount = 1;
			return result;
		}

		// Trailing rows with status 4 are skipped. If the skip reaches the end of the table, the
		// whole table stays.
		while ((i < table.getRowCount()) && (table.getRow(i).getStatus() == 4))
			i++;

		if (i >= table.getRowCount()) {
			result.elements.add(table);
			result.elements.add(new ElementBreak(breakType));
			result.keepCount = 1;
			return result;
		}

		ElementTable table2 = splitTableAt(table, i);

		linkCells(table2, table.getLastRow(), true);

		// The last kept row is marked with split level 2 and grows by its trailing height.
		table.getLastRow().setSplitLevel(2);
		table.getLastRow().getBounds().height += table.getLastRow().getTrailingHeight();

		// Headers are copied when the split falls past the header rows or a header range is set,
		// but only if some row of the second table is unfinished.
		boolean anyHeadersCopy = (table.getHeaderRows() > 0) && (i > table.getHeaderRows());
		if ((anyHeadersCopy || (table.getProps().getHeaderRange() != null))) {
			boolean bAllNoSplit = true;
			for (int j = 0; j < table2.getRowCount(); j++) {
				if (!(table2.getRow(j)).isFinished(true)) {
					bAllNoSplit = false;
				}
			}
			if (!bAllNoSplit)
				copyHeaderRows(table2);
		}

		table2.reindexRows();

		table2.updateOffset();

		result.elements.add(table);
		result.elements.add(new ElementBreak(breakType));
		result.elements.add(table2);
		result.keepCount = 2;
		return result;
	}

	private static boolean shouldSplitTable(ElementTable table, int offset) {
		// Because && binds tighter than ||, this reads as "(header rows and offset at or past
		// them) or header range", and in either case the table must not consist of a single
		// open-ended row. For example, 2 header rows with offset 5 qualify unless hasOnlyLastRow
		// is true.
		return (((table.getHeaderRows() > 0) && (offset >= table.getHeaderRows())
				|| (table.getProps().getHeaderRange() != null)) && !hasOnlyLastRow(table));
	}

	/**
	 * True only when exactly one row follows the header rows and that last row is open-ended. For
	 * example, 3 rows with 2 header rows depend on the last row.
	 */
	private static boolean hasOnlyLastRow(ElementTable table) {
		boolean hasOnlyLastRow = table.getRowCount() - table.getHeaderRows() == 1;
		if ((table.getRowCount() - table.getHeaderRows() == 1))
			hasOnlyLastRow = table.getLastRow().isOpenEnded();
		return hasOnlyLastRow;
	}

	/**
	 * Clones the table, links the clone as its page continuation, and passes the rows from index
	 * to the end to splitRows together with the clone.
	 */
	public static ElementTable splitTableAt(ElementTable table, int index) {
		ElementTable tableSplit2 = table.cloneWith(3, 0);
		table.setNextPageBreak(tableSplit2);
		tableSplit2.setPreviousPageBreak(table);

		table.splitRows(tableSplit2, index, table.getRowCount());

		return tableSplit2;
	}

	public static void copyHeaderRows(ElementTable tableSplit2) {
		ElementTable topTable = tableSplit2.getPreviousTable();
		// Walks back to the first table in the continuation chain, which holds the original header
		// rows.
		for (; topTable.getPreviousTable() != null; topTable = topTable.getPreviousTable());

		// A top table with no rows beyond its headers has nothing to repeat.
		if (topTable.getRowCount() <= topTable.getHeaderRows())
			return;

		int headerEnd;
		int fromIndex;
		// Without a header range, rows 0 to headerRows - 1 are copied, capped at the last row. For
		// example, 2 header rows in a 10-row table copy rows 0 and 1. With a range, rows range[0]
		// to range[1] are copied, also capped.
		if (tableSplit2.getProps().getHeaderRange() == null) {
			fromIndex = 0;
			Diagnostics.check(topTable.getRowCount() < topTable.getHeaderRows());
			headerEnd = Math.min(topTable.getRowCount() - 1, topTable.getHeaderRows() - 1);
		} else {
			fromIndex = topTable.getProps().getHeaderRange()[0];
			Diagnostics.check(topTable.getRowCount() < topTable.getProps().getHeaderRange()[1]);
			headerEnd = Math.min(topTable.getRowCount() - 1,
					topTable.getProps().getHeaderRange()[1]);
		}

		int topIndex2 = 0;
		// Clones are inserted at the front in order, so copied rows keep their original order.
		for (int j = fromIndex; j <= headerEnd; j++, topIndex2++) {
			ElementRow rowSplit2 = topTable.getRow(j);

			ElementRow rowNew = rowSplit2.cloneAt(3, 3);
			rowNew.setHeaderCopy(true);
			tableSplit2.insertRow(topIndex2, rowNew);
		}

		int lastIndex = Math.min(headerEnd - fromIndex + 1, tableSplit2.getRowCount() - 1);

		// point merged cells of the copied header rows at the copies instead of the originals
		for (int j = 1; j <= lastIndex; j++) {
			ElementRow rowNew = tableSplit2.getRow(j);

			for (int i = 0; i < rowNew.getCellCount(); i++) {
				ElementCell cellL = rowNew.getCell(i);
				if (!cellL.hasMergeTarget())
					continue;

				Diagnostics.check(tableSplit2.getProps().getHeaderRange() != null);
				// This searches the earlier original rows for the cell the copy merges into. It
				// then re-targets the copy to the cell at the same position in the second table.
				// Setting j2 = j ends the search after the first match.
				for (int j2 = 0; j2 < j; j2++) {
					if (j2 < topTable.getRowCount()) {
						ElementRow rowOrig = topTable.getRow(j2);

						for (int i2 = 0; i2 < rowOrig.getCellCount(); i2++) {
							ElementCell cellOrig = rowOrig.getCell(i2);
							if (cellOrig.getReferenceId() == cellL.getMergeTarget().getReferenceId()) {
								cellL.setMergeTarget(tableSplit2.getRow(j2).getCell(i2));
								j2 = j;
								break;
							}
						}
					} else {
						Diagnostics.fail();
					}
				}
			}
		}
	}

	/**
	 * For each cell in the continuation table's first row, finds the matching cell in the last
	 * kept row. The match is the merge target, or the cell in the same column that has a right
	 * cell. The two cells are linked, and the split cell's body is divided between them. Row spans
	 * are then recounted so that merges continuing on the next page point at the continuation
	 * cell.
	 */
	private static void linkCells(ElementTable table2, ElementRow rowSplit1, boolean bScraps) {
		boolean scrapRule = bScraps;
		ElementRow row2L0 = table2.getRow(0);

		boolean createCellList = true;
		for (int i = 0; i < row2L0.getCellCount(); i++) {
			ElementCell cellL = row2L0.getCell(i);
			ElementCell cellSplit;
			if (cellL.hasMergeTarget()) {
				cellSplit = cellL.getMergeTarget();
			} else {
				int iColumn = row2L0.columnOf(i);

				// Columns before the split row's minimum column are skipped. So are column indexes
				// outside the split row and matched cells with no right cell.
				if (iColumn < rowSplit1.getSplitInfo().getMinColumn())
					continue;

				int cellIndex = rowSplit1.cellIndexOfColumn(iColumn);
				if ((cellIndex < 0) || (rowSplit1.getCellCount() <= cellIndex))
					continue;

				cellSplit = rowSplit1.getCell(cellIndex);
				if (cellSplit.getRightCell() == null)
					continue;

				// After the first cell found by column, both row-span reduction and body splitting
				// stay off for the rest of the row.
				Diagnostics.check(scrapRule);
				scrapRule = false;
				createCellList = false;
			}

			cellSplit.setBelowCell(cellL);
			cellL.setRightCell(cellSplit);

			if (createCellList) {
				// Items with status 3 stay in the split cell. The rest are appended to the
				// continuation cell.
				ListBody[] bodies = splitBodies(cellSplit.getBody(), 3);

				cellSplit.getBody().clear();
				cellSplit.getBody().addAll(bodies[0]);

				cellL.getBody().addAll(bodies[1]);
			}

			if (scrapRule)
				cellSplit.setRowSpan(cellSplit.getRowSpan() - 1);

			// The continuation cell starts as a standalone span of 1. It then takes over the rows
			// below that merged into the split cell.
			cellL.setMergeTarget(null);
			cellL.setRowSpan(1);

			// move the rows merged into the split cell over to its continuation
			for (int j = 1; j < table2.getRowCount(); j++) {
				ElementRow rowL = table2.getRow(j);
				boolean merged = false;
				for (int cellIndex = 0; cellIndex < rowL.getCellCount(); cellIndex++) {
					ElementCell cellMergeTo = rowL.getCell(cellIndex);
					if (cellMergeTo.getMergeTarget() == cellSplit) {
						cellMergeTo.setMergeTarget(cellL);
						cellL.setRowSpan(cellL.getRowSpan() + 1);
						cellSplit.setRowSpan(cellSplit.getRowSpan() - 1);
						merged = true;
					}
				}

				// Merged rows are contiguous, so the scan stops at the first row that does not
				// merge into the split cell.
				if (!merged)
					break;
			}

			// For example, if the split cell spanned 3 and two rows moved, its span drops to 1 and
			// its merge is cleared, while the continuation cell ends with a span of 3.
			if (cellSplit.getRowSpan() < 2)
				cellSplit.clearMerge();

			if (cellL.getRowSpan() < 2)
				cellL.clearMerge();
		}
	}

	private static void splitRowCells(ElementRow row1, ElementRow row2) {
		for (int i = 0; i < row1.getCellCount(); i++) {
			ElementCell cellL = row1.getCell(i);
			ElementCell cellSplit2 = cellL.cloneAt(3, 0);
			cellL.setNextPageBreak(cellSplit2);
			cellSplit2.setPreviousPageBreak(cellL);

			// A cell that starts a row span is not divided. Its clone merges into it with a span
			// of 0.
			if (cellL.isRowSpanStart()) {
				cellSplit2.setMergeTarget(cellL);
				cellSplit2.setRowSpan(0);
			}

			if (!cellL.isRowSpanStart()) {

				ListBody[] bodies = splitBodies(cellL.getBody(), 3);
				cellL.getBody().clear();
				cellL.getBody().addAll(bodies[0]);

				// A type 3 break is appended unless the kept part already ends with a break or the
				// cell merges into another cell.
				if (((bodies[0].size() == 0) || !(bodies[0].getLast() instanceof ElementBreak))
						&& !cellL.hasMergeTarget()) {
					cellL.getBody().addLinked(new ElementBreak(3));
				}

				cellSplit2.getBody().addAll(bodies[1]);
			}

			row2.addCell(cellSplit2);
		}
	}

	/**
	 * Sorts the body into kept and continued lists by status. Status 2 items are split
	 * recursively, and each piece is placed according to keepCount.
	 */
	private static ListBody[] splitBodies(ListBody body, int breakType) {
		ListBody[] bodies = new ListBody[2];
		bodies[0] = new ListBody();
		bodies[1] = new ListBody();

		Iterator<Element> it = body.iterator();
		while (it.hasNext()) {
			Element element = it.next();

			if (element.getStatus() == 3) {
				bodies[0].addLinked(element);
				continue;
			}

			if (element.getStatus() != 2) {
				bodies[1].addLinked(element);
				continue;
			}

			SplitResult result = splitElement(element, breakType);
			if (result.keepCount > 0) {
				bodies[0].addAll(result.elements.subList(0, result.keepCount));
			}
			if (result.elements.size() > result.keepCount)
				bodies[1].addAll(result.elements.subList(result.keepCount, result.elements.size()));
		}

		return bodies;
	}

	private static SplitResult splitElementBody(Element element, int breakType) {
		SplitResult result = new SplitResult();
		ElementBreak elemBrk = new ElementBreak(breakType);

		// A status 3 element stays whole, followed by the break. A status 1 element moves whole,
		// after the break.
		if (element.getStatus() == 3) {
			result.elements.add(element);
			result.elements.add(elemBrk);
			result.keepCount = 2;
			return result;
		}

		if (element.getStatus() == 1) {
			result.elements.add(elemBrk);
			result.elements.add(element);
			result.keepCount = 1;
			return result;
		}

		// Here the element must implement both IElementPageBreak and IElementBody, or the casts
		// below fail.
		Element elemSplit2 = element.duplicate(3, 0);
		((IElementPageBreak) element).setNextPageBreak(elemSplit2);
		((IElementPageBreak) elemSplit2).setPreviousPageBreak(element);
		((IElementPageBreak) elemSplit2).setNextPageBreak(null);

		ElementChar pendingElemChar = null;
		List<Element> elements = new ArrayList<Element>();
		ListBody body2 = ((IElementBody) elemSplit2).getListBody();

		boolean firstHalf = true;

		ElementChar lastSuppressedChar = null;

		boolean pastFirst = false;
		Iterator<Element> it = ((IElementBody) element).getListBody().iterator();
		while (it.hasNext()) {
			Element elemBody = it.next();

			// An unsized table is given status 2 so that it is split like other partial content.
			if ((elemBody instanceof ElementTable)
					&& (elemBody.getStatus() == 0))
				elemBody.setStatus((byte) 2);

			// Leading status 3 children stay in the original element, and the last one that is a
			// char is remembered.
			if ((elemBody.getStatus() == 3) && !pastFirst) {

				if (elemBody instanceof ElementChar)
					lastSuppressedChar = (ElementChar) elemBody;
				firstHalf = false;
			}

			else if ((elemBody instanceof ElementChar) && (elemBody.getStatus() == 1)
					&& elemBody.equals(((IElementBody) element).getListBody().first())) {
				elemBody.setStatus((byte) 3);

				lastSuppressedChar = (ElementChar) elemBody;
				firstHalf = false;
			} else {
				// everything from here on moves to the second element, except the first kept item
				it.remove();
				pastFirst = true;
				Element elem = elemBody;
				// If the first moved item after a kept char is neither a char nor an end-of-line,
				// a status 1 clone of that char is placed first in the continuation.
				if (lastSuppressedChar != null) {
					if (elem instanceof ElementChar) {
						lastSuppressedChar = null;
					} else if (!(elem instanceof ElementEoln)) {
						ElementChar elemClone = lastSuppressedChar.cloneAt(3, 1);
						elemClone.setStatus((byte) 1);
						body2.addLinked(elemClone);
						lastSuppressedChar = null;
					}
				}

				if (elem.getStatus() != 2) {
					// If nothing was kept, the first moved item is collected in elements and put
					// back into the original, so the first part is never empty.
					if (firstHalf) {

						if (elem instanceof ElementChar)
							pendingElemChar = (ElementChar) elem;
						elements.add(elem);
						firstHalf = false;
					} else {
						// A remembered char is copied in front of the first non-char item, unless
						// the continuation already starts with a char.
						if (!(elem instanceof ElementChar) && (pendingElemChar != null)
								&& ((body2.size() == 0) || !(body2.first() instanceof ElementChar))) {
							body2.addLinked(new ElementChar(pendingElemChar));
							pendingElemChar = null;
						}

						body2.addLinked(elem);
					}

				} else {
					// Children with status 2 are split recursively with break type 7. The kept
					// pieces return to the original and the rest go to the continuation.
					SplitResult subResult = splitElement(elem, 7);
					if (firstHalf) {
						// When the first kept item would otherwise be empty, a keepCount of 0 is
						// forced to 1 after a diagnostic.
						if (subResult.keepCount == 0) {
							Diagnostics.fail();
							subResult.keepCount = 1;
						}
						firstHalf = false;
					}

					if (subResult.keepCount > 0) {
						elements.addAll(subResult.elements.subList(0, subResult.keepCount));
					}

					if (subResult.elements.size() > subResult.keepCount) {
						if (!(subResult.elements.get(subResult.keepCount) instanceof ElementChar)
								&& (pendingElemChar != null)
								&& ((body2.size() == 0) || !(body2.first() instanceof ElementChar))) {
							Element elemNew = new ElementChar(pendingElemChar);
							body2.addLinked(elemNew);
							pendingElemChar = null;
						}

						body2.addAll(subResult.elements.subList(subResult.keepCount, subResult.elements.size()));
					}
				}
			}
		}

		if (elements.size() > 0)
			((IElementBody) element).getListBody().addAll(elements);

		if ((element instanceof ElementPara))
			((ElementPara) element).refreshBounds(false);
		// Both paragraphs get their bounds recomputed, and the continuation's style id is cleared.
		if ((elemSplit2 instanceof ElementPara)) {
			((ElementPara) elemSplit2).refreshBounds(false);
			((ElementPara) elemSplit2).setStyleId((String) null);
		}

		result.elements.add(element);
		result.elements.add(elemBrk);
		result.elements.add(elemSplit2);
		result.keepCount = 2;
		return result;
	}

	/**
	 * Holds an ordered list of elements. The first keepCount elements stay on the current page and
	 * the rest follow the break.
	 */
	static class SplitResult {
		int keepCount;
		List<Element> elements = new ArrayList<Element>();
	}

}
