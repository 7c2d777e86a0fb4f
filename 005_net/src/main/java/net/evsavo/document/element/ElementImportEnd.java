/*
 * Marks the end of an import with no fields of its own; equality depends only on the class, so
 * every instance matches every other.
 */
package net.evsavo.document.element;

/**
 * The end of an import.
 */
public class ElementImportEnd extends Element
{
	/**
	 * ElementImportEnd constructor.
	 */
	public ElementImportEnd()
	{
	}

	public ElementImportEnd(ElementImportEnd base)
	{
		super(base);
	}

	public Element dup(boolean deep)
	{
		return new ElementImportEnd();
	}

	public ElementImportEnd duplicate(int start, int length)
	{
		// The start and length arguments are ignored, and the copy constructor carries the base
		// Element state over.
		return new ElementImportEnd(this);
	}

	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementImportEnd))
			return false;
		return true;
	}

	public int getType()
	{
		return Element.TYPE_IMPORT_END;
	}

	public String toString()
	{
		return "{import-end}";
	}
}
