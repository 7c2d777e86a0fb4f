package net.evsavo.document.model;

/**
 * value and flag are boxed and start null.
 */
public class CharAttributes extends AbstractPropertyBase {
  public Character value;
  public Boolean flag;
}
