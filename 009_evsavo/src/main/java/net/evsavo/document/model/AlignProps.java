/*
 * Mutable holder for alignment settings: horizontal and vertical alignment, four margins, and
 * wrap, fit-to-cell and shrink switches. Every field is public and boxed, so an unset value stays
 * null rather than defaulting to zero or false.
 */
package net.evsavo.document.model;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.VertAlignProperty;

public class AlignProps {
  public HorzAlignProperty horzAlign;
  public VertAlignProperty vertAlign;
  public Integer marginTop;
  public Integer marginBottom;
  public Integer marginLeft;
  public Integer marginRight;
  public Boolean wrap;
  public Boolean fitToCell;
  public Boolean shrink;
}
