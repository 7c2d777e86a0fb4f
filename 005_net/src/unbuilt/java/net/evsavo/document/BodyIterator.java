package net.evsavo.document;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;

/** Iterator over the elements of a body.
 *
 * For a plain list it returns the elements of the list. For a container it returns the elements of the container's
 * body followed by the container's end element.
 *
 * For a table it returns each row, then each cell of the row followed by the elements of the cell and an
 * ElementCellEnd, and after the last cell of the row an ElementRowEnd. */
public class BodyIterator implements ListIterator
{
   /** Where the iterator is, as set by next() and the constructors. */
   public enum BODY_MODE
   {
      /** At the start of a list, container or cell. */
      START,
      /** At the start of a table. */
      TABLE_START,
      /** A row has just been returned. */
      ROW_START,
      /** An element of the list has just been returned. */
      CONTENT,
      /** A container end or cell end has just been returned. */
      END,
      /** At the end of a table. */
      TABLE_END,
      /** A row end has just been returned. */
      ROW_END,
   }

   /** The table being iterated, or null if not iterating a table. */
   private ElementTable table;
   /** Index of the current row, -1 before the first row. */
   private int rowIndex;
   /** Index of the current cell in the row, -1 before the first cell. */
   private int cellIndex;
   /** Iterator over the current list, null before the first cell of a table. */
   private ListIterator iterator;
   /** The current list we are iterating. */
   private ElementList list;

   /** A mark set by the caller, -1 if not set. */
   private int mark = -1;

   /** If we are iterating a container's body, this is the container. Null otherwise. */
   private ElementContainer owner;

   /** If true the end element of the current list (cell end or container end) has been returned. */
   private boolean propsDone;

   /** 1 means the next element after the cell is the row end, 2 after the row end was returned, 4 after a container
    * end was returned, 0 otherwise. */
   private int endState;

   /** Position saved by savePosition, -2 if there was no list iterator. */
   private int savedMark;

   /** Current mode (current position) state (from within next()). */
   private BODY_MODE mode;
   /** A row mark set by the caller, -1 if not set. */
   private int rowMark = -1;
   /** Marker object set by the caller. */
   private Object marker;
   /** Maximum number of elements next() may still return. */
   private int remaining;

   private BodyIterator()
   {
   }

   /** Do not use - only for copy constructor. */
   private BodyIterator(BodyIterator l)
   {
      table = l.table;
      rowIndex = l.rowIndex;
      cellIndex = l.cellIndex;
      // The list iterator is shared with l here; copy() replaces it with a new iterator at the
      // same index so the two do not move each other. savedMark is not copied.
      iterator = l.iterator;
      list = l.list;
      propsDone = l.propsDone;
      endState = l.endState;
      marker = l.marker;
      mark = l.mark;
      rowMark = l.rowMark;
      owner = l.owner;
      remaining = l.remaining;
      mode = l.mode;
   }

   /** Iterate over a table. Starts in TABLE_START mode, so first call to next
    * will return first row. */
   public BodyIterator(ElementTable tab)
   {
      table = tab;
      // Both start at -1, so the first next() moves to row 0 and the first cell step moves to cell
      // 0.
      rowIndex = cellIndex = -1;
      // No cell body yet. With a null iterator, hasNext() and next() skip the end-element step and
      // go straight to the row and cell steps.
      iterator = null;
      list = null;
      endState = 0;
      marker = null;
      owner = null;
      remaining = Integer.MAX_VALUE;
      mode = BODY_MODE.TABLE_START;
   }

   /** Given a list, return the next in the list until reached end of list. Starts in START mode, so first call to
    * next will return first element in list. */
   public BodyIterator(ElementList list2)
   {
      table = null;
      // The indexes are not used for a list, since table is null and the table steps are never
      // reached.
      rowIndex = cellIndex = 0;
      iterator = list2.listIterator();
      list = list2;
      endState = 0;
      marker = null;
      owner = null;
      remaining = Integer.MAX_VALUE;
      mode = BODY_MODE.START;
   }

