package net.evsavo.format.htm.parse;

/**
 * Represents a UL tag, which is used for unordered lists.
 */
class ListTag extends ElementTag
{
   /**
    *   Constructs a ListTag.
    */
   public ListTag()
   {
      // Only the UL name is supplied; everything else comes from ElementTag.
      super(HtmlTagNames.UL);
   }
}
