/*
 * Links one Character to a start and end position. All three are boxed and null until set.
 */
package net.evsavo.document.model;

public class CharSpan {
  public Character character;
  public Integer start;
  public Integer end;
}
