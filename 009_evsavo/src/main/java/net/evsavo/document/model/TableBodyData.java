/*
 * Ties an ElementTable to a ListBody and an IElementBody owner, with start and end indexes. All
 * fields are public and nullable, so nothing keeps the indexes inside the body.
 */
package net.evsavo.document.model;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementTable;

public class TableBodyData {
  public ListBody body;
  public ElementTable table;
  public IElementBody owner;
  public Integer startIndex;
  public Integer endIndex;
}
