package net.evsavo.document;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.env.DebugTrap;

/**
 * A field element.
 */
public abstract class ElementField extends Element implements ElementBodyHolder
{
    private static final long serialVersionUID = 2L;

    protected String cmd;

    protected LinkedList body;

    /**
     * @param cmd           the field command.
     * @param body          the body - the items between the field-separator and the end of the field.
     */
    protected ElementField(String cmd,  LinkedList body)
    {
        this.cmd = cmd;
        // A null body becomes an empty list, so every field holds a non-null body and equals,
        // hashCode, toString and setResultText never need to test for it.
        if (body == null)
            this.body = new LinkedList();
        else
            this.body = body;
    }


    /**
     * Factory the builds the correct field form the contents of the field. If this is a field we don't
     * understand, we return an ElementFieldUnknown element with default values. In any case, we return
     * the element(s) that should be inserted into the document model.
     *
     * @param body          the body - the items between the field-separator and the end of the field.
     */
   public static Element [] factory(DocumentSettings dm, ElementChar ec, String cmd,  Element body)
   {
       LinkedList   ll;
       ll = new LinkedList();
       // The single element is wrapped in a one-item list so both factories share one parser.
       ll.add(body);
       return factory(dm, ec, cmd, ll);
   }

   /**
    * Factory the builds the correct field form the contents of the field. If this is a field we don't
    * understand, we return an ElementFieldUnknown element with default values. In any case, we return
    * the element(s) that should be inserted into the document model.
    *
    * @param ec             The character properties in effect at the field.
    * @param body          the body - the items between the field-separator and the end of the field.
    */
   public static Element [] factory(DocumentSettings dm, ElementChar ec, String cmd,  LinkedList body)
    {
        String instr,  tmps;
        int     ix,  ix2;

        instr = cmd.trim();
        ix = instr.indexOf(' ');
        if (ix == -1)
        {
            ix = instr.length();
        }
        // The field name is the first word of the trimmed command, e.g. "PAGE \* Arabic" gives
        // "PAGE".
        tmps = instr.substring(0,  ix);
        // Leading backslashes stay in the name; only a later backslash ends it, so "PAGE\*Arabic"
        // gives "PAGE" while a name that starts with two backslashes keeps them.
        ix2 = 0;
        while (ix2 < tmps.length() && tmps.charAt(ix2) == '\\')
            ix2++;
        while (ix2 < tmps.length() && tmps.charAt(ix2) != '\\')
            ix2++;
        if (ix2 < tmps.length() && tmps.charAt(ix2) == '\\')
            tmps = tmps.substring(0,  ix2);
        // A name written as two backslashes then lower-case "page" is handled as PAGE.
        if (tmps.equals("\\\\page"))
        {
            DebugTrap.check();
            tmps = "PAGE";
        }

        // if the fields have no arguments, we need to insert some so they show up consistently!
        if (body != null && body.size() == 0)
        {
            // These fields get a "1" text when their body is empty, because setResultText only
            // rewrites ElementText items already in the body and would otherwise have nothing to
            // fill.
            if (tmps.equals("NUMPAGES") || tmps.equals("PAGE") || tmps.equals("PRINTDATE") ||
                tmps.equals("PAGEREF") || tmps.equals("SECTION") || tmps.equals("SECTIONPAGES"))
                body.add(new ElementText("1"));
        }

        if (tmps.equals("AUTOTEXTLIST"))
        {
        	// AUTOTEXTLIST becomes a tag field only when a tag was found; otherwise it is kept as
        	// an unknown field with the same command and body.
        	ElementFieldTag f = new ElementFieldTag(instr, body);
        	if (f.getTag() != null)
              return new Element[] {f};
        	return new Element[] {new ElementFieldUnknown(instr, body)};
        }
        else if (tmps.equals("INDEX"))
            return new Element[] { new ElementFieldIndex(instr, body) };
        else if (tmps.equals("NUMPAGES"))
            return new Element[] { new ElementFieldNumPages(instr, body) };
        else if (tmps.equals("PAGE"))
            return new Element[] { new ElementFieldPage(instr, body) };
        else if (tmps.equals("PAGEREF"))
            return new Element[] { new ElementFieldPageRef(instr, body) };
        else if (tmps.equals("PRINTDATE"))
            return new Element[] { new ElementFieldPrintDate(instr, body) };
        else if (tmps.equals("SECTION"))
            return new Element[] { new ElementFieldSectionNum(instr, body) };
        else if (tmps.equals("SECTIONPAGES"))
            return new Element[] { new ElementFieldSectionNumPages(instr, body) };
        else if (tmps.equals("TOC"))
            return new Element[] { new ElementFieldTOC(instr, body) };

        else if (tmps.equals("XE"))
        	return new Element[] {new ElementFieldIndexEntry(instr, body)};
        else if (tmps.equals("REF") || tmps.equals("HYPERLINK"))
        {
        	// Wrap the body between a link start and a link end.
        	Element el[] = new Element[body.size() + 2];
        	// REF and HYPERLINK return no field element: a link start, the body items in order,
        	// then a link end, so the array is body.size() + 2 long.
        	el[0] = ElementLink.factory(instr);
        	for (int ix3 = 0; ix3 < body.size(); ix3++)
        		el[ix3 + 1] = (Element)body.get(ix3);
        	el[el.length - 1] = new ElementLinkEnd();
        	// The link start is also registered with the document model.
        	dm.registerHyperlink((ElementLink)el[0]);
        	return el;
        }
      else if (tmps.equals("SYMBOL"))
      {
        ElementChar tmpel = null;
        // Option 0 is "SYMBOL" and option 1 the character code in decimal, e.g. "SYMBOL 183 \f
        // Symbol \s 10". A non-decimal code throws NumberFormatException, and the cast keeps only
        // the low 16 bits.
        String[] tmps2 = parseOptions(instr);
        char chtext = (char)Integer.parseInt(tmps2[1]);
        for( int i = 2; i < tmps2.length; i++ )
        {
          if( tmps2[ i ].equals( "\\f" ))
          {
            // The font switch takes the next option as a font name. It changes the character
            // properties only when the document knows that font, but the name is consumed either
            // way.
            FontInfo f = dm.findFontByName(tmps2[ i + 1 ]);
            if( f != null )
            {
              if( tmpel == null )
              {
                // The copy of ec is made only when a property actually changes, so a plain symbol
                // comes back as a single text element.
                tmpel = new ElementChar( ec );
              }
              tmpel.getFont(3).setValue( f.getDisplayName() );
            }
            i++;
          }
          else if( tmps2[ i ].equals( "\\s" ))
          {
            double pval = Float.parseFloat(tmps2[ i + 1 ]);
            // The size is stored doubled, in the same unit as ec's font size. 0.49 rounds up from
            // a .255 fraction of a point: 10.5 gives 21, 10.25 gives 20 and 10.3 gives 21.
            int val = (int)(pval * 2 + 0.49);
            if( val != ec.getFontSize( 0 ).getValue() )
            {
              if( tmpel == null )
              {
                tmpel = new ElementChar( ec );
              }
              tmpel.getFontSize( 0 ).setValue( val );
            }
            i++; 
          }
        }
        // The changed character properties come before the text so that they apply to the symbol.
        if (tmpel != null)
          return new Element [] { tmpel, new ElementText(new String(new char[] {chtext})) };
        return new Element [] { new ElementText(new String(new char[] {chtext})) };
      }

                // fields we don't understand
        return new Element [] { new ElementFieldUnknown(instr, body) };
    }


