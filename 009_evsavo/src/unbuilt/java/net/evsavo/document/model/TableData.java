/*
 * Extends BaseProps with table data: table properties, column and row counts, a row list, a
 * reversed switch, a raw item list, the table and grid XML elements, a shape tree, first and last
 * tables, a level and a completed flag. The counts are stored apart from the rows, so nothing here
 * makes them match.
 */
package net.evsavo.document.model;

import java.util.List;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;

public class TableData extends BaseProps {
  public ElementTableProps tableProps;
  public Integer columnCount;
  public Integer rowCount;
  public ElementTable.RowList rows;
  public Boolean reversed;
  public List items;
  public net.evsavo.util.xml.Element2 tableXml;
  public net.evsavo.util.xml.Element2 gridXml;
  public net.evsavo.format.pptx.ShapeTree shapeTree;
  public ElementTable firstTable;
  public ElementTable lastTable;
  public Integer level;
  public Boolean completed;
}
