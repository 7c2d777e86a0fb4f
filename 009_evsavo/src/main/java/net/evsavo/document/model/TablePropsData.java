/*
 * Extends TableCellProps with table-level layout: left margin, autofit and cell spacing, an edge
 * property, a style name and TableStyleProps, raw lists for cell properties, column widths in
 * twips, breaks and splits, a parent Element and an int array of split points.
 */
package net.evsavo.document.model;

import java.util.ArrayList;

import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;

public class TablePropsData extends TableCellProps {
  public Integer marginLeft;
  public Boolean autoFit;
  public Integer cellSpacing;
  public net.evsavo.document.element.drawing.EdgeProperty edge;
  public String styleName;
  public ArrayList cellProps;
  public TableStyleProps styleProps;
  public ArrayList columnTwips;
  public Boolean overlap;
  public Boolean enabled;
  public ArrayList breaks;
  public ArrayList splits;
  public Element parent;
  /**
   * splitPoints is the only primitive-array field here, and it defaults to null, not to an empty
   * array.
   */
  public int[] splitPoints;
}
