package net.evsavo.document;

import java.util.LinkedList;

/**
 * A NUMPAGES field. Simple number substitution.
 */
public class ElementFieldNumPages extends ElementFieldNumber
{
  private static final long serialVersionUID = 1L;

  public ElementFieldNumPages(String cmd, LinkedList body)
    {
        // An empty body was given a "1" text by ElementField.factory, so setResult has a text
        // element to fill.
        super(cmd, body);
    }


    /**
     * Return a copy of the field built from the same command.
     */
    public Element copy( boolean backlinks)
    {
        // we don't copy any body element - we will recreate them:
        return new ElementFieldNumPages(cmd, null);
    }


  /**
   * Set the result text to the number of pages in the document.
   *
   * @param fd            All the result fields.
   * @param ec            The character properties in effect at the field.
   */
  public void setResult(FieldData fd, ElementChar ec)
  {
        // This is the page count of the whole document, not of the section, written into every
        // text of the body.
        setResultText(this.formatNumber(fd.getDocument().getNumPages()));
  }

    /**
     * Returns the a string representation of the object. In general, the <code>toString</code>
     * method returns a string that "textually represents" this object.
     * 
     * @return a string representation of the object.
     */
    public String toString()
    {
      return "field-numpages{"+ super.toString() +"}";
    }

}
