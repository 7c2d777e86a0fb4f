/*
 * Stores a drawing's text wrapping mode as a single byte code and converts it to and from the text
 * names none, square, through, tight and topAndBottom.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.W_2;

public class WrapProperty extends ByteProperty {
   public static final byte WRAP_NONE = 'n';
   public static final byte WRAP_THROUGH = 'h';
   public static final byte WRAP_INLINE = 'i';
   public static final byte WRAP_SQUARE = 's';
   public static final byte WRAP_TOP_AND_BOTTOM = 'b';
   public static final byte WRAP_TIGHT = 't';

   /**
    * Starts as WRAP_INLINE, set through setValueNoDirty rather than setValue.
    */
   public WrapProperty() {
      setValueNoDirty(WRAP_INLINE);
   }

   public WrapProperty(WrapProperty rhs) {
      super(rhs);
   }

   public WrapProperty(byte src) {
      super(src);
   }

   /**
    * Matching is exact and case-sensitive, and a null argument throws NullPointerException. No
    * name leads to WRAP_INLINE: any unlisted text, such as "inline", calls W_2.I() and stores
    * WRAP_NONE.
    */
   public void setDocxWrap(String docxWrap) {
      if (docxWrap.equals("none"))
         setValue(WRAP_NONE);
      else if (docxWrap.equals("square"))
         setValue(WRAP_SQUARE);
      else if (docxWrap.equals("through"))
         setValue(WRAP_THROUGH);
      else if (docxWrap.equals("tight"))
         setValue(WRAP_TIGHT);
      else if (docxWrap.equals("topAndBottom"))
         setValue(WRAP_TOP_AND_BOTTOM);
      else {
         W_2.I();
         setValue(WRAP_NONE);
      }
   }

   public String getDocxWrap() {
      // WRAP_INLINE has no case here, so a default-constructed instance falls through to W_2.I()
      // and returns "none"; the five listed codes round-trip, e.g. "tight" becomes 't' and back.
      switch (getValue()) {
         case WrapProperty.WRAP_NONE:
            return "none";
         case WrapProperty.WRAP_SQUARE:
            return "square";
         case WrapProperty.WRAP_THROUGH:
            return "through";
         case WrapProperty.WRAP_TIGHT:
            return "tight";
         case WrapProperty.WRAP_TOP_AND_BOTTOM:
            return "topAndBottom";
      }
      W_2.I();
      return "none";
   }


}
