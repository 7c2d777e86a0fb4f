/*
 * Subclass of AbstractEmptyA with two independent nullable Boolean fields, first and second.
 */
package net.evsavo.document.model;

public class FlagPairProps extends AbstractEmptyA {
  public Boolean first;
  public Boolean second;
}
