package net.evsavo.document.model;

/**
 * Model data that the ToggleProp(ToggleProps) constructor reads. Fields start null; a null field gives ToggleProp's default.
 */
public class ToggleProps {
  public Integer state;
}