   /** Given a list, a start index and a count, return at most that many elements of the list starting at start.
    * Starts in CONTENT mode, so first call to next will return the element at start. */
   public BodyIterator(ElementList list2, int start, int remaining3)
   {
      table = null;
      rowIndex = cellIndex = 0;
      iterator = list2.listIterator(start);
      list = list2;
      endState = 0;
      marker = null;
      owner = null;
      // Counts down once per next(); hasNext() turns false at 0 even if the list holds more
      // elements.
      remaining = remaining3;
      mode = BODY_MODE.CONTENT;
   }

   /** Iterate over the body of a container. Starts in START mode, so first call to next
    * will return first element in container. */
   public BodyIterator(ElementContainer cellStuff)
   {
      // A non-null owner makes next() return owner.createElementEnd() once, after the last body
      // element.
      owner = cellStuff;
      list = owner.getElementBody();
      iterator = list.listIterator();
      table = null;
      rowIndex = cellIndex = 0;
      endState = 0;
      marker = null;
      // this is not a restricted length body!
      remaining = Integer.MAX_VALUE;
      mode = BODY_MODE.START;
   }

   /** Get the container whose body is iterated, or null. */
   public ElementContainer getOwner()
   {
      return owner;
   }

   /** Returns true if not iterating a table, a field or a textbox. */
   public boolean isPlainBlock()
   {
      return (table == null) && !(owner instanceof ElementField) && !(owner instanceof ElementTextbox);
   }

   /** Get the list we are currently iterating. */
   public ElementList getContainer()
   {
      return list;
   }

   /** Returns true if iterating a textbox or an absolutely positioned table. */
   public boolean isFloating()
   {
      if (owner instanceof ElementTextbox)
         return true;
      if ((table != null) && table.isAbsPositioned())
         return true;
      return false;
   }

   /** Returns true if we are in a table or a container - not in a plain list. */
   public boolean hasContainer()
   {
      return (table != null) || (owner != null);
   }

   /** Get the mark. */
   public int getMark()
   {
      return mark;
   }

   /** Set the mark. */
   public void setMark(int mark2)
   {
      mark = mark2;
   }

   /** Get the row mark. */
   public int getRowMark()
   {
      return rowMark;
   }

   /** Set the row mark. */
   public void setRowMark(int mark2)
   {
      rowMark = mark2;
   }

   /**
    * Package-private so code in this package can change the mode without moving the iterator.
    */
   void setMode(BODY_MODE mode2)
   {
      mode = mode2;
   }

   /**
    * Returns true if we are at the start of a list, container, table, cell or row. */
   public boolean isAtStart()
   {
      return (mode == BODY_MODE.START) || (mode == BODY_MODE.TABLE_START) || (mode == BODY_MODE.ROW_START);
   }

   /**
    * Returns true if we are at the end of a container, table, cell or row. */
   public boolean isAtEnd()
   {
      return (mode == BODY_MODE.END) || (mode == BODY_MODE.TABLE_END) || (mode == BODY_MODE.ROW_END);
   }

   /** Returns true if we are iterating a table. */
   public boolean isInTable()
   {
      return table != null;
   }

   /** Get the table we are currently iterating on - null if not in a table. */
   public ElementTable getTable()
   {
      return table;
   }

   /** Get the row we are currently iterating on. */
   public ElementRow getCurrentRow()
   {
      return table.getRow(rowIndex);
   }

   /** Get the row index. */
   public int getRowIndex()
   {
      return rowIndex;
   }

   /** Get the cell we are currently iterating on. */
   public ElementCell getCurrentCell()
   {
      return getCurrentRow().getCell(cellIndex);
   }

   /** Get the cell index. */
   public int getCellIndex()
   {
      return cellIndex;
   }

