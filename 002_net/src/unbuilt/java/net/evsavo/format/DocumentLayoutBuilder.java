package net.evsavo.format;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementCustom;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.ListLevel;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ReportLocale;

/**
 * Base class for the output builders that lay out pages themselves, drawing text, tables,
 * borders and pictures onto each page.
 */
public abstract class DocumentLayoutBuilder extends OutputBuilder {
  protected OutputWriter output;

  /**
   * Orders pictures by their z-level.
   */
  private static class ComparePictLevel implements Comparator {
    private ComparePictLevel() {
    }

    /**
     * Compares the z-levels of two pictures.
     * @param object1 The first item.
     * @param object2 The second item.
     * @return The difference of the z-levels.
     */
  public int compare(Object object1, Object object2) {
    return ((ElementPict) object1).getZlevel() - ((ElementPict) object2).getZlevel();
  }
}

  /**
   * Draws a connected run of border segments, joining straight horizontal or vertical
   * segments into a single line.
   */
  private class IterateBorder {
    /**
     * The run's style starts at -1 and null so the first real segment always sets line width, dash
     * and color. lastKind holds the on length (xOffset) and lastType the off length (yOffset).
     */
    private int lastWidth = -1, lastKind = -1, lastType = -1;
    private ThemeColor lastColor = null;
    private boolean fresh;
    private int startX = 0, startY = 0;
    private int openX = -1, openY = -1;
    private int curX = 0, curY = 0;
    private int openKind = 0;
    private int baseY;

    /**
     * baseY is the page height in twips. Every y is flipped as baseY - y and divided by 20 to turn
     * twips into points, so y grows upward from the bottom of the page.
     */
    public IterateBorder(int pageHeight) {
      this.baseY = pageHeight;
    }

    public void start(int x, int y) {
      startX = curX = x;
      startY = curY = y;
      fresh = true;
    }

    /**
     * fresh means nothing has been emitted since the last close, so a second close, or a close
     * before any segment, writes nothing.
     */
    private void closeSegment() {
      // if last element was end (i.e. already closed), no need to do again.
      if (!fresh) {
        if (openX != -1)
          output.moveTo(openX / 20f, (baseY - openY) / 20f);
        output.endPage();
      }
      fresh = true;
      openX = openY = -1;
      openKind = 0;
    }

    private int segmentKind(float x, float y) {
      if (curX == x)
        return 1;
      if (curY == y)
        return 2;
      return 0;
    }

    public void addSegment(Border border, int x, int y) {
      // A missing, typeless or zero-width border leaves a gap: the run is closed and the pen jumps
      // to the segment's end point.
      if (border == null || border.getType() == 0 || border.getWidth() == 0) {
        closeSegment();
        curX = startX = x;
        curY = startY = y;
        return;
      }

      // The dash pattern for this border type; 32000 means a solid line.
      int xOffset = 32000;
      int yOffset = 0;
      // Types 9 to 11 set on/off dash lengths from the border width. For width 10, type 10 gives
      // 40 on and 10 off. Other types stay solid.
      switch (border.getType()) {
      case 9:
        xOffset = border.getWidth();
        yOffset = border.getWidth();
        break;
      case 10:
        xOffset = border.getWidth() * 4;
        yOffset = border.getWidth();
        break;
      case 11:
        xOffset = border.getWidth() * 4;
        yOffset = border.getWidth() * 4;
        break;
      default:
        break;
      }

      if (!fresh) {
        // Any change of width, dash or color ends the run in progress, and a new run starts at the
        // current point, so each stroked run has a single style.
        if (border.getWidth() != lastWidth || yOffset != lastType || xOffset != lastKind || lastColor == null || !lastColor.equals(border.getColor())) {
          closeSegment();
          startX = curX;
          startY = curY;
        }
      }

      if (border.getWidth() != lastWidth) {
        lastWidth = border.getWidth();
        output.setLineWidth(lastWidth / 20f);
      }

      // A solid line ends the dash group. A dashed one passes both lengths in points.
      if (yOffset != lastType || xOffset != lastKind) {
        lastKind = xOffset;
        lastType = yOffset;
        if (lastKind == 32000) {
          output.endGroup();
        } else
          output.setTranslation(lastKind / 20f, lastType / 20f, 0f);
      }

      if (lastColor == null || !lastColor.equals(border.getColor())) {
        lastColor = border.getColor();
        if (lastColor == null)
          output.setColor(0, 0, 0);
        else
          output.setColor(lastColor.getRed(), lastColor.getGreen(), lastColor.getBlue());
      }

      // The first point of a run goes out through lineTo and every later point through moveTo. The
      // output writer depends on this order.
      if (fresh) {
        output.lineTo(startX / 20f, (baseY - startY) / 20f);
        fresh = false;
      }

      // segmentKind gives 1 when x is unchanged (vertical) and 2 when y is unchanged (horizontal).
      // The first straight segment after a start is only held open.
      int seg = segmentKind(x, y);
      if (seg != 0 && openX == -1) {
        openKind = seg;
        openX = curX = x;
        openY = curY = y;
        return;
      }

      // A segment that keeps going the same way as the open one only moves the open end point and
      // emits nothing. Two collinear top borders 0 to 1000 and 1000 to 2000 come out as a single
      // point at 2000.
      if (openX == x && openKind == 1 && seg == 1) {
        openX = curX = x;
        openY = curY = y;
        return;
      }

      if (openY == y && openKind == 2 && seg == 2) {
        openX = curX = x;
        openY = curY = y;
        return;
      }

      // If we were drawing a horiz or vert line and this isnt a continuation, finish it.
      if (openX != -1)
        output.moveTo(openX / 20f, (baseY - openY) / 20f);

      // Neither horizontal nor vertical: draw it right away.
      if (seg == 0) {
        TraceException.trace();
        output.moveTo(x / 20f, (baseY - y) / 20f);
        openX = openY = -1;
        openKind = 0;
        curX = x;
        curY = y;
        return;
      }

      openKind = seg;
      openX = curX = x;
      openY = curY = y;
    }

    public void end() {
      // if last element was end (i.e. already closed), no need to do again.
      if (!fresh) {
        if (openX != -1) {
          // When the last open point lands back on the start, as with four matching box sides,
          // endLine is used instead of emitting the start point again.
          if (openX == startX && openY == startY)
            output.endLine();
          else
            output.moveTo(openX / 20f, (baseY - openY) / 20f);
        }
        output.endPage();
      }
    }
  }

  /**
   * This is the current subdocument we are building.
   */
  private SubDocument subDocument = null;

  /**
   * Stores ElementChar, ElementText, ElementTab and link objects waiting to be written.
   */
  private LinkedList pending = new LinkedList();

  /**
   * True when text has been added since the last flush.*/
  boolean hasPending;
  /**
   * The page of the current paragraph that text is written to.
   */
  int pageIndex;
  boolean initialized;
  /**
   * This is the last char object.
   */
  private ElementChar lastChar;
  private boolean rectPending = true;
  private int equalsCount = 0, getCount = 0;

  /**
   * This is the last object at the end of a line (i.e. ElementLine or ElementPara).*/
  private ElementLine lastLine = null;

  /**
   * The number of end of lines since the last paragraph.*/
  private int eolCount = 0;

  /**
   * The paragraph whose page rectangles are used for the background and the text.*/
  private ElementPara cellBackPara;

