package net.evsavo.document.model;

/**
 * Model data that the BaseXmlProperty(BooleanHolder) constructor reads. Fields start null; a null field gives BaseXmlProperty's default.
 */
public class BooleanHolder {
  public Boolean value;
}
