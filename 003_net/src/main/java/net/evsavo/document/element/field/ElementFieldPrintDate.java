package net.evsavo.document.element.field;

import java.util.Date;

import net.evsavo.document.ElementList;

/**
 * Element for a document field  PRINTDATE
 * field.
 *
 *
 */
public class ElementFieldPrintDate extends ElementFieldDateBase
{
	/** The format as a string (eg: m/d/y). or null if none */
	private String format = null;

	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 */
	public ElementFieldPrintDate(boolean resultClean, String instrText, ElementList structures)
	{
		super(resultClean, instrText, structures);
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldPrintDate(ElementFieldPrintDate src, int sectionCount)
	{
		super (src, sectionCount);

		// Strings are immutable, so the copy can share the source's format reference.
		this.format = src.format;
	}

	@Override
	public ElementFieldPrintDate duplicate(int sectionCount, int sectionIndex)
	{
		// The sectionIndex argument is passed as the copy constructor's sectionCount, and the
		// sectionCount argument is not used.
		return new ElementFieldPrintDate(this, sectionIndex);
	}

	/**
	 * True if a dynamic element (one that might change each time the document is merged).
	 *
	 * @return true if a dynamic element, else false
	 */
	@Override
	public boolean isDynamic()
	{
		// Always dynamic: the print date is read again from FieldData on each merge, not taken
		// from the stored result.
		return true;
	}

	@Override
	protected Date getDate(FieldData fd)
	{
		// Supplies the print date to the date base class, which holds the logic shared by the date
		// fields.
		return fd.getPrintDate();
	}

	/**
		* Return a string representation of the class.
		*
		* @return string form of class.
		*/
	@Override
	public String toString()
	{
		return "field-printdate{" + super.toString() + "}";
	}
}
