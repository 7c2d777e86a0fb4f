package net.evsavo.format.htm.parse;

/**
 * Represents a U tag, which is used to declare that text should be underlined.
 */
class UnderlineElement extends ContainerElement
{

   /**
    *   Constructs a UnderlineElement.
    *
    *  @param text Contents of the U tag.
    */
   public UnderlineElement(String text)
   {
      // Only the U name is supplied; the text goes to ContainerElement.
      super(HtmlTagNames.UNDERLINE, text);
   }
}
