/*
 * Holds a label, a visibility flag that starts true, and a color kept as a six-digit RRGGBB hex
 * string. The color is set only by looking up one of eight color names in a table that every
 * instance shares.
 */
package net.evsavo.format.number;

import java.util.HashMap;

public class Color2 {
  private String label;
  private boolean visible = true;
  private String hexValue;

  private static HashMap colorCodes = new HashMap<>();

  static {
    colorCodes.put("Black", "000000");
    colorCodes.put("Green", "00FF00");
    colorCodes.put("White", "FFFFFF");
    colorCodes.put("Blue", "0000FF");
    colorCodes.put("Magenta", "FF00FF");
    colorCodes.put("Yellow", "FFFF00");
    colorCodes.put("Cyan", "00FFFF");
    colorCodes.put("Red", "FF0000");
  }

  /**
   * The hex value of the color.
   * @return string in the form RRGGBB - null if no color has been set
   */
  public String getHexValue() {
    return hexValue;
  }

  public void setColor(String color) {
    // Names are matched case-sensitively, so "Red" stores "FF0000" while "red" throws and leaves
    // the previous hex value in place.
    if (!colorCodes.containsKey(color))
      throw new IllegalArgumentException("Invalid color.");
    this.hexValue = (String) colorCodes.get(color);
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
