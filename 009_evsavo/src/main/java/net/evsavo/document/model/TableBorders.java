/*
 * Seven Border references: four outer edges, inner horizontal and vertical lines, and between.
 */
package net.evsavo.document.model;

import net.evsavo.document.Border;

public class TableBorders {
  public Border top;
  public Border left;
  public Border bottom;
  public Border right;
  public Border horizontal;
  public Border vertical;
  public Border between;
}
