package net.evsavo.document;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;

/** Iterates the elements of a XmlDoc, producing a full "serialization" of the Document. 
 * Headers of a section are produced when the section is reached, followed by the body.
 * Elements containing tables have the actual rows and cells produced 
 * inline, with ElementTable placed before and ElementTableEnd after.
 * @exclude
 */
public class DocIterator implements Iterator {

  /**
   * Stack of TableIterator entries. The bottom entry is the body; above it are the entries for
   * open tables, containers and header bodies, with the innermost on top.
   */
  private LinkedList      stack   = new LinkedList();

  /** Current Section being iterated. Last->top of stack. */
  private ElementSection      section;
  
  /**
   * Added to the count in tableCount, for iterators started inside tables that are not on this
   * stack.
   */
  private int tableOffset = 0;

  /** True if we just emitted end of table, field, etc. */
  boolean closing;
  
  // these have been recently rewurned to the caller.
  private Element[] recent = new Element[4];

  // next place in recent where we will return an element to the caller.
  private int recentIndex;
  
  // constructor to support copy()
  private DocIterator() {
    for(int i = 0; i < recent.length; i++)
      recent[i] = null;
  }
  
  /** Constructor given the body and section. 
   * @param list body
   * @param s section
   */
  public DocIterator(final LinkedList list, final ElementSection s) {
    for(int i = 0; i < recent.length; i++)
      recent[i] = null;
    // The body entry must be on the stack before pushSection, because pushSection works on top().
    stack.add(new TableIterator(list));
    pushSection(s);
  }
  
  /** Constructor given the body and no section.
   * @param list content
   */
  public DocIterator(final LinkedList list) {
    for(int i = 0; i < recent.length; i++)
      recent[i] = null;
    stack.add(new TableIterator(list));
    pushSection(null);
  }
  
    /** Constructor.*/
  public DocIterator(final SubDocument h) {
    for(int i = 0; i < recent.length; i++)
      recent[i] = null;
    this.stack.add(new TableIterator(h.getBody()));
    // With the alternate template, no section is pushed, so no headers are produced.
    if (h.getHeader().isAltTemplate())
      pushSection(null);
    else
      pushSection(h.getHeader().getSection());
  }
  
  /** Constructor given the table, section and delta in the nesting level.
   * @param table element table
   * @param s section
   * @param ntOff number of tables offset.
   */
  public DocIterator(final ElementTable table, final ElementSection s, final int ntOff) {
    tableOffset = ntOff;
    for(int i = 0; i < recent.length; i++)
      recent[i] = null;
    stack.add(new TableIterator(table));
    pushSection(s);
  }
  
  // Header states of a stack entry: -1 none, 0 header start pending,
  // 1 inside a header, 2 header ended (move on to the next header).
  private void pushSection(final ElementSection s) {
    TableIterator ti = top();
    this.section = s;
    // Clears any header state on the current top before a header entry may be pushed above it.
    ti.setNext(-1);
    if (this.section == null)
      return;
    
    int i;
    // Headers are kept in eight slots; the first active one is produced first. If none is active,
    // only the body is iterated.
    for (i = 0; i < 8; i++) {
      if (section.getHeader(i) != null && section.getHeader(i).isActive())
        break;
    }
    if (i >= 8)
      return;
    
    ti = new TableIterator(section.getHeader(i).getBody());
    ti.setListIterator(i);
    // State 0 makes the next call to next() emit the ElementHeader before the header's contents.
    ti.setNext(0);
    stack.add(ti);
  }
  
