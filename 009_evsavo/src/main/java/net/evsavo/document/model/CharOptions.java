/*
 * Holds a nullable count and two nullable Character slots; nothing here links the count to how
 * many characters are set.
 */
package net.evsavo.document.model;

public class CharOptions {
  public Integer count;
  public Character first;
  public Character second;
}
