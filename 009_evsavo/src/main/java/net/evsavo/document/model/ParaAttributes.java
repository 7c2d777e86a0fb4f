/*
 * Paragraph layout attributes: left, right and hanging indents, before and after spacing, a line
 * rule and line value stored as strings with a unit string, and four pagination switches. Because
 * lineValue is text, numeric use requires parsing.
 */
package net.evsavo.document.model;

public class ParaAttributes {
  public Integer left;
  public Integer right;
  public Integer hanging;
  public String lineRule;
  public String lineValue;
  public String unit;
  public Integer before;
  public Integer after;
  public Boolean keepNext;
  public Boolean keepLines;
  public Boolean widowControl;
  public Boolean pageBreak;
}
