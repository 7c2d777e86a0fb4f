/*
 * Holds a raw map of styles by name, a paragraph style and a style id. It has one TableStyle slot
 * per conditional region: banded rows and columns, first and last row and column, the four corner
 * cells, and the whole table. It also holds band sizes and cell margins, and a region with no
 * style simply keeps its slot null.
 */
package net.evsavo.document.model;

import java.util.Map;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;

public class TableStylesData {
  public Map stylesByName;
  public ParaStyle paragraphStyle;
  public String styleId;
  public TableStyle band1Horz;
  public TableStyle band1Vert;
  public TableStyle band2Horz;
  public TableStyle band2Vert;
  public TableStyle firstColumn;
  public TableStyle firstRow;
  public TableStyle lastColumn;
  public TableStyle lastRow;
  public TableStyle neCell;
  public TableStyle nwCell;
  public TableStyle seCell;
  public TableStyle swCell;
  public TableStyle wholeTable;
  /**
   * rowBand and columnBand are boxed and may be null, so code that needs a count must check them
   * before unboxing.
   */
  public Integer rowBand;
  public Integer columnBand;
  public Integer horizontalCellMargin;
  public Integer verticalCellMargin;
}
