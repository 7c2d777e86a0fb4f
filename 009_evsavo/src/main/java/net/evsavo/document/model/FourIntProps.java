/*
 * Four nullable integer edges: left, top, right and bottom. No relation between opposite edges is
 * enforced.
 */
package net.evsavo.document.model;

public class FourIntProps {
  public Integer left;
  public Integer top;
  public Integer right;
  public Integer bottom;
}
