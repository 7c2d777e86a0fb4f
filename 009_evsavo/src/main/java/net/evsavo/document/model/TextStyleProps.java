package net.evsavo.document.model;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;

/**
 * Model data that the TextStyle(TextStyleProps) constructor reads. Fields start null; a null field gives TextStyle's default.
 */
public class TextStyleProps {
  public Boolean bold;
  public ColorProperty color;
  public String faceName;
  public FontAttributes font;
  public Integer height;
  public Boolean italic;
  public Boolean shadow;
  public Boolean strikeOut;
}
