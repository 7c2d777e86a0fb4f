package net.evsavo.document.model;

/**
 * Model data that the PartData(PartDataProps) constructor reads. Fields start null; a null field gives PartData's default.
 */
public class PartDataProps {
  public byte[] data;
  public String label;
  public String name;
}
