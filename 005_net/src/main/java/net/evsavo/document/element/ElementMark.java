package net.evsavo.document.element;

/**
 * ElementMark class. A named mark in the document.
 */
public class ElementMark extends Element
{
	/**
	 * This is the "name" or id of the mark.
	 */
	private String name;
	/**
	 * The text of the mark.
	 */
	private String text;

	/**
	 * ElementMark constructor.
	 * @param name The name of the mark.
	 */
	public ElementMark(String name)
	{
		this.name = name;
		// text starts as "" so equals, hashCode and toString can use it before setText is called.
		// name must be non-null.
		text = "";
	}

	/**
	 * Copy Constructor. 
	 * @param e The ElementMark.
	 */
	public ElementMark(ElementMark e)
	{
		super(e);
		name = e.name;
		text = e.text;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementMark))
			return false;
		ElementMark eb = (ElementMark)e;

		// Both name and text must match. isMatch in ElementMarkEnd compares only the name.
		return (eb.name.equals(name) && eb.text.equals(text));
	}

	public int hashCode()
	{
		return name.hashCode() ^ text.hashCode();
	}

	public ElementMark duplicate(int start, int length)
	{
		return new ElementMark(this);
	}

	public Element dup(boolean deep)
	{
		// Keeps the name but resets text to "", unlike duplicate, which keeps the text.
		return new ElementMark(name);
	}

	public int getType()
	{
		return Element.TYPE_MARK;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String toString()
	{
		return "{mark:" + name + "; " + text + "}";
	}


}
