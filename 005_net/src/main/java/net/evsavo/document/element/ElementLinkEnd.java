package net.evsavo.document.element;

/**
 * Link end. Must be the final element in the link.
 */
public class ElementLinkEnd extends Element
{
	/**
	 * ElementLinkEnd constructor. 
	 */
	public ElementLinkEnd()
	{
	}

	/**
	 * ElementLinkEnd copy constructor. 
	 * @param e The Element.
	 */
	public ElementLinkEnd(Element e)
	{
		// Any Element is accepted, not only an ElementLinkEnd.
		super(e);
	}

	public ElementLinkEnd duplicate(int start, int length)
	{
		return new ElementLinkEnd(this);
	}

	public Element dup(boolean deep)
	{
		return new ElementLinkEnd();
	}


	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementLinkEnd))
			return false;
		// Holds no state, so all instances are equal.
		return true;
	}

	public int hashCode()
	{
		// A constant hash, consistent with every instance being equal.
		return 101; // a prime number
	}

	public int getType()
	{
		return Element.TYPE_LINK_END;
	}

	public String toString()
	{
		return "{link-end}";
	}
}
