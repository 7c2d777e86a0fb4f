package net.evsavo.document.element;

/**
 * The start of an import.
 */
public class ElementImportStart extends Element
{
	/**
	 * The filename provided in the import.
	 */
	private String filename;

	/**
	 * ElementImportStart constructor.
	 * @param filename The filename provided in the import.
	 */
	public ElementImportStart(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Copy Constructor. 
	 * @param base The ElementImportStart.
	 */
	public ElementImportStart(ElementImportStart base)
	{
		super(base);
		filename = base.filename;
	}

	public ElementImportStart duplicate(int start, int length)
	{
		// start and length are ignored; the filename is kept whole.
		return new ElementImportStart(this);
	}

	public Element dup(boolean deep)
	{
		return new ElementImportStart(filename);
	}

	public int getType()
	{
		return Element.TYPE_IMPORT_START;
	}

	/**
	 * The filename provided in the import.
	 * @return The filename provided in the import.
	 */
	public String getFilename()
	{
		return filename;
	}

	public String toString()
	{
		return "{import:" + filename + "}";
	}

	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementImportStart))
			return false;
		// Only filename is compared, and it must be non-null here. hashCode uses the same field,
		// so the two stay consistent.
		return filename.equals(((ElementImportStart)e).filename);
	}

	public int hashCode()
	{
		return filename.hashCode();
	}
}