  /**
   * Returns true if the iteration has more elements. 
   *
   * @return true if the iterator has more elements; false otherwise.
   */
  public boolean hasNext() {
    boolean closed;
    int i;
    TableIterator ti = top();
    
    // An open container that is not closing still has at least its end element to return.
    if (!closing && ti.getContainer() != null)
      return true;
    
    closed = closing;
    
    switch (ti.getNext()) {
    case 0:
    case 1:
      return true;
    case 2:
      // find next if any.
      for (i = ti.getListIterator() + 1; i < 8; i++) {
        if (section.getHeader(i) != null && section.getHeader(i).isActive())
          return true;
      }
      closed = true;
      break;
    }
    
    // When closing, the top entry is popped on the next call, so it is left out of the search.
    if (closed)
      i = stack.size() - 1;
    else
      i = stack.size();
    
    if (i == 0) // top of stack. allready checked.
      return false;
    
    // must be inside?
    if (i > 1)
      return true;
    
    // if we started in empty cell we could have i == 1
    if (!closing && ti.getTable() != null && i > 1)
      return true;
    
    // Searches from the innermost remaining entry down to the body for anything left to produce.
    for (int j = i - 1; j >= 0; j--) {
      ti = (TableIterator)stack.get(j);
      if (ti.hasNext())
        return true;
      switch (ti.getNext()) {
      case 0:
      case 1:
        return true;
      case 2:
        // find next if any.
        for (int l = ti.getListIterator() + 1; l < 8; l++) {
          if (section.getHeader(l) != null && section.getHeader(l).isActive())
            return true;
        }
        break;
      }
    }
    return false;
  }
  
  /** Return the next element without changing the iterator. */
  public Element peekElement() throws NoSuchElementException {
    // End and header elements are built fresh here, so the object returned is not the same
    // instance a later next() returns.
    boolean closed;
    TableIterator ti = top();
    if (!closing && ti.getContainer() != null && !ti.hasNext()) {
      if (ti.getContainer() instanceof ElementField)
        return new ElementFieldEnd(ti.getContainer());
      if (ti.getContainer() instanceof ElementContentControl)
        return new ElementContentControlEnd((ElementContentControl)ti.getContainer());
      else
        return new ElementTextboxEnd((ElementTextbox)ti.getContainer());
    }
    
    closed = closing;
    
    int i;
    if (closed)
      i = stack.size() - 1;
    else
      i = stack.size();
    
    ti = (TableIterator)stack.get(i - 1);
    switch (ti.getNext()) {
    case 0:
      return new ElementHeader(ti.getListIterator(), section.getHeader(ti.getListIterator()));
    case 1:
      if (ti.hasNext())
        return ti.peek();
      return new ElementHeaderEnd();
    case 2:
      // find next if any.
      for (int j = ti.getListIterator() + 1; j < 8; j++) {
        if (section.getHeader(j) != null && section.getHeader(j).isActive())
          return new ElementHeader(j, section.getHeader(j));
      }
      closed = true;
      break;
    }
    
    if (closed)
      i = stack.size() - 1;
    else
      i = stack.size();
    
    if (i == 0) // top of stack. allready checked.
      throw new NoSuchElementException("empty stack");
    
    if (i > 0) {
      ti = (TableIterator)stack.get(i - 1);
      if (ti.hasNext())
        return ti.peek();
      if (i > 1)
        // if here we either have the end of the table or the end of the whole doc.
        return new ElementTableEnd(((TableIterator)stack.get(i - 1)).getTable());
    }
    throw new NoSuchElementException("past end of stack");
  }
  
