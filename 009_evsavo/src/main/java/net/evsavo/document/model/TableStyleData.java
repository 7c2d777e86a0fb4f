/*
 * Extends DocMetaProps with table, row and cell property elements, the TableStyles in use, and a
 * switch to ignore table styles, plus a spreadsheet id/name pair, text style and alignment.
 * ignoreTableStyles is a boxed Boolean, so null is a third state separate from false, and unboxing
 * it throws NullPointerException.
 */
package net.evsavo.document.model;

import net.evsavo.document.TableStyles;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

public class TableStyleData extends DocMetaProps {
  public ElementTableProps tableProps;
  public ElementRowProps rowProps;
  public ElementCellProps cellProps;
  public TableStyles tableStyles;
  public Boolean ignoreTableStyles;
  public net.evsavo.document.element.excel.IdNamePair idName;
  public net.evsavo.document.element.excel.TextStyle textStyle;
  public net.evsavo.document.element.excel.Alignment alignment;
}
