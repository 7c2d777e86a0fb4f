/*
 * Turns a captured index-entry group into an XE field. handleText gathers words into the entry, or
 * into page text once setXref has run, and setBold and setItalic set flags. finish then builds the
 * field instruction and adds every element the field factory returns to the reader.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/** 
 * For an index entry; adds it as an XE field.
 */
public class IndexEntryHandler extends DocumentBuilder
{ public IndexEntryHandler(RtfReader context)
  { super(context);
      entry = new StringBuffer();
      pageText = null;
      italic = false;
      bold = false;
  }
  
  private StringBuffer entry;
  private StringBuffer pageText; // text for the \t switch
  private boolean italic;
  private boolean bold;

  public void finish() throws RtfException
  { String str = entry.toString().trim();
    // Quotes only entries that contain a space: "apple" gives XE apple, while "red apple" gives XE
    // "red apple".
    if (str.indexOf(' ') == -1)
      entry = new StringBuffer("XE " + str +" ");
    else
      entry = new StringBuffer("XE \"" + str +"\" ");
    if (bold)
      entry.append("\\b ");
    if (italic)
      entry.append("\\i ");
    if (pageText != null)
      entry.append("\\t \"" + pageText.toString().trim() + "\"");
    Element els[];
    try
    { els = ElementField.factory(reader.getDocument().getHeader(), null, null, false, null, entry.toString(), null);
    }
    catch (WordMLException | TinyException ex)
    { RtfException rex = new RtfException(0, 0, 0);
      rex.initCause(ex);
      throw rex;
    }
    for (int i = 0; i < els.length; i++)
      reader.addElement(els[i]);
  }

  public boolean isCapturing()
  { return true;
  }

  public void handleText(RtfToken tk) throws RtfException
  { if (tk.text.length() == 0)
      return;
    // After setXref, all text goes to the page text. Pieces are joined with a space unless the
    // buffer is empty or the piece starts with a space (page text) or a colon (entry), so "main"
    // then ":sub" gives "main:sub".
    if(pageText != null)
    { if(pageText.length() == 0 || tk.text.charAt(0) == ' ')
        pageText.append(tk.text);
      else
        pageText.append(" " + tk.text);
    }
    else if(entry.length() == 0 || tk.text.charAt(0) == ':')
        entry.append(tk.text);      
    else
        entry.append(" " + tk.text);      
  }

  public boolean acceptsElements()
  { return true;
  }
  
  private ElementList elementList = new ElementList();
  
  public ElementList getElementList()
  { return elementList;
  }

  public void addElement(Element el)
  { elementList.add(el);
  }

  private static Element defaultElement = new ElementUnknown(1);
  public Element getLastElement()
  { if (elementList.size() == 0)
      return defaultElement;
    return elementList.getLastElement();
  }

  public void setBold(boolean on)
  { bold = on;
  }
  public void setItalic(boolean on)
  { italic = on;
  }
  /**
   * Whatever the argument, starts a fresh empty page-text buffer.
   */
  public void setXref(boolean on)
  { pageText = new StringBuffer();
  }
}
