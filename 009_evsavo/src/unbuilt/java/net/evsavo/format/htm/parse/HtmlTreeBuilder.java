/*
 * Turns the flat node list of an HtmlTokenizer into a tree in one pass, run from the constructor.
 * A cursor, current, starts at a synthetic root; an opening container is added under it and
 * becomes the cursor, while a closing tag is linked to its element and added after climbing a
 * level, so it sits beside the element it closes. Empty tables and rows are dropped when they
 * close, text is shown or hidden according to the stack of open divs and two flags, and table
 * cells inherit a row or table bgcolor.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;
import java.util.Stack;

import net.evsavo.env.Diagnostics;

/**
 * Builds a tree representation of the HTML DOM.
 */
class HtmlTreeBuilder
{
   /**
    *   Root node in the DOM tree. It holds all top-level nodes of the HTML document.
    */
   private RootElement root;

   /**
    *   Set once text has been added, cleared when the next div opens.
    */
   private boolean pendingText;
   /**
    * Div elements currently open, innermost on top; pushed when a div opens, popped on a matching
    * closing div tag, and peeked by canAcceptText.
    */
   private Stack openElements;

   /**
    *   Cleared when a div closes, so that the next text node is hidden.
    */
   private boolean textAllowed;



   /**
    *   Constructs a HtmlTreeBuilder from a tokenized HTML document.
    *
    *  @param tokenizer    Tokenizer used to feed tokens into the tree builder. Tokens are processed
    *   starting with the 0th index.
    */
   public HtmlTreeBuilder(HtmlTokenizer tokenizer)
   {
      openElements=new Stack();
      pendingText=false;
      textAllowed=true;
      buildTree(tokenizer);
   }

   /**
    *   Determines whether text can be added directly to the innermost open div.
    *
    *  @return     true if no div is open or the innermost div accepts text, false if it is
    *   inline and not yet marked as a block.
    */
   public boolean canAcceptText()
   {
      // Only the innermost div counts: a div opened right after text is inline, and it rejects
      // text until a paragraph or rejected text marks it as a block.
      if (openElements.empty())
       return true;
      DivElement div=(DivElement)openElements.peek();
      if (div.isInline() && !div.isBlock())
       return false;

      return true;
   }

   /**
    *   Gets the root HTML element.
    *
    *  @return     Root HTML element in the HTML document.
    */
   public ContainerElement getRoot()
   {
      return root;
   }

   private void buildTree(HtmlTokenizer tokenizer)
   {
      try
      {
         // The root comes from the same tag parser as other elements; element 0 is expected to be
         // a RootElement, and a parse failure is rethrown unchecked.
         root=(RootElement)HtmlElement2.parseTag(HtmlTagNames.ROOT)[0];
      }
      catch (HtmlParseException e)
      {
         throw new RuntimeException("Internal error creating root element in HtmlParser.");
      }

      ContainerElement current=root;
      // Level -1 gives the root's direct children level 0, since each added node gets its parent's
      // level plus one.
      root.setLevel(-1);

      ArrayList nodes=tokenizer.getNodes();
      for (int i=0;i<nodes.size();i++)
      {
         Node2 node=(Node2)nodes.get(i);
         if (node instanceof HtmlElement2)
         {
            // Takes closing tags and empty tags, and also every element while the cursor is a
            // NullElement; nodes that are neither ElementTag nor EmptyTag are dropped on this
            // path.
            if (!(node instanceof ContainerElement) || (current instanceof NullElement))
            {
               if (node instanceof ElementTag)
               {
                  ElementTag tag=(ElementTag)node;
                  if (current!=root)
                  {
                     boolean sameName=tag.getTagName().equalsIgnoreCase(current.getTagName());
                     if (sameName)
                     {
                        tag.setElement(current);
                        // The table is still its parent's last child, because later nodes went
                        // inside it; a table with no direct TrElement child is removed, while its
                        // closing tag is still added.
                        if (tag instanceof TableTag && !hasRowChild((TableElement)current))
                        {
                           current.getParent().removeChild(current.getParent().getChildCount()-1);
                        }
                        if (tag instanceof TrTag && !hasCellChild((TrElement)current))
                        {
                           decrementRowSpan((TrElement)current);
                        }
                        if (tag instanceof DivTag)
                        {
                           // A closing div with no open div is reported and leaves the stack
                           // alone; otherwise textAllowed is cleared, so the next non-blank text
                           // that canAcceptText accepts is hidden.
                           if (openElements.empty())
                            Diagnostics.report();
                           else
                           {
                              openElements.pop();
                              textAllowed=false;
                           }
                        }
                     }
                     // Inside a NullElement only a closing tag with the same name climbs out; any
                     // other container climbs one level on every closing tag, so for <b><i>x</b>
                     // the closing b leaves i and is added to b.
                     if (current instanceof NullElement)
                     {
                        if (sameName)
                         current=current.getParent();
                     }
                     else
                      current=current.getParent();
                  }
                  current.addChild(node);
                  ((HtmlElement2)node).setLevel(current.getLevel()+1);
               }
               else
               {
                  if (node instanceof EmptyTag)
                  {
                     current.addChild(node);
                     ((HtmlElement2)node).setLevel(current.getLevel()+1);
                  }
               }
            }
            else
            {
               current.addChild(node);
               ((HtmlElement2)node).setLevel(current.getLevel()+1);
               current=(ContainerElement)node;
               // A div is inline when non-blank text was added since the previous div opened: text
               // then <div> gives an inline div, while a div at the very start is not inline.
               if (node instanceof DivElement)
               {
                  ((DivElement)node).setInline(pendingText);
                  pendingText=false;
                  openElements.push(node);
               }
               else
               {
                  if (node instanceof ParagraphElement)
                  {
                     // A paragraph inside an inline div that is not yet a block marks that div as
                     // a block, so text inside the paragraph is accepted.
                     if (!canAcceptText())
                      ((DivElement)openElements.peek()).setBlock(true);
                  }
                  else
                  {
                     if (node instanceof TdElement)
                     {
                        applyBgColor((TdElement)node);
                     }
                  }
               }
            }
         }
         else
         {
            String text=((TextNode)node).getText();
            if (text==null || text.trim().equals(""))
             continue;
            current.addChild(node);
            pendingText=true;
            // The first text in an inline div is hidden but still kept in the tree, and it turns
            // the div into a block, so following text there is accepted.
            if (!canAcceptText())
            {
               node.setHidden(true);
               DivElement div=(DivElement)openElements.peek();
               div.setBlock(true);
            }
            else
            {
               if (!textAllowed)
               {
                  node.setHidden(true);
                  textAllowed=true;
               }
            }
         }
      }

      //  Remove the text nodes from the root when it holds html or body elements.
      if (hasSpecialChildren())
      {
         for (int i=0;i<root.getChildCount();i++)
         {
            if (root.getChild(i) instanceof TextNode)
            {
               root.removeChild(i);
            }
         }
      }
   }

