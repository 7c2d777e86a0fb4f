package net.evsavo.xmlreport;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.TabStop;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTextbox;

// Holds the nested state, format, row-marker and break-location holders that track
// column and page positions during layout.
public class ColumnLayout implements ElementVisitor {

	private ProcessReport processReport;
	private boolean added = false;
	private State currentState;

	/**
	 * Layout position for one column of one page, plus the format fields it inherits. Copies made
	 * with State(State) can be changed without moving the original's positions or breaks, but they
	 * still share rowMarkers and columnOffsets.
	 */
	private class  State extends StateFormat {

		public State(State other, ElementSection pageSection, ElementSection columnSection)
		throws java.io.IOException {
			this.pageSection = pageSection;
			this.columnSection = columnSection;
			// Each new state gets its own row markers, which clones then share.
			rowMarkers = new RowMarkers();

			pageFlag = columnFlag = true;
			breakLoc = new BreakLoc();

			if (other != null) {
				listPara = other.listPara;
				currentPara = other.currentPara;
				container = other.container;
				currentChar = other.currentChar;
			}

			// Runs after both sections are set, because it reads columnSection. Passing false
			// means no paragraph indent is added here.
			applyBounds(false);

			// go down the top margin
			yPos = yCurrent = pageTop = pageSection.getTrueTopMargin(pageSection.getNumPages());
			// calc bottom margin
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());
			column = 0;
			// Stays null when the section has no columns, so readers must check before indexing.
			if (columnSection.isColumns())
				columnOffsets = new int[columnSection.getNumColumns()];

			resetFlags();

			// The next column starts as a copy of this state, already moved past the top margin.
			if (columnSection.isColumns())
				nextState = new State(this);
		}

		/**
		 * Clones state.
		 * @param other State being cloned.
		 */
		public State(State other) {
			super(other);
			this.column = other.column;
			this.pageTop = other.pageTop;
			this.hasBreak = other.hasBreak;
			this.columnFlag = other.columnFlag;
			this.pageFlag = other.pageFlag;
			this.firstRow = other.firstRow;
			this.lastRow = other.lastRow;
			this.leftX = other.leftX;
			this.rightX = other.rightX;
			this.textX = other.textX;
			this.yPos = other.yPos;
			this.yLimit = other.yLimit;
			this.yCurrent = other.yCurrent;
			this.rowOpen = other.rowOpen;
			this.cellOpen = other.cellOpen;
			this.paraBreakCount = other.paraBreakCount;
			this.rowCount = other.rowCount;
			// Copied so a break recorded in the clone does not move the original's break.
			this.breakLoc = new BreakLoc(other.breakLoc);
			if (other.nextState != null)
				this.nextState = new State(other.nextState);
			this.columnOffsets = other.columnOffsets; // shares the reference
			this.rowMarkers = other.rowMarkers; // shares the reference
		}

		/**
		 * Determines if there is room on the current page to continue processing.
		 * @return true if more room.
		 */
		public boolean hasRoomOnPage() {
			// Strict comparison, so a line ending exactly at yLimit leaves no room.
			return (yCurrent < yLimit);
		}

		/**
		 * This just copies the position information over.
		 * @param other The other state we are replacing.
		 */
		private void copyPosition(State other) {
			leftX = other.leftX;
			rightX = other.rightX;
			textX = other.textX;
			yPos = other.yPos;
			yCurrent = other.yCurrent;
			yLimit = other.yLimit;
			columnOffsets = other.columnOffsets; // shares the reference
			column = other.column;
		}

		/**
		 * Moves to the next column and sets the positions for a paragraph there.
		 * @param para ElementPara to start.
		 */
		public void startParagraph(ElementPara para)
		throws IOException {
			// The column advances before it is looked up, so the current column must not be the
			// last one. Otherwise getColumns()[column] throws ArrayIndexOutOfBoundsException.
			column++;

			yPos = pageTop;
			// The gap is the larger of the two spacings, not their sum. For example, space-after
			// 120 and space-before 240 give a gap of 240.
			yPos += Math.max(currentState.previousPara == null ? 0 : currentState.previousPara.getProps().getSpaceAfter().getValue(),
				para == null ? 0 : para.getProps().getSpaceBefore().getValue());

			textX = leftX = columnSection.getColumnLeft(column);
			// If para is null, currentPara must be set, or getProps() fails.
			ElementPara thisPara = (para != null) ? para : currentPara;
			// add the indenting to the x position
			if (container instanceof ElementPara) {
				// A list index of -1 means the paragraph is not in a list. List paragraphs take
				// the list indent, a container paragraph takes its first-line indent, and other
				// paragraphs take the left indent.
				if ((para != null) && (para.getListIndex().getValue() != -1))
					textX += getListIndent2(null, para, nestingLevel == 0);
				else
					textX += thisPara.getProps().getFirstIndent().getValue();
			} else
				textX += thisPara.getProps().getLeftIndent().getValue();

			rightX = leftX + columnSection.getColumns()[column].getWidth();
		}

