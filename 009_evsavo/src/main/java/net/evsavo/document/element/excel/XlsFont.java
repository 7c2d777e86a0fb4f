/*
 * Describes a spreadsheet font as a set of property objects: face attributes, size, weight and
 * style flags, color and scheme. Equality compares the flags, size, color and three attributes of
 * the face. Hashing draws only on inputs that equals also compares, so two fonts that pass equals
 * feed the hash the same values.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.Objects;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;

public class XlsFont implements Serializable {
   private FontAttributes font;
   private IntProperty size;
   private BoolProperty bold;
   private BoolProperty italic;
   private BoolProperty strike;
   private BoolProperty underline;
   private ColorProperty color;
   private StringProperty scheme ;

   /**
    * A new font starts black; every other setting uses its own no-argument default.
    */
   public XlsFont() {
      font = new FontAttributes();
      size = new IntProperty();
      bold = new BoolProperty();
      italic = new BoolProperty();
      strike = new BoolProperty();
      underline = new BoolProperty();
      color = new ColorProperty(RgbProperty.BLACK);
      scheme = new StringProperty();
   }

   /**
    * Stores the given objects as they are, without copying, so the caller and this font share
    * them; scheme is not a parameter and gets a new StringProperty.
    */
   public XlsFont(FontAttributes font, IntProperty size, ColorProperty color, BoolProperty bold, BoolProperty italic,
                  BoolProperty strike, BoolProperty underline) {
      this.font = font;
      this.size = size;
      this.bold = bold;
      this.italic = italic;
      this.strike = strike;
      this.underline = underline;
      this.color = color;
      scheme = new StringProperty();
   }

   public FontAttributes getFont() {
      return font;
   }

   public IntProperty getSize() {
      return size;
   }

   public BoolProperty getBold() {
      return bold;
   }

   public BoolProperty getItalic() {
      return italic;
   }

   public BoolProperty getStrike() {
      return strike;
   }

   public BoolProperty getUnderline() {
      return underline;
   }

   public ColorProperty getColor() {
      return color;
   }

   public StringProperty getScheme() {
      return scheme;
   }

   /**
    * The scheme and any FontAttributes values beyond name, family and charset take no part in the
    * comparison.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      XlsFont font2 = (XlsFont) o;
      if (!color.equals(font2.color)) return false;
      if (!size.equals(font2.size)) return false;
      if (!bold.equals(font2.bold)) return false;
      if (!italic.equals(font2.italic)) return false;
      if (!underline.equals(font2.underline)) return false;
      if (!strike.equals(font2.strike)) return false;
      // The face name is compared with equals, while family and charset use !=.
      if (!font.getName().equals(font2.font.getName())) return false;
      if (font.getFamily() != font2.font.getFamily()) return false;
      if (font.getCharset() != font2.font.getCharset()) return false;

      return true;
   }

   /**
    * With XOR, a size and a color whose hashes match, say both 5, cancel each other to 0.
    */
   @Override
   public int hashCode() {
      // Combines only the font's name, family and charset, size and color; the other fields affect equals but not the hash.
      return Objects.hash(font.getName(), font.getFamily(), font.getCharset()) ^ size.hashCode() ^ color.hashCode();
   }
}
