package net.evsavo.format.htm.parse;

/**
 * Represents a U tag, which is used to declare that text should be underlined.
 */
class UnderlineTag extends ElementTag
{

   /**
    *   Constructs a UnderlineTag.
    */
   public UnderlineTag()
   {
      // Only the U name is supplied; everything else comes from ElementTag.
      super(HtmlTagNames.UNDERLINE);
   }
}
