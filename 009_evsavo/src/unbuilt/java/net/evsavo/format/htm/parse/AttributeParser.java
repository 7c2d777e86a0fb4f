package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

import net.evsavo.env.LocaleText;

/**
 * Parser for handling HTML attributes specified in tag definitions, e.g., NAME=VALUE. Attributes
 * must be of the form NAME=VALUE or NAME=\"VALUE\" (either single or double quotes can be used).
 */
class AttributeParser implements Serializable
{
   /**
    *   Unicode apostrophe character code.
    */
   private static final char SINGLE_QUOTE=39;

   /**
    *   Unicode double-quote character code.
    */
   private static final char DOUBLE_QUOTE=34;

   /**
    *   Unicode space character code.
    */
   private static final char SPACE=32;

   /**
    *   Error message used when no terminator could be found for an attr/value pair.
    */
   private static final String INVALID_FORMAT_MESSAGE="An invalid attribute was encountered. "+
           "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".";

   /**
    *   Error message used when an attr/value pair has no name. That is, e.g., '="value"'.
    */
   private static final String EMPTY_NAME_MESSAGE="An invalid attribute name was encountered. The name was empty.";

   /**
    *   Source string the parser is reading attributes from.
    */
   private final String source;

   /**
    *   Index pointing to the current position in the source string.
    */
   private int position;

   /**
    *   Array of HtmlAttribute objects, one for each attribute found in the source string.
    */
   private ArrayList attributes;

   /**
    *   Constructs an AttributeParser from an attribute string.
    *
    *  @param source   String which specifies the attribute name/values. The string should not
    *   contain the tag name, e.g., 'div', or the closing arrow ('>'), only attributes, e.g.,
    *   'color="#FF0000" align=center'.
    *  @param element  Element the attributes belong to.
    */
   public AttributeParser(String source, HtmlElement2 element)
   {
      this.attributes=new ArrayList();

      // Null or blank input leaves source null and the attribute list empty.
      if (source==null || source.trim().equals(""))
      {
         this.source=null;
         return;
      }

      // Trimming keeps the loop from starting or ending on whitespace.
      this.source=source.trim();
      this.position=0;
      // Each pass reads one name=value pair, and position moves on from where the value ended.
      while (position<this.source.length())
      {
         try
         {
            // The name is read before the value because both share position; Java evaluates these
            // arguments left to right. A null result is skipped.
            HtmlAttribute attribute = HtmlAttribute.createAttribute(readName(), LocaleText.decode(readValue()), element);
            if (attribute!=null)
               attributes.add(attribute);
         }
         catch (HtmlParseException parseEx)
         {
         }
         // Steps over the space or closing quote that ended the value.
         position++;
      }
   }

   /**
    *   Gets the HTML attribute at a specified index.
    *
    *  @param index   Where in the attribute array to retrieve the attribute from.
    *  @return        The HtmlAttribute found at the index, or null if there are fewer attributes
    *   than the specified index.
    */
   public HtmlAttribute getAttributeAt(int index)
   {
      if (index>this.attributes.size()-1)
         return null;
      return (HtmlAttribute)this.attributes.get(index);
   }

   /**
    *   Gets the HTML attribute whose name is specified.
    *
    *  @param  name  Name of the attribute to find.
    *  @return       HtmlAttribute whose name is specified, or null of name cannot be found.
    */
   public HtmlAttribute getAttribute(String name)
   {
      for (int i = 0; i<this.attributes.size(); i++)
      {
         HtmlAttribute attr = (HtmlAttribute) this.attributes.get(i);
         // Names match ignoring case; with duplicate names the first one added wins.
         if (attr.getName().equalsIgnoreCase(name))
            return attr;
      }
      return null;
   }

   /**
    *   Adds an attribute to the list of attributes which will be returned by this object.
    *
    *  @param attribute   Attribute to add.
    */
   public void addAttribute(HtmlAttribute attribute)
   {
      // There is no duplicate check, so getAttribute keeps returning any earlier attribute with
      // the same name.
      this.attributes.add(attribute);
   }

