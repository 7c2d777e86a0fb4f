/*
 * Subclass of AbstractEmptyA with two nullable Boolean fields, enabled and set, each of which can
 * be true, false or unset.
 */
package net.evsavo.document.model;

public class BoolPropertySpec extends AbstractEmptyA {
  public Boolean enabled;
  public Boolean set;
}
