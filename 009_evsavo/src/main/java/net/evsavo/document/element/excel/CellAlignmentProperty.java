/*
 * Groups nine cell alignment settings into one composite property that is copied, merged, cleared
 * and compared as a unit. Each operation fans out to the same operation on every sub-property, in
 * the same fixed order, so the composite's behaviour is the sum of its parts. Callers read and
 * change single settings through the getters, which hand out the live sub-property objects rather
 * than copies.
 */
package net.evsavo.document.element.excel;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.VertAlignProperty;

public class CellAlignmentProperty extends Property {
   private HorzAlignProperty horizontal;
   private IntProperty indent;
   private BoolProperty justifyLastLine;
   private IntProperty readingOrder;
   private IntProperty relativeIndent;
   private BoolProperty shrinkToFit;
   private IntProperty textRotation;
   private VertAlignProperty vertical;
   private BoolProperty wrapText;


   /**
    * Only the two alignment properties get explicit starting codes; the seven numeric and flag
    * settings use their no-argument constructors.
    */
   public CellAlignmentProperty() {
      horizontal = new HorzAlignProperty('*');
      indent = new IntProperty();
      justifyLastLine = new BoolProperty();
      readingOrder = new IntProperty();
      relativeIndent = new IntProperty();
      shrinkToFit = new BoolProperty();
      textRotation = new IntProperty();
      vertical = new VertAlignProperty('b');
      wrapText = new BoolProperty();
   }

   /**
    * Builds a fresh sub-property instance from each of rhs's, so the copy shares no sub-property
    * object with rhs; a null rhs throws NullPointerException at the first field read.
    */
   public CellAlignmentProperty(CellAlignmentProperty rhs) {
      horizontal = new HorzAlignProperty(rhs.horizontal);
      indent = new IntProperty(rhs.indent);
      justifyLastLine = new BoolProperty(rhs.justifyLastLine);
      readingOrder = new IntProperty(rhs.readingOrder);
      relativeIndent = new IntProperty(rhs.relativeIndent);
      shrinkToFit = new BoolProperty(rhs.shrinkToFit);
      textRotation = new IntProperty(rhs.textRotation);
      vertical = new VertAlignProperty(rhs.vertical);
      wrapText = new BoolProperty(rhs.wrapText);
   }

   public HorzAlignProperty getHorizontal() {
      return horizontal;
   }

   public IntProperty getIndent() {
      return indent;
   }

   public BoolProperty getJustifyLastLine() {
      return justifyLastLine;
   }

   public IntProperty getReadingOrder() {
      return readingOrder;
   }

   public IntProperty getRelativeIndent() {
      return relativeIndent;
   }

   public BoolProperty getShrinkToFit() {
      return shrinkToFit;
   }

   public IntProperty getTextRotation() {
      return textRotation;
   }

   public VertAlignProperty getVertical() {
      return vertical;
   }

   public BoolProperty getWrapText() {
      return wrapText;
   }

   /**
    * Passes the same substitutionMask to every sub-property's assign, so each sub-property type
    * decides by itself which of rhs's values replace its own; the composite adds no rule of its
    * own.
    */
   public void assign(CellAlignmentProperty rhs, int substitutionMask) {
      horizontal.assign(rhs.horizontal, substitutionMask);
      indent.assign(rhs.indent, substitutionMask);
      justifyLastLine.assign(rhs.justifyLastLine, substitutionMask);
      readingOrder.assign(rhs.readingOrder, substitutionMask);
      relativeIndent.assign(rhs.relativeIndent, substitutionMask);
      shrinkToFit.assign(rhs.shrinkToFit, substitutionMask);
      textRotation.assign(rhs.textRotation, substitutionMask);
      vertical.assign(rhs.vertical, substitutionMask);
      wrapText.assign(rhs.wrapText, substitutionMask);
      return;
   }

   public void reset() {
      horizontal.reset();
      indent.reset();
      justifyLastLine.reset();
      readingOrder.reset();
      relativeIndent.reset();
      shrinkToFit.reset();
      textRotation.reset();
      vertical.reset();
      wrapText.reset();
   }

   /**
    * Reports true as soon as any one of the nine settings is set, since the || chain stops at the
    * first set one; false means every sub-property reported unset.
    */
   public boolean isSet() {
      return (horizontal.isSet() || indent.isSet() || justifyLastLine.isSet() || readingOrder.isSet() || relativeIndent.isSet() ||
            shrinkToFit.isSet() || textRotation.isSet() || vertical.isSet() || wrapText.isSet());
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass test, rather than instanceof, means an instance of a subclass never equals a
      // plain CellAlignmentProperty.
      if (o == null || getClass() != o.getClass()) return false;

      CellAlignmentProperty that = (CellAlignmentProperty) o;

      if (!horizontal.equals(that.horizontal)) return false;
      if (!indent.equals(that.indent)) return false;
      if (!justifyLastLine.equals(that.justifyLastLine)) return false;
      if (!readingOrder.equals(that.readingOrder)) return false;
      if (!relativeIndent.equals(that.relativeIndent)) return false;
      if (!shrinkToFit.equals(that.shrinkToFit)) return false;
      if (!textRotation.equals(that.textRotation)) return false;
      if (!vertical.equals(that.vertical)) return false;
      if (!wrapText.equals(that.wrapText)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Folds the same nine fields that equals compares, as ((h1*7 + h2)*7 + h3)... ending with
      // wrapText; for example, horizontal hashing to 1 and indent to 2 give 1*7 + 2 = 9 after the
      // second step, and int overflow simply wraps.
      int result = horizontal.hashCode();
      result = 7 * result + indent.hashCode();
      result = 7 * result + justifyLastLine.hashCode();
      result = 7 * result + readingOrder.hashCode();
      result = 7 * result + relativeIndent.hashCode();
      result = 7 * result + shrinkToFit.hashCode();
      result = 7 * result + textRotation.hashCode();
      result = 7 * result + vertical.hashCode();
      result = 7 * result + wrapText.hashCode();
      return result;
   }
}
