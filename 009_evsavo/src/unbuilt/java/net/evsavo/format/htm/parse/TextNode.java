package net.evsavo.format.htm.parse;

/**
 *   Represents text inside in HTML document which is not marked up, i.e., outside a tag pair.
 *   For example, if the text inside the following tags were unmarked, it would be represented
 *   as a TextNode:  "&lt;para&gt;Default Text&lt;/para&gt;"
 */
class TextNode extends Node2
{
   /**
    * May hold null or whitespace only; HtmlTreeBuilder drops such nodes.
    */
   private String text;

    /**
     *   Constructs a TextNode given a String of text.
     *
     *   @param  text    String which specifies the document text.
     */
   public TextNode(String text)
   {
      // Kept exactly as read, without trimming.
      this.text=text;
   }

   /**
    *   Gets the text content of this tag.
    *
    *  @return     String which represents the text inside the tag pair.
    */
   public String getText()
   {
      return this.text;
   }
}
