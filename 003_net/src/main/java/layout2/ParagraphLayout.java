/*
 * Lays out paragraphs, their lines, list bullets, fields and content controls, writing positions
 * and a byte status into the document elements. layoutParagraph runs when a paragraph starts: it
 * advances the list counters, adds border and spacing gaps to the shared TextLayoutState yPos, and
 * sets the paragraph rectangle and bullet. startNewLine adds a line's height when an ElementEoln
 * begins a new line. finishParagraph runs at the paragraph end: it mirrors right-to-left lines or
 * shifts non-left-aligned ones, closes the rectangle and, while getPageNum() is -1, lets
 * applyEndStatus decide which lines stay on the page. finishField and finishContentControl fold
 * their children's status bytes into the container through setContainerStatus. List counters live
 * in the context cache as int arrays keyed by list id, written by advanceListNumber and read by
 * updateBullet.
 */
package layout2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.BoxStyle;

/**
 * Holds no layout state of its own besides the report context; every call works on the
 * TextLayoutState passed in or reached through LayoutContext.state.
 */
class ParagraphLayout {
   /**
    * Source of the document header, the list-counter cache, field data, text metrics, the page
    * number and the first-pass flag used throughout.
    */
   private ReportContext context;

   /**
    * Create the paragraph layout.
    */
   public ParagraphLayout(ReportContext context) {
      this.context = context;
   }

   /**
    * Layout a paragraph element.
    *
    * @param docIter Our current location in the document.
    * @param lops  The context.
    * @param para The paragraph element to process.
    */
   void layoutParagraph(DocumentElementIterator docIter, LayoutContext lops, ElementPara para) throws IOException, DataSourceException, TagException, OutputLimitationException {
      // The paragraph box starts at the smaller of the left and first-line indents, so a hanging
      // first line still fits inside it; e.g. margins 1440 and 10800, left 720, first 360, right 0
      // give indent 360, width 10800-1440-0-360 = 9000 and xPos 1800.
      int indent = Math.min(para.getProps().getIndent().getLeft().getValue(), para.getProps().getIndent().getFirst().getValue());
      int width = lops.state.marginRight - lops.state.marginLeft - para.getProps().getIndent().getRight().getValue() - indent;
      int xPos = lops.state.marginLeft + indent;
      // Counters must advance before updateBullet below, which formats the bullet from the
      // counters cached by this call.
      advanceListNumber(context.getHeader(), para, context.getCache());
      // The previous paragraph is the one still open, or else the last one started; its bottom
      // border gap is added only when the two paragraphs do not share one bordered box, that is
      // when the borders differ or the boxes have another x or width.
      final ElementPara lpp = (lops.state.currentPara != null) ? lops.state.currentPara : lops.state.firstPara;
      if (null != lpp) {
         final Border br = lpp.getProps().getBorder().getBottom();
         if ((br.getTrueWidth() > 0) && ((!para.matchingBorders(lpp)) || (lpp.getRect().x != xPos) || (lpp.getRect().width != width)))
            lops.state.yPos += br.getTrueWidth() + br.getSpace();
      }
      // check for page break before.
      boolean doitq = false;
      // A page break before is honoured only away from the page start, after the first pass and
      // while getPageNum() is -1; it is taken when every nesting level is at its start, or when
      // exactly one table encloses the paragraph and it sits in that table's first cell.
      if (((!lops.state.pageStart) && (!context.isFirstPass()))
         && (para.getProps().getPageBreakBefore().getValue()) && (context.getPageNum() == -1)) {
         doitq = docIter.allLevelsAtStart();
         if (!doitq) {
            if (docIter.countTables() == 1) {
               if (docIter.cellIndexAt(docIter.tableLevelIndex(0)) == 0)
                  doitq = true;
            }
         }
      }
      // Status 1 goes with marking the page full; every other case resets the paragraph to status
      // 0, clearing any status from an earlier pass.
      if (doitq) {
         lops.state.markPageFull();
         para.setStatus((byte) 1);
      } else
         para.setStatus((byte) 0);
      // now add lPosSpacing
      if ((lops.state.pageStart) || (lops.state.firstPara == null) ||
              (docIter.parentAtStart())) {
         //in table at start of cell or start of page
         if (context.getPageNum() == -1)
            lops.state.yPos += para.getProps().getSpacing().getCalculatedBefore(null);
      } else {
         // The gap between paragraphs is added only when lineStart is false; at a line start no
         // gap is added.
         if (!lops.state.lineStart) {
            // After a table that is not absolutely positioned, only this paragraph's space before
            // is added and the previous paragraph's after-spacing is not consulted.
            if ((para.getPrev() instanceof ElementTable) && (!((ElementTable) para.getPrev()).isAbsPositioned())) {
               net.evsavo.env.DebugTrace.trace();
               lops.state.yPos += para.getProps().getSpacing().getCalculatedBefore(null);
            } else {
               // The default gap comes from the previous paragraph's after-spacing calculation,
               // which receives the last line's natural height and this paragraph's spacing
               // properties.
               int gap = lops.state.firstPara.getProps().getSpacing().getCalculatedAfter(lops.state.lastLine == null ? 0 : lops.state.lastLine.getNaturalHeight(), para.getProps().getSpacing());
               // Contextual spacing applies only between paragraphs of the same non-empty style
               // when either has it on; each side that has it contributes 0, the other its
               // absolute value, and the larger wins. Example: previous after 240 with contextual
               // spacing, this before 120 without, gives max(0, 120) = 120.
               if (lops.state.firstPara.getProps().getStyle().getValue() != null && lops.state.firstPara.getProps().getStyle().getValue().length() > 0 && lops.state.firstPara.getProps().getStyle().getValue().equals(para.getProps().getStyle().getValue()) && (lops.state.firstPara.getProps().getContextualSpacing().getValue() || para.getProps().getContextualSpacing().getValue())) {
                  int lPosPrevSpacing = Math.abs(lops.state.firstPara.getProps().getSpacing().getAfter().getValue());
                  int lPosSpacing = Math.abs(para.getProps().getSpacing().getBefore().getValue());
                  if (lops.state.firstPara.getProps().getContextualSpacing().getValue())
                     lPosPrevSpacing = 0;
                  if (para.getProps().getContextualSpacing().getValue())
                     lPosSpacing = 0;
                  gap = Math.max(lPosPrevSpacing, lPosSpacing);
               }
               lops.state.yPos += gap;
            }
         }
      }
      // Bullets are positioned only on a paragraph's first page; a continuation from a previous
      // page keeps the bullet already set.
      if ((para.isList()) && (para.getPreviousPage() == null)) {
         updateBullet(para);
         int bulletX = bulletPosition(lops.state, para);
         para.setBulletX(bulletX);
      }
      lops.state.setParaIndent(docIter, para);
      // The rectangle starts with height 0 at the current yPos; finishParagraph sets its bottom
      // once all lines are placed.
      para.getRect().set(xPos, lops.state.yPos, width, 0);
      lops.state.setTextState(TextLayoutState.TEXT_STATE.EMPTY_LINE);
      lops.state.hasLine = false;
      // The top border gap is skipped when the previous paragraph has matching borders, so a run
      // of equally bordered paragraphs shares one box; this pairs with the bottom-border check
      // above.
      final Border br = para.getProps().getBorder().getTop();
      if ((br.getTrueWidth() > 0) && ((null == lops.state.firstPara) || (!para.matchingBorders(lops.state.firstPara))))
         lops.state.yPos += br.getTrueWidth() + br.getSpace();

      // Field results are evaluated with the current character properties before the state is
      // cleared.
      para.setResult(context.getFieldData(), lops.state.ch);
      // Every line pointer now refers to the paragraph itself: the first line's ascent, descent
      // and leading are kept on the ElementPara until startNewLine makes the first ElementEoln the
      // current line.
      lops.state.lastLine = lops.state.line = lops.state.currentPara = lops.state.firstPara = para;
      lops.state.clearState();

      // firstInStory survives through a chain of keep-with-next paragraphs and is cleared by the
      // first paragraph without it; linesToKeep and applyEndStatus read it.
      if ((lops.state.firstInStory) && (!para.getProps().getKeepWithNext().getValue()))
         lops.state.firstInStory = false;
   }       // layoutParagraph

