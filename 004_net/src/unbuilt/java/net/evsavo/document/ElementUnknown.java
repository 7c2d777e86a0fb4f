package net.evsavo.document;

/**
 * An unknown element of a document.
 * 
 *
 */
public class ElementUnknown extends Element {
	private static final long serialVersionUID = 1L;
    
	/**
	 * The buffer is created at the declaration, so both constructors start with one.
	 */
	private StringBuffer buf = new StringBuffer();
	

	public int getTypeCode()
		{return 10;};

    /**
     * Creates a new ElementUnknown with an empty text value.
     */
    public ElementUnknown()
    	{ }

    /**
     * Creates a new ElementUnknown with specified text.
     */
    public ElementUnknown(String s)
    	{ buf.append(s); }

    //------------------------------------------
    public Element copy(boolean keepXmlObjs) {
    	// The copy gets its own buffer holding the same text.
    	return new ElementUnknown(buf.toString());
    }
    
    /**
     * Add specified text to this ElementUnknown.
     * @param text the text to add.
     */
    public void append(String text)
    	{ buf.append(text); }
    
    /**
     * Add specified character to this ElementUnknown.
     * @param text the character to add.
     */
    public void append(char text)
    	{ buf.append(text); }
    
    /**
     * Return the text of this ElementUnknown as a mutable character string.
     * @return the text of this element as a StringBuffer.
     */
    public StringBuffer getBuffer()
    	{ return buf; }

    /**
     * Return the text of this ElementUnknown.
     * @return the text of this element as a string.
     */
    public String getText()
    	{ return buf.toString(); }
    
    public String toString() {
    	// Under 80 chars the text is shown whole. Otherwise only the first 30 and last 30 chars
    	// are shown around " ... ".
    	if (buf.length() < 80)
    		return "unknown{" + buf.toString() + '}';
    	else 
    		return "unknown{" + buf.substring(0,30) + " ... " + buf.substring(buf.length()-30, buf.length()) + '}';
    }
}