   /**
    * The row's bgcolor is used when present; the table's is tried only when the row has none, and
    * only when the cell's parent is a TrElement whose own parent is a TableElement.
    */
   private void applyBgColor(TdElement cell)
   {
      ContainerElement row=cell.getParent();
      if (row instanceof TrElement)
      {
         HtmlAttribute bgAttr=row.getAttribute(HtmlAttributeNames.BGCOLOR);
         if (bgAttr!=null)
         {
            cell.getAttributes().addAttribute(bgAttr);
         }
         else
         {
            ContainerElement table=row.getParent();
            if (table instanceof TableElement)
            {
               HtmlAttribute tableBgAttr=table.getAttribute(HtmlAttributeNames.BGCOLOR);
               if (tableBgAttr!=null)
                cell.getAttributes().addAttribute(tableBgAttr);
            }
         }
      }
   }

   private boolean hasSpecialChildren()
   {
      for (int i=0;i<root.getChildCount();i++)
      {
         Node2 child=root.getChild(i);
         if (child instanceof HtmlElement || child instanceof BodyElement)
          return true;
      }
      return false;
   }

   private boolean hasRowChild(TableElement table)
   {
      boolean found=false;
      for (int i=0;i<table.getChildCount();i++)
      {
         if (table.getChild(i) instanceof TrElement)
         {
            found=true;
            break;
         }
      }
      return found;
   }

   private boolean hasCellChild(TrElement row)
   {
      boolean found=false;
      for (int i=0;i<row.getChildCount();i++)
      {
         if (row.getChild(i) instanceof TdElement)
         {
            found=true;
            break;
         }
      }
      return found;
   }

   private void decrementRowSpan(TrElement row)
   {
      ContainerElement parent=row.getParent();
      parent.removeChild(parent.getChildCount()-1);
      if (parent.getChildCount()>0)
      {
         // A closing tag is added after the element it closes, so the node before the removed row
         // is usually the previous row's closing tag, which leads to that row through getElement.
         Node2 previous=parent.getChild(parent.getChildCount()-1);
         ContainerElement previousRow=null;
         if (previous instanceof ContainerElement)
          previousRow=(ContainerElement)previous;
         else
         {
            if (previous instanceof ElementTag)
             previousRow=((ElementTag)previous).getElement();
         }
         if (previousRow!=null && previousRow instanceof TrElement)
         {
            for (int i=0;i<previousRow.getChildCount();i++)
            {
               Node2 child=previousRow.getChild(i);
               if (child instanceof TdElement)
               {
                  HtmlAttribute rowspanAttr=((TdElement)child).getAttribute(HtmlAttributeNames.ROWSPAN);
                  if (rowspanAttr!=null && rowspanAttr instanceof RowspanAttribute)
                  {
                     RowspanAttribute rowspan=(RowspanAttribute)rowspanAttr;
                     int span=rowspan.getIntValue();
                     // Cells of the previous row that span into the removed row lose one row: a
                     // rowspan of 3 becomes 2, while 1 or less stays as it is.
                     if (span>=2)
                      rowspan.setIntValue(span-1);
                  }
               }
            }
         }
      }
   }
}
