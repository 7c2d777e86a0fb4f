/*
 * Extends BaseElementProps with start and end integers, three Character slots and a flag. Start
 * and end are independent boxed values, so any order between them depends on the code that fills
 * them.
 */
package net.evsavo.document.model;

public class CharRangeProps extends BaseElementProps {
  public Integer start;
  public Integer end;
  public Character first;
  public Character second;
  public Boolean flag;
  public Character third;
}
