/*
 * A string key with start and end integers, all nullable.
 */
package net.evsavo.document.model;

public class StringIntPair {
  public String key;
  public Integer start;
  public Integer end;
}