  /**
   * The last paragraph passed to updateBackground.*/
  private ElementPara lastBackgroundPara;

  /**
   * The paragraph currently being written.*/
  public ElementPara currentPara;

  private ElementSection currentSection;

  /**
   * The Section to write for starting the next page.*/
  private ElementSection pendingSection;

  private ElementTab lastTab = null;

  /**
   * The list used to write the bullet.*/
  private LinkedList bottomBorderChars = new LinkedList();

  private ElementChar listChar;

  /**
   * The section when the bullet was set up.*/
  private ElementSection listSection;

  /**
   * The page index when the bullet was set up.*/
  private int listStart;
  private ElementLine listLine;
  private ElementPara listPara;
  private boolean listPending;
  private ElementText bulletText;

  private ElementMark currentMark;
  private int markStart, markEnd;

  private ListLevel listLevel = null;

  /**
   * The paragraph whose borders and background are still to be drawn.
   */
  private ElementPara pendingBreakPara = null;

  /**
   * The page of pendingBreakPara to start drawing from.*/
  private int pendingBreakPage;

  ElementLink currentLink = null;

  private int pageHeight = 15840,
      breakIndex = 0;

  /**
   * The number of degrees to rotate.*/
  private float textRotation = 0;

  /**
   * keeps PAGE/NUMPAGES/X-of-Y*/
  private ElementField.FieldData fieldData;

  private boolean outputEnabled = true;

  private boolean pendingBreak = false;

  /**
   * False once a custom element has been seen.*/
  private boolean customFirst = true;
  
  /**
   * The DPI for images. Default of 96 or the value of default.image.dpi.*/
  private int dpi = 96;

  protected void saveTableStack() {
    super.saveTableStack();
    stateStack.add(new State());
    resetState();
  }

  protected void restoreTableStack() {
    super.restoreTableStack();
    ((State) stateStack.removeLast()).restore();
  }

  protected void resetState() {
    // A default char from the header, so ensureChar always has a char to add.
    lastChar = new ElementChar(new ElementPara(subDocument.getHeader()));
    rectPending = true;
    equalsCount = getCount = 0;
    cellBackPara = null;
    eolCount = 0;
    lastLine = null;
    lastTab = null;
    listLevel = null;
    pendingBreakPara = null;
    pendingBreakPage = 0;
    pendingBreak = false;
    breakIndex = 0;
    pageIndex = 0;
  }

  private LinkedList stateStack = new LinkedList();

  private class State {
    private ElementChar savedChar;
    private boolean savedDeleteRect;
    private int savedEquals, savedGet;
    private ElementPara savedCellBack, savedCurrentPara;
    private ElementLine savedLine;
    private int savedEolCount;
    private ElementTab savedTab;
    private ListLevel savedListLevel;
    private ElementPara savedFillPara;
    private int savedFillColor;
    private boolean savedPendingBreak;
    private int savedBreakIndex;
    private int savedPageIndex;

    State() {
      savedChar = lastChar;
      savedDeleteRect = rectPending;
      savedEquals = equalsCount;
      savedGet = getCount;
      savedCellBack = cellBackPara;
      savedCurrentPara = currentPara;
      savedLine = lastLine;
      savedEolCount = eolCount;
      savedTab = lastTab;
      savedListLevel = listLevel;
      savedFillPara = pendingBreakPara;
      savedFillColor = pendingBreakPage;
      // savedFillColor holds pendingBreakPage.
      savedPendingBreak = pendingBreak;
      savedBreakIndex = breakIndex;
      savedPageIndex = pageIndex;
    }

    void restore() {
      lastChar = savedChar;
      rectPending = savedDeleteRect;
      equalsCount = savedEquals;
      getCount = savedGet;
      // Null saved paragraphs do not overwrite the current ones on restore.
      if (savedCellBack != null)
        cellBackPara = savedCellBack;
      if (savedCurrentPara != null)
        currentPara = savedCurrentPara;
      lastLine = savedLine;
      eolCount = savedEolCount;
      lastTab = savedTab;
      listLevel = savedListLevel;
      pendingBreakPara = savedFillPara;
      pendingBreakPage = savedFillColor;
      pendingBreak = savedPendingBreak;
      breakIndex = savedBreakIndex;
      pageIndex = savedPageIndex;
    }
  }

  /**
   * Pictures held back until the page is finished.*/
  private List bottomPicts = new ArrayList();
  private List behindPicts = new ArrayList();

  /**
   * The last row created. If a new row has different cells, pageIndex is reset.*/
  private ElementRow lastRow = null;

  /**
   * The flush count at the first cell of every vertical merge, indexed by
   * the PARENT.*/
  private HashMap vertMergeTops;

  /**
   * The last element passed to endElement (if any).
   */
  private Element lastElement;
  /**
   * The number of pages flushed.*/
  private int flushCount;

  public void beginElement(Element ele) throws IOException, OutputLimitationException {
    super.beginElement(ele);
  }

  public void endElement(Element ele) {
    super.endElement(ele);
    lastElement = ele;
  }

  public IterateBorder newBorderIterator() {
    return new IterateBorder(pageHeight);
  }

  /**
   * Draw the borders for this paragraph, given the page of the last paragraph it intersects (0
   * based).
   * @param para The para we are drawing.
   * @param pageNum The page we are currently drawing.
   * @param nextPara The next paragraph.
   * @throws IOException If there is an I/O problem writing the output.
   */
  public void drawParaBorders(ElementPara para, int pageNum, ElementPara nextPara) throws IOException {
    if (para == null)
      return;

    // pageNum is clamped to the paragraph's last page. The bottom-right corner comes from
    // nextPara, so nextPara must not be null whenever para is not: from the same page's rectangle
    // when para carries on alone, else from nextPara's first, as a later paragraph starts on this page.
    Rectangle rct1 = para.getRect(Math.min(para.getNumPages() - 1, pageNum));
    Rectangle rct2 = (nextPara == para) ? rct1 : nextPara.getRect(0);

    if (para.getProps().getBackground().getBackColor().isUseColor()) {
      ThemeColor color = para.getProps().getBackground().getTrueBackgroundColor();
      // y2 is the flipped top inside the top border and y1 the flipped bottom inside the bottom
      // border, so y2 - y1 is the positive fill height.
      float y2 = (pageHeight - (rct1.y + para.getProps().getTopBorder().getWidth())) / 20f;
      float y1 = (pageHeight - (rct2.y + rct2.height - para.getProps().getBottomBorder().getWidth())) / 20f;

      output.drawImageRect((rct1.x - para.getProps().getLeftBorder().getSpacing()) / 20f, y1,
        (rct1.width + para.getProps().getLeftBorder().getSpacing() + para.getProps().getRightBorder().getSpacing()) / 20f, y2 - y1, color.getRed(), color.getGreen(),
        color.getBlue());
    }

    IterateBorder iter = new IterateBorder(pageHeight);
    // Border lines are placed half their width inside the edges. A 20-twip top border on rct1.y =
    // 1440 is drawn at y = 1450.
    int x1 = rct1.x - para.getProps().getLeftBorder().getSpacing() - para.getProps().getLeftBorder().getWidth() / 2;
    int y1 = rct1.y + para.getProps().getTopBorder().getWidth() / 2;
    int x2 = rct2.x + rct2.width + para.getProps().getRightBorder().getSpacing() + para.getProps().getRightBorder().getWidth() / 2;
    int y2 = rct2.y + rct2.height - para.getProps().getBottomBorder().getWidth() / 2;
    iter.start(x1, y1);
    iter.addSegment(para.getProps().getTopBorder(), x2, y1);
    iter.addSegment(para.getProps().getRightBorder(), x2, y2);
    iter.addSegment(para.getProps().getBottomBorder(), x1, y2);
    iter.addSegment(para.getProps().getLeftBorder(), x1, y1);
    iter.end();
  }

