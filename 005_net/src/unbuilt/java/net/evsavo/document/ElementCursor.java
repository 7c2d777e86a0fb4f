package net.evsavo.document;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

/**
 * This class implements a virtual linear ordering of a hierarchical series of ElementLists and their associated
 * structures (section headers, footnotes, tables and containers). It keeps a stack of BodyIterator frames, one per
 * level, and returns a synthetic end element when a level is exhausted.
 */
public class ElementCursor implements ListIterator {
  /** The stack that describes the runtime location. */
  private LinkedList stack = new LinkedList();

  /** The document header, but only if the document has footnotes. */
  private DocHeader docHeader;

  /** True if the top frame has already returned its end marker and is removed on the next call to next(). */
  private boolean topHidden;

  /** Set by next() when it pushed a new stack frame. */
  private boolean lastExists;

  /** Section properties. */
  private ElementSection section;

  /**
   * Number of table levels outside this cursor's own stack, given by the table constructor;
   * countTables() adds it to the table frames it finds.
   */
  private int extraTables;

  /**
   * Updated by remember() from the type of each element it records; always one of the ASSERT_MODE
   * constants below.
   */
  private int assertMode = 0;


  private static final int ASSERT_MODE_NORMAL = 0;
  private static final int ASSERT_MODE_BTW_PARA = 1;
  private static final int ASSERT_MODE_CLS = 2;


  /**
   * Ring buffer of the last four elements passed to remember(). recentNext is the slot written
   * next. Entries stay null until four elements have been recorded.
   */
  private Element[] recent;
  private int recentNext;

  /**
   * private constructor.
   */
  private ElementCursor() {
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
  }

  // copies the state but not the stack frames
  private ElementCursor(ElementCursor old) {
    assertMode = old.assertMode;
    docHeader = old.docHeader;
    topHidden = old.topHidden;
    lastExists = old.lastExists;
    section = old.section;
    extraTables = old.extraTables;

    recentNext = old.recentNext;
    recent = new Element[old.recent.length];
    // Only the state and ring buffer are copied here; the stack starts empty, and copy() fills it
    // with copies of each frame.
    System.arraycopy(old.recent, 0, recent, 0, 4);
  }

  /**
   * constructor.
   * 
   * @param body
   *          Document body
   * @param si
   *          Starting section
   */
  public ElementCursor(final ElementList body, final ElementSection si) {
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
    stack.add(new BodyIterator(body));
    enterSection(si);
  }

  // constructor.
  // body - Document body
  public ElementCursor(final ElementList body) {
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
    stack.add(new BodyIterator(body));
    enterSection(null);
  }

  // constructor.
  // body - Document body
  public ElementCursor(final ElementList body, final int position, final int rowMark) {
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
    // position and rowMark go to the bottom frame. No section is entered, so no header frames are
    // pushed.
    stack.add(new BodyIterator(body, position, rowMark));
    enterSection(null);
  }

  // constructor.
  // doc - Document
  public ElementCursor(final Document doc) {
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
    stack.add(new BodyIterator(doc.getBody()));
    if (doc.getHeader().isExcelTemplate())
      enterSection(null);
    else if (doc.getHeader().hasFootnotes()) {
      docHeader = doc.getHeader();
      BodyIterator bi = new BodyIterator(new ElementList());
      // Row mark 3 puts this empty frame on top of the body, so the footnote document is walked
      // before the body. The document section is entered only once phase 7 is left.
      bi.setMark(0);
      bi.setRowMark(3);
      stack.add(bi);
    } else
      enterSection(doc.getHeader().getSection());
  }

  /**
   * level is the number of enclosing tables, which countTables() adds in.
   */
  public ElementCursor(final ElementTable table, final ElementSection si, final int level) {
    extraTables = level;
    recent = new Element[4];
    for (int i = 0; i < 4; i++)
      recent[i] = null;
    stack.add(new BodyIterator(table));
    enterSection(si);
  }


  // enter the next section.
  // si - next section
  private void enterSection(final ElementSection si) {
    section = si;

    // With no section, no header frames are pushed.
    if (section == null)
      // just testing body, or inside an Xl
      return;
    // headers
    for (int i = 0; i < 8; i++) {
      if (section.getHeader(i) == null)
        continue;
      if (section.getHeader(i).exists() == false)
        continue;

      final BodyIterator bi = new BodyIterator(section.getHeader(i).getBody());
      bi.setMark(i);
      bi.setRowMark(0);
      bi.setMode(BodyIterator.BODY_MODE.START);
      stack.add(bi);
      break;
    }
  }

