package net.evsavo.document.model;

/**
 * Model data that the NamedValue(NamedValueProps) constructor reads. Fields start null; a null field gives NamedValue's default.
 */
public class NamedValueProps {
  public String name;
  public Integer value;
}
