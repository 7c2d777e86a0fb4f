package net.evsavo.document.model;

import net.evsavo.document.Border;

/**
 * Model data that the CellBorders(CellBordersProps) constructor reads. Fields start null; a null field gives CellBorders's default.
 */
public class CellBordersProps {
  public Border bottom;
  public Border diagonal;
  public Border left;
  public Border right;
  public Border top;
}
