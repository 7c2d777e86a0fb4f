/*
 * Colour description made of an RgbProperty, a theme key string and three optional integer
 * modifiers: lumMod, lumOff and alpha.
 */
package net.evsavo.document.model;

import net.evsavo.document.RgbProperty;

public class ColorAttributesSource {
  public RgbProperty rgb;
  public String themeKey;
  public Integer lumMod;
  public Integer lumOff;
  public Integer alpha;
}
