package net.evsavo.document;

/**
 * An element of a document that displays words.
 * 
 *
 */
public class ElementText extends ElementDisplay {
	private static final long serialVersionUID = 1L;
    
	private StringBuffer buf;

    /**
     * Creates a new ElementText with an empty text value.
     */
    public ElementText()
    	{ buf = new StringBuffer(); }

    /**
     * Creates a new ElementText with specified text.
     */
    public ElementText(String s)
    	{ buf = new StringBuffer(s); }
    
    /**
     * Copy constructor. Creates a new ElementText that is a duplicate of this ElementText.
     * @param other the ElementText that is to be copied.
     */
    public ElementText(ElementText other)
    {
    	super(other);
    	// The text goes into a new buffer, so edits to either element do not affect the other.
    	buf = new StringBuffer(other.buf.toString());
    }

    //------------------------------------------
    @Override
	public boolean equals(Object obj) {
    	if (!(obj instanceof ElementText))
    		return false;
    	if (!super.equals(obj))
			return false;
		// StringBuffer does not override equals, so the contents are compared as Strings.
		return ((ElementText) obj).buf.toString().equals(buf.toString());
	}

    @Override
	public int hashCode() {
		return super.hashCode() ^ buf.toString().hashCode();
	}

	//------------------------------------------
    public Element copy(boolean keepXmlObjs)
    	{ return new ElementText(this); }

    public int getTypeCode()
        {return 9;};
    
    /**
     * Adds the specified text to this ElementText.
     * @param text the text to add.
     */
    public void append(String text)
    	{ buf.append(text); }
    
    /**
     * Returns the text of this ElementText as a mutable character string.
     * @return the text of this element as a StringBuffer.
     */
    public StringBuffer getBuffer()
    	{ return buf; }

    /**
     * Returns the text of this ElementText.
     * @return the text of this element as a string.
     */
    public String getText()
    	{ return buf.toString(); }
    /**
     * Set the text of this ElementText.  The existing text (if any) is removed by this operation.
     * @param text the new text of this element.
     */
    public void setText(String text) {
    	// The existing buffer is cleared and reused rather than replaced. Anyone holding it from
    	// getBuffer sees the new text.
    	if (buf.length() > 0)
			 buf.delete(0, buf.length());
    	buf.append(text);
    }

    public String toString() {
    	StringBuffer ret = new StringBuffer("text{").append(super.toString()).append(":");
    	ret.append(showText(buf.toString()));
    	ret.append('}');
    	return ret.toString();
    }

    static public String showText(String data)
    {
    	StringBuffer str = new StringBuffer();
		// Text under 80 chars is shown whole. Longer text shows only its first and last 30 chars.
		// For example, 100 chars show indexes 0 to 29, " ... ", then 70 to 99. A null argument
		// throws.
		if (data.length() < 80)
    		str.append(append(data, 0, data.length()));
    	else 
    		str.append(append(data, 0, 30)).append(" ... ").append(append(data, data.length()-30, 30));
    	return str.toString();
    }
    
    private static String append(String str, int start, int len) {
    	// len is a count, so the end index is start + len.
    	return str.substring(start,start+len); 
    }
}
