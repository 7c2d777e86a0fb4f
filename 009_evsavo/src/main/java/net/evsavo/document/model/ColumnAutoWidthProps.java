package net.evsavo.document.model;

import java.util.TreeMap;
import net.evsavo.document.element.table.ColumnAutoWidth;

/**
 * Model data that the ColumnAutoWidth(ColumnAutoWidthProps) constructor reads. Fields start null; a null field gives ColumnAutoWidth's default.
 */
public class ColumnAutoWidthProps {
  public TreeMap<Integer,ColumnAutoWidth> children;
  public Integer columnWidth;
  public Integer maxWidth;
  public Integer minWidth;
  public Integer percentWidth;
  public Character widthType;
}
