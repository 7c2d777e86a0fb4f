package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * An XE (index entry) field.
 */
public class ElementFieldIndexEntry extends ElementField
{
  private static final long serialVersionUID = 1L;

  /**
   * @param cmd           the field command.
   * @param body          the body - the items between the field-separator and the end of the field.
   */
  public ElementFieldIndexEntry(String cmd, LinkedList body)
  {
    super(cmd, body);

    // Every entry draws a new id, copies too; copy restores the original id when asked.
    assignRefId(this);

    // The switches \f, \r and \y skip their value, \b and \i set flags, and \t takes the next
    // option as the reference text. Any other option is the entry text, which must appear exactly
    // once.
    String[] opts = parseOptions(cmd);
    for (int ix = 1; ix < opts.length; ix++)
    {
      if (opts[ix].equals("\\f") || opts[ix].equals("\\r") || opts[ix].equals("\\y"))
      {
        DebugTrap.checkIf(opts[ix].equals("\\f"));
        // ignored
        ix++;
      } else if (opts[ix].equals("\\b"))
        bold = true;
      else if (opts[ix].equals("\\i"))
        italic = true;
      else if (opts[ix].equals("\\t"))
      {
        ix++;
        refText = opts[ix];
      } else
      {
        AssertException._assert(text == null);
        text = opts[ix];
      }
    }
    AssertException._assert(text != null);
  }


  /**
   * Return a copy of the entry built from the same command, with the same page number.
   *
   * @param backlinks If true, the copy keeps this entry's id.
   */
  public Element copy(boolean backlinks)
  {
    ElementFieldIndexEntry ret;

    // The page number is always carried over; the id is carried over only with backlinks.
    ret = new ElementFieldIndexEntry(cmd, null);

    // need to put in the same id!
    if (backlinks)
      ret.refId = refId;
    ret.pageNum = pageNum;

    return ret;
  }

  private String text = null;

  private boolean bold = false;

  private boolean italic = false;

  /**
   * The reference text if this entry refers to another entry, null otherwise.
   */
  private String refText = null;

  /**
   * Our page number.
   */
  private int pageNum = 1;

  private int refId = 0;

  // holds the next unique id for document-wide
  private static int nextRefId = 1000;


  /**
   * Synchronized because the counter is shared by all instances and threads. Ids count up from
   * 1000.
   */
  private static synchronized void assignRefId(ElementFieldIndexEntry elf)
  {
    elf.refId = nextRefId++;
  }


  public int getRefId()
  {
    return refId;
  }


  /**
   * Index entries display no text, so this returns an empty string.
   */
  public String getText()
  {
    return "";
  }


  /**
   * Returns the primary word displayed - the text before any ':'. Ex. 'red' in 'red: scarlet'.
   */
  public String getWord()
  {
    // The word is not trimmed: "red: scarlet" gives "red".
    int ix = text.indexOf(':');
    if (ix == -1)
      return text;
    return text.substring(0, ix);
  }


  public String getFullWord()
  {
    return text;
  }

  public boolean isSubEntry()
  {
    return text.indexOf(':') != -1;
  }


  /**
   * Returns the trimmed text after the ':'. Ex. 'scarlet' in 'red: scarlet'.
   */
  public String getSubEntry()
  {
    // Only the first colon splits, so "a:b:c" gives "b:c".
    return text.substring(text.indexOf(':') + 1).trim();
  }


  /**
   * Returns true it the index entry is bold, false if it is not.
   */
  public boolean isBold()
  {
    return bold;
  }


  /**
   * Returns true it the index entry is italic, false if it is not.
   */
  public boolean isItalic()
  {
    return italic;
  }


  /**
   * Return the reference text - i.e. 'abc' for <b>quark (see abc)</b>.
   * If not a reference to another entry, return null.
   */
  public String getReferenceText()
  {
    return refText;
  }

  /**
   * Our page number. This is the 'restart' page number, not the absolute page number.
   */
  public int getPageNum()
  {
    return this.pageNum;
  }


  public boolean isDynamic()
  {
    return false;
  }


  /**
   * Store the current page number as this entry's page number.
   *
   * @param fd All the result fields.
   * @param ec The character properties in effect at the field.
   */
  public void setResult(FieldData fd, ElementChar ec)
  {
    // The page is taken in the current section's restart numbering.
    pageNum = fd.getPageRestart();
  }


  /**
   * Returns the a string representation of the object. In general, the <code>toString</code>
   * method returns a string that "textually represents" this object.
   *
   * @return a string representation of the object.
   */
  public String toString()
  {
    return "field-indexentry{" + super.toString() + ",name:" + this.text + "}";
  }


}
