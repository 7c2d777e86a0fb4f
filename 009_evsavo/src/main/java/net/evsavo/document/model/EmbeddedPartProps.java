package net.evsavo.document.model;

/**
 * Model data that the EmbeddedPart(EmbeddedPartProps) constructor reads. Fields start null; a null field gives EmbeddedPart's default.
 */
public class EmbeddedPartProps {
  public byte[] content;
  public String description;
  public String mimeType;
  public String name;
}