   /**
    * Advance the list numbering for a paragraph. The list number is updated at the start of the paragraph.
    */
   static void advanceListNumber(DocHeader header, ElementPara para, HashMap cache) {
      // No counter moves for paragraphs outside a list (index -1) or for the continuation of a
      // paragraph split from a previous page, so a split paragraph is not numbered twice.
      if ((para.getListIndex().getValue() == -1) || (para.getPreviousPage() != null)) {
         return;
      }

      final ParaListIndex plix = header.getListIndex(para.getListIndex().getValue());
      final ParaList alst = header.getList(plix.getId());
      final Integer listId = alst.getId();
      // The cache maps a list id to one counter per level, from level 0 up to the deepest level
      // reached since a shallower paragraph last truncated the array.
      int[] list = (int[])cache.get(listId);

      // Growing the array: each new level starts at the level's start override, else the merged
      // sublist's startAt, else 1; the existing counters are then copied over the lower levels.
      if ((list == null) || (list.length <= para.getListLevel().getValue())) {
         final int[] olst = list;
         list = new int[para.getListLevel().getValue() + 1];
         for (int ix = 0; ix < list.length; ix++) {
            if (plix.hasStartOverride(ix))
               list[ix] = plix.getStartOverride(ix);
            else if (ix < plix.getMergedNumSublist(alst))
               list[ix] = plix.getMergedSublist(ix, alst).getStartAt().getValue();
            else
               list[ix] = 1;
         }
         if (null != olst) {
            System.arraycopy(olst, 0, list, 0, olst.length);
         }
         cache.put(listId, list);
         // Pre-decrement so the shared increment at the end yields the start value. Example: a new
         // list starting at 1 gives [1], then 0, then 1; a following level-1 paragraph with start
         // 1 grows it to [1, 1], decrements to [1, 0] and increments to [1, 1].
         list[para.getListLevel().getValue()]--;
      } else if (list.length > para.getListLevel().getValue() + 1) {
         final int[] olst = list;
         list = new int[para.getListLevel().getValue() + 1];
         System.arraycopy(olst, 0, list, 0, list.length);
         cache.put(listId, list);
      }
      list[para.getListLevel().getValue()]++;
   }