   /** Get the iterator for the list we are currently on. */
   public ListIterator getChildIterator()
   {
      return iterator;
   }

   /** Set the marker object. */
   public void setMarker(Object marker2)
   {
      marker = marker2;
   }

   /** Returns the available text width in twips: in a table the current cell's width less the cell spacing,
    * the padding and half of each side border; in a block the block's width; else the section's text width. */
   public int getAvailableWidth(ElementSection sect)
   {
      if (isInTable())
      {
         ElementCellProps prop = getCurrentCell().getProps();
         // Worked: cell width 2880, spacing 0, padding 108 each side, left border 15 and right
         // border nil give 2880 - 0 - 108 - 108 - 7 = 2657; the halves round down.
         int gotw = prop.getWidth().getWidthTwips() - getTable().getProps().getCellSpacing().getWidthTwips() -
            prop.getPadding().getLeft().getValue() - prop.getPadding().getRight().getValue();
         // subtract half the size of each side border
         if (!prop.getBorder().getLeft().isNil())
            gotw -= (prop.getBorder().getLeft().getTrueWidth() / 2);
         if (!prop.getBorder().getRight().isNil())
            gotw -= (prop.getBorder().getRight().getTrueWidth() / 2);
         return gotw;
      }

      if (owner instanceof ElementBlock)
      {
         Checks.verify();
         // Within a block the block's own width is used in place of the section's text width.
         return ((ElementBlock) owner).getWidth().getValue();
      }

      return sect.getTextWidth();
   }

