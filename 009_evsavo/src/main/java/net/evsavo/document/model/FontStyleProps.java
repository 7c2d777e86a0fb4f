/*
 * Font description holding a FontAttributes object, a separate faceName string, size, colour and
 * four optional switches: bold, italic, underline and strike.
 */
package net.evsavo.document.model;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;

public class FontStyleProps {
  public FontAttributes font;
  public Integer size;
  public ColorProperty color;
  public Boolean bold;
  public Boolean italic;
  public Boolean underline;
  public Boolean strike;
  public String faceName;
}
