/*
 * Links a name string to one nullable Integer value.
 */
package net.evsavo.document.model;

public class NamedIntPair {
  public String name;
  public Integer value;
}