    /**
     * We test 3 fields. NOT a deep equal (we ignore the parameters!).
     */
  public boolean equals(Object rhs)
  {
    // Equality compares the command and the number of body items only, not the body contents.
    if (!(rhs instanceof ElementBodyHolder))
        return false;
     if (!super.equals(rhs))
       return false;
     if (!((ElementField)rhs).cmd.equals(this.cmd))
       return false;
     if (((ElementField)rhs).body.size() !=this.body.size())
       return false;

     return true;
  }


   /**
    * For correctness.
    */
 public int hashCode()
 {
      return super.hashCode() ^ this.cmd.hashCode() ^ this.body.hashCode();
 }


    /**
     * Return the command issued to get the field. The caller should call getElementBody and process that too.
     */
    public String getCommand()
    {
        return cmd;
    }


    /**
     * Return the collection of Elements that make up the body of the field. 
     */
    public LinkedList getElementBody()
    {
        // This is the field's own list, not a copy, so changes to it change the field.
        return body;
    }


    /**
     * Set the result field from the text. This should set the text element above so that it is filled in with the 
     * result or, again, this may be a complex field that changes what is displayed in the result element.
     * Default does nothing.
     *
     * @param rs            All the result fields.
     * @param ec            The character properties in effect at the field.
     */
    public void setResult(FieldData rs, ElementChar ec)
    {
         // Fields whose result is fixed keep their body as parsed.
         return;
    }


    /**
     * Returns true if the field may be update after the initial display and the result field may change, false if
     * this field is constant. Default is false.
     */
    public boolean isDynamic()
    {
        return false;
    }
    

    /**
     * A code that identifies the type of the Element.
     *
     * @return code used as the 'typeof'
     */
    public int getTypeCode()
    {
        return 5;
    }


    /**
     * Returns the a string representation of the object. In general, the <code>toString</code>
     * method returns a string that "textually represents" this object.
     * 
     * @return a string representation of the object.
     */
    public String toString()
    {
        // The output looks like "command:PAGE[a, b, ]"; every item, the last one too, is followed
        // by ", ".
        StringBuffer    s = new StringBuffer("command:"+ this.cmd +"[");
        ListIterator    li;
        Element         el;
        
        for (li = this.body.listIterator(); li.hasNext();)
        {
            el = (Element)li.next();
            s.append(el.toString()).append(", ");
        }
        
        return s.toString() +"]";
    }


