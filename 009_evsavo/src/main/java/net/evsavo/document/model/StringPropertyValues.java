/*
 * Subclass of AbstractEmptyA holding a string value and a nullable enabled flag;
 * StringPropertyExtra builds on it.
 */
package net.evsavo.document.model;

public class StringPropertyValues extends AbstractEmptyA {
  public String value;
  public Boolean enabled;
}