  /**
   * Is there more objects in this iterator (from current to end)?
   * 
   * @return true if yes
   */
  public boolean hasNext() {
    final BodyIterator topFrame = top();
    // A visible frame owned by a container always has at least its end marker left to return.
    if ((topHidden == false) && (topFrame.getOwner() != null))
      return true;

    boolean hidden = topHidden;
    final int phase = topFrame.getRowMark();
    switch (phase) {
      // These phases always have a header or footnote marker left to return.
      case 0, 1, 3, 4, 5, 6, 7:
        return true;
    }
    if (phase == 2) {
      // look for next header
      for (int h = topFrame.getMark() + 1; h < 8; h++) {
        if (section.getHeader(h).exists())
          return true;
      }
      // With no later header, the header frame counts as gone, just as if it were hidden.
      hidden = true;
    }

    final int pos = hidden ? stack.size() - 1 : stack.size();
    if (pos == 0)
      return false;
    // With more than one frame left, an end marker for an upper frame is still to come.
    if (pos > 1)
      return true;
    if ((topHidden == false) && (topFrame.getTable() != null)) {
      if (pos > 1)
        // end marker
        return true;
    }

    // Frames are searched from the top down. A frame counts as having more if it has list items
    // left or is in a header phase that still owes a marker.
    for (int j = pos - 1; j >= 0; j--) {
      final BodyIterator bi = (BodyIterator) stack.get(j);
      if (bi.hasNext())
        return true;
      // end of list.
      switch (bi.getRowMark()) {
        case 0:
        case 1:
          return true;
        case 2:
          // look for next header
          for (int h = bi.getMark() + 1; h < 8; h++) {
            if (section.getHeader(h).exists())
              return true;
          }
          break;
      }
    }

    return false;
  }

  /**
   * Get the item that next() will return WITHOUT advancing the iterator.
   * 
   * @return next
   */
  public Element peek() throws NoSuchElementException {
    boolean hidden = topHidden;
    final int pos = hidden ? stack.size() - 1 : stack.size();
    Element ret;

    // Needs at least one visible frame; an empty stack fails here before reaching the check below.
    final BodyIterator bi1 = (BodyIterator) stack.get(pos - 1);
    switch (bi1.getRowMark()) {
      case 0:
        return new ElementHeader(bi1.getMark(), section.getHeader(bi1.getMark()));
      case 1:
        if (bi1.hasNext())
          return bi1.peekNext();
        else
          return new ElementHeaderEnd();
      case 4:
        Checks.I();
        return new ElementFootnote(docHeader.getFootnoteByIndex(bi1.getMark()), 0);
      case 5:
        if (bi1.hasNext())
          return bi1.peekNext();
        // at end
        Checks.I();
        return new ElementFootnoteEnd(docHeader.getFootnoteByIndex(bi1.getMark()));
      case 3:
        Checks.I();
        return new ElementFootnotesDoc();
      case 2:
        // look for next header
        for (int h = bi1.getMark() + 1; h < 8; h++) {
          if (section.getHeader(h).exists())
            return new ElementHeader(h, section.getHeader(h));
        }
        hidden = true;
        break;
      case 6:
        Checks.I();
        final int i = bi1.getMark() + 1;
        if (i < docHeader.getNumFootnotes()) {
          Checks.I();
          return docHeader.getFootnoteByIndex(i);
        } else {
          Checks.I();
          return new ElementFootnotesDocEnd(new ElementFootnotesDoc());
        }
      case 7:
        // look for next header
        Checks.I();
        for (int h = 0; h < 8; h++) {
          if (docHeader.getSection().getHeader(h).exists())
            return new ElementHeader(h, docHeader.getSection().getHeader(h));
        }
        Checks.I();
        hidden = true;
        break;
    }

    final int pos2 = hidden ? stack.size() - 1 : stack.size();
    if (pos2 == 0)
      throw new NoSuchElementException("empty stack");
    if (pos2 > 0) {
      final BodyIterator bi = (BodyIterator) stack.get(pos2 - 1);
      if (bi.hasNext())
        // more in this list
        return bi.peekNext();
      // These end markers pass through remember(), so peeking here updates recent() and
      // getAssertMode() the same way next() does.
      if (bi.getOwner() != null) {
        if (bi.getOwner() instanceof ElementField)
          ret = remember(new ElementFieldEnd((ElementField) bi.getOwner()));
        else if (bi.getOwner() instanceof ElementContentControl)
          ret = remember(new ElementContentControlEnd((ElementContentControl) bi.getOwner()));
        else // ElementTextbox
          ret = remember(new ElementTextboxEnd((ElementTextbox) bi.getOwner()));
      } else {
        // An ownerless frame above the bottom is a table frame. At the bottom, peek() returns null
        // instead of throwing.
        if (pos2 > 1)
          ret = new ElementTableEnd((((BodyIterator) stack.get(pos2 - 1)).getTable()));
        else
          ret = null;
      }
      return ret;
    }

    return null;
  }

