package net.evsavo.format.htm.parse;

/**
 * Represents a UL tag, which is used for unordered lists.
 */
class ListElement extends ContainerElement
{
   /**
    *   Constructs a ListElement.
    *
    *  @param text Text to be contained in the List.
    */
   public ListElement(String text)
   {
      // Only the UL name is supplied; the text goes to ContainerElement.
      super(HtmlTagNames.UL, text);
   }

   /**
    *   Adds a child to this element. Text nodes are ignored.
    *
    *  @param child   Child node to be added to this element.
    */
   @Override
   public void addChild(Node2 child)
   {
      // Text directly inside the list is dropped, so only element nodes become its children.
      if (child instanceof TextNode)
       return;
      super.addChild(child);
   }
}
