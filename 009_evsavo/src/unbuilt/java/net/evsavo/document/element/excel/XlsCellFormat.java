/*
 * Describes a spreadsheet cell format as five integer properties, three flags, and nested
 * protection and alignment composites. Two comparisons exist: equals checks every field, while
 * equalsIgnoreStyle skips only styleId, so formats differing just in style id can be matched.
 * hashCode covers styleId too, so it agrees with equals but not with equalsIgnoreStyle.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;

/** An Excel cell format. */
public class XlsCellFormat implements Serializable {
   private IntProperty fill;
   private IntProperty font;
   private IntProperty border;
   private IntProperty numFormat;
   private IntProperty styleId;
   private BoolProperty applyProtection;
   private BoolProperty quotePrefix;
   private CellProtectionProperty protection;
   private BoolProperty applyAlignment;
   private CellAlignmentProperty alignment;

   /**
    * All properties start from their no-argument defaults except quotePrefix, which is built with
    * the argument true.
    */
   public XlsCellFormat() {
      fill = new IntProperty();
      font = new IntProperty();
      border = new IntProperty();
      numFormat = new IntProperty();
      styleId = new IntProperty();
      applyProtection = new BoolProperty();
      quotePrefix = new BoolProperty(true);
      protection = new CellProtectionProperty();
      applyAlignment = new BoolProperty();
      alignment = new CellAlignmentProperty();
   }

   /**
    * This and the other getters return the live objects, so changing a returned property changes
    * this format.
    */
   public IntProperty getFill() {
      return fill;
   }

   public IntProperty getFont() {
      return font;
   }

   public IntProperty getBorder() {
      return border;
   }

   public IntProperty getNumFormat() {
      return numFormat;
   }

   /**
    * Return the style id of this format.
    *
    * @return The style id.
    */
   public IntProperty getStyleId() {
      return styleId;
   }

   public BoolProperty getApplyProtection() {
      return applyProtection;
   }

   public BoolProperty getQuotePrefix() {
      return quotePrefix;
   }

   public CellProtectionProperty getProtection() {
      return protection;
   }

   public BoolProperty getApplyAlignment() {
      return applyAlignment;
   }

   public CellAlignmentProperty getAlignment() {
      return alignment;
   }

   /**
    * Returns whether this format is equals to the given parameter ignoring the style id.
    *
    * @param o The object to compare to.
    * @return TRUE if both are equals except the style id; FALSE, otherwise.
    */
   public boolean equalsIgnoreStyle(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      XlsCellFormat that = (XlsCellFormat) o;

      // Two formats equal in every field but with style ids 0 and 3 pass this test, yet may get
      // different hashCode values, so a hash-based collection cannot group formats by it.
      if (!border.equals(that.border)) return false;
      if (!fill.equals(that.fill)) return false;
      if (!font.equals(that.font)) return false;
      if (!numFormat.equals(that.numFormat)) return false;
      if (!applyProtection.equals(that.applyProtection)) return false;
      if (!quotePrefix.equals(that.quotePrefix)) return false;
      if (!applyAlignment.equals(that.applyAlignment)) return false;
      // The nested composites come last, so a mismatch in any simple field returns before their
      // field-by-field comparison runs.
      if (!protection.equals(that.protection)) return false;
      if (!alignment.equals(that.alignment)) return false;

      return true;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      XlsCellFormat that = (XlsCellFormat) o;

      if (!border.equals(that.border)) return false;
      if (!fill.equals(that.fill)) return false;
      if (!font.equals(that.font)) return false;
      if (!numFormat.equals(that.numFormat)) return false;
      // styleId is the only comparison that equalsIgnoreStyle does not make.
      if (!styleId.equals(that.styleId)) return false;
      if (!applyProtection.equals(that.applyProtection)) return false;
      if (!quotePrefix.equals(that.quotePrefix)) return false;
      if (!applyAlignment.equals(that.applyAlignment)) return false;
      if (!protection.equals(that.protection)) return false;
      if (!alignment.equals(that.alignment)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Mixes the same ten fields as equals with multiplier 7, as ((fill*7 + font)*7 + border)...
      // ending with alignment, with int overflow wrapping; e.g. fill hashing to 2 and font to 3
      // give 2*7 + 3 = 17 after the second step.
      int result = fill.hashCode();
      result = 7 * result + font.hashCode();
      result = 7 * result + border.hashCode();
      result = 7 * result + numFormat.hashCode();
      result = 7 * result + styleId.hashCode();
      result = 7 * result + applyProtection.hashCode();
      result = 7 * result + quotePrefix.hashCode();
      result = 7 * result + protection.hashCode();
      result = 7 * result + applyAlignment.hashCode();
      result = 7 * result + alignment.hashCode();
      return result;
   }
}
