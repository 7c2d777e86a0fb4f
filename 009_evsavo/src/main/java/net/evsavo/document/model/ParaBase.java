package net.evsavo.document.model;

/**
 * Model data that the ElementLine(ParaBase) constructor reads. Fields start null; a null field gives ElementLine's default.
 */
public class ParaBase {
  public Integer ascent;
  public Integer descent;
  public Integer indent;
  public Integer leading;
  public Integer lineSpacing;
  public Integer rightIndent;
  public Integer spaceBefore;
  public Integer width;
}