   /**
    * Finish a paragraph element.
    *
    * @param docIter Our current location in the document.
    * @param lops The context.
    * @param paraEnd The paragraph element to process.
    * @param tabs Absolutely positioned elements that may limit the width of a line.
    * @throws java.io.IOException
    * @throws DataSourceException
    * @throws TagException
    * @throws OutputLimitationException
    */
   void finishParagraph(DocumentElementIterator docIter, LayoutContext lops, ElementParaEnd paraEnd, ArrayList tabs) throws IOException, DataSourceException, TagException, OutputLimitationException {
      final ElementPara para = paraEnd.getPara();
      // Negative leading is clamped to 0 before any line metrics are used.
      para.setLeading(Math.max(0, para.getLeading()));
      // Right-to-left paragraphs are mirrored line by line; other paragraphs are shifted only when
      // they are neither left-aligned nor justified.
      if (para.getProps().getBidi().getValue())
         layoutBidiParagraph(lops.state, para);
      else
         alignParagraph(docIter, lops.state, para, tabs);
      // A paragraph with no placed line that is not collapsed still needs a height: metrics of a
      // single space in the current, paragraph or document default character properties are merged
      // in as minimums.
      if ((!lops.state.hasLine) && (!para.isCollapsed())) {
         try {
            ElementChar ch = null;
            if (lops.state.ch != null) {
               ch = lops.state.ch;
            }
            else if (para.getProps().getrPr() != null)
               ch = para.getProps().getrPr();
            else
               ch = context.getHeader().getCharProps();

            // The stored font size is halved, and passed through adjustFontSize when a process
            // report exists, before measuring; the returned BoxStyle's left, top and right margins
            // are read as ascent, descent and leading and multiplied by 20, the scale also used
            // for bullet widths.
            BoxStyle res = context.getTextMetrics().loadFont(" ",  context.getHeader().getFont(ch.getFont().getAscii().getValue()).getName(),(context.getProcessReport() == null ? ch.getFontSize().getValue() : context.getProcessReport().adjustFontSize(ch.getFontSize().getValue())) / 2f, context.getHeader().getFont(ch.getFont().getAscii().getValue()).getFamily());
            para.setAscent(Math.max(para.getAscent(), (int)(res.getLeftMargin() * 20.0F)));
            para.setDescent(Math.max(para.getDescent(), (int)(res.getTopMargin() * 20.0F)));
            net.evsavo.env.DebugTrace.traceIf(para.isCollapsed());
            para.setLeading(Math.max(para.getLeading(), (int)(res.getRightMargin() * 20.0F)));
            // startY becomes the bottom of the current line after these metrics are applied.
            lops.state.startY = lops.state.yPos + lops.state.line.getAscent() + lops.state.line.getDescent() + lops.state.line.getLeading();
         }
         catch (NullPointerException e) {
            // ignored
         }
      }
      // Only the last line's natural height is added here; earlier lines were added by
      // startNewLine.
      final int mx = lops.state.line.getNaturalHeight();
      lops.state.yPos += mx;
      para.getRect().setBottom(lops.state.yPos);

      // incrementPage is told whether the enclosing containers' total bottom spacing still fits on
      // the page.
      lops.state.incrementPage(lops.state.hasRoomFor(docIter.totalBottomSpacing()));

      // Keep and split decisions run only while getPageNum() is -1, the same condition that gates
      // the page break before and the space before.
      if (context.getPageNum() == -1)
         applyEndStatus(lops, paraEnd);

      // When the paragraph ends with status 3 inside a field or content control two levels up,
      // siblings before that container still at status 4 are promoted to 3, as applyEndStatus does
      // for elements before a paragraph.
      if ((para.getStatus() == 3) && (docIter.depth() >= 2)) {
         net.evsavo.document.ElementContainer ec = docIter.containerAt(docIter.depth() - 2);
         if ((ec instanceof ElementField)||(ec instanceof ElementContentControl)) {
            Element ele = (Element)ec;
            ele = ele.getPrev();
            while ((ele != null) && (ele.getStatus() == 4)) {
               ele.setStatus((byte) 3);
               ele = ele.getPrev();
            }
         }
      }
      // Clearing currentPara marks that no paragraph is open; the next layoutParagraph then takes
      // firstPara as the previous paragraph, and startNewLine returns early.
      lops.state.currentPara = null;
   }       // finishParagraph