  /** Go to next and return the element (going through over headers). */
  public Object next() {
    int i;

    TableIterator ti = top();
    // Header states: 0 emits the header start and moves to 1. 2 replaces the finished header body
    // with the next active one.
    switch (ti.getNext()) {
    case 0:
      ti.setNext(1);
      return emit(new ElementHeader(ti.getListIterator(), section
          .getHeader(ti.getListIterator())));
    case 1:
      break;
    case 2:
      // find next if any.
      i = ti.getListIterator() + 1;
      stack.removeLast();
      for (; i < 8; i++) {
        if (section.getHeader(i) != null && section.getHeader(i).isActive()) {
          ti = new TableIterator(section.getHeader(i).getBody());
          ti.setListIterator(i);
          // The header start is emitted right here, so the new entry begins in state 1 instead of
          // 0.
          ti.setNext(1);
          stack.add(ti);
          return emit(new ElementHeader(i, section.getHeader(i)));
        }
      }
      break;
    }

    // The entry whose end was returned last call is popped only now, so depth() and the current*
    // methods still see it between calls.
    if (closing) {
      stack.removeLast();
      closing = false;
    }
    
    if (stack.size() == 0) { // top of stack. allready checked.
      throw new NoSuchElementException("empty stack");
    } 
    if (stack.size() > 0) {
      ti = (TableIterator)stack.getLast();
      if (ti.hasNext()) {
        Element e = (Element)ti.next();
        // Only a container with a body gets its own entry. One with a null body is returned alone,
        // with no end element after it.
        if (e instanceof BodyHolder) {
          if (((BodyHolder)e).getElementBody() != null) {
            if (e instanceof ElementField)
              stack.add(new TableIterator((ElementField)e));
            else if (e instanceof ElementTextbox)
              stack.add(new TableIterator((ElementTextbox)e));
            else if (e instanceof ElementContentControl)
              stack.add(new TableIterator((ElementContentControl)e));
            else
              AssertException._assert(false);
          }
          return emit(e);
        }
        // Type 15 is a table; its entry makes the rows and cells follow inline.
        if (e.getType() == 15)
          stack.add(new TableIterator((ElementTable)e));
        // A section becomes the current section and may push its first active header above the
        // body.
        if (e instanceof ElementSection)
          pushSection((ElementSection)e);
        return emit(e);
      } 
      // The container is exhausted: return its end element and set closing so the entry is popped
      // next call.
      if (((TableIterator)stack.getLast()).getContainer() != null) {
        // must be closing a field/textbox/etc
        closing = true;
        if (ti.getContainer() instanceof ElementField)
          return emit(new ElementFieldEnd(ti.getContainer()));
        else if (ti.getContainer() instanceof ElementContentControl)
          return emit(new ElementContentControlEnd((ElementContentControl)ti.getContainer()));
        else
          return emit(new ElementTextboxEnd((ElementTextbox)ti.getContainer()));
      } 
      
      ElementTable ntab = ((TableIterator)stack.getLast()).getTable();

      // An exhausted entry that is neither table nor container and is not the bottom is a header
      // body; state 2 moves to the next header.
      if (ntab == null && stack.size() > 1) {
        // inside headers. Return end of header.
        ti.setNext(2);
        return emit(new ElementHeaderEnd());
      }
      
      // Returning the table end, then popping that entry on the next call.
      closing = true;
      if (stack.size() > 1) {
          return emit(new ElementTableEnd(ntab));
      }
    }

    throw new NoSuchElementException("past end of stack");
  }
  
  // return the element, noting it in the history of recently returned elements.
  private Element emit(final Element next) {
    // recent is a ring of the last four returned elements; the index wraps from 3 back to 0.
    recent[recentIndex++] = next;
    if (recentIndex >= recent.length)
      recentIndex = 0;
    return next;
  }
  
  public void remove() {
    throw new UnsupportedOperationException("DocIterator.remove not supported");
  }
  
  /** Duplicate this iterator. Useful for finding the current position
   * and dup'ing if you think you need to return but are't sure. */
  public DocIterator copy() {
    DocIterator g = new DocIterator();
    for (int i = 0; i < stack.size(); i++)
      g.stack.add(((TableIterator)stack.get(i)).copy());
    System.arraycopy(recent, 0, g.recent, 0, recent.length);
    g.recentIndex = recentIndex;
    g.section = section;
    g.closing = closing;
    g.tableOffset = tableOffset;
    return g;
  }

  /** Top of stack. */
  private TableIterator top() {
    return (TableIterator)stack.getLast();
  }