  /**
   * Return the next element in the list and advance the iterator's position.
   */
  public Element next() {
    lastExists = false;
    BodyIterator ci = top();

    // Row marks encode phases: 0 header start pending, 1 inside a header, 2 header ended, 3
    // footnote document start pending, 4 inside the footnote document, 5 inside one footnote, 6
    // footnote ended, 7 footnote document ended. Other values, such as the -1 set on the body
    // frame, skip the switch and walk the list normally.
    switch (ci.getRowMark()) {
      case 0:
        // go to next phase: header content
        ci.setRowMark(1);
        ci.setMode(BodyIterator.BODY_MODE.START);
        return remember(new ElementHeader(ci.getMark(), section.getHeader(ci.getMark())));
      case 2:
        // move on to the next existing header
        int header = ci.getMark();
        header++;
        // The finished header frame is dropped before searching. If no later header exists,
        // control falls through to the frame below.
        stack.removeLast();
        while (header < 8) {
          if (section.getHeader(header).exists()) {
            // there is one so do it
            final BodyIterator bi1 = new BodyIterator(section.getHeader(header).getBody());
            bi1.setMark(header);
            bi1.setRowMark(1);
            stack.add(bi1);
            lastExists = true;
            bi1.setMode(BodyIterator.BODY_MODE.START);
            return remember(new ElementHeader(header, section.getHeader(header)));
          }
          header++;
        }
        break;
      case 3:
        // go to next phase: doc content
        ci.setRowMark(4);
        ci.setMode(BodyIterator.BODY_MODE.START);
        return remember(new ElementFootnotesDoc());
      case 4:
        // go to next phase: footnote content
        final BodyIterator bi2 = new BodyIterator(docHeader.getFootnoteByIndex(0));
        bi2.setRowMark(5);
        bi2.setMark(0);
        stack.add(bi2);
        // there is one so do it
        lastExists = true;
        bi2.setMode(BodyIterator.BODY_MODE.START);
        return remember(docHeader.getFootnoteByIndex(0));
      case 6:
        // go to next phase: doc end (at phase one lower)
        stack.removeLast();
        final BodyIterator bi4 = top();
        final int index = bi4.getMark() + 1;
        if (index < docHeader.getNumFootnotes()) {
          bi4.setMark(index);
          BodyIterator bi3;
          bi3 = new BodyIterator(docHeader.getFootnoteByIndex(index));
          bi3.setRowMark(5);
          bi3.setMark(index);
          stack.add(bi3);
          // there is one so do it
          lastExists = true;
          bi3.setMode(BodyIterator.BODY_MODE.START);
          return remember(docHeader.getFootnoteByIndex(index));
        }

        // no more footnotes
        bi4.setRowMark(7);
        bi4.setMode(BodyIterator.BODY_MODE.END);
        return remember(new ElementFootnotesDocEnd(new ElementFootnotesDoc()));
      case 7:
        // go to the section
        stack.removeLast();

        final BodyIterator bi5 = top();
        bi5.setMark(0);
        // Row mark -1 takes the body frame out of every special phase.
        bi5.setRowMark(-1);
        enterSection(docHeader.getSection());

        ci = top();
        // If the section has a header, enterSection() just pushed its frame in phase 0, so its
        // start marker is returned at once.
        if (ci.getRowMark() == 0) {
          ci.setRowMark(1);
          ci.setMode(BodyIterator.BODY_MODE.START);
          return remember(new ElementHeader(ci.getMark(), section.getHeader(ci.getMark())));
        }
        break;
    }

    // Drops the frame whose end marker the previous call returned. Keeping it until now lets depth
    // queries still see it.
    if (topHidden == true) {
      stack.removeLast();
      topHidden = false;
    }

    if (stack.size() == 0)
      throw new NoSuchElementException("empty stack");
    if (stack.size() > 0) {
      Element ret;
      final BodyIterator last = (BodyIterator) stack.getLast();
      if (last.hasNext()) {
        ret = last.next();
        // A container is returned as soon as its frame is pushed. The section and pseudo-end
        // checks below never see it.
        if (ret instanceof ElementContainer) {
          stack.add(new BodyIterator((ElementContainer) ret));
          lastExists = true;
          return remember(ret);
        }
        // Type 15 elements are cast to ElementTable and get a table frame. Unlike containers, they
        // fall through to the remaining checks.
        if (ret.getType() == 15) {
          stack.add(new BodyIterator((ElementTable) ret));
          lastExists = true;
        }
        if (ret instanceof ElementSection)
          enterSection((ElementSection) ret);
        // A footnote end inside a phase 5 frame moves that frame to phase 6, so the next call pops
        // it.
        if ((ret instanceof ElementFootnoteEnd)
            && (last.getRowMark() == 5)) {
          last.setRowMark(6);
          last.setMode(BodyIterator.BODY_MODE.END);
        } else if (ret instanceof ElementPsuedoEnd) {
          // The container's frame stays on the stack, hidden, until the next call.
          if (((ElementPsuedoEnd) ret).getStartElement() instanceof ElementContainer)
            topHidden = true;
          top().setMode(BodyIterator.BODY_MODE.END);
        }
        return remember(ret);
      } else {
        final ElementTable table = ((BodyIterator) stack.getLast()).getTable();

        // An exhausted frame that is neither a table nor the bottom must be a header in phase 1.
        if ((table == null) && (stack.size() > 1)) {
          if (last.getRowMark() == 1) {
            last.setRowMark(2);
            last.setMode(BodyIterator.BODY_MODE.END);
            return remember(new ElementHeaderEnd());
          } else
            AssertException._assert(false);
        }
        // returning the end marker means we hide this - internal bookkeeping
        topHidden = true;
        // An exhausted bottom frame has no end marker, so it ends in the exception below.
        if (stack.size() > 1) {
          top().setMode(BodyIterator.BODY_MODE.TABLE_END);
          return remember(new ElementTableEnd(table));
        }
      }
    }

    // past end
    throw new NoSuchElementException("past end of stack");
  }

