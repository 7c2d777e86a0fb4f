package net.evsavo.format.htm;

import java.awt.Color;

import net.evsavo.util.TextUtils;

/**
 * The CSS color property.
 */
class ColorAttribute extends CssProperty {
   private Color color;

    /**
    * Sets the color property to the specified value.
    *
    * @param   value                     The new property value
    * @exception HtmlParseException   Thrown if the property value is not a valid color.
    */
   public ColorAttribute(String value) throws HtmlParseException {
      super("color", value);
      // Hex is checked first, then color names, then rgb() values, and the first match wins.
      // Anything else throws, so no instance is built from an unrecognised value.
      if (TextUtils.isHexColor(value))
          color = TextUtils.parseHexColor(value);
      else if (HtmlColors.isColorName(value))
          color = HtmlColors.parseColor(value);
      else if (TextUtils.isRgbColor(value))
          color = TextUtils.parseRgbColor(value);
      else
          throw new HtmlParseException("An invalid color attribute value was encountered.");
   }

   /**
    * Returns the color represented by this color.
    */
   public Color getColor() {
      return color;
   }
}
