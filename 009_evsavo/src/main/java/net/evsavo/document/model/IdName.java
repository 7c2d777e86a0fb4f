/*
 * Pairs a nullable integer id with a name string.
 */
package net.evsavo.document.model;

public class IdName {
  public Integer id;
  public String name;
}