   /**
    * Must test in the same order as next() and peekNext(), or hasNext() would promise an element
    * next() cannot return.
    */
   public boolean hasNext()
   {
      if (remaining <= 0)
         return false;

      if ((iterator != null) && iterator.hasNext())
         return true;
      if (!propsDone)
      {
         // An exhausted iterator with the end element still owed: containers and tables return
         // one, a plain list returns nothing more.
         if (iterator != null)
         {
            // finished iterator
            if (owner != null)
               return true;
            if (table != null)
               return true; // return the cell end mark before the cell (two step)
         }
      }
      if (table == null)
         return false;
      // rowIndex >= 0 keeps getCurrentRow() from being called before the first row. A row with no
      // cells leaves cellIndex at -1 and endState at 0, so no cell end or row end follows it and
      // the next row comes directly.
      if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getNumCells() - 1)))
         return true;
      if (endState == 1)
         return true;
      if (rowIndex < (table.getNumRows() - 1))
         return true;
      return false;
   }

   /** Returns the element the next call to next() will return, without moving, or null if there is none. */
   public Element peekNext() throws NoSuchElementException
   {
      if ((iterator != null) && iterator.hasNext())
         return (Element)list.get(iterator.nextIndex());
      if (!propsDone)
      {
         // End elements are built new on each call, so a peeked end is a different object from the
         // one next() then returns.
         if (iterator != null)
         {
            // finished iterator
            if (owner != null)
               return owner.createElementEnd();
            if (table != null)
               return new ElementCellEnd(getCurrentCell());
         }
      }
      if (table == null)
         return null;
      if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getNumCells() - 1)))
         return getCurrentRow().getCell(cellIndex + 1);
      if (endState == 1)
         return new ElementRowEnd(getCurrentRow());
      if (rowIndex < (table.getNumRows() - 1))
         return table.getRow(rowIndex + 1);
      return null;
   }

   public Element next()
   {
      // Decremented before any check, so a call that throws still uses up one of the remaining
      // count.
      remaining--;
      if ((iterator != null) && iterator.hasNext())
      {
         mode = BODY_MODE.CONTENT;
         return (Element)iterator.next();
      }
      if (!propsDone)
      {
         if (iterator != null)
         {
            // Set before returning so the end element comes once per list. endState becomes 4 for
            // a container end, or 1 for a cell end, after which the next cell or the row end
            // follows.
            propsDone = true;
            // finished iterator
            if (owner != null)
            {
               // not table - simple end tag
               endState = 4;
               mode = BODY_MODE.END;
               return owner.createElementEnd();
            }
            // if non null, we know we are in a table
            endState = 1;
            mode = BODY_MODE.END;
            return new ElementCellEnd(getCurrentCell());
         }
      }
      if (table == null)
         throw new NoSuchElementException("past end of body in non-table body");
      // When the row has another cell, endState 1 is cleared here, so the row end only comes after
      // the last cell.
      if ((rowIndex >= 0) && (cellIndex < (getCurrentRow().getNumCells() - 1)))
      {
         endState = 0;
         cellIndex++;
         ElementCell cell = getCurrentCell();
         // list and iterator move to the new cell, so getContainer(), seekTo() and the
         // ListIterator methods act on this cell's body from here on.
         list = cell.getBody();
         iterator = list.listIterator();
         propsDone = false; // so we return cell end
         mode = BODY_MODE.START;
         return cell;
      }
      if (endState == 1)
      {
         // 2 makes the row-end test false on the next call, so the row end is returned once.
         endState = 2;
         mode = BODY_MODE.ROW_END;
         return new ElementRowEnd(getCurrentRow());
      }
      if (rowIndex < (table.getNumRows() - 1))
      {
         rowIndex++;
         // -1 so the next cell step returns cell 0 of this row.
         cellIndex = -1;
         ElementRow row = getCurrentRow();
         // this row may have no cells
         endState = 0;
         mode = BODY_MODE.ROW_START;
         return row;
      }
      throw new NoSuchElementException("past end of table");
   }

   /**
    * The copy moves independently of this one but works on the same lists, so elements changed
    * through either are seen by both.
    */
   public BodyIterator copy()
   {
      BodyIterator obj = new BodyIterator(this);
      // make next index match our next index
      if (iterator != null)
         obj.iterator = list.listIterator(iterator.nextIndex());
      return obj;
   }

   /** Save the position in the current list. */
   public void savePosition()
   {
      // Only the index in the current list is kept, not the row, cell or end state; restoring
      // after moving to another cell positions the iterator in that cell's list.
      savedMark = iterator != null ? iterator.nextIndex() : -2;
   }

   /** Restore the position in the current list saved by savePosition. */
   public void restoreSavedPosition()
   {
      if (savedMark != -2)
         iterator = list.listIterator(savedMark);
   }

   /** Move to the absolute (base 0) position in the current list. The end element of the list will be returned
    * again after the list. */
   public void seekTo(int pos)
   {
      // Also clears propsDone, so the end element is owed again; pos must lie within the current
      // list.
      iterator = list.listIterator(pos);
      propsDone = false;
   }

   /**
    * These ListIterator methods act on the current list only: they never cross cells or rows and
    * change neither mode nor remaining.
    */
   public boolean hasPrevious()
   {
      return iterator.hasPrevious();
   }

   public Element previous()
   {
      return (Element)iterator.previous();
   }

   public int nextIndex()
   {
      return iterator.nextIndex();
   }

   public int previousIndex()
   {
      return iterator.previousIndex();
   }

   public void remove()
   {
      iterator.remove();
   }

   public void set(Element o)
   {
      iterator.set(o);
   }

   public void insert(Element o)
   {
      iterator.add(o);
   }

   /** Steps back one element if possible, inserts the element there, then calls next(). */
   public void replaceCurrent(Element o)
   {
      // Worked: after next() returned the element at index 2, previous() moves before it, insert
      // puts o at 2, and next() returns the old element, now at 3. Nothing is removed, and this
      // next() counts against remaining.
      if (iterator.hasPrevious())
         previous();
      insert(o);
      next();
   }

   /**
    * Bridges the raw ListIterator interface; an argument that is not an Element throws
    * ClassCastException.
    */
   public void add(Object o)
   {
      this.insert((Element)o);
   }

   public void set(Object o)
   {
      this.set((Element)o);
   }
}