  /**
   * Draw the table borders for this table.
   * @param table The table we are drawing.
   * @param rows  The list of rows for this table.
   */
  protected void drawTableBorders(ElementTable table, LinkedList rows) {
    if (rows.size() == 0)
      return;

    if (table.getProps().getCellSpacing().isSet()) {
      int space = table.getProps().getCellSpacing().getValue();

      // The copy keeps the height change local. The table box spans from the top of the first row
      // to the bottom of the last on page 0.
      Rectangle rect = new Rectangle(((ElementRow) rows.getFirst()).getRect(0));
      Rectangle rect2 = ((ElementRow) rows.getLast()).getRect(0);
      rect.height = rect2.y + rect2.height - rect.y;

      IterateBorder iter = newBorderIterator();
      iter.start(rect.x, rect.y);
      iter.addSegment(table.getProps().getTopBorder(), rect.x + rect.width, rect.y);
      iter.addSegment(table.getProps().getRightBorder(), rect.x + rect.width, rect.y + rect.height);
      iter.addSegment(table.getProps().getBottomBorder(), rect.x, rect.y + rect.height);
      iter.addSegment(table.getProps().getLeftBorder(), rect.x, rect.y);
      iter.end();

      // Box each cell inside the spacing.
      boolean first = true;
      for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
        ElementRow row = (ElementRow) iterator.next();

        // With cell spacing each cell box is inset by the spacing. The first row gets an extra
        // space at the top and the last row an extra space at the bottom.
        int y1 = row.getRect(0).y + row.getMaxTopBorderWidth() / 2 + space, y2;
        int x1 = row.getRect(0).x + space * 2;

        if (first) {
          y1 += space;
          first = false;
        }
        y2 = row.getRect(0).y + row.getRect(0).height - space;
        if (!iterator.hasNext())
          y2 -= space;

        for (int i = 0; i < row.getNumCells(); i++) {
          ElementCell cell = row.getCell(i);
          IterateBorder iter2 = newBorderIterator();
          int x2 = x1;
          // Outer cells lose one more space on the outside. With space 30 and width 2000, a middle
          // box is 1940 wide and moves x by 2000, while a first cell box is 1910 wide and moves x
          // by 1970.
          if (cell.isFirstCell() || cell.isLastCell())
            x2 += cell.getProps().getWidthTwips() - 2 * space - space;
          else
            x2 += cell.getProps().getWidthTwips() - 2 * space;

          iter2.start(x1, y1);
          iter2.addSegment(cell.getProps().getTopBorder(), x2, y1);
          iter2.addSegment(cell.getProps().getRightBorder(), x2, y2);
          iter2.addSegment(cell.getProps().getBottomBorder(), x1, y2);
          iter2.addSegment(cell.getProps().getLeftBorder(), x1, y1);
          iter2.end();

          if (cell.isFirstCell() || cell.isLastCell())
            x1 += cell.getProps().getWidthTwips() - space;
          else
            x1 += cell.getProps().getWidthTwips();
        }
      }
      return;
    }

    // Draw the outline of the table.
    int y, y2, topY;
    IterateBorder iter = newBorderIterator();

    ElementRow row = (ElementRow) rows.getFirst();
    int x = row.getRect(0).x;
    y = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
    topY = y;

    // Do the top.
    iter.start(x, y);
    for (int i = 0; i < row.getNumCells(); i++) {
      ElementCell cell = ((ElementRow) row).getCell(i);
      x += cell.getProps().getWidthTwips();
      iter.addSegment(cell.getProps().getTopBorder(), x, y);
    }
    // A gap after the last cell breaks the top line. The pen then restarts at the outer edge
    // including twipsAfter, so the right side lies past the gap.
    if (row.getProps().getTwipsAfter() != 0) {
      iter.addSegment(null, x, y);
      x += row.getProps().getTwipsAfter();
      iter.start(x, y);
    }

    // Down the right side.
    y2 = 0;
    for (ListIterator iterator = rows.listIterator(); iterator.hasNext();) {
      row = (ElementRow) iterator.next();

      ElementCell cell = row.getCell(row.getNumCells() - 1);
      // Only the last row's right-side point is raised by half its bottom border width. Every
      // other row ends at its full bottom.
      if (!iterator.hasNext())
        y2 = row.getMaxBottomBorderWidth() / 2;
      y = row.getRect(0).y + row.getRect(0).height - y2;
      if (row.getProps().getTwipsAfter() == 0) {
        iter.addSegment(cell.getProps().getRightBorder(), x, y);
      } else
        iter.addSegment(null, x, y);
    }

    // Along the bottom.
    ElementRow row2 = (ElementRow) rows.getLast();
    // The bottom walks back from the outer edge to the last cell, then leftward cell by cell, and
    // leaves a gap for twipsBefore.
    if (row2.getProps().getTwipsAfter() != 0) {
      x -= row2.getProps().getTwipsAfter();
      iter.start(x, y);
    }
    for (int i = row2.getNumCells() - 1; i >= 0; i--) {
      ElementCell cell = row2.getCell(i);
      x -= cell.getProps().getWidthTwips();
      iter.addSegment(cell.getProps().getBottomBorder(), x, y);
    }
    if (row2.getProps().getTwipsBefore() != 0) {
      iter.addSegment(null, x, y);
      x -= row2.getProps().getTwipsBefore();
      iter.start(x, y);
    }

    // Back up the left side.
    for (ListIterator iterator = rows.listIterator(rows.size()); iterator.hasPrevious();) {
      row = (ElementRow) iterator.previous();
      // The left side climbs row by row to each row's top. The first row uses topY, which is
      // already lowered by half the top border width.
      if (!iterator.hasPrevious())
        y2 = topY;
      else
        y2 = row.getRect(0).y;
      ElementCell cell = row.getCell(0);
      if (row.getProps().getTwipsBefore() == 0)
        iter.addSegment(cell.getProps().getLeftBorder(), x, y2);
      else
        iter.addSegment(null, x, y2);
    }
    iter.end();