  /** 
   * Entry is stack counting from bottom (0 = bottom).
   * There are not always entries on the stack for all levels, so you should
   * use depth() to find out how many levels there are.
   */
  private TableIterator entryAt(final int index) {
    return (TableIterator)stack.get(index);
  }

  /** 
  * Return the type of the position of the iterator (by seeing where
  * we are relative to the end of the stack).
   * @return either file, table, cell or container.
   * */
  public int positionType() {
    // A single entry is the body itself. Codes: 0 file, 1 table, 2 cell, 3 container.
    if (stackSize() <= 1)
      return 0; // source file
    TraceException.traceIf(currentContainer() != null);
    if (currentContainer() != null)
      return 3; // field
    if (top().getTable() != null)
      return 1; // table
    return 2; // cell
  }

  /** Depth of the stack. */
  public int stackSize() {
    return stack.size();
  }

  /** 
  * The effective stack size. After an end is sent, it is
  * one less (to drop the stuff we just eneded) until the
  * next call.
  */
  public int depth() {
    if (closing)
      return stack.size() - 1;
    return stack.size();
  }
  
  /** True if plain text. */
  public boolean isPlainText() {
    for (int i = 0; i < stack.size(); i++) {
      TableIterator e = entryAt(i);
      if (e.getTable() != null || e.getField() != null || e.getTextbox() != null)
        return false;
    }
    return true;
  }
  
  /** Number of tables on the stack, counting nested ones. */
  public int tableCount() {
    int i = 0;
    for (int j = 0; j < stack.size(); j++) {
      if (entryAt(j).getTable() != null)
        i++;
    }
    // Example: two table entries on the stack with an offset of 1 gives 3.
    return i + tableOffset;
  }

  /** The first table on the stack or -1 if none. */
  public int firstTableIndex() {
    for (int i = 0; i < stack.size(); i++) {
      if (entryAt(i).getTable() != null)
        return i;
    }
    return -1;
  }

  /** Return current table we are building, null it none. */
  public ElementTable currentTable() {
    return top().getTable();
  }

  /** Return the table at the stack entry, null it none. */
  public ElementTable tableAt(final int i) {
    return entryAt(i).getTable();
  }

  /** Return current row we are building, null it none. */
  public ElementRow currentRow() {
    return top().getCurrentRow();
  }

  /** Return the row at the stack entry, null it none. */
  public ElementRow rowAt(final int i) {
    return entryAt(i).getCurrentRow();
  }

  /** Return the index of the current row we are building, 0 to n. */
  public int currentRowIndex() {
    return top().getRowIndex();
  }

  /** Returns current cell we are building, null if none. */
  public ElementCell currentCell() {
    return top().getCurrentCell();
  }

  /** Return the cell at the stack entry, null it none. */
  public ElementCell cellAt(final int i) {
    return entryAt(i).getCurrentCell();
  }

  /** Return the index of the current cell we are building, 0 to n. */
  public int currentCellIndex() {
    return top().getCellIndex();
  }

  /** Return the index of the cell at the stack entry, 0 to n. */
  public int cellIndexAt(final int i) {
    return entryAt(i).getCellIndex();
  }

  
  public void setCurrentValue(Object val) {
    top().setHasNext(val);
  }
  
  public BodyHolder currentContainer() {
    return top().getContainer();
  }
  
  /** Entry is stack counting from bottom (0 = bottom).
   * There are not always entries on the stack for all levels, so you should
   * use depth() to find out how many levels there are.
   */
  public BodyHolder containerAt(int i) {
    return ((TableIterator)stack.get(i)).getContainer();
  }
  
  /** Initialize the top of the stack. */
  public void resetCurrent() {
    top().reset();
  }
  
  /**
   * Set ourself up to return an end element.
   * @return this iterator.
   */
  public DocIterator markEnd() {
    // The next call to next() pops the top entry before it looks for more elements.
    closing = true;
    return this;
  }

  
}