   /**
    *   Reads from the source string until the attribute name has been read.
    *
    *  @return     The attribute name found.
    *  @throws HtmlParseException  If no '=' follows the name or the name is empty.
    */
   private String readName() throws HtmlParseException
   {
      // Collects characters up to '=' and then trims them, so ' align =x' yields "align". It fails
      // if no '=' is found.
      StringBuffer name=new StringBuffer();
      char ch = this.source.charAt(this.position);
      while (ch!='=')
      {
         if (ch==' ' && name.toString().trim().length()>0)
         {
            int next=position;
            while (next<this.source.length() && this.source.charAt(next)==' ')
               next++;
            if (next<this.source.length() && this.source.charAt(next)!='=')
               throw new HtmlParseException(INVALID_FORMAT_MESSAGE);
         }
         name.append(ch);
         position++;
         if (position>=this.source.length())
            throw new HtmlParseException(INVALID_FORMAT_MESSAGE);

         ch = this.source.charAt(this.position);
      }

      // Steps past '='. A pair whose '=' is the last character has no value and is rejected.
      this.position++;
      if (position>=this.source.length())
         throw new HtmlParseException(INVALID_FORMAT_MESSAGE);

      String nameStr=name.toString().trim();
      if (nameStr.length()==0)
         throw new HtmlParseException(EMPTY_NAME_MESSAGE);

      return nameStr;
   }

   /**
    *   Reads from the source string until the attribute value has been read.
    *
    *  @return     The attribute value found.
    *  @throws HtmlParseException  If the value is not terminated properly.
    */
   private String readValue() throws HtmlParseException
   {
      // Leading spaces are skipped, and the first other character picks the terminator. With 'a="x
      // y" b=z', the value of a is "x y" and the value of b ends at the end of the source.
      char startChar=this.source.charAt(this.position);
      int terminator;

      int len=this.source.length();
      //  This loop takes care of whitespace if only a space delimited the
      //  start of the attr/value pair (i.e., no ' or ").
      while (startChar==SPACE)
      {
         this.position++;
         if (position>=len)
            throw new HtmlParseException(INVALID_FORMAT_MESSAGE);
         startChar=this.source.charAt(this.position);
      }

      if (startChar==SINGLE_QUOTE)
         terminator=SINGLE_QUOTE;
      else if (startChar==DOUBLE_QUOTE)
         terminator=DOUBLE_QUOTE;
      else
         terminator=SPACE;

      char ch;
      // Steps over the opening quote so it is not part of the value.
      if (terminator==SINGLE_QUOTE || terminator==DOUBLE_QUOTE)
      {
         this.position++;
         if (position>=len)
            throw new HtmlParseException(INVALID_FORMAT_MESSAGE);
         ch = this.source.charAt(this.position);
      }
      else
         ch=startChar;
      StringBuffer value=new StringBuffer();
      while (ch!=terminator)
      {
         value.append(ch);
         //  An unquoted value may end at the end of the source string.
         if (terminator==SPACE && this.position==len-1)
            break;

         position++;
         if (position>=len)
            throw new HtmlParseException(INVALID_FORMAT_MESSAGE);
         ch = this.source.charAt(this.position);
      }

      // position now sits on the terminator. For a quoted value it moves past the closing quote,
      // so the constructor's increment lands on the next name.
      if (position<len-1)
      {
         if (terminator==SINGLE_QUOTE || terminator==DOUBLE_QUOTE)
         {
            this.position++;
            if (position>=len)
               throw new HtmlParseException(INVALID_FORMAT_MESSAGE);

            ch = this.source.charAt(this.position);
         }
      }
      else
         this.position=len;

      // The outer value is trimmed, but spaces inside a quoted value are kept.
      String valueStr=value.toString().trim();
      return valueStr;
   }

}
