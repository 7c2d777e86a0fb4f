/*
 * Subclass of AbstractEmptyA that pairs a nullable Character value with a nullable Boolean flag.
 */
package net.evsavo.document.model;

public class CharAttributes extends AbstractEmptyA {
  public Character value;
  public Boolean flag;
}