  private Element remember(final Element el) {
    switch (el.getType()) {
      case 21:
        assertMode = ASSERT_MODE_BTW_PARA;
        break;
      case 22:
      case 52:
        assertMode = ASSERT_MODE_NORMAL;
        break;
      case 51:
        assertMode = ASSERT_MODE_CLS;
        break;
    }
    // Wraps to slot 0 after the fourth entry, so only the last four elements are kept.
    recent[recentNext++] = el;
    if (recentNext >= 4)
      recentNext = 0;
    return el;
  }

  // prepare all iterators
  public void prepareAll() {
    for (int i = 0; i < stack.size(); i++)
      frame(i).savePosition();
  }

  // return position as it was when prepared
  public void restoreAll() {
    for (int i = 0; i < stack.size(); i++)
      frame(i).restorePosition();
  }

  /**
   * Truncate the current position to the given position. This removes all frames above the bottom one and sets the
   * bottom frame's position.
   * 
   * @param numObjectsSeen
   */
  public void truncateTo(final int numObjectsSeen) {
    // The ring buffer, section and assert mode are left as they were.
    while (stack.size() > 1)
      stack.removeLast();
    top().seekTo(numObjectsSeen);
    lastExists = false;
    topHidden = false;
  }

  // get the 'n' element ago, where n=0 for the last element, n=1 for the one before that (next older) and so on
  public Element recent(final int n) {
    // n must be 0 to 3. For example, recentNext 1 and n 2 give -2, which wraps to slot 2.
    int index = recentNext - 1 - n;
    if (index < 0)
      index += 4;
    return recent[index];
  }

