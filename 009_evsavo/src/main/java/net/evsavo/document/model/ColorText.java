package net.evsavo.document.model;

import net.evsavo.document.ColorProperty;

/**
 * Model data that the UnderlineProperty(ColorText) constructor reads. Fields start null; a null field gives UnderlineProperty's default.
 */
public class ColorText {
  public ColorProperty color;
  public Integer type;
  public String value;
}