   /**
    * Align the Bi-Directional text of a paragraph to the right.
    *
    * @param state The state of the page layout.
    * @param para The paragraph element to process.
    * @throws IOException
    * @throws OutputLimitationException
    */
   private void layoutBidiParagraph(TextLayoutState state, ElementPara para) throws IOException, OutputLimitationException {
      final IndentProperty pi = para.getProps().getIndent();
      final RectangleInt pr = para.getRect();
      final int xPosInit = pr.x;
      // bulletSpace is the bullet's distance from the left edge of the unmirrored box, reapplied
      // from the right edge below.
      final int bulletSpace = para.getBulletX() - pr.x;
      // The box is mirrored so the right indent now lies on the left: e.g. marginLeft 1440, left
      // 720, first 360, right 0 moves x from 1800 by 0 - 360 to 1440.
      pr.x += (pi.getRight().getValue() - Math.min(pi.getFirst().getValue(), pi.getLeft().getValue()));
      if ((para.isList()) && (para.getPreviousPage() == null))
         para.setBulletX(pr.getRight() - bulletSpace - bulletWidth(para));

      // Align the text from right to left starting with each line.
      boolean firstLine = para.getPreviousPage() == null;
      // Per-line extremes start at the opposite integer limits so the first piece sets them; they
      // are reset after each ElementEoln.
      int dispMax = Integer.MIN_VALUE;
      int dispLeft = Integer.MAX_VALUE;
      List lineDisps = new LinkedList();
      for (DocumentElementIterator docIter = new DocumentElementIterator(para.getElementBody()); docIter.hasNext();) {
         final Element de = docIter.next();

         if (de instanceof ElementDisplay) {
            final ElementDisplay dd = (ElementDisplay)de;
            dispMax = Math.max(dispMax, dd.getXPos() + dd.getWidth());
            dispLeft = Math.min(dispLeft, dd.getXPos());
            lineDisps.add(de);
         } else if (de instanceof ElementTab) {
            lineDisps.add(de);
         } else if (de instanceof ElementBlock) {
            net.evsavo.env.DebugTrace.trace();
            final ElementBlock disp = (ElementBlock)de;
            // Blocks widen dispMax but do not lower dispLeft.
            dispMax = Math.max(dispMax, disp.getXPos() + disp.getWidth().getValue());
            lineDisps.add(de);
         } else if (de instanceof ElementEoln) {
            // lineOffset is the distance from the paragraph's original left edge to the line's
            // leftmost piece, which alignLine reapplies from the right edge for the first line.
            alignLine(state, para, pi, pr, firstLine, lineDisps, dispMax, dispLeft, dispLeft - xPosInit);

            lineDisps.clear();
            dispMax = Integer.MIN_VALUE;
            dispLeft = Integer.MAX_VALUE;
            firstLine = false;
         }
      }
      // The last line has no ElementEoln after it, so it is aligned after the loop.
      alignLine(state, para, pi, pr, firstLine, lineDisps, dispMax, dispLeft, dispLeft - xPosInit);
   }

   /**
    * Align one line of the Bi-Directional text to the right.
    *
    * @param state The state of the page layout.
    * @param para The paragraph element to process.
    * @param pi The indentation for the paragraph.
    * @param pr The rectangle for the paragraph.
    * @param firstLine True if this is the first line in the paragraph, false otherwise.
    * @param lineDisps The text in this line to be aligned.
    * @param dispMax The furthest right part of one of the pieces of text.
    * @param dispLeft The furthest left part of one of the pieces of text.
    * @param lineOffset The offset of the text from the original left edge of the paragraph.
    * @throws IOException
    * @throws OutputLimitationException
    */
   private void alignLine(TextLayoutState state, ElementPara para, IndentProperty pi, RectangleInt pr, boolean firstLine, List lineDisps, int dispMax, int dispLeft, int lineOffset) throws IOException, OutputLimitationException {
      // Lines start flush with the right edge; the first line moves left by its own offset, later
      // lines by the hanging amount left minus first when left exceeds first.
      final int lineWidth = dispMax - dispLeft;
      int xPos = pr.getRight();
      if (firstLine)
         xPos -= lineOffset;
      else if (pi.getLeft().getValue() > pi.getFirst().getValue())
         xPos -= (pi.getLeft().getValue() - pi.getFirst().getValue());

      // Alignment 'c' and 'o' centre the line in the box, 'l' moves it to the left edge, and any
      // other value leaves it flush right.
      switch (para.getProps().getAlignment().getValue()) {
         case 'c':
         case 'o':
            xPos -= (pr.width - lineWidth) / 2;
            break;
         case 'l':
            xPos -= pr.width - lineWidth;
            break;
         default:
            break;
      }

      final Iterator iter = lineDisps.iterator();
      while (iter.hasNext()) {
         final Element de = (Element)iter.next();

         // Only text pieces are moved: walking left to right, each is placed left of the previous
         // one, keeping the gap that separated them. Example: pieces at x 100 width 50 and x 160
         // width 40 with xPos 1000 end at 950 and 900.
         if (de instanceof ElementText) {
            final ElementText ds = (ElementText)de;
            final int dispRight = ds.getXPos() + ds.getWidth();
            ds.setXPos(xPos - ds.getWidth() - (ds.getXPos() - dispLeft));
            xPos = ds.getXPos();
            dispLeft = dispRight;
         } else if (de instanceof ElementTab) {
            net.evsavo.env.DebugTrace.trace();
            final ElementTab dt = (ElementTab)de;
            // A tab position is mirrored about the current xPos using its distance from dispLeft.
            dt.setPosition(xPos - (dt.getPosition() - dispLeft));
         } else if (de instanceof ElementBlock) {
            net.evsavo.env.DebugTrace.trace();
            final ElementBlock dd = (ElementBlock)de;
         }
      }
   }