    /**
     * A helper method to assign the result to the first ElementText in the body, keeping its
     * leading and trailing spaces; later ones are cleared.
     *
     * @param newtext           The new text.
     */
    protected void setResultText(String newtext)
    {
        StringBuffer    newtxt;
        String           txt;
        ElementText     el;
        int             ix;
        Iterator        iter;

        // The first ElementText gets the new text, keeping its own leading and trailing spaces. "
        // 1 " with "12" gives "  12 ", and an all-space text counts its spaces on both sides: "  "
        // gives "  12  ". Only ' ' counts, not tabs. Later ElementTexts are cleared.
        boolean written = false;
        for (iter = body.iterator(); iter.hasNext();)
        {
            Element item = (Element)iter.next();
            if (item instanceof ElementText)
            {
                el = (ElementText)item;
                if (written)
                {
                    el.setText("");
                    continue;
                }
                newtxt = new StringBuffer(newtext);
                txt = el.getText();
                for (ix = 0; ix < txt.length(); ix++)
                    if (txt.charAt(ix) == ' ')
                        newtxt.insert(0, ' ');
                    else
                        break;
                for (ix = txt.length() - 1; ix >= 0; ix--)
                    if (txt.charAt(ix) == ' ')
                        newtxt.append(' ');
                    else
                        break;
                el.setText(newtxt.toString());
                written = true;
            }
        }
    }
 

    /**
     * Parse the string into the individual options. We do not mung back slashes. We remove quotes and do NOT
     * add a space for values between quotes that contain spaces.
     */
    public static String [] parseOptions(String opt)
    {
        String[]  ret;
        int     ix;
        int     ix2;
        char    ch;
        boolean quoted;
        ArrayList    ull;
        StringBuffer    sb;

        // Options are split on runs of spaces, and double quotes group spaces into one option
        // without being kept. `XE "red: scarlet" \b` gives [XE, red: scarlet, \b], and a quote
        // inside a word also groups, so `a"b c"d` gives `ab cd`. An empty or all-space string
        // gives an empty array.
        opt = opt.trim();
        ull = new ArrayList();
        for (ix = 0; ix < opt.length();)
        {
            sb = new StringBuffer();
            // An opening quote is not copied into the option.
            quoted = opt.charAt(ix) == '"';
            if(!quoted)
              sb.append(opt.charAt(ix));
            ix++;
            while (ix < opt.length() && (quoted || opt.charAt(ix) != ' '))
            {
                ch = opt.charAt(ix++);
                if (ch != '"')
                    sb.append(ch);
                else
                    quoted = !quoted;
            }

            // pick up unmatch-ed quotes
            if (sb.length() == 0 && quoted)
                sb.append('"');

            ull.add(sb.toString());

            // remove extra spaces
            while(ix < opt.length() && opt.charAt(ix) == ' ')
                ix++;
        }
        
        ret = new String[ull.size()];
        for (ix2 = 0; ix2 < ret.length; ix2++)
            ret[ix2] = (String)ull.get(ix2);
        return ret;
    }


    /**
     * Info on current state.
     */
    public static class FieldData
    {
        /* The current instance of the field. 1 based (1 is the first, ...). */
        private int             instance;

        /* The current page number, counting from the section's starting page number. */
        private int             pageRestart;

        /* The starting page number for the current section. */
        private int             pageStartNum;

        /* True if we are on the first page of the section, false otherwise. */
        private boolean         firstPage;

        /* The complete document. */
        private DocumentSettings   document;

        /* The current section. */
        private ElementSection  section;

        /* How many sections we are into the document, starting with 1. */
        private int             sectionCount;

        /** When this state was created. */
        private Date timestamp = new Date();

        /**
         * Numbering starts from the start number of the section the document model returns, with
         * instance 1 and the first page flagged.
         */
        public FieldData(DocumentSettings doc)
        {
            instance = 1;
            pageStartNum = doc.getSection().getPageStartNum().getValue();
            pageRestart = pageStartNum;
            firstPage = true;
            document = doc;
            section = doc.getSection();
            sectionCount = 1;
            // This replaces the time taken by the field initializer.
            timestamp = GregorianCalendar.getInstance().getTime();
        }


        /**
         * Instance and page number move together. firstPage stays true only while the page number
         * has not passed the section's start number.
         */
        public void advance()
        {
            instance++;
            pageRestart++;
            firstPage = pageRestart <= pageStartNum;
        }

        public void enterSection(ElementSection s, int tm)
        {
            // Only a restarting section resets the numbering: start 1 with tm 0 gives page 1.
            // Otherwise numbering carries on from the previous section.
            if (s.getPageRestart().getValue())
            {
                pageStartNum = s.getPageStartNum().getValue();
                pageRestart = pageStartNum + tm;
            }
            section = s;
            sectionCount++;
            // The first-page flag is set on every section change, restart or not.
            firstPage = true;
        }

        public int getInstance()
        {
            return instance;
        }

        public int getPageRestart()
        {
            return pageRestart;
        }

        public boolean isFirstPage()
        {
            return firstPage;
        }

        public DocumentSettings getDocument()
        {
            return document;
        }

        public ElementSection getSection()
        {
            return section;
        }

        public int getSectionCount()
        {
            return sectionCount;
        }
        public Date getTimestamp()
        {
            return timestamp;
        }
    }
}
