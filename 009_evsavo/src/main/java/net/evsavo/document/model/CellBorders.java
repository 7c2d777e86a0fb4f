/*
 * Groups five Border references for the top, left, bottom, right and between edges; any side may
 * stay null.
 */
package net.evsavo.document.model;

import net.evsavo.document.Border;

public class CellBorders {
  public Border top;
  public Border left;
  public Border bottom;
  public Border right;
  public Border between;
}