   /**
    * Start a new line on a page.
    *
    * @param state The state of the page layout.
    * @param eoln The line to start.
    */
   void startNewLine(TextLayoutState state, ElementEoln eoln) {
      // Nothing to do while no paragraph is open or no line exists.
      if ((state.currentPara == null) || (state.line == null))
         return;

      // An empty line takes the paragraph's metrics as its minimum, so a blank line keeps the
      // paragraph's height.
      if (state.textState == TextLayoutState.TEXT_STATE.EMPTY_LINE) {
         state.line.setAscent(Math.max(state.line.getAscent(), state.currentPara.getAscent()));
         state.line.setDescent(Math.max(state.line.getDescent(), state.currentPara.getDescent()));
         state.line.setLeading(Math.max(state.line.getLeading(), state.currentPara.getLeading()));
      }

      state.tabs = null;
      state.tab = null;
      state.tabPos = 0;
      // Tab state and justification reset for each line; later lines start at the left indent, not
      // the first-line indent.
      state.justify = 'l';
      state.xPos = state.marginLeft + state.currentPara.getProps().getIndent().getLeft().getValue();
      // A negative line spacing is an exact height and is added as its absolute value; otherwise
      // it is a minimum against the line's natural height. Example: -240 adds 240; 360 adds 360
      // for natural height 280 and 400 for natural height 400.
      if (state.currentPara.getProps().getSpacing().getLine().getValue() < 0)
         state.yPos += -state.currentPara.getProps().getSpacing().getLine().getValue();
      else
         state.yPos += Math.max(state.currentPara.getProps().getSpacing().getLine().getValue(), state.line.getNaturalHeight());
      state.setTextState(TextLayoutState.TEXT_STATE.EMPTY_LINE);
      // The ElementEoln becomes the line whose metrics the next pieces grow; reset receives
      // whether any room remains on the page.
      state.line = eoln;
      state.reset(state.hasRoomFor(0));
   }     // startNewLine

   /**
    * Sets keep and split status at a paragraph end: a collapsed empty paragraph gets 3 if the page
    * has room, else 1; a keep-with-next paragraph outside the story's leading run gets 4 when
    * pageNumber equals sectionIndex and 1 otherwise; all others follow linesToKeep.
    */
   private static void applyEndStatus(LayoutContext lops, ElementParaEnd paraEnd) throws IOException, OutputLimitationException {
      final ElementPara para = paraEnd.getPara();
      if ((!lops.state.hasLine) && (para.isCollapsed())) {
         para.setStatus(lops.state.hasRoomFor(0) ? (byte) 3 : (byte) 1);
      } else if ((!lops.state.firstInStory) && (lops.state.currentPara.getProps().getKeepWithNext().getValue())) {
         if (lops.state.pageNumber == lops.state.sectionIndex) {
            paraEnd.setStatus((byte) 4);
            para.setStatus((byte) 4);
         } else {
            para.setStatus((byte) 1);
         }
      } else {

         // pageIndex counts lines to keep; 0 sends the whole paragraph on with status 1.
         int pageIndex = linesToKeep(lops);
         if (pageIndex == 0) {
            para.setStatus((byte) 1);
         } else {
            lops.state.pageStart = false;
            lops.state.lineStart = false;

            // Keeping lines settles the preceding keep-with-next chain: earlier elements still at
            // status 4 become 3.
            Element prev = para.getPrev();
            while ((prev != null) && (prev.getStatus() == 4)) {
               prev.setStatus((byte) 3);
               prev = prev.getPrev();
            }

            // When pageIndex equals sectionIndex the paragraph gets 3; otherwise it is split with
            // status 2 and its children are marked line by line.
            if (pageIndex == lops.state.sectionIndex)
               para.setStatus((byte) 3);
            else {
               // Each ElementEoln lowers pageIndex before its own status is set, so children up to
               // the pageIndex-th ElementEoln get 3 and the rest 1. Example: pageIndex 2 over
               // text, eoln, text, eoln, text gives 3, 3, 3, 1, 1.
               for (Element ele : (Iterable<Element>) para.getElementBody()) {
                  if (ele instanceof ElementEoln)
                     pageIndex--;

                  ele.setStatus(pageIndex > 0 ? (byte) 3 : (byte) 1);
               }
               para.setStatus((byte) 2);
            }
         }
      }
   }

