/*
 * Abstract extension of LayoutBase with placement data: x and y, what they are measured relative
 * to, a reference frame, horizontal and vertical alignment, an edge, and two text-wrapping values.
 * It also holds behind-document, locked, hidden and visible switches, plus width and height
 * limits. TableData extends it, and since hidden and visible are separate Booleans, each is stored
 * on its own.
 */
package net.evsavo.document.model;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;

public abstract class BaseProps extends LayoutBase {
  public Integer x;
  public Integer y;
  public net.evsavo.document.element.drawing.RelativeTo relativeTo;
  public net.evsavo.document.element.drawing.ReferenceFrame frame;
  public HorzAlignProperty horzAlign;
  public VertAlignProperty vertAlign;
  public net.evsavo.document.element.drawing.EdgeProperty edge;
  public net.evsavo.document.element.drawing.TextWrapping wrap;
  public net.evsavo.document.element.drawing.TextWrapping wrapSide;
  public Boolean behindDoc;
  public Boolean locked;
  public Boolean hidden;
  public Integer widthLimit;
  public Integer heightLimit;
  public Boolean visible;
}
