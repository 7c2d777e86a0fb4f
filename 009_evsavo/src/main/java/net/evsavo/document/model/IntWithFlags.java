/*
 * One nullable Integer with two independent nullable Boolean flags.
 */
package net.evsavo.document.model;

public class IntWithFlags {
  public Integer value;
  public Boolean first;
  public Boolean second;
}