  // deep copy
  public ElementCursor copy() {
    final ElementCursor ret = new ElementCursor(this);
    for (int i = 0; i < stack.size(); i++)
      ret.stack.add((((BodyIterator) stack.get(i)).copy()));
    return ret;
  }

  public BodyIterator top() {
    return (BodyIterator) stack.getLast();
  }

  public ElementSection getSection2() {
    return section;
  }

  // access the iterator frame at the given level (0 is bottom, higher numbers higher in the stack)
  public BodyIterator frame(final int index) {
    return (BodyIterator) stack.get(index);
  }

  public int currentKind() {
    // 0=body, 1=cell(table), 2=header, 3=field
    if (stack.size() <= 1)
      return 0;
    if (top().getTable() != null)
      return 1;
    if (topFrameObject() instanceof ElementField)
      return 3;
    switch (top().getRowMark()) {
      case 0:
      case 1:
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  public int kindAt(final int index) {
    // 0=body, 1=cell(table), 2=header, 3=field
    if (stack.size() <= 1)
      return 0;
    if (frame(index).getTable() != null)
      return 1;
    if (frameObjectAt(index) instanceof ElementField)
      return 3;
    switch (frame(index).getRowMark()) {
      case 0:
      case 1:
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  public int depth() {
    return stack.size();
  }

  public int visibleDepth() {
    if (topHidden)
      return stack.size() - 1;
    else
      return stack.size();
  }

  public boolean isExists() {
    return lastExists;
  }

  public boolean allDone() {
    for (int i = 0; i < stack.size(); i++) {
      if (!frame(i).isPlainBlock())
        return false;
    }
    return true;
  }

  public boolean anyFlag() {
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).isFloating())
        return true;
    }
    return false;
  }

  public boolean atSecondLevelStart() {
    // Needs two frames. True when the element that opened the top frame was the first in its
    // parent list.
    if (stack.size() < 2) {
      Checks.I();
      return false;
    }
    return frame(stack.size() - 2).previousIndex() == 0;
  }

  public boolean currentExistsFlag() {
    return top().isInTable();
  }

  public boolean existsAt(final int i) {
    return frame(i).isInTable();
  }

  // are we in a table (somewhere in the hierarchy)
  public boolean hasTable() {
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).getTable() != null)
        return true;
    }
    return false;
  }

  public ElementTable findTable() {
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).getTable() != null)
        return frame(i).getTable();
    }
    return null;
  }

  // true if any frame has a container, ignoring the top frame while it is at its start
  public boolean anyDirty() {
    for (int i = 0; i < stack.size(); i++) {
      final BodyIterator frame = frame(i);
      if ((i == stack.size() - 1) && frame.isAtStart())
        continue;
      if (frame.hasContainer())
        return true;
    }
    return false;
  }

  public int getAssertMode() {
    return assertMode;
  }

  // how many layers of table do we have
  public int countTables() {
    int num = 0;
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).getTable() != null)
        num++;
    }
    // Counts table frames on the stack plus the enclosing levels given at construction.
    return num + extraTables;
  }

  // frame index of the first table, or -1 if none
  public int firstTableFrame() {
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).getTable() != null)
        return i;
    }
    return -1;
  }

  // given the nth table, figure the frame index of it
  public int tableIndex(final int index) {
    // Counts tables from 1 upward from the bottom; index 2 returns the frame of the second table.
    // Throws when there are fewer tables than index.
    int t = index;
    for (int i = 0; i < stack.size(); i++) {
      if (frame(i).getTable() != null) {
        t--;
        if (t <= 0)
          return i;
      }
    }
    throw new IndexOutOfBoundsException("There is no table [" + index + "]");
  }

  public ElementTable topTable() {
    return top().getTable();
  }

  public ElementTable tableAt(final int i) {
    return (frame(i).getTable());
  }

  public ElementRow topRow() {
    return top().getCurrentRow();
  }

  public ElementRow rowAt(final int i) {
    return frame(i).getCurrentRow();
  }

  public int topRowIndex() {
    return top().getRowIndex();
  }

  public int rowIndexAt(final int i) {
    return frame(i).getRowIndex();
  }

  public ElementCell topCell() {
    return top().getCurrentCell();
  }

  public ElementCell cellAt(final int i) {
    return frame(i).getCurrentCell();
  }

  public int topColumn() {
    return top().getCellIndex();
  }

  public int columnAt(final int i) {
    return frame(i).getCellIndex();
  }

  public void addToTop(final Object o) {
    top().setMarker(o);
  }

  public ElementContainer topFrameObject() {
    return top().getOwner();
  }

  public ElementContainer frameObjectAt(final int i) {
    return frame(i).getOwner();
  }

  // there are 2 kinds of bottom spacing: cell and block borders
  public int totalBottomSpacing() {
    int ret = 0;
    // Frames about to start or end are skipped. A cell adds its bottom padding plus the row's
    // widest bottom border, for example 100 + 20 = 120. A paragraph adds its spacing after plus
    // border width, but only when its bottom border is not nil.
    for (int i = depth() - 1; i >= 0; i--) {
      final BodyIterator bi = frame(i);
      if (bi.isAtStart() || bi.isAtEnd())
        // block is about to start/end
        continue;
      if (bi.isInTable())
        ret += bi.getCurrentCell().getProps().getPadding().getBottom().getValue()
            + bi.getCurrentRow().getMaxBottomBorderWidth();
      else if (bi.getOwner() instanceof ElementPara) {
        final ElementPara para = (ElementPara) bi.getOwner();
        if (!para.getProps().getBorder().getBottom().isNil())
          ret += para.getProps().getSpacing().getAfter().getValue()
              + para.getProps().getBorder().getBottom().getWidth();
      }
    }
    return ret;
  }

  public int blockWidth() {
    // Needs a section to have been entered. Only the first non-table frame from the top decides:
    // its block width if it is owned by an ElementBlock, otherwise the section text width.
    int maxWidth = getSection2().getTextWidth();
    for (int i = depth() - 1; i >= 0; i--) {
      final BodyIterator bi = frame(i);
      if (bi.isInTable())
        continue;

      if (bi.getOwner() instanceof ElementBlock) {
        Checks.I();
        maxWidth = ((ElementBlock) bi.getOwner()).getWidth().getValue();
      }
      break;
    }
    return maxWidth;
  }

  public ElementCursor asCopy() {
    topHidden = true;
    return this;
  }

  // below are a list of operations without all the ListIterator sillyness
  /**
   * Checks if there is an object before the iterator point.
   * 
   * @return true if there is an object before the position
   */
  public boolean hasPrevious() {
    return top().hasPrevious();
  }

  /**
   * Returns the element before the iterator and moves the iterator.
   * 
   * @return the object before the position
   */
  public Element previous() {
    return top().previous();
  }

  /**
   * Get the index of the next element in the list. Compare to previousIndex().
   * 
   * @return index of next element
   */
  public int nextIndex() {
    return top().nextIndex();
  }

  /**
   * Get the index of the previous element in the list. Compare to nextIndex().
   * 
   * @return index of previous element
   */
  public int previousIndex() {
    return top().previousIndex();
  }

  // remove not supported on normal body iterators, so we are
  public void remove() {
    // be forgiving...
    while (top().getChildIterator() == null) {
      stack.removeLast();
      topHidden = false;
    }

    // At index 0 the top frame has returned nothing yet, so the whole frame is popped and its
    // container is removed from the parent list.
    if (top().nextIndex() == 0) {
      // try to remove empty container
      Checks.I(top().getContent().size() == 0 && top().nextIndex() != 0);
      stack.removeLast();
      top().remove();
      topHidden = false;
    } else
      top().remove();
  }

  /**
   * Replace the last element returned by next() or previous(). This is provided for ListIterator sillyness, directly
   * changing the list is preferred to keep correct position.
   * 
   * @param o
   */
  public void set(final Element o) {
    top().set(o);
  }

  /**
   * Passes the element to the top frame's insert.
   * 
   * @param o
   */
  public void addCurrent(final Element o) {
    top().insert(o);
  }

  /**
   * Passes the element to the top frame's replaceCurrent.
   * 
   * @param o
   */
  public void insertCurrent(final Element o) {
    top().replaceCurrent(o);
  }

  public boolean containsPosition(final ElementAbsPosition dfn) {
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (frame(i).getOwner() == dfn)
        return true;
    }
    return false;
  }

  public void add(final Object o) {
    addCurrent((Element) o);
  }

  public void set(final Object o) {
    set((Element) o);
  }

}
