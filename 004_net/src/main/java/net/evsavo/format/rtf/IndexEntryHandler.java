package net.evsavo.format.rtf;

import net.evsavo.document.Element;

/** 
 * For an index entry; adds it as an XE field.
 */
public class IndexEntryHandler extends RtfHandler
{ public IndexEntryHandler(RtfDocumentReader context)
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

  /**
   * Multiword entries are quoted. "a b" gives XE "a b", while "ab" gives XE ab unquoted.
   */
  public void finish() throws RtfException
  { String str = entry.toString().trim();
    if (str.indexOf(' ') == -1)
      entry = new StringBuffer("XE " + str +" ");
    else
      entry = new StringBuffer("XE \"" + str +"\" ");
    // Switches are written in order: bold, italic, then page text.
    if (bold)
      entry.append("\\b ");
    if (italic)
      entry.append("\\i ");
    if (pageText != null)
      entry.append("\\t \"" + pageText.toString().trim() + "\"");
    net.evsavo.document.Element els[] = net.evsavo.document.ElementField.factory(context.getDocumentContext(), null, entry.toString(), (java.util.LinkedList) null);
    for (int i = 0; i < els.length; i++)
      context.addElement(els[i]);
  }

  public boolean collectsText()
  { return true;
  }

  /**
   * Pieces are joined with one space unless a piece starts with a space (page text) or ':'
   * (entry). For example, "a" then ":b" gives "a:b".
   */
  public void onValue(RtfToken tk) throws RtfException
  { if (tk.text.length() == 0)
      return;
    // Once page text starts, all further text goes to it instead of the entry.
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

  public boolean isFieldCollector()
  { return true;
  }
  
  private java.util.LinkedList elementList = new java.util.LinkedList();
  
  public java.util.LinkedList getElements()
  { return elementList;
  }

  public void addElement(Element el)
  { elementList.add(el);
  }

  private static Element defaultElement = new net.evsavo.document.ElementUnknown();
  /**
   * Never returns null; an unknown element comes back when the list is empty.
   */
  public net.evsavo.document.Element getLastElement()
  { if (elementList.size() == 0)
      return defaultElement;
    return (Element) elementList.getLast();
  }

  public void setBold(boolean on)
  { bold = on;
  }
  public void setItalic(boolean on)
  { italic = on;
  }
  /**
   * The argument is ignored, and each call restarts the page text empty.
   */
  public void startPageText(boolean on)
  { pageText = new StringBuffer();
  }
}
