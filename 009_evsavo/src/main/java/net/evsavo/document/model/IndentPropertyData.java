/*
 * Indent values for left, right, first line and hanging, each an optional Integer.
 */
package net.evsavo.document.model;

public class IndentPropertyData {
  public Integer left;
  public Integer right;
  public Integer firstLine;
  public Integer hanging;
}