   // Number of lines of the current paragraph to keep on this page, 0 for none.
   private static int linesToKeep(LayoutContext lops) {
      // At a page start something is always kept when possible: pageNumber if positive, else
      // min(1, sectionIndex), so at most one.
      if (lops.state.pageStart) {
         if (lops.state.pageNumber > 0)
            return lops.state.pageNumber;
         else
            return Math.min(1, lops.state.sectionIndex);
      }

      // When pageNumber equals sectionIndex everything is kept, unless keep-with-next applies
      // outside the story's leading run.
      if ((lops.state.pageNumber == lops.state.sectionIndex) && ((!(lops.state.currentPara.getProps().getKeepWithNext().getValue())) || (lops.state.firstInStory)))
         return lops.state.pageNumber;

      // Keep-together and keep-with-next move the whole paragraph unless it belongs to the story's
      // leading run.
      if ((!lops.state.firstInStory) && ((lops.state.currentPara.getProps().getKeepTogether().getValue()) || (lops.state.currentPara.getProps().getKeepWithNext().getValue())))
         return 0;

      // Widow and orphan control splits only when sectionIndex exceeds 3 and pageNumber is not 1,
      // keeping at most sectionIndex - 2; e.g. sectionIndex 5 and pageNumber 4 keep min(4, 3) = 3.
      if (lops.state.currentPara.getProps().getWidows().getValue()) {
         if ((lops.state.sectionIndex > 3) && (lops.state.pageNumber != 1))
            return Math.min(lops.state.pageNumber, lops.state.sectionIndex - 2);
         else
            return 0; //don't unless you can handle the widow/orphan
      }

      return lops.state.pageNumber;
   }

   /**
    * Align the lines of a paragraph that is not left aligned or justified.
    */
   private void alignParagraph(DocumentElementIterator docIter, TextLayoutState state, ElementPara para, ArrayList tabs) throws IOException, OutputLimitationException {
      // An unbounded right margin leaves nothing to align against.
      if (state.marginRight == Integer.MAX_VALUE)
         return;

      // Left ('l' or '*') and justified paragraphs stay where they were placed.
      if ((state.currentPara.getProps().getAlignment().getValue() == '*') || (state.currentPara.getProps().getAlignment().getValue() == 'l') || (state.currentPara.getProps().getAlignment().isAlignmentJustified()))
         return;

      ArrayList display = new ArrayList();
      int lineLeft = Integer.MAX_VALUE;
      int lineRight = Integer.MIN_VALUE;
      int lineTop = Integer.MAX_VALUE;
      int lineBottom = Integer.MIN_VALUE;
      boolean firstLine = true;

      // The first line's metrics live on the paragraph itself; each ElementEoln supplies the
      // metrics of the line that follows it.
      ElementLine lineEle = para;
      for (DocumentElementIterator curs = new DocumentElementIterator(para.getElementBody()); curs.hasNext();) {
         final Element ele = curs.next();

         if (ele instanceof ElementDisplay) {
            display.add(ele);
            final ElementDisplay ad = (ElementDisplay)ele;
            lineLeft = Math.min(lineLeft, ad.getXPos());
            lineRight = Math.max(lineRight, ad.getXPos() + ad.getWidth());
            // A display piece's vertical band runs from ascent plus leading above its yPos to
            // descent plus leading below; availableLineWidth tests it against absolutely
            // positioned elements.
            lineTop = Math.min(lineTop, ad.getYPos() - lineEle.getAscent() - lineEle.getLeading());
            lineBottom = Math.max(lineBottom, ad.getYPos() + lineEle.getDescent() + lineEle.getLeading());
         } else if (ele instanceof ElementTab) {
            display.add(ele);
         } else if ((ele instanceof net.evsavo.document.ElementContainer)) {
            display.add(ele);
         } else if ((ele instanceof ElementBlock) && (((ElementBlock)ele).getWrap().getValue() == 105)) {
            display.add(ele);
            final ElementBlock bd = (ElementBlock)ele;
            lineLeft = Math.min(lineLeft, bd.getXPos());
            lineRight = Math.max(lineRight, bd.getXPos() + bd.getWidth().getValue());
            lineTop = Math.min(lineTop, bd.getYPos());
            lineBottom = Math.max(lineBottom, bd.getYPos() + bd.getHeight().getValue());
         } else if (ele instanceof ElementEoln) {
            // Each finished line is shifted within the width left by the right margin, the right
            // indent and any overlapping absolute elements.
            int newWidth = availableLineWidth(state, para, tabs, lineLeft, lineRight, lineTop, lineBottom);
            shiftLine(para, firstLine, newWidth, display, lineLeft, lineRight);

            firstLine = false;
            display.clear();
            lineLeft = Integer.MAX_VALUE;
            lineRight = Integer.MIN_VALUE;
            lineTop = Integer.MAX_VALUE;
            lineBottom = Integer.MIN_VALUE;
            lineEle = (ElementLine)ele;
         }
      }

      // The last line has no ElementEoln after it, so it is shifted after the loop.
      final int newWidth = availableLineWidth(state, para, tabs, lineLeft, lineRight, lineTop, lineBottom);
      shiftLine(para, firstLine, newWidth, display, lineLeft, lineRight);
   }      // alignParagraph

   /**
    * Returns the width from lineLeft: the right margin, lowered to the left edge of any absolutely
    * positioned element that overlaps the line vertically and starts at or right of lineRight,
    * minus the right indent. Example: margin 10800, an element at 9000, right indent 0, lineLeft
    * 1800 give 7200.
    */
   private int availableLineWidth(TextLayoutState state, ElementPara para, ArrayList tabs, int lineLeft, int lineRight, int lineTop, int lineBottom) {
      int ret = state.marginRight;
      if ((tabs != null) && (tabs.size() > 0)) {
         final Iterator i = tabs.iterator();
         while (i.hasNext()) {
            final ElementAbsPosition ap = (ElementAbsPosition)i.next();

            // Elements starting left of lineRight are ignored, since the line already extends past
            // their left edge.
            if ((ap.getYPos() + ap.getHeight().getValue() >= lineTop) && (lineBottom >= ap.getYPos())) {
               if (ap.getXPos() >= lineRight) {
                  ret = Math.min(ret, ap.getXPos());
               }
            }
         }
      }

      ret -= para.getProps().getIndent().getRight().getValue();

      return ret - lineLeft;
   }