    // Handle interior horz lines (what hits *between* rows).
    Border b = new Border();
    // b is used for edges inside vertically merged cells in place of the cells' own borders.
    b.setRtfWidth(0);
    b.setLegit();
    ListIterator rowIterator = rows.listIterator();
    row = (ElementRow) rowIterator.next();
    while (rowIterator.hasNext()) {
      ElementRow row1 = row;
      row = (ElementRow) rowIterator.next();

      // The bottom border of the upper row.
      iter = newBorderIterator();
      x = row1.getRect(0).x;
      y = row1.getRect(0).y + row1.getRect(0).height - row1.getMaxBottomBorderWidth() / 2;
      iter.start(x, y);
      for (int i = 0; i < row1.getNumCells(); i++) {
        ElementCell cell = row1.getCell(i);
        x += cell.getProps().getWidthTwips();
        // A cell that starts a vertical merge, or continues one without being its last cell, has
        // no bottom edge between these rows.
        if (cell.getNumVertMerged() > 0 || cell.getVertMergeParent() != null && !cell.isLastVertMerged())
          iter.addSegment(b, x, y);
        else
          iter.addSegment(cell.getProps().getBottomBorder(), x, y);
      }
      iter.end();

      // The lower row's top edge is drawn only when it differs from the upper row's bottom edge: a
      // different cell count or cellsBefore, or any cell pair whose borders are not equal.
      boolean equals = row1.getNumCells() == row.getNumCells() && row1.getProps().getCellsBefore() == row.getProps().getCellsBefore();
      if (equals) {
        for (int i = 0; i < row1.getNumCells(); i++) {
          ElementCell cell1 = row1.getCell(i);
          ElementCell cell2 = row.getCell(i);
          if (!cell1.getProps().getBottomBorder().equals(cell2.getProps().getTopBorder())) {
            equals = false;
            break;
          }
        }
      }

      // If they are the same, no need to draw twice.
      if (equals)
        continue;

      iter = newBorderIterator();
      x = row.getRect(0).x;
      y = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
      iter.start(x, y);
      for (int i = 0; i < row.getNumCells(); i++) {
        ElementCell cell = ((ElementRow) row).getCell(i);
        x += cell.getProps().getWidthTwips();
        if (cell.getVertMergeParent() != null)
          iter.addSegment(b, x, y);
        else
          iter.addSegment(cell.getProps().getTopBorder(), x, y);
      }
      iter.end();
    }

