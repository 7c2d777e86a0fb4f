/*
 * Mutable cursor data for a pass over a table: the ElementTable, row and cell indexes, a raw
 * ListIterator, the current ListBody and owner, a TableIterator body mode, and bookmark and saved
 * markers. The index and marker fields are boxed, so each starts null rather than zero.
 */
package net.evsavo.document.model;

import java.util.ListIterator;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.table.ElementTable;

public class TableIteratorData {
  public ElementTable table;
  public Integer rowIndex;
  public Integer cellIndex;
  /**
   * With the standard List implementations, this iterator throws ConcurrentModificationException
   * if its list is structurally changed by other means while the iterator is in use.
   */
  public ListIterator iterator;
  public ListBody body;
  public Integer bookmark;
  public Integer savedIndex;
  /**
   * userData is typed Object, so callers must cast it back to the type they stored.
   */
  public Object userData;
  public Integer remaining;
  public IElementBody owner;
  public TableIterator.BODY_MODE bodyMode;
  public Boolean contentDone;
  public Integer endFlag;
  public Integer savedMarker;
}