   /**
    * Moves a line right by the free space, or by half of it when centred; e.g. width 5000 for a
    * 3000-wide line moves 2000, or 1000 centred. Nothing moves when the line fills or overflows
    * the width.
    */
   private void shiftLine(ElementPara para, boolean firstLine, int newWidth, ArrayList display, int lineLeft, int lineRight) {
      int offset = newWidth - (lineRight - lineLeft);
      if (para.getProps().getAlignment().getValue() == 'c')
         offset /= 2;
      if (offset <= 0)
         return;

      // The bullet belongs to the first line and moves with it.
      if (firstLine)
         para.setBulletX(para.getBulletX() + offset);

      final Iterator gi = display.iterator();
      while (gi.hasNext()) {
         final Element eo = (Element)gi.next();

         if (eo instanceof ElementDisplay) {
            final ElementDisplay d = (ElementDisplay)eo;

            d.setXPos(d.getXPos() + offset);
         } else if (eo instanceof ElementBlock) {
            final ElementBlock d = (ElementBlock)eo;

            d.setXPos(d.getXPos() + offset);
         } else if (eo instanceof ElementTab) {
            final ElementTab t = (ElementTab)eo;

            t.setPosition(t.getPosition() + offset);
         }
      }
   }

   /**
    * Move to the next line if the content control does not fit on this one.
    *
    * @param state The state of the page layout.
    * @param cc The content control to place.
    */
   public void layoutContentControl(TextLayoutState state, ElementContentControl cc) {
      // Only named controls have an extent to check.
      if (!(cc instanceof NamedElement)) {
         return;
      }

      final RectangleInt rc = cc.getExtent(state.line);
      // If the control fits between xPos and the right margin nothing changes; otherwise xPos is
      // put one unit past the margin so the line is treated as full before the control.
      if ((rc == null) || (state.xPos + rc.width <= state.marginRight))
         return;

      state.xPos = state.marginRight + 1;
   }

   /**
    * Finalise placement of this element.
    *
    * @param docIter Our current location in the document.
    * @param state   State.
    * @param tce     The ElementContentControl element to process.
    */
   public void finishContentControl(DocumentElementIterator docIter, TextLayoutState state, ElementContentControlEnd tce) {
      // After a named control, xPos moves to at least its right edge so following content starts
      // after it.
      ElementContentControl cc = tce.getControl();
      if (cc instanceof NamedElement) {
         final RectangleInt rc = cc.getExtent(state.line);
         if (rc != null) {
            state.xPos = Math.max(state.xPos, rc.getRight());
         }
      }

      setContainerStatus(docIter, state, cc);
   }

   /**
    * The field result is set on every call, named or not; named fields then get the same fit check
    * as layoutContentControl.
    */
   public void layoutField(TextLayoutState state, ElementField fee) {
      fee.setResult(context.getFieldData(), state.ch);

      if (!(fee instanceof NamedElement))
         return;

      final RectangleInt rc = ((NamedElement)fee).getExtent(state.line);
      if ((rc == null) || (state.xPos + rc.width <= state.marginRight))
         return;

      state.xPos = state.marginRight + 1;
   }

   /**
    * Does for fields what finishContentControl does for content controls.
    */
   public void finishField(DocumentElementIterator docIter, TextLayoutState state, ElementFieldEnd tce) {
      final ElementField field = tce.getField();
      if (field instanceof NamedElement) {
         final RectangleInt rc = field.getExtent(state.line);
         if (rc != null)
            state.xPos = Math.max(state.xPos, rc.getRight());
      }

      setContainerStatus(docIter, state, field);
   }


