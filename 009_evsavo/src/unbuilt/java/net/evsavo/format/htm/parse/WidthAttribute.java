package net.evsavo.format.htm.parse;

/**
 * Represents a WIDTH attribute.
 */
class WidthAttribute extends SizeAttribute
{

   /**
    *   Constructs a WidthAttribute.
    */
   public WidthAttribute(String value, HtmlElement2 owner)
   {
      // Only supplies the WIDTH name; everything else is inherited from SizeAttribute.
      super(HtmlAttributeNames.WIDTH, value, owner);
   }

}
