package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TabStop;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * Lays out the elements of the report into columns and pages.
 */
public class ColumnLayout implements ElementVisitor {

  private ProcessReport report;
  private SubDocument subDocument;
  private DocumentSettings settings;
  private ElementStack stack;

  /**
   * Index of the header/footer being laid out, -1 when laying out the body.
   */
  private int headerIndex = -1;

  private int listDepth = 0;

  /**
   * True when no section is open, so the current column does not need closing first.
   */
  private boolean sectionClosed = true;

  private boolean adding = false;
  private boolean rowEndSeen = false;

  private boolean firstSeen = false;

  /**
   * Field results (such as sums) for the current page/column.
   */
  private ElementField.FieldData fieldData;

  /**
   * All the current layout state information. This is updated after anything that effects the output layout.
   */
  private State state;

  /**
   * Saved layout states that can be restored later.
   */
  private ArrayList stateList;

  private boolean tableFlowPending = true;
  private boolean breakPending = false;

  /**
   * Called when a field is found. Sets the field's result and appends a copy of the field to the document.
   */
  private DocIterator appendFieldResult(DocIterator docIter, ElementField field) {
    // The result is set before the copy is made, so the appended copy carries it.
    field.setResult(fieldData, state.currentChar);
    stack.addElement(field.dup(true));
    return docIter;
  }

  /**
   * Called when the end of a field is found, appends the end of field to the document.
   */
  private DocIterator appendFieldEnd(DocIterator docIter, ElementFieldEnd fieldEnd) {
    stack.addElement(fieldEnd);
    return docIter;
  }

  /**
   * Adds a break element to the current list. A page break closes the current column, a column break moves
   * on to the next column of the section.
   */
  private DocIterator handleBreak(DocIterator docIter, ElementBreak elementBreak) throws
    IOException, DataSourceException, TagException, BeanProviderException {
    // Breaks are only laid out in the body; in a header or footer they are dropped after the
    // assert.
    if (headerIndex != -1) {
      AssertException._assert(false);
      return docIter;
    }

    switch (elementBreak.getBreak()) {
      case 1:
        // Walks back over at most one character and one paragraph to find the element before them.
        ListIterator iter = stack.currentList().listIterator(stack.currentList().size());
        Element elm = (iter.hasPrevious()) ? (Element) iter.previous() : null;
        if (elm instanceof ElementChar && iter.hasPrevious())
          elm = (Element) iter.previous();
        if (elm instanceof ElementPara && iter.hasPrevious())
          elm = (Element) iter.previous();
        if ((elm instanceof ElementBreak) && ((ElementBreak) elm).getBreak() == 2) {
          // Was still a section break (no para seen), upgrade it.
          ((ElementBreak) elm).setBreak(1);
          return docIter;
        }

        // closeColumn runs before the break location and nextState are set, so both take the reset
        // column state; the break index is where this break element is added below.
        closeColumn();
        state.firstRow = true;
        breakPending = true;
        state.breakLoc.setParaBreak(stack.currentList().size());
        state.nextState = new State(state);
        break;

      case 6:
        iter = stack.currentList().listIterator(stack.currentList().size());
        elm = (iter.hasPrevious()) ? (Element) iter.previous() : null;
        if (elm instanceof ElementChar && iter.hasPrevious())
          elm = (Element) iter.previous();
        if (elm instanceof ElementPara && iter.hasPrevious())
          elm = (Element) iter.previous();
        if ((elm instanceof ElementBreak) && ((ElementBreak) elm).getBreak() == 5) {
          // Was still a section break (no para seen), upgrade it.
          ((ElementBreak) elm).setBreak(6);
          return docIter;
        }

        // In the last column a column break is dropped and not added to the document.
        if (state.column >= state.columnSection.getNumColumns() - 1)
          return docIter;
        // Records how far the column being left was filled.
        state.columnOffsets[state.column] = state.yPos;
        Element next = (docIter.hasNext()) ? docIter.peekElement() : null;
        boolean insertRect = false;
        // When no paragraph follows, the last paragraph in the list continues in the new column
        // and gets a zero height rectangle there.
        if (!(next instanceof ElementPara)) {
          iter = stack.currentList().listIterator(stack.currentList().size());
          while (iter.hasPrevious()) {
            elm = (Element) iter.previous();
            if (elm instanceof ElementChar)
              continue;
            if (elm instanceof ElementPara) {
              next = elm;
              insertRect = true;
            }
            break;
          }
        }
        state.startParagraph((next instanceof ElementPara) ? (ElementPara) next : null);
        if (insertRect) {
          Rectangle rect = new Rectangle();
          rect.x = state.textX;
          rect.y = state.yPos;
          rect.height = 0;
          rect.width = state.rightX - state.leftX;
          ((ElementPara) next).addRect(rect);
        }
        break;

      default:
        break;
    }

    stack.addElement(elementBreak);
    return docIter;
  }

