/*
 * Text styling values combining a colour, underline and italic switches, size, spacing, scale and
 * a font name string, all optional.
 */
package net.evsavo.document.model;

import net.evsavo.document.ColorProperty;

public class ColorStyle2 {
  public ColorProperty color;
  public Boolean underline;
  public Boolean italic;
  public Integer size;
  public Integer spacing;
  public Integer scale;
  public String fontName;
}
