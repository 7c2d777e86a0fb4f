package net.evsavo.document.model;

/**
 * Model data that the FlagProperty(FlagProps) constructor reads. Fields start null; a null field gives FlagProperty's default.
 */
public class FlagProps {
  public Boolean first;
  public Boolean second;
}
