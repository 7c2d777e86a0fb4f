package net.evsavo.format.htm.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 *   Reads HTML document data and splits it into tags and text. The resulting nodes can then be
 *   fed into an HTML tree builder.
 */
class HtmlTokenizer
{
   /**
    *   Character stream used to read the HTML source data.
    */
   private BufferedReader reader;

    /**
     *   Array of Node objects, one for each tag or piece of text read.
     */
   private ArrayList nodes;

   /**
    *   Value indicates that the tokenizer is not inside a tag.
    */
   public static final int TEXT_STATE=0;

   /**
    *   Value indicates that the tokenizer is inside a tag.
    */
   public static final int TAG_STATE=1;


   /**
    *   Constructs a tokenizer over a character input stream. When this constructor is called,
    *   tokenization begins immediately.
    *
    *  @param reader   Character input stream from which to read the text and tags. The
    *   stream should point to the first character of the data to be parsed.
    *
    *  @throws IOException     If an error occurs while reading from the character stream.
    */
   public HtmlTokenizer(BufferedReader reader) throws IOException
   {
      this.nodes=new ArrayList();
      this.reader=reader;
      // The whole reader is consumed here, so the node list is complete once construction returns.
      // This class never closes the reader.
      readAll();
   }

    /**
     *   Gets a list of all nodes parsed from the character input stream.
     *   
     *  @return     ArrayList containing <code>Node</code> objects. The 0th element is
     *                   the first node in the doucment.
     */
   public ArrayList getNodes()
   {
      // The live list itself is returned, not a copy.
      return this.nodes;
   }

   /**
    *  Gets the tokenized document specified as a String.
    *
    *  @return A string representation of the tokenized doc.
    */
   @Override
   public String toString()
   {
      StringBuffer sb=new StringBuffer();
      sb.append("{");
      for (int i=0;i<this.nodes.size();i++)
      {
         Node2 node=(Node2)this.nodes.get(i);
         String str;
         // Nodes are either HtmlElement2 or TextNode; any other Node2 would fail this cast.
         if (node instanceof HtmlElement2)
          str=((HtmlElement2)node).getTagName();
         else
          str=((TextNode)node).getText();
         sb.append(str);
         sb.append(", ");
      }
      sb.append("}");
      return sb.toString();
   }

   /**
    *   Reads all text and tags from the character input stream and stores each one
    * as a node.
    */
   private void readAll() throws IOException
   {
      int data;
      char c;
      StringBuffer token;
      int state=TEXT_STATE;
      int count=0;
      token=new StringBuffer();
      do
      {
         data=this.reader.read();
         if (data==-1)
         {
            // Flushes the last token at end of input. An unclosed tag is still emitted as a tag,
            // so "a<b" gives text "a" and tag "b".
            if (token.length()>0)
            {
               emitToken(token.toString(), state);
            }
         }
         else
         {
            c=(char)data;
            // Angle brackets only delimit tokens and are never stored. Empty tokens, as in "<>",
            // emit nothing.
            if (c=='<' || c=='>')
            {
               if (token.length()>0)
               {
                  emitToken(token.toString(), state);
                  token=new StringBuffer();
               }
               // A '>' outside a tag just splits the text and switches to text state.
               state=(c=='<') ? TAG_STATE : TEXT_STATE;
            }
            else
               token.append(c);
         }

         if (data==-1)
          break;
      } while (true);
   }

   /**
    *   Emits a token as a text node or, inside a tag, as the nodes parsed from the tag.
    *
    *   @param  token   Text or tag portion of the HTML document.
    *   @param  state   Whether the token was read inside a tag.
    */
   private void emitToken(String token, int state)
   {
      Node2 node;
      if (state==HtmlTokenizer.TEXT_STATE)
      {
         // Text is kept verbatim, whitespace included; blank text is filtered later by the tree
         // builder.
         node=makeTextNode(token);
         addNode(node);
      }
      else
      {
         //  Tags that cannot be parsed are skipped.
         try
         {
            // A tag that fails to parse is dropped. The second entry is optional and added only
            // when not null.
            HtmlElement2[] tags=HtmlElement2.parseTag(token);
            node=tags[0];
            addNode(node);

            if (tags[1]!=null)
             addNode(tags[1]);
         }
         catch (HtmlParseException parseEx)
         {
         }
      }
   }

   /**
    *   Creates a text node wrapping the given text.
    *
    *   @param  value   Text which should be wrapped by a TextNode.
    */
   private TextNode makeTextNode(String value)
   {
         return new TextNode(value);
   }

   /**
    *   Adds a node to the document token list.
    *
    *   @param  node    Node to add.
    */
   private void addNode(Node2 node)
   {
      // Null nodes are skipped, so the list never holds null.
      if (node==null)
       return;
      this.nodes.add(node);
   }
}