		/**
		 * Resets the state to the top of a new page.
		 */
		public void reset2() throws IOException {
			// set all the flags
			hasBreak = cellOpen = rowOpen = false;
			column = 0;
			pageFlag = columnFlag = true;

			// Passing true applies the current paragraph's indent, unlike the constructor.
			applyBounds(true);

			// go down the top margin
			yPos = yCurrent = pageTop = pageSection.getTrueTopMargin(pageSection.getNumPages());
			// calc bottom margin
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());

			// The next paragraph then starts with no previous paragraph.
			previousPara = null;
		}

		/**
		 * Applies the bottom limit for a cell using the current row and cell.
		 * @param g The document being run.
		 */
		public void applyCellBottomLimit(DocumentContext g) {

			// Starts again from the page each time, so padding and border are never subtracted
			// twice. For example, paper 15840 minus bottom margin 1440, pad 100 and border 20
			// gives 14280.
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());

			ElementCell cell = g.currentCell();
			if (cell.getProps().getPadBottom().isSet())
					yLimit -= cell.getProps().getPadBottom().getValue();

			yLimit -= g.currentRow().getMaxBottomBorderWidth();
		}

		/**
		 * Resets other flags (ready for a new paragraph).
		 */
		public void resetFlags() {
			hasBreak = false;
			cellOpen = false;
			rowOpen = false;
			paraBreakCount = 0;
			// Rows are counted from 1, not 0.
			rowCount = 1;
		}

		public void advanceRow(boolean hasData) {
			// Each row starts with no tab, no indent and left alignment. paraBreakCount only
			// counts rows that have data, while rowCount counts every row.
			super.clear2();
			if (hasData)
				paraBreakCount++;
			rowCount++;
		}

		public void countParaBreak(boolean hasData) {
			if (hasData)
				paraBreakCount++;
		}

		private void applyBounds(boolean initial)
		throws IOException {
			// A text box overrides columns and margins, and the early return skips the paragraph
			// indent.
			if (textbox != null) {
				textX = leftX = textbox.getXPos() + textbox.getInsetLeft().getValue();
				rightX = leftX + textbox.getDisplayWidth() - textbox.getInsetLeft().getValue() -
						textbox.getInsetRight().getValue();
				return;
			}
			else if (columnSection.isColumns() && tableIndex == -1) {
				textX = leftX = columnSection.getColumnLeft(column);
				rightX = leftX + columnSection.getColumns()[column].getWidth();
			} else {
				textX = leftX = columnSection.getMarginLeft().getValue();
				rightX = columnSection.getPaperWidth().getValue() - columnSection.getMarginRight().getValue();
			}

			if ((initial) && (currentPara != null)) {
				if (currentPara != container) {
					//apply the indent
					textX += currentPara.getProps().getLeftIndent().getValue();
				} else {
					applyListIndent(null, currentPara);
				}

			}
		}

		/**
		 * Sets the leftX and rightX based on the row and the current cell.
		 * @param table Table the row is in.
		 * @param row Row being processed.
		 * @param numCells Number of cells to scan, or -1 for all cells in the row.
		 * @param cell The cell we are getting the border of.
		 * @param maxY maximum Y (with vertical text). Is ignored unless the text is vertical.
		 */
		public void setCellBounds(ElementTable table, ElementRow row, int numCells, ElementCell cell, int maxY) {
			// Starts at cell 0's rectangle, then adds the widths of the cells before the target
			// cell.
			leftX = row.getRect(0).x;
			if (numCells == -1)
				numCells = row.getNumCells();

			// compute the cell spacing
			int cellSpace = table.getProps().getCellSpacing().getValue();
			// the left side is cell spacing away
			leftX += 2 * cellSpace;

			// to get the left X, add up all the widths for the row
			for (int ind = 0; ind < numCells; ind++) {
				ElementCell cellTmp = (ElementCell) row.getCell(ind);
				// If cell is not among the first numCells cells, leftX ends up holding all the
				// scanned widths.
				if (cellTmp == cell)
					break;
				leftX += cellTmp.getProps().getWidthTwips();
				if (cellTmp.isFirstCell() == true)
					leftX -= cellSpace;
			}
			// For vertical text the horizontal extent comes from maxY, and the top and bottom
			// border and padding apply in place of left and right.
			if (!cell.getProps().getTextDirection().isVertical()) {
				rightX = leftX + cell.getProps().getWidthTwips() - 2 * cellSpace;
				if (cell.isLastCell() == true)
					rightX -= cellSpace;

				if (cell.getProps().getLeftBorder().isNotNull())
					leftX += cell.getProps().getLeftBorder().getWidth();
				if (cell.getProps().getRightBorder().isNotNull())
					rightX -= cell.getProps().getRightBorder().getWidth();
				leftX += cell.getProps().getPadLeft().getValue();
				rightX -= cell.getProps().getPadRight().getValue();
			} else {
				// MAX_VALUE is kept as is, because adding leftX to it would overflow to a negative
				// value.
				rightX = (maxY == Integer.MAX_VALUE) ? Integer.MAX_VALUE : currentState.leftX + maxY;
				if (cell.getProps().getTopBorder().isNotNull())
					leftX += cell.getProps().getTopBorder().getWidth();
				if (cell.getProps().getBottomBorder().isNotNull())
					rightX -= cell.getProps().getBottomBorder().getWidth();
				leftX += cell.getProps().getPadTop().getValue();
				rightX -= cell.getProps().getPadBottom().getValue();
				// Removing the limit means hasRoomOnPage never stops vertical text.
				yLimit = Integer.MAX_VALUE;
			}

			textX = leftX;
		}

		/**
		 * The top margin.
		 */
		public int pageTop;

		/**
		 * The current column index.
		 */
		public int column;

		/**
		 * Column flag; set true when the state is created or reset.
		 */
		private boolean columnFlag;

		/**
		 * Page flag; set true when the state is created or reset.
		 */
		private boolean pageFlag;

		/**
		 * Break flag for the paragraph.
		 */
		public boolean hasBreak;

		/**
		 * True if the current row has been added.
		 */
		public boolean rowOpen;

		/**
		 * True if the current cell has been added.
		 */
		public boolean cellOpen;

		/**
		 * The paragraph is on the first row of the table.
		 */
		public boolean firstRow;

		/**
		 * The paragraph is on the last row of the table.
		 */
		public boolean lastRow;

		/**
		 * X position for the left side of the paragraph boundary.
		 */
		public int leftX;

		/**
		 * X position for the right side of the paragraph boundary.
		 */
		public int rightX;

		/**
		 * X position for the next character to be added.
		 */
		public int textX;

		/**
		 * Y position of current top of lines.
		 */
		public int yPos;

		/**
		 * Y position of last line added to page.
		 */
		public int yCurrent;

		/**
		 * Y position of limit for the current bottom of the page.
		 */
		public int yLimit;

		/**
		 * Position of breaks in the current paragraph.
		 */
		public BreakLoc breakLoc;

		/**
		 * Running count of paragraph breaks.
		 */
		public int paraBreakCount;

		/**
		 * Count of rows; starts at 1 and advances with each row.
		 */
		public int rowCount;

		/**
		 * Break markers for the current row.
		 */
		public RowMarkers rowMarkers;

		/**
		 * The state to use for the next column.
		 */
		public State nextState;

		/**
		 * One entry per column, when the section has columns.
		 */
		public int[] columnOffsets;

		/**
		 * The previous paragraph in the column.
		 */
		public ElementPara previousPara;

	}

	/**
	 * Holds position, etc for an element and its style.
	 */
	private class StateFormat {

		/**
		 * Leaves every other field at its default, and alignment at '\0' until clear2 runs.
		 */
		public StateFormat() {
			arrayMap = new HashMap<Object,int []>();
			items = new ArrayList();
			arrayMap = new HashMap<Object,int []>();
		}

		public StateFormat(StateFormat other) {
			// A fresh map is needed first, or copyFrom would write into other's map.
			arrayMap = new HashMap<Object,int []>();
			copyFrom(other);
		}

		/**
		 * The items list and arrayMap keys are shared, but each int[] is copied, so position
		 * changes stay private. Keys already present that other lacks are kept.
		 */
		public void copyFrom(StateFormat other) {
			tabInfo = other.tabInfo;
			tab = other.tab;
			indent = other.indent;
			alignment = other.alignment;
			columnSection = other.columnSection;
			pageSection = other.pageSection;
			listPara = other.listPara;
			currentPara = other.currentPara;
			container = other.container;
			currentChar = other.currentChar;
			items = other.items;
			Iterator it = other.arrayMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				int [] val = (int []) entry.getValue();
				int[] newval = new int[val.length];
				System.arraycopy(val, 0, newval, 0, val.length);
				arrayMap.put(entry.getKey(), newval);
			}
		}

		/**
		 * Resets indent and alignment settings for new paragraph.
		 */
		public void clear2() {
			tabInfo = null;
			tab = null;
			indent = 0;
			alignment = 'l';
		}

		/**
		 * Current tab info for the current paragraph/cell.
		 */
		public TabStop tabInfo;

		/**
		 * A tab element waiting to be added.
		 */
		public ElementTab tab;

		/**
		 * Indent for the next line.
		 */
		public int indent;

		/**
		 * The current alignment; 'l' after a clear.
		 */
		public char alignment;

		/**
		 * Section that supplies the column and margin layout.
		 */
		public ElementSection columnSection;

		/**
		 * Section that supplies the page size and page margins.
		 */
		public ElementSection pageSection;

		public ElementPara listPara;
		/**
		 * The current paragraph.
		 */
		public ElementPara currentPara;

		/**
		 * The current container line.
		 */
		public ElementLine container;

		/**
		 * The last char encountered.
		 */
		public ElementChar currentChar;

		/**
		 * If we are in a text box, this is it.
		 */
		public ElementTextbox textbox;

		/**
		 * Position arrays keyed by item; copied element by element.
		 */
		public HashMap arrayMap;

		/**
		 * Arrays to put items in.
		 */
		public ArrayList items;

	}

	/**
	 * Keeps track of break markers on a row.
	 */
	private static class RowMarkers {

		public RowMarkers() {
			breakLocs = new ArrayList();
		}

		/**
		 * Resets the markers and clears the list of break locations.
		 */
		public void reset() {
			cleared = false;
			added = false;
			continueInPara = true;
			breakLocs.clear();
		}

		public boolean isAdded() {
			return added;
		}

		public boolean isCleared() {
			return cleared;
		}

		public boolean isContinueInPara() {
			return continueInPara;
		}

		/**
		 * A copy of the break is always recorded. The flags change only when certain is false, and
		 * they stay set until reset; continueInPara can only go from true to false.
		 */
		public void mark(State state, boolean isolatedPara, boolean continueInPara, boolean certain) {
			breakLocs.add(new BreakLoc(state.breakLoc));
			if (! certain) {
				// mark as added when the break is at the start of the paragraph or there is no break
				if (((state.breakLoc.getIndBreakInPara() == 0) && (state.breakLoc.getType() == BreakLoc.BREAK_PARA)) ||
						(state.breakLoc.getType() == BreakLoc.BREAK_NONE))
					added = true;
				if (isolatedPara)
					cleared = true;
				if (! continueInPara)
					this.continueInPara = false;
			}
		}

		private ArrayList breakLocs;

		private boolean continueInPara = true;

		private boolean added = false;

		private boolean cleared = false;

	}

	/**
	 * A new instance has type 0, which is BREAK_NONE.
	 */
	private static class BreakLoc implements Serializable {

		public BreakLoc() {
			cellMarkers = new ArrayList();
		}

		/**
		 * Creates a copy of the break location we are passed.
		 * @param other The object to copy.
		 */
		public BreakLoc(BreakLoc other) {
			type = other.type;
			indBreakInPara = other.indBreakInPara;
			rowBreak = other.rowBreak;
			// A new list holding the same marker objects.
			cellMarkers = new ArrayList(other.cellMarkers);
		}

		public void setParaBreak(int breakInPara) {
			type = BREAK_PARA;
			indBreakInPara = breakInPara;
		}

		public void setRowBreak(int breakInPara, int rowIndexToMark) {
			type = BREAK_ROW;
			indBreakInPara = breakInPara;
			rowBreak = rowIndexToMark;
		}

		public void setCellBreak(int breakInPara, int rowIndexToMark, ArrayList cell) {
			type = BREAK_CELLS;
			indBreakInPara = breakInPara;
			rowBreak = rowIndexToMark;
			// Stored without copying, so later changes to the caller's list show up here.
			cellMarkers = cell;
		}

		public int getType() {
			return type;
		}

		public int getIndBreakInPara() {
			return indBreakInPara;
		}

		public int getRowBreak() {
			return rowBreak;
		}

		public ArrayList getCellMarkers() {
			return cellMarkers;
		}

		private int type;
		/**
		 * Index of the break in the paragraph.
		 */
		private int indBreakInPara;
		/**
		 * For BREAK_ROW and BREAK_CELLS; the row marker.
		 */
		private int rowBreak;
		/**
		 * For BREAK_CELLS; the markers for the cells.
		 */
		private ArrayList cellMarkers;

	public static final int BREAK_NONE = 0;
	public static final int BREAK_PARA = 1;
	public static final int BREAK_ROW = 2;
	public static final int BREAK_CELLS = 3;
	}

	/**
	 * For a given cell, where processing of the paragraph stopped.
	 */
	private static class CellBreakLoc implements Serializable {

		/**
		 * Keeps the given BreakLoc itself, not a copy.
		 */
		public CellBreakLoc(BreakLoc breakLoc, int yMax, int rowInd) {
			this.breakLoc = breakLoc;
			this.yMax = yMax;
			this.rowInd = rowInd;
		}
		public BreakLoc getBreakLoc() {
			return breakLoc;
		}
		public int getYMax() {
			return yMax;
		}
		public int getRowInd() {
			return rowInd;
		}
		private BreakLoc breakLoc;
		private int yMax;
		private int rowInd;
	}

}