   /**
    * Derives a container's status from its children after they are laid out; an empty container
    * gets 3 if the enclosing bottom spacing still fits, else 1.
    */
   private void setContainerStatus(DocumentElementIterator docIter, TextLayoutState state, net.evsavo.document.ElementContainer tce) {
      if (tce.getElementBody().size() == 0) {
         int own = 3;
         if (!state.hasRoomFor(docIter.totalBottomSpacing()))
            own = 1;
         ((Element)tce).setStatus((byte)own);
         return;
      }

      // own is 4 while the page has room and 1 when not; children still at 0 take it.
      int own = 4;
      if (!state.hasRoomFor(docIter.totalBottomSpacing()))
         own = 1;

      // give unprocessed children the status of the container
      for (Element ch : (Iterable<Element>) tce.getElementBody()) {
         if (ch.getStatus() == 0) {
            ch.setStatus((byte)own);
         }
      }

      // combine the status of the children
      int survConv = 4;
      // survConv starts at 4 and is folded over the children: a 2 anywhere gives 2, a 1 gives 1
      // only as the first child and 2 otherwise, and a 3 or 4 after a 1 gives 2. Example: [1, 3]
      // gives 1 then 2; [3, 1] stays 4 then becomes 2; [4, 4] stays 4.
      for (Element ch : (Iterable<Element>) tce.getElementBody()) {
         switch (ch.getStatus()) {
            case 1:
               switch (survConv) {
                  case 3:
                     survConv = 2;
                     break;
                  case 4:
                     survConv = (ch == tce.getElementBody().getFirstElement()) ? 1 : 2;
                     break;
               }

               break;
            case 2:
               survConv = 2;
               break;
            case 3:
               switch (survConv) {
                  case 1:
                     net.evsavo.env.DebugTrace.trace();
                     survConv = 2;
                     break;
                  case 4:
                     survConv = 4;
                     break;
               }

               break;
            case 4:
               switch (survConv) {
                  case 1:
                     net.evsavo.env.DebugTrace.trace();
                     survConv = 2;
                     break;
                  case 3:
                     net.evsavo.env.DebugTrace.trace();
                     survConv = 3;
                     break;
                  default:
                     net.evsavo.env.DebugTrace.traceIf(survConv != 4);
               }

               break;
         }
      }

      // With no room left, anything but a clean 1 is reported as 2.
      if ((survConv != 1) && (own == 1))
         survConv = 2;

      // A content control whose children all end at 4, at iterator depth below 3, is settled as 3.
      if ((own == 4) && (survConv == 4) && (tce instanceof ElementContentControl)) {
         if (docIter.depth() < 3)
            survConv = 3;
      }

      ((Element)tce).setStatus((byte)survConv);
   }

   /**
    * Calculate the x position of the bullet of a list paragraph.
    * @throws IOException
    * @throws OutputLimitationException
    */
   int bulletPosition(TextLayoutState state, ElementPara para) throws IOException, OutputLimitationException {
      // Left-justified bullets sit at the first-line indent; right and centre justification pull
      // the start left by the full or half measured bullet width.
      int indent = 0; // Left align.
      final ParaSubList lvl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
      if (lvl.getJustify().getValue() != 'l') {
         // The bullet's character properties combine the level's own run properties with the
         // paragraph's, and its direction follows the paragraph's bidi flag.
         final ElementChar ch = new ElementChar(lvl.getChar());
         ch.assign(para.getProps().getrPr(), (byte)0x46);
         ch.getLtr().setValue(!para.getProps().getBidi().getValue());
         String bullet = para.getBullet();

         // Style bits for measuring: 1 for bold, 2 for italic.
         int fontStyle = 0;

         if (ch.getBold().getValue())
            fontStyle |= 1;
         if (ch.getItalic().getValue())
            fontStyle |= 2;

         final FontAttributes font = context.getHeader().getFont(ch.getFont().getAscii().getValue());
         // Font size is halved before measuring and the width is multiplied by 20, matching the
         // metrics in finishParagraph.
         float sz = context.getTextMetrics().measureWidth(font.getName(), ch.getFontSizeByRegion(0).getValue() / 2f, font.getFamily(), fontStyle,  bullet, true);

         if (lvl.getJustify().getValue() == 'r')
            // Adjacent to indent.
            indent = (int)(sz * 20.0F);
         else
            // Centered in the indent.
            if (lvl.getJustify().getValue() == 'c')
               indent = (int)((sz / 2f) * 20.0F);
      }

      // Example: marginLeft 1440, first indent 720 and a right-justified bullet measuring 12 give
      // 1440 + 720 - 240 = 1920.
      return state.marginLeft + para.getActualFirstIndent() - indent;
   }

   /**
    * Measures the bullet as bulletPosition does but for every justification; layoutBidiParagraph
    * uses it to place the bullet leftward from the right edge.
    */
   int bulletWidth(ElementPara para) throws IOException, OutputLimitationException {
      final ParaSubList lvl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
      final ElementChar ch = new ElementChar(lvl.getChar());
      ch.assign(para.getProps().getrPr(), (byte)0x46);
      ch.getLtr().setValue(!para.getProps().getBidi().getValue());
      String bullet = para.getBullet();

      int fontStyle = 0;

      if (ch.getBold().getValue())
         fontStyle |= 1;
      if (ch.getItalic().getValue())
         fontStyle |= 2;

      final FontAttributes font = context.getHeader().getFont(ch.getFont().getAscii().getValue());
      float sz = context.getTextMetrics().measureWidth(font.getName(), ch.getFontSizeByRegion(0).getValue() / 2f, font.getFamily(), fontStyle,  bullet, true);
      return (int)(sz * 20.0F);
   }

   /**
    * Formats the bullet from the counter array that advanceListNumber cached under the list's id,
    * so it must run after advanceListNumber for the same paragraph.
    */
   void updateBullet(ElementPara para) {
      final ParaSubList lvl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
      final ParaList alst = context.getHeader().getListByIndex(para.getListIndex().getValue());
      para.setBullet(lvl.getBullet((int[])context.getCache().get(new Integer(alst.getId())), true,
              para.getProps().getBidi().getValue()));
   }
}
