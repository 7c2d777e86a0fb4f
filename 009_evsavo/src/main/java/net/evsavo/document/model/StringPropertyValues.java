package net.evsavo.document.model;

/**
 * value and enabled both start null. enabled is boxed, so null is distinct from false.
 */
public class StringPropertyValues extends AbstractPropertyBase {
  public String value;
  public Boolean enabled;
}