    // Interior vertical lines, one column boundary at a time.
    int[] cellWidths = table.getProps().getCellWidths();
    row = (ElementRow) rows.getFirst();
    // x starts left of the first row by its twipsBefore, so that cellWidths cover the whole table
    // grid, empty leading cells included.
    x = row.getRect(0).x - row.getProps().getTwipsBefore();
    Border b2, b3;
    for (int i = 0; i < cellWidths.length - 1; i++) {
      x += cellWidths[i];

      IterateBorder pen = null;
      IterateBorder pen2 = null;
      for (ListIterator iterator = rows.listIterator(); iterator.hasNext();) {
        row = (ElementRow) iterator.next();

        // The right border of the cell that ends on this boundary.
        b2 = null;
        // The boundary sits just before the row's first cell, so the first cell's left border
        // draws it.
        if (i == row.getProps().getCellsBefore() - 1)
          b2 = row.getCell(0).getProps().getLeftBorder();
        else if (i < row.getProps().getCellsBefore()) {
          // We didn't hit this cell, so end pen (if open).
          TraceException.trace();
          if (pen2 != null) {
            pen2.end();
            pen2 = null;
          }
          continue;
        } else {
          // count is the number of grid columns this boundary lies past the row's first cell.
          // Subtracting each cell's horizontal merge span until count reaches 0 finds the cell
          // that ends here. With spans 1,2,1 and i=2: 3-1=2, 2-2=0, so j ends at 1.
          int count = i - row.getProps().getCellsBefore() + 1, j;
          for (j = 0; count > 0 && j < row.getNumCells(); j++)
            count -= row.getCell(j).getNumHorzMerge();
          j--;
          // A nonzero count means the boundary falls inside a merged cell. The line is broken
          // there, so one pen never bridges such a row.
          if (count != 0) {
            // This means we are not on a cell boundary, so end pen (if on).
            if (pen2 != null) {
              pen2.end();
              pen2 = null;
            }
            continue;
          }

          b2 = row.getCell(j).getProps().getRightBorder();
        }
        // pen2 runs on through consecutive rows that share this boundary and is only restarted
        // after a break.
        if (pen2 == null) {
          pen2 = newBorderIterator();
          pen2.start(x, row.getRect(0).y + row.getMaxTopBorderWidth() / 2);
        }
        pen2.addSegment(b2, x, row.getRect(0).y + row.getRect(0).height - row.getMaxBottomBorderWidth() / 2);
      }
      if (pen2 != null)
        pen2.end();

      // The left border of the next cell, where it differs from the right border.
      for (ListIterator iterator = rows.listIterator(); iterator.hasNext();) {
        row = (ElementRow) iterator.next();

        if (i < row.getProps().getCellsBefore()) {
          // We didn't hit this cell, so end pen (if open).
          if (pen != null) {
            pen.end();
            pen = null;
          }
          continue;
        } else {
          int count = i - row.getProps().getCellsBefore() + 1, j;
          for (j = 0; count > 0 && j < row.getNumCells(); j++)
            count -= row.getCell(j).getNumHorzMerge();
          j--;
          // The second pass needs a cell on each side, so a boundary on the row's last cell is
          // skipped.
          if (count != 0 || j >= row.getNumCells() - 1) {
            // This means we are not on a cell boundary, so end pen (if on).
            if (pen != null) {
              pen.end();
              pen = null;
            }
            continue;
          }

          b2 = row.getCell(j).getProps().getRightBorder();
          b3 = row.getCell(j + 1).getProps().getLeftBorder();
          // Where the next cell's left border equals the right border already drawn, it is not
          // drawn again. Only differing left borders get a second stroke.
          if (b2.equals(b3)) {
            if (pen != null) {
              pen.end();
              pen = null;
            }
            continue;
          }

          if (pen == null) {
            pen = newBorderIterator();
            pen.start(x, row.getRect(0).y + row.getMaxTopBorderWidth() / 2);
          }
          pen.addSegment(b3, x, row.getRect(0).y + row.getRect(0).height - row.getMaxBottomBorderWidth() / 2);
        }
      }
      if (pen != null)
        pen.end();
    }
  }

  /**
   * Draws the borders and background of the pending paragraph and clears it.
   * @throws java.io.IOException If there is an I/O error.
   */
  protected void flushBreakBackground() throws IOException {
    drawParaBorders(pendingBreakPara, pendingBreakPage, cellBackPara);
    pendingBreakPara = null;
    pendingBreakPage = 0;
  }

  public DocumentLayoutBuilder(SubDocument subDocument, ProcessReportAPI report, OutputWriter output) throws IOException, OutputLimitationException {
    // A non-numeric default.image.dpi makes Integer.parseInt throw NumberFormatException. An empty
    // or absent value keeps 96.
    String strDpi = ReportLocale.getProperty("default.image.dpi");
    if (strDpi != null && strDpi.length() > 0) {
      dpi = Integer.parseInt(strDpi);
    }
    vertMergeTops = new HashMap();
    // subDocument must be set before resetState, which builds a char from its header. output must
    // be set before setStyle, getState and the border and header drawing that use it.
    this.subDocument = subDocument;
    currentSection = subDocument.getHeader().getSection();
    currentMark = null;
    resetState();
    initRect();
    started = report.isDebugMode();
    fieldData = new ElementField.FieldData(subDocument.getHeader());
    hasPending = false;
    initialized = false;
    this.output = output;

    output.setStyle(this);
    pageHeight = output.getState();

    drawPageBorders();
    processHeaders();
  }

  private void initRect(){}

  protected boolean isDirectOutput() {
    return true;
  }

  public void writeSection(ElementSection section) throws IOException, OutputLimitationException {
    int breakCount = section.getNumPageBreaksOutput();
    pendingSection = section;
    fieldData.enterSection(section, -1);

    if (breakCount > 0) {
      flushPages(breakCount);
    }

    // Chars, tabs or links with no text after them are dropped rather than written.
    if (!hasPending) {
      pending.clear();
    }
    // Write out whatever is still pending.
    if (pending.size() > 0) {
      TraceException.trace();
      output.writeContent(pending, currentSection, currentMark, currentCellRect(), cellBackPara, lastLine, lastChar, pageIndex, false, true, false, textRotation);
      pending.clear();
      hasPending = false;
    }

    if (!hasPending && listPending) {
      listPending = false;
    }
    breakIndex = 0;
  }

  public void writeHeader(ElementHeader header) throws IOException {
    outputEnabled = false;
  }

  public void writeHeaderEnd(ElementHeaderEnd headerEnd) throws IOException, OutputLimitationException {
    outputEnabled = true;
  }

  public boolean acceptsElement(Element element) throws IOException, OutputLimitationException {
    // A deferred page flush runs when the next element arrives. An ElementPdf is exempt because
    // writePdf receives pendingBreak itself.
    if (pendingBreak && !(element instanceof ElementPdf)) {
      pendingBreak = false;
      flushPage(false, true);
    }

    // A pending bullet moves to the paragraph's second page.
    if (bulletText != null && element instanceof ElementBreak && cellBackPara != null && cellBackPara.getNumPages() > 1) {
      bulletText.setYPos(cellBackPara.getRect(1).y + cellBackPara.getAscent());
    }

    // ElementHeaderEnd is always accepted, otherwise outputEnabled, cleared by writeHeader, could
    // never be set again.
    if (element instanceof ElementHeaderEnd)
      return true;
    return outputEnabled;
  }

  /**
   * This will check if pending contains an ElementChar and if not, adds it.
   */
  private void ensureChar() {
    if (this.pending.size() == 0 || !containsChar(this.pending))
      this.pending.add(lastChar);
  }

  /**
   * This returns true if a ElementChar object is contained in a LinkedList.
   * @param chars A LinkedList of objects to test.
   * @return Returns true if a ElementChar object is contained in a LinkedList.
   */
  private boolean containsChar(LinkedList chars) {
    for (ListIterator li = chars.listIterator(); li.hasNext();) {
      Element ele = (Element) li.next();
      if (ele instanceof ElementChar)
        return true;
    }
    return false;
  }

  /**
   * Writes the header and footer of the current section for this page, skipping any
   * that have nothing in them.
   * @throws java.io.IOException If there is an I/O error.
   */
  private void processHeaders() throws IOException, OutputLimitationException {
    // The header and footer are chosen for the current page instance and time2 of fieldData.
    int headerIndex = currentSection.getIndex(fieldData.getInstance(), true, fieldData.getTime2());
    int footerIndex = currentSection.getIndex(fieldData.getInstance(), false, fieldData.getTime2());

    flushLine(false, true, false);
    HeaderFooter header = currentSection.getHeader(headerIndex);
    if (header.hasContent()) {
      // The header body runs through this same builder, so table state is saved and reset around
      // it. Each save needs its restore, in LIFO order.
      saveTableStack();
      lastChar = new ElementChar(new ElementPara(this.subDocument));
      new OutputDirector(header.getBody(), this, currentSection).processElements();
      flushBreakBackground();
      flushLine(false, true, false);
      restoreTableStack();
    }

    HeaderFooter footer = currentSection.getHeader(footerIndex);
    if (footer.hasContent()) {
      saveTableStack();
      lastChar = new ElementChar(new ElementPara(this.subDocument));
      new OutputDirector(footer.getBody(), this, currentSection).processElements();
      flushBreakBackground();
      flushLine(false, true, false);
      restoreTableStack();
    }
    // Nothing queued while writing headers carries into the body text.
    pending.clear();
  }

  /**
   * Process a table and their rows and cells.
   * @param sp        The beginning and ending markers for the table.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeTable(ElementTable sp) throws IOException {
    flushLine(false, true, false);
    if (sp.getNumRows() == 0)
      return;
    setUserData(new TableLevel());
  }

  /**
   * Process a table and their rows and cells.
   * @param sp        The beginning and ending markers for the table.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeTableEnd(ElementTableEnd sp) throws IOException {
    if (sp.getTable().getNumRows() == 0)
      return;
    AssertException._assert(pending.size() == 0);
    AssertException._assert(getUserData() != null);

    flushPictures();
    drawTableBorders(sp.getTable(), ((TableLevel) getUserData()).rows);
  }

  /**
   * Process a row of cells.
   * @param row The ElementRow object of the row.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeRow(ElementRow row) throws IOException {
    // A row whose cells differ from the previous row starts again on the first page rectangle.
    if (lastRow != null && !row.cellsAreEqual(lastRow))
      pageIndex = 0;
    lastRow = row;
    AssertException._assert(pending.size() == 0);
    // Rows with no cells are never added to the table's row list, so they get no borders.
    if (row.getNumCells() == 0)
      return;
    AssertException._assert(getUserData() != null);
    ((TableLevel) getUserData()).rows.add(row);

    ((TableLevel) getUserData()).backColor = null;
  }

  /**
   * Process a row of cells.
   * @param sp  The ElementRowEnd object marking the end of the row.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeRowEnd(ElementRowEnd sp) throws IOException, OutputLimitationException {
    flushLine(false, true, false);
  }

  /**
   * Process a table and their rows and cells.
   * @param cell      The ElementCell object of the cell.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeCell(ElementCell cell) throws IOException {
    ((TableLevel) getUserData()).cellRect = cell.getCrop();

    drawCellBackground(cell);

    initEquals();

    if (cell.getVertMergeParent() != null) {
      // The first cell seen for a merge parent records the flush count of the merge's top page.
      // Later pages measure their offset from it.
      if (vertMergeTops.get(cell.getVertMergeParent()) == null)
        vertMergeTops.put(cell.getVertMergeParent(), new Integer(flushCount));
      Integer intTop = (Integer) vertMergeTops.get(cell.getVertMergeParent());
      computePageBreakBackground(cell.getVertMergeParent().getBody(), flushCount, intTop.intValue());
    }

    // Rotate the text for a cell with a text direction.
    if (hasTables() && getCell2().getProps().getTextDirection().isSet())
      textRotation = (360 - getCell2().getProps().getTextDirection().getAngle()) % 360;
  }

  private void initEquals(){}

  /**
   * This returns the rect (or null if no cell) of the current cell. This will get
   * passed to writeContent.*/
  private Rectangle currentCellRect() {
    // null outside a table or when the level's user data is not a TableLevel.
    if (getTableDepth() == 0)
      return null;
    Object o = getUserData();
    if (!(o instanceof TableLevel))
      return null;
    return ((TableLevel) o).cellRect;
  }

  /**
   * Finds the paragraph of a vertically merged cell that is on the current page and keeps a copy
   * of it, with the earlier pages removed, as cellBackPara.
   * @param body        The body of the merged cell.
   * @param pageNum   The current page number.
   * @param topPage   The top page of our vertical merge series of cells.
   */
  private void computePageBreakBackground(LinkedList body, int pageNum, int topPage) {
    if (body.size() <= 0)
      return;

    int pageIndex = 0;
    ListIterator listIterator = body.listIterator();
    LinkedList indexs = new LinkedList();
    LinkedList paras = new LinkedList();
    while (listIterator.hasNext()) {
      Element ele = (Element) listIterator.next();
      if (ele instanceof ElementPara) {
        indexs.add(new Integer(pageIndex));
        paras.add(ele);
        continue;
      }
      if ((ele instanceof ElementBreak) && ((ElementBreak) ele).getBreak() == 3) {
        pageIndex++;
      }
    }
    if (pageIndex == 0)
      return;

    ElementPara para = null;
    int index = 0;
    ListIterator paraIt = paras.listIterator();
    ListIterator pageIt = indexs.listIterator();

    // Paragraphs are tagged with the number of type-3 breaks before them in the merged body. The
    // target is the page index inside the merge that matches the current flush count.
    int targetPage = pageNum - topPage - 1;
    // The inner loop keeps the last paragraph on the target page. When none is on it, the search
    // falls back one page at a time and stops below 0.
    while (para == null && targetPage >= 0) {
      while (paraIt.hasNext() && pageIt.hasNext()) {
        Integer indexObj = (Integer) pageIt.next();
        ElementPara test = (ElementPara) paraIt.next();
        if (indexObj.intValue() == targetPage) {
          para = test;
          index = indexObj.intValue();
        }
      }
      if (para == null) {
        targetPage--;
        paraIt = paras.listIterator(0);
        pageIt = indexs.listIterator(0);
      }
    }

    if (para == null || para.getNumPages() <= 1)
      return;

    // Copy the paragraph and drop the pages before the current one.
    ElementPara copy = new ElementPara(para, true);
    // v is the number of leading page rectangles to drop. With pageNum 4, topPage 2 and index 1, v
    // is 1. A v beyond the page count is clamped to the last page.
    int v = pageNum - topPage - index;
    if (v >= para.getNumPages()) {
      v = para.getNumPages() - 1;
      cellBackPara = copy;
    }
    copy.deleteRect(0, v);

    cellBackPara = copy;
  }

  /**
   * Draw the background for the cell.
   * @param cell  The cell we are drawing.
   */
  private void drawCellBackground(ElementCell cell) {
    // Continuation cells of a vertical merge are filled by their first cell, so nothing is drawn
    // here.
    if (cell.getVertMergeParent() != null)
      return;

    ThemeColor color = cell.getProps().getBackground().getBackColor();
    ((TableLevel) getUserData()).backColor = null;
    if (!color.isUseColor()) {
      return;
    }

    ElementRow row = getRow();
    Rectangle bounds = row.getRect(0);
    int x = bounds.x + row.cellToCol(cell);
    int height;
    // A merge-start cell fills down through its merged rows, less half its top and bottom borders,
    // and stops after a row with a break after it.
    if (cell.isFirstVertMerged()) {
      height = -cell.getProps().getTopBorder().getWidth() / 2 - cell.getProps().getBottomBorder().getWidth() / 2;
      ElementTable table = getTable();
      int index = getRowIndex();
      for (int i = 0; i < cell.getNumVertMerged(); i++) {
        ElementRow row2 = table.getRow(index + i);
        height += row2.getRect(0).height;
        if (row2.getBreakAfter() != 0)
          break;
      }
    } else {
      height = bounds.height - cell.getProps().getTopBorder().getWidth() / 2 - cell.getProps().getBottomBorder().getWidth() / 2;
    }
    // With cell spacing the fill is inset from the cell edges.
    int spacing = getTable().getProps().getCellSpacing().isSet() ? getTable().getProps().getCellSpacing().getValue() * 2 : 0;
    int widthExtra = 0;
    if (cell.isFirstCell() || cell.isLastCell())
      widthExtra = spacing / 2;
    ThemeColor fill = cell.getProps().getBackground().getTrueBackgroundColor();
    output.setLineWidth(0f);
    output.setFillColor(fill.getRed(), fill.getGreen(), fill.getBlue());
    output.setColor(fill.getRed(), fill.getGreen(), fill.getBlue());
    output.drawRect((x + spacing) / 20f, (pageHeight - (bounds.y - spacing + cell.getProps().getTopBorder().getWidth() / 2 + height)) / 20f,
        (spacing * -2 + cell.getProps().getWidthTwips() + widthExtra) / 20f, (spacing * -2 + height) / 20f);
    output.beginGroup();

    // Remember the color drawn for this cell.
    ((TableLevel) getUserData()).backColor = fill;
  }

  /**
   * Process a table and their rows and cells.
   * @param sp        The beginning and ending markers for the cell.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeCellEnd(ElementCellEnd sp) throws IOException {
    flushLine(false, true, false);
    ((TableLevel) getUserData()).cellRect = null;

    textRotation = 0;
  }

  /**
   * Process a single character.
   * @param chr The character to process.
   * @throws java.io.IOException If writing one of the fields has an I/O error.
   */
  public void writeChar(ElementChar chr) throws IOException {
    this.pending.add(chr);
    this.lastChar = chr;
  }

  /**
   * Process an end of line.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writeEoln(ElementEoln eoln) throws IOException {
    flushLine(true, false, false);

    lastLine = eoln;
    eolCount++;
  }

  /**
   * This is called at the start of a paragraph.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void writePara(ElementPara para, ElementChar chr) throws IOException {
    // The previous paragraph's text is flushed with currentPara before currentPara is replaced, so
    // this call must stay before the assignments below.
    if (cellBackPara == null)
      cellBackPara = currentPara;

    updateBackground(para);

    flushLine(false, true, false);

    pageIndex = 0;

    currentPara = para;
    cellBackPara = para;
    lastLine = para;
    eolCount = 0;

    if (para.getListIndex().getValue() != -1) {
      setupListBullet(para, chr);
    }
  }

  /**
   * Setup the data for the list bullet of this paragraph.
   * @param para  The paragraph begining the actual list item.
   * @param chr The default char associated with the start of the paragraph.
   */
  private void setupListBullet(ElementPara para, ElementChar chr) {
    listLevel = subDocument.getHeader().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue());
    // We store the ElementChar to use for the bullet in listChar.
    listChar = listLevel.resolveChar(chr);
    listChar.getLtr().setValue(para.getLtr().getValue());
    // The bullet sits on the baseline of the paragraph's first line. It is written by the next
    // flushLine through flushBottomBorder.
    int yPos = para.getRect(0).y + para.getAscent();
    this.bulletText = new ElementText(para.getBullet());
    bulletText.setXPos(para.getBulletX());
    bulletText.setYPos(yPos);
    bulletText.setWidth(output.measureText(listChar, para.getBullet()));
    listPending = true;
    listPara = para;
    listLine = lastLine;
    listSection = currentSection;
    listStart = pageIndex;
    // listLevel is only needed to resolve the bullet char.
    listLevel = null;
  }

  /**
   * Set the background for this paragraph. Only do if different than the live pending border.
   * @param para  The paragraph we just started.
   * @throws java.io.IOException  If there is an I/O error.
   */
  private void updateBackground(ElementPara para) throws IOException {
    if (para == lastBackgroundPara)
      return;
    lastBackgroundPara = para;

    boolean draw = para.getProps().getBackground().getBackColor().isUseColor() ||
                   para.getProps().getBackground().getFillColor().isUseColor() ||
                   para.getProps().getBottomBorder().getType() != 0 ||
                   para.getProps().getLeftBorder().getType() != 0 ||
                   para.getProps().getRightBorder().getType() != 0 ||
                   para.getProps().getTopBorder().getType() != 0;
    // No open background: start one. Open but this para draws nothing: close it. Both draw but
    // borders or colors differ: close the old one and start a new one. Matching paragraphs share
    // one box.
    if (pendingBreakPara == null && draw) {
      pendingBreakPara = para;
      pendingBreakPage = 0;
    } else if (pendingBreakPara != null && !draw) {
      flushBreakBackground();
    } else if (pendingBreakPara != null && draw && (!para.matchingBorders(pendingBreakPara) || !para.getProps().getBackground().getBackColor().equals(
      pendingBreakPara.getProps().getBackground().getBackColor()) || !para.getProps().getBackground().getFillColor().equals(pendingBreakPara.getProps().getBackground().getFillColor()))) {
      flushBreakBackground();
      pendingBreakPara = para;
      pendingBreakPage = 0;
    }
  }

  /**
   * Process a field.
   * @param field The field to process.
   * @throws java.io.IOException If writing one of the fields has an I/O error.
   */
  public void writeField(ElementField field) throws IOException {
    field.setResult(fieldData, lastChar);
  }

  /**
   * Process a text object.
   * @param text The text to process.
   * @throws java.io.IOException If writing one of the text strings has an I/O error.
   */
  public void writeText(ElementText text) throws IOException {
    // Text is written in the format of a preceding char. When pending has none, lastChar is put in
    // front.
    ensureChar();
    if (!lastChar.getHidden().getValue()) {
      this.pending.add(text);
      hasPending = true;
    }
  }

  /**
   * Process a link.
   * @param link  The link to process.
   * @throws java.io.IOException  If writing one of the text strings has an I/O error.
   */
  public void writeLink(ElementLink link) throws IOException {
    this.pending.add(link);
    this.currentLink = link;
  }

  /**
   * Process a link end.
   * @param link  The link end to process.
   * @throws java.io.IOException  If writing one of the text strings has an I/O error.
   */
  public void writeLinkEnd(ElementLinkEnd link) throws IOException, OutputLimitationException {
    this.pending.add(link);
    this.currentLink = null;
  }

  /**
   * Start a mark, writing the previous one if it has recorded offsets.
   * @param mark  The mark to record.
   * @throws java.io.IOException  If we can't flush text.
   */
  public void writeMark(ElementMark mark) throws IOException {
    if (hasPending)
      flushLine(false, true, false);

    // A mark is written only when offsets were recorded for it. markStart of -1 means none were.
    if (currentMark != null && markStart != -1)
      writeMarkText(currentMark);

    currentMark = mark;
    markStart = markEnd = -1;
  }

  /**
   * Records offsets for the current mark, keeping the smallest of each.
   * @param start The start offset.
   * @param end The end offset.
   */
  public void recordMarkOffsets(int start, int end) {
    if (markStart == -1) {
      markStart = start;
      markEnd = end;
      return;
    }

    markStart = Math.min(markStart, start);
    // Both offsets keep their minimum, end included.
    markEnd = Math.min(markEnd, end);
  }

  /**
   * Close the current mark.
   * @param mark  The object defining the ending of the mark.
   * @throws java.io.IOException  If we can't flush text.
   */
  public void writeMarkEnd(ElementMarkEnd mark) throws IOException {
    if (hasPending)
      flushLine(false, true, false);

    if (currentMark != null && markStart != -1) {
      writeMarkText(currentMark);
      currentMark = null;
      return;
    }

    currentMark = null;
  }

  private void writeMarkText(ElementMark mark) throws IOException {
    String[] data = new String[]{};
    if (mark.getText() != null && mark.getText().length() > 0) {
      // Trimmed mark text, or an empty array when there is none.
      data = new String[]{mark.getText().trim()};
    }
    output.writeMark(mark, markStart, markEnd, 0, data);
  }

  /**
   * Draw pictures, lines, rectangles, etc onto the page.
   * @param pict  The pict to draw.
   * @throws java.io.IOException  If we can't add the pict.
   */
  public void writePicture(ElementPict pict) throws IOException {
    if (currentMark != null)
      recordMarkOffsets(pict.getXPos(), pict.getYPos());

    TraceException.traceIf(pict.getZlevel() != 0 && pict.getWrap() == -1);
    // Behind-document pictures and positive z-levels are held back until flushPictures. All others
    // are drawn at once with the current link.
    if (pict.getBehindDoc().getValue())
      behindPicts.add(pict);
    else if (pict.getZlevel() > 0)
      bottomPicts.add(pict);
    else
      output.writePicture(pict, dpi, currentLink, 0);
    // A picture on the page makes endRect skip closePage.
    rectPending = false;
  }

  /**
   * Process a break.
   * @param eb  The object defining the break.
   * @throws java.io.IOException  If we can't flush text.
   */
  public void writeBreak(ElementBreak eb) throws IOException, OutputLimitationException {
    // Same move as in acceptsElement, for a paragraph that breaks to a second page.
    if (bulletText != null && cellBackPara != null && cellBackPara.getNumPages() > 1) {
      bulletText.setYPos(cellBackPara.getRect(1).y + cellBackPara.getAscent());
    }

    Element nextOne = null;
    if (this.context.hasNext())
       nextOne = this.context.peek();
    if (hasPending) {
      // Pending text is written as a break. It is the final break only when a paragraph comes
      // next.
      output.writeContent(
          this.pending, currentSection, currentMark, currentCellRect(), cellBackPara, lastLine, lastChar, pageIndex,
          true, nextOne instanceof ElementPara, false, textRotation);
      pending.clear();
      hasPending = false;
      listPending = false;
    }

    // Types 1 to 4 defer a page flush to the next element. Types 5 and 6 only step to the
    // paragraph's next page rectangle within the current output.
    switch (eb.getBreak()) {
      case 1:
      case 2:
      case 3:
      case 4:
        endPendingLine(false);
        break;
      case 5:
      case 6:
        pageIndex++;
        breakIndex++;
        break;
      default:
        break;
    }
  }

  private void flushPages(int count) throws IOException, OutputLimitationException {
    for (int i = 0; i < count; i++) {
      flushPage(true, i == count - 1);
    }
    // Every flush but the last continues without redrawing page borders or headers.
    breakIndex = 0;
  }

  private void endPendingLine(boolean immediate) throws IOException, OutputLimitationException {
    if (immediate)
      flushPage(false, true);
    else
      pendingBreak = true;
    breakIndex = 0;
  }

  /**
   * Every custom element after the first one sets a pending page break.
   */
  public void writeCustom(ElementCustom custom) throws IOException, OutputLimitationException {
    // The first custom element adds no break. Each later one defers a page flush.
    if (!customFirst)
      endPendingLine(false);
    customFirst = false;
  }

  /**
   * Process a tab.
   * @param sp  The object defining the tab.
   * @throws java.io.IOException  If we can't flush text.
   */
  public void writeTab(ElementTab sp) throws IOException {
    this.pending.add(sp);
    this.lastTab = sp;

    // A tab with a space leader flushes the line as a break.
    if (sp.getLeader() == ' ') {
      flushLine(true, false, false);
    }
  }

  /**
   * Process a pdf object.
   * @param  pdf The ElementPdf object contains the actual data of the image.
   * @throws java.io.IOException  If we can't add the pict.
   * @throws OutputLimitationException  If the OutputWriter does not accept graphics.
   */
  public void writePdf(ElementPdf pdf) throws IOException, OutputLimitationException {
    output.writePdf(pdf, currentSection, pendingBreak);
  }


  /**
   * Draw the background and border of a textbox.
   * @param textbox The object that contains the data to draw the box.
   * @throws java.io.IOException  If there is an I/O error.
   */
  public void writeTextbox(ElementTextbox textbox) throws IOException {
    float x1 = textbox.getXPos() / 20f;
    float x2 = (textbox.getXPos() + textbox.getDisplayWidth()) / 20f;
    // y1 is the flipped top and y2 the flipped bottom, so y1 - y2 is the positive height.
    float y1 = (pageHeight - textbox.getYPos()) / 20f;
    float y2 = (pageHeight - (textbox.getYPos() + textbox.getDisplayHeight())) / 20f;

    if (textbox.getBackground().isNotNull()) {
      ThemeColor color = textbox.getBackground().getBackColor();
      output.setLineWidth(0f);
      output.setFillColor(color.getRed(), color.getGreen(), color.getBlue());
      output.setColor(color.getRed(), color.getGreen(), color.getBlue());
      output.drawRect(x1, y2, x2 - x1, y1 - y2);
      output.beginGroup();
    }

    if (textbox.getBorder().isNotNull()) {
      output.setLineWidth((float) textbox.getBorder().getRtfWidth()/20);
      output.setColor(textbox.getBorder().getColor().getRed(), textbox.getBorder().getColor().getGreen(), textbox.getBorder().getColor().getBlue());
      output.lineTo(x1, y1);
      output.moveTo(x2, y1);
      output.moveTo(x2, y2);
      output.moveTo(x1, y2);
      output.endLine();
      output.endPage();
    }
  }

  /**
   * End the processing of the text entry.
   * @throws java.io.IOException  If there is an I/O error.
   */
  public void writeTextboxEnd(ElementTextboxEnd eb) throws IOException {
    flushLine(false, true, false);
  }

  /**
   * Finishes the current page and starts the next one.*/
  public void flushPage(boolean continuing, boolean resetBorders) throws IOException, OutputLimitationException {
    // Order matters: text, then held-back pictures, then the paragraph background for this page,
    // all before the page ends.
    if (hasPending)
      flushLine(false, true, false);
    flushPictures();
    flushBreakBackground();
    // The open paragraph background carries over: after this page is drawn, cellBackPara becomes
    // pending again from its next page. pageIndex is kept within currentPara's pages, so
    // currentPara must be set.
    pendingBreakPara = cellBackPara;
    pageIndex = Math.min(pageIndex + 1, currentPara.getNumPages() - 1);
    pendingBreakPage = pageIndex;
    flushCount++;

    // Write the borders drawn so far for all unfinished tables.
    for (int i = 1; i < getTableDepth(); i++) {
      if (getUserDataAt(i) != null) {
        TableLevel userData = (TableLevel) getUserDataAt(i);
        if (userData.rows != null && userData.rows.size() > 0)
          drawTableBorders(getTableAt(i), userData.rows);
        userData.rows = new LinkedList();
      }
    }

    endRect();

    // A new section takes effect here, before newPage, so the new page gets its paper size and
    // margins. pageHeight is re-read after newPage.
    if (pendingSection != null) {
      currentSection = pendingSection;
      pendingSection = null;
      output.setBorders(currentSection.getPaperWidth().getValue(), currentSection.getPaperHeight().getValue(),
        currentSection.getMarginLeft().getValue(), currentSection.getMarginRight().getValue(),
        currentSection.getMarginTop().getValue(),
        currentSection.getMarginBottom().getValue());
    }

    output.newPage();

    fieldData.nextInstance(continuing);
    pageHeight = output.getState();

    // Only when resetBorders is set are page borders and headers drawn. flushPages sets it just
    // for the last of several breaks.
    if (resetBorders) {
      drawPageBorders();
      processHeaders();
    }

    rectPending = true;
  }

  /**
   * Writes out everything still pending and flushes the output.
   * @throws java.io.IOException If there is an I/O error.
   */
  public void beginDocument() throws IOException, OutputLimitationException {
    updateBackground(cellBackPara);

    flushLine(false, true, false);

    flushPictures();

    // A trailing ElementPdf drops the deferred break, so no extra page is flushed after it.
    if (lastElement instanceof ElementPdf) {
      pendingBreak = false;
    }
    if (pendingBreak) {
      pendingBreak = false;
      flushPage(false, true);
    }

    endRect();

    output.flush();
  }

  private void endRect() throws IOException {
    if (!rectPending)
      return;
    output.closePage();
  }

  /**
   * Writes the held back pictures, sorted by z-level.*/
  private void flushPictures() throws IOException {
    writePictures(behindPicts, -1);
    writePictures(bottomPicts, 1);
  }

  /**
   *
   * @param list  The given list of pict objects.
   * @param level The level passed to the output writer.
   * @throws IOException  On I/O error writing pict.
   */
  private void writePictures(List list, int level) throws IOException {
    if (list.size() > 0) {
      // Sorted by ascending z-level, so lower levels are drawn first and higher ones on top.
      Collections.sort(list, new ComparePictLevel());
      for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        ElementPict pict = (ElementPict) iterator.next();
        output.writePicture(pict, dpi, null, level);
      }
      list.clear();
    }
  }

  /**
   * Draw the borders for this section for this page.
   */
  private void drawPageBorders() {
    if (!currentSection.getLeftBorder().isNotNull() && !currentSection.getTopBorder().isNotNull() &&
      !currentSection.getRightBorder().isNotNull() && !currentSection.getBottomBorder().isNotNull()) {
      return;
    }

    IterateBorder iter = newBorderIterator();
    int x1 = currentSection.getLeftBorder().getSpacing();
    int y1 = currentSection.getTopBorder().getSpacing();

    int x2 = currentSection.getPaperWidth().getValue() - currentSection.getRightBorder().getSpacing();
    int y2 = currentSection.getPaperHeight().getValue() - currentSection.getBottomBorder().getSpacing();
    iter.start(x1, y1);
    iter.addSegment(currentSection.getTopBorder(), x2, y1);
    iter.addSegment(currentSection.getRightBorder(), x2, y2);
    iter.addSegment(currentSection.getBottomBorder(), x1, y2);
    iter.addSegment(currentSection.getLeftBorder(), x1, y1);
    iter.end();
  }

  /**
   * Write out the pending text, clear the pending list and write any pending bullet.
   */
  private void flushLine(boolean isBreak, boolean finalBreak, boolean bottomBorder) throws IOException {
    if (hasPending) {
      output.writeContent(
        this.pending, currentSection, currentMark, currentCellRect(), currentPara, lastLine,
        lastChar, pageIndex, isBreak, finalBreak, bottomBorder, textRotation);
      hasPending = false;
    }
    pending.clear();

    // The pending bullet is written after the line's text, with the section, paragraph and page
    // captured when it was set up.
    if (listPending)
      flushBottomBorder();
  }

  /**
   * Write the pending list bullet.
   */
  private void flushBottomBorder() throws IOException {
    bottomBorderChars.add(listChar);
    bottomBorderChars.add(bulletText);
    output.writeContent(
      bottomBorderChars, listSection, currentMark, currentCellRect(), listPara, listLine,
      listChar, listStart, false, false, true, textRotation);
    // The list is reused, so it is emptied after each bullet.
    bottomBorderChars.clear();
    listPending = false;
  }

  private static class TableLevel {
    LinkedList rows = new LinkedList();
    /**
     * The background color drawn for the current cell, or null if none was drawn.*/
    ThemeColor backColor = null;
    /**
     * The crop rectangle of the current cell, passed along when text is written.*/
    Rectangle cellRect = null;
  }
}
