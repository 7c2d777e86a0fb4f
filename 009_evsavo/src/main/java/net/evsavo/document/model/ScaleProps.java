/*
 * Subclass of AbstractEmptyA with a nullable Double scale and a Boolean flag.
 */
package net.evsavo.document.model;

public class ScaleProps extends AbstractEmptyA {
  public Double scale;
  public Boolean flag;
}