  /**
   * Called when a section is encountered. Closes the current column first if a section is still open.
   */
  private DocIterator handleSection(DocIterator docIter, ElementSection section) throws IOException,
    DataSourceException, TagException, BeanProviderException {

    if (headerIndex != -1) {
      AssertException._assert(false);
      return docIter;
    }

    // The first section finds sectionClosed true and does not close a column.
    if (!sectionClosed)
      closeColumn();

    sectionClosed = false;
    stack.addElement(section);
    return docIter;
  }

  /**
   * Closes the current column: draws the pending bottom border and resets the column state.
   */
  private void closeColumn() throws IOException, DataSourceException, BeanProviderException, TagException {
    // The bottom border is taken before reset2 clears the column state.
    getBottomBorder();

    state.reset2();

    tableFlowPending = true;
    state.items.clear();
  }


  /** Called when a block is to be placed on the page. Either stacked at the current location, or positioned
   * by x,y (for floating blocks).
   */
  private DocIterator placeBlock(DocIterator docIter, ElementBlock elementBlock) {
    if (elementBlock.getWrap() != 0) {
      // lay out block in the page
      int targetX, emptyX;
      switch (elementBlock.getPosFromX()) {
        case -1:
        case 3:
          targetX = state.textX;
          // emptyX is the free space beside the block, clamped at 0. Example: rightX 10080,
          // targetX 1440, width 2880 gives 5760, so 'c' puts x at 4320 and 'r' at 7200.
          emptyX = Math.max(0, state.rightX - targetX - elementBlock.getDisplayWidth());
          break;
        case 0:
          targetX = state.leftX;
          emptyX = Math.max(0, state.rightX - state.leftX - elementBlock.getDisplayWidth());
          break;
        case 2:
          targetX = state.leftX;
          emptyX = Math.max(0, state.rightX - state.leftX - elementBlock.getDisplayWidth());
          break;
        default:
          TraceException.traceIf(elementBlock.getPosFromX() != 1);
          targetX = 0;
          emptyX = Math.max(0, state.columnSection.getPaperWidth().getValue() - elementBlock.getDisplayWidth());
          break;
      }

      int targetY, emptyY;
      switch (elementBlock.getPosFromY()) {
        case -1:
        case 3:
        case 5:
          targetY = state.yPos;
          if (headerIndex == -1) {
            emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - state.pageSection.getMarginTop().getValue() - targetY - elementBlock.getDisplayHeight());
          }
          else {
            // get the margin for the header/footer
            int headerTextY = Math.abs(state.columnSection.getHeader(headerIndex).getMargin());
            TraceException.traceIf(headerTextY == 0 && headerIndex >= 4);
            TraceException.traceIf(headerTextY != 0 && headerIndex < 4);
            TraceException.traceIf(headerTextY != 0 && headerIndex >= 4);
            // A zero header margin falls back to the section's header margin for indexes below 4
            // and its footer margin otherwise.
            if (headerTextY == 0)
              headerTextY = (headerIndex < 4) ? state.columnSection.getMarginHeader().getValue() : state.columnSection.getMarginFooter().getValue();
            emptyY = Math.max(0, headerTextY - targetY - elementBlock.getDisplayHeight());
          }
          break;
        case 0:
          targetY = state.columnSection.getMarginTop().getValue();
          emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - state.pageSection.getMarginTop().getValue()
                  - state.pageSection.getMarginBottom().getValue() - elementBlock.getDisplayHeight());
          break;
        case 4:
          targetY = state.yPos;
          // With position 4, emptyY is the block height, so 'b' puts the block's top one block
          // height below yPos and 'c' half of it.
          emptyY = elementBlock.getDisplayHeight();
          break;
        default:
          TraceException.traceIf(elementBlock.getPosFromY() != 1);
          targetY = 0;
          emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - elementBlock.getDisplayHeight());
          break;
      }

      switch (elementBlock.getAlignHorizontal()) {
        case 'c':
          elementBlock.setXPos(targetX + emptyX / 2);
          break;

        case 'l':
          elementBlock.setXPos(targetX);
          break;

        case 'r':
          elementBlock.setXPos(targetX + emptyX);
          break;

        default:
          elementBlock.setXPos(targetX + elementBlock.getLeft());
          break;
      }

      switch (elementBlock.getAlignVertical()) {
        case 'b':
          elementBlock.setYPos(targetY + emptyY);
          break;

        case 'c':
          elementBlock.setYPos(targetY + emptyY / 2);
          break;

        case 't':
          elementBlock.setYPos(targetY);
          break;

        default:
          elementBlock.setYPos(targetY + elementBlock.getTop());
          break;
      }
      // Blocks created from tags also carry the paragraph indent (textX minus leftX) in their left
      // offset.
      if (elementBlock.isCreatedFromTag()) {
        elementBlock.setLeft(elementBlock.getLeft() + (state.textX - state.leftX));
      }
    }

    // Blocks with wrap 3 only join the document; textX, yPos and the column items stay unchanged.
    if (elementBlock.getWrap() == 3) {
      stack.addElement(elementBlock);
      return docIter;
    }

    if (elementBlock.getWrap() == 2) {
      state.items.add(elementBlock);
      stack.addElement(elementBlock);
      // nothing visible follows this block, so move textX past it here
      state.textX = Math.max(state.textX, elementBlock.getXPos() + elementBlock.getDisplayWidth() + elementBlock.getPadRight());
      state.hasBreak = true;
      return docIter;
    }

    // add inline block to current column & advance column yPos
    int width = elementBlock.getDisplayWidth();
    int height = elementBlock.getDisplayHeight();

    // Wrap 1 blocks are kept in the column items but do not move the text.
    if (elementBlock.getWrap() == 1) {
      state.items.add(elementBlock);
      stack.addElement(elementBlock);
      return docIter;
    }

    // A block only wraps when something is already on the line, so a first block wider than the
    // line stays on it.
    if (state.hasBreak && width > state.rightX - state.currentPara.getProps().getRightIndent().getValue() - state.textX) {
      // the block does not fit on the rest of the line, wrap it to the next line
      state.yPos += state.container.getAscent() + state.container.getDescent() + state.container.getLeading() + Math.abs(state.listPara.getProps().getSpaceBetween().getValue());
      state.textX = state.leftX + state.listPara.getProps().getLeftIndent().getValue();
      elementBlock.setXPos(state.textX);
      elementBlock.setYPos(state.yPos);
      state.textX += width;
      // The block opens a new line container whose ascent is the block height.
      state.container = new ElementEoln(2);
      state.container.setAscent(height);
      state.container.setTextWidth(width);
      stack.addElement(state.container);
      state.listPara.setNumLines(state.listPara.getNumLines() + 1);
      state.advanceRow(state.hasRoomOnPage());
    }
    else {
      elementBlock.setXPos(state.textX);
      elementBlock.setYPos(state.yPos);
      state.textX += width;
      state.container.setTextWidth(state.container.getTextWidth() + width);
      // A block taller than the line ascent raises the line height, so the break location is
      // recomputed with the taller ascent.
      int extraHeight = height - state.container.getAscent();
      if (extraHeight > 0) {
        getBreakLoc(state.container, state.container.getAscent() + extraHeight);
      }
      state.cellOpen = state.rowOpen = true;
    }
    state.hasBreak = true;
    state.yCurrent = elementBlock.getYPos() + height;

    stack.addElement(elementBlock);
    return docIter;
  }

  /**
   * Called when a tab element is found. Fills in the tab's position, alignment, leader and width from the
   * paragraph's tab stops.
   */
  private DocIterator handleTab(DocIterator docIter, ElementTab elementTab) {
    // the last text width must be grown to the tab point
    if (stack.currentList().size() > 0) {
      Element elm = stack.currentElement();
      if (elm instanceof ElementTab) {
        ElementTab tab2 = (ElementTab) elm;
        if (tab2.getAlignment() != 'l') {
          state.textX = Math.max(state.textX, tab2.getPosition() + state.leftX);
        }
      }
    }
    state.tabInfo = state.currentPara.getProps().getNextTabInTable(state.textX - state.leftX);
    int indLeft = state.currentPara.getProps().getLeftIndent().getValue();
    // && binds tighter than ||. While text is still left of the left indent and the indent comes
    // before the next tab stop, the indent acts as the first tab stop; with no tab stop at all,
    // getNextTab is used.
    if (state.tabInfo == null || state.textX < state.leftX + indLeft && indLeft < state.tabInfo.getPosition()) {
      if (state.textX < state.leftX + indLeft && (state.tabInfo == null || indLeft < state.tabInfo.getPosition()))
        // first tab stop belongs to indent
        state.tabInfo = new TabStop(indLeft);
      else
        state.tabInfo = state.currentPara.getProps().getNextTab(state.textX - state.leftX);
    }
    // the tabs are still there - we just fill their settings in, and lay them out.
    state.indent = 0;
    state.alignment = elementTab.getAlignment();
    state.tab = elementTab;
    state.tab.setPosition(state.tabInfo.getPosition());
    state.tab.setAlignment(state.tabInfo.getAlignment());
    state.tab.setLeader(state.tabInfo.getLeader());
    // Tab positions are relative to leftX. Example: leftX 1440, textX 2000, stop at 1440 gives
    // width 880, and a left tab moves textX to 2880.
    state.tab.setWidth(state.tabInfo.getPosition() - state.textX + state.leftX);
    // Only left aligned tabs advance textX here; other alignments are caught up at the next tab.
    if ((state.tabInfo.getAlignment() == 'l')) {
      state.textX = state.tabInfo.getPosition() + state.leftX;
    }
    state.hasBreak = true;
    stack.addElement(elementTab);
    return docIter;
  }

  /**
   * Called when a table start is encountered. Saves the layout state and positions the table, either
   * absolutely or in the flow of the text.
   */
  private DocIterator handleTable(DocIterator docIter, ElementTable elementTable) throws
    IOException, DataSourceException, BeanProviderException, TagException {

    // The paragraph break is set before pushState, so the saved state breaks at the position the
    // table will take in the list.
    if (stack.getEmptyState() != 1){
      state.breakLoc.setParaBreak(stack.currentList().size());
    }
    pushState(true, false);

    state.cellOpen = state.rowOpen = false;

    if (stack.getEmptyState() == 1) {
      state.setCellBounds(elementTable, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
    }
    else {
      State.resetRow(state, false);
    }
    if (elementTable.isAbsPositioned()) {
      switch (elementTable.getPosFromX()) {
        case -1:
        case 3:
          state.textX += elementTable.getProps().getLeftMargin().getValue();
          break;

        case 0:
           state.textX = state.leftX + elementTable.getLeft();
          break;

        case 2:
          state.textX = state.leftX + elementTable.getLeft();
          break;

        default:
          TraceException.traceIf(elementTable.getPosFromX() != 1);
          state.textX = elementTable.getLeft();
          break;
      }
      switch (elementTable.getPosFromY()) {
        case -1:
        case 3:
        case 5:
          TraceException.trace();
          state.yPos += elementTable.getTop();
          break;

        case 0:
          TraceException.trace();
          state.yPos = state.columnSection.getMarginTop().getValue() + elementTable.getTop();
          break;

        case 4:
          state.yPos += elementTable.getTop();
          break;

        default:
          TraceException.traceIf(elementTable.getPosFromY() != 1);
          state.yPos = elementTable.getTop();
          break;
      }
      // restWidth is the free width beside the table. Example: leftX 1440, rightX 10080, width
      // 4320 gives 4320, and 'c' moves leftX to 3600.
      int restWidth = state.rightX - state.leftX - elementTable.getProps().getWidthTwips();
      switch (elementTable.getAlignHorizontal()) {
        case 'c':
          state.textX = state.leftX = Math.max(state.leftX + restWidth / 2, 0);
          break;

        case 'l':
          TraceException.trace();
          state.textX = state.leftX;
          break;

        case 'r':
          state.textX = state.leftX = Math.max(state.leftX + restWidth, 0);
          break;

        default:
          break;
      }
      elementTable.setXPos(state.textX);
      elementTable.setYPos(state.yPos);
      tableFlowPending = false;
    }
    else {
      // The first flowing table after a column starts gets its y from tableStartY in the body;
      // later tables only add the previous paragraph's space after.
      if (tableFlowPending) {
        if (headerIndex == -1)
          state.yPos = tableStartY(state.currentPara);
        tableFlowPending = false;
        breakPending = false;
      }
      else if (!tableFlowPending && state.listPara != null){
        state.yPos += state.listPara.getProps().getSpaceAfter().getValue();
      }
      int restWidth = state.rightX - state.leftX - elementTable.getProps().getWidthTwips();
      if (elementTable.getAlignHorizontal() == 'c')
        restWidth /= 2;
      if (elementTable.getProps().getLtr().getValue()) {
        if ((elementTable.getAlignHorizontal() != 'l') && (elementTable.getAlignHorizontal() != '*')) {
          state.leftX = Math.max(state.leftX + restWidth, 0);
          elementTable.setXPos(state.leftX);
        }
        else
          elementTable.setXPos(state.leftX + elementTable.getProps().getLeftMargin().getValue());
      }
      else {
        // Right to left tables aligned 'r' or '*' are anchored to the right edge minus their width
        // and left margin.
        if ((elementTable.getAlignHorizontal() == 'r') || (elementTable.getAlignHorizontal() == '*')) {
          state.leftX = state.rightX - elementTable.getProps().getWidthTwips() - elementTable.getProps().getLeftMargin().getValue();
        }
        else {
          if (elementTable.getAlignHorizontal() == 'c')
            state.leftX = Math.max(state.leftX + restWidth, 0);
          else
            state.leftX += elementTable.getProps().getLeftMargin().getValue();
        }
        elementTable.setXPos(state.leftX);
      }
      state.textX = state.leftX;
      elementTable.setYPos(state.yPos);
    }
    // Clearing listPara keeps the paragraph before the table from adding its spacing to what
    // follows.
    state.listPara = null;
    stack.addElement((Element) elementTable);
    return docIter;
  }

  /**
   * Finishes the table: sets the row widths, restores the column bounds and the saved layout state and
   * moves yPos below the table.
   */
  private DocIterator handleTableEnd(DocIterator docIter, ElementTableEnd elementTableEnd) throws
    IOException, DataSourceException, BeanProviderException, TagException {
    ElementTable table = stack.currentTable();
    stack.addElement(elementTableEnd);

    int space = table.getProps().getCellSpacing().getValue();
    // Cell spacing is added once more below the last row.
    if (space != 0) {
      table.getLastRow().getLastRect().height += space;
      state.yPos += space;
    }

    int width;
    int maxwidth = 0;
    for (int cell = 0; cell < table.getNumRows(); cell++) {
      ElementRow row = table.getRow(cell);
      width = 0;
      // Each row's width becomes the sum of its cell widths.
      for (int i = 0; i < row.getNumCells(); i++) {
        width += row.getCell(i).getProps().getWidthTwips();
      }
      row.getProps().setWidthTwips(width);
      maxwidth = Math.max(maxwidth, width);
    }

    if (stack.getEmptyState() == 1) {
      state.setCellBounds(table, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
    }
    else if (!state.columnSection.isColumns()) {
      State.resetRow(state, false);
    }
    else {
      // Column bounds are rebuilt from the left margin plus each earlier column's width and space.
      // Example: margin 1440, columns 4320 wide with 720 space, column 1 gives leftX 6480 and
      // rightX 10800.
      state.leftX = state.columnSection.getMarginLeft().getValue();
      // The column index is clamped to the last column.
      int col = Math.min(state.column, state.columnSection.getNumColumns() - 1);
      for (int i = 0; i < col; i++)
        state.leftX += state.columnSection.getColumns()[i].getWidth() +
          state.columnSection.getColumns()[i].getSpace();
      state.rightX = state.leftX + state.columnSection.getColumns()[col].getWidth();
    }
    if (stack.getEmptyState() == 1) {
      ElementRow lastRow = table.getLastRow();
      if (lastRow.getProps().getHeight().getValue() >= 0)
        lastRow.getLastRect().height = Math.max(lastRow.getLastRect().height, lastRow.getLastRect().height);
    }
    state.textX = state.leftX;

    if (table.getNumRows() > 0) {
      Rectangle rect = table.getLastRow().getLastRect();
      // After the table, text continues below the bottom of its last row.
      state.yPos = rect.y + rect.height;
    }
    // The table's own state is kept before popState so its break location can be carried over.
    State saveState = state;

    if(elementTableEnd.getTable().isAbsPositioned()){
      // the saved state is the one from before the absolutely positioned table
      if(stateAt(stateList.size()-2).yPos < (state.yPos)) {
        popState(false, true, true);
      } else {
        popState(false, false, true);
      }
    }
    else{
      // A table in the flow always passes true as the second popState argument; an absolutely
      // positioned one only when it ends below the saved yPos.
      popState(false, true, true);
    }

    state.listPara = null;
    adjustBreakAfterTable(saveState);
    return docIter;
  }

  /**
   * Sets the break location after a table. If there is still room on the page it is a paragraph break,
   * otherwise the row or cell break of the table's state is carried over to the table's position.
   */
  private void adjustBreakAfterTable(State saveState){
    if(state.hasRoomOnPage()){
      state.breakLoc.setParaBreak(stack.currentList().size());
    }
    else {
      // Searches back for the table element; if none is found above index 0, tablePos ends at 0.
      int tablePos = stack.currentList().size() - 1;
      while (tablePos > 0 && !(stack.currentList().get(tablePos) instanceof ElementTable)){
        tablePos--;
      }
      // Break types other than 2 and 3 leave the restored break location unchanged.
      if(saveState.breakLoc.getType() == 2){
        state.breakLoc.setRowBreak(tablePos, saveState.breakLoc.getRowBreak());
      }
      else if(saveState.breakLoc.getType() == 3){
        state.breakLoc.setCellBreak(tablePos, saveState.breakLoc.getRowBreak(), saveState.breakLoc.getCellMarkers());
      }

    }
  }

  /**
   * Handles all the changes needed at a new row: positions the row below the previous one (sharing the
   * border when there is no cell spacing) and adds the new row rectangle.
   */
  private DocIterator handleRow(DocIterator docIter, ElementRow elementRow) throws IOException,
    DataSourceException, TagException, BeanProviderException {

    // Every row starts with new row markers.
    state.rowMarkers = new RowMarkers();

    if (State.hasPendingRow(state) && !getBetweenLineSpaceAfterPara(stack.currentTable(), elementRow)
      && !getAttribute(elementRow))
      State.setPendingRow(state, false);

    ElementTable table = stack.currentTable();
    // With no cell spacing the new row is moved up by the thinner of the two adjoining borders, so
    // the shared border is drawn once. Example: previous bottom 30, this top 15, yPos moves up 15.
    int space = table.getProps().getCellSpacing().getValue();
    if (table.getNumRows() > 0) {
      int prevBotWidth = table.getLastRow().getMinBottomBorderWidth();
      int curTopWidth = docIter.currentRow().getMinTopBorderWidth();
      ElementRow row = table.getLastRow();
      if (row.getBreakAfter() == 0) {
        state.yPos = row.getLastRect().y + row.getLastRect().height;
        if(space == 0) {
          state.yPos -= Math.min(prevBotWidth, curTopWidth);
        }
      }
      else if(listDepth == 0) {
        closeColumn();
        state.yPos += table.getTrueHeaderHeight(table.getNumRows() - 1);
      }
    }
    else if(space == 0) {
      LinkedList list = stack.listAt(stack.depth() - 2);
      if(list.size() >= 2) {
        Element element = (Element)list.get(list.size() - 2);
        // 15 is a table element
        if (element.getType() == 15) {
          int prevBotWidth = ((ElementTable)element).getLastRow().getMinBottomBorderWidth();
          int curTopWidth = docIter.currentRow().getMinTopBorderWidth();
          state.yPos -= Math.min(prevBotWidth, curTopWidth);
        }
      }
    }

    stack.addElement(elementRow);
    int topBorderPadding;
    int bottomBorderPadding;

    topBorderPadding = docIter.currentTable().getProps().getPadTop().getValue();
    bottomBorderPadding = docIter.currentTable().getProps().getPadBottom().getValue();

    // Row padding is the largest of the table padding and every cell's padding, so the tallest
    // cell padding sets the row height.
    for (int i = 0; i < docIter.currentRow().getNumCells(); i++) {
      ElementCellProps props0 = docIter.currentRow().getCell(i).getProps();
      topBorderPadding = Math.max(topBorderPadding, props0.getPadTop().getValue());
      bottomBorderPadding = Math.max(bottomBorderPadding, props0.getPadBottom().getValue());
    }
    int table_x = rowExtraHeight(table);
    int new_x = table.getXPos() + elementRow.getProps().getTwipsBefore();
    // Only when tableCount is 1 is the row pulled left by the table's left padding plus twice the
    // cell spacing.
    if(docIter.tableCount() == 1) {
      new_x -= table.getProps().getPadLeft().getValue() + (2 * space);
    }
    state.leftX = new_x;
    state.textX = new_x;
    // The sign of the row height is dropped here; the rectangle covers the row height, both
    // paddings and the extra row height.
    elementRow.addRect( new Rectangle(state.leftX, state.yPos, 0, Math.abs(elementRow.getProps().getHeight().getValue()) +
      topBorderPadding + bottomBorderPadding + table_x));
    // yPos now points at the top of the cell content, below the top padding.
    state.yPos += topBorderPadding + table_x;
    return docIter;
  }

  /**
   * Called when the end of a row is found. Finishes the row and appends the row end to the document.
   */
  private DocIterator handleRowEnd(DocIterator docIter, ElementRowEnd rowEnd) throws IOException,
    DataSourceException, BeanProviderException, TagException {
    // The row is finished before its end element is added.
    finishRow();
    stack.addElement(rowEnd);
    return docIter;
  }
}
