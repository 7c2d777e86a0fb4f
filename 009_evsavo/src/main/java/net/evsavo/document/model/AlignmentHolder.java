package net.evsavo.document.model;

/**
 * Model data that the VerticalAlignment(AlignmentHolder) constructor reads. Fields start null; a null field gives VerticalAlignment's default.
 */
public class AlignmentHolder {
  public Byte byteValue;
}
