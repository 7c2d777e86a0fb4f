package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ToggleProp;

/**
 *   Convenience class for displaying headings in documents.
 */
abstract class HeadingElement extends ContainerElement
{
   /**
    *   Constructs a HeadingElement for a specified tag name. This class is used as the
    *   base class for H1, H2, etc.
    *
    *  @param tagName  Tag name of the heading.
    *  @param text  Header text.
    */
   public HeadingElement(String tagName, String text)
   {
      // Both the tag name and the text go to ContainerElement unchanged.
      super(tagName, text);
   }

   /**
    *   Applies a common style to an <code>ElementChar</code> in order to display an
    *   element the same way other headings are displayed.
    *
    *  @param ec   <code>ElementChar</code> to apply the style to.
    */
   public static void applyHeadingBase(ElementChar ec)
   {
      // Bold is the only style all six levels share. Each subclass sets its size after this call,
      // so a size set here would be overwritten.
      ec.setBold(ToggleProp.ON);
   }

   /**
    *   Gets the level of this heading, which is specified by an integer value from
    *   1 to 6. The lowest number corresponds to the most important heading.
    *
    *  @return level of the heading.
    */
   public abstract int getHeadingLevel();
}
