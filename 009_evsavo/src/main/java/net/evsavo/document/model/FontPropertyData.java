package net.evsavo.document.model;

/**
 * Model data that the FontProperty(FontPropertyData) constructor reads. Fields start null; a null field gives FontProperty's default.
 */
public class FontPropertyData {
  public String ascii;
  public String asciiTheme;
  public String cs;
  public String csTheme;
  public String eastAsia;
  public String eastAsiaTheme;
  public String hAnsi;
  public String hAnsiTheme;
  public Integer hint;
}
