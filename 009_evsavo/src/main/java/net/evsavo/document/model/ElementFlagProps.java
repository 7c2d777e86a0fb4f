/*
 * Subclass of AbstractEmptyA that pairs an Element2 reference with a nullable Boolean flag.
 */
package net.evsavo.document.model;

public class ElementFlagProps extends AbstractEmptyA {
  public net.evsavo.util.xml.Element2 element;
  public Boolean flag;
}
