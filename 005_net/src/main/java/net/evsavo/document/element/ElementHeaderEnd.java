/*
 * Marks the end of a header; it carries no data of its own, so any two instances compare equal.
 */
package net.evsavo.document.element;

/**
 * End of a header.
 */
public class ElementHeaderEnd extends Element
{

	public ElementHeaderEnd()
	{
	}


	public ElementHeaderEnd(ElementHeaderEnd e)
	{
		super(e);
	}

	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementHeaderEnd))
			return false;
		return true;
	}

	public ElementHeaderEnd duplicate(int start, int length)
	{
		return new ElementHeaderEnd(this);
	}

	public Element dup(boolean deep)
	{
		// Unlike duplicate, this builds a fresh marker without copying the base Element state.
		return new ElementHeaderEnd();
	}

	public int getType()
	{
		return Element.TYPE_HEADER_END;
	}

	public String toString()
	{
		return "ElementHeaderEnd";
	}
}
