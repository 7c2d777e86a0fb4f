package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;

/**
 * Element for a document field
{ SECTIONPAGES }.
 *
 *
 */
public class ElementFieldSectionNumPages extends ElementFieldNumber
{
	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 */
	public ElementFieldSectionNumPages(boolean resultClean, String instrText, ElementList structures)
	{
		super(resultClean, instrText, structures);
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldSectionNumPages(ElementFieldSectionNumPages src, int sectionCount)
	{
		super (src, sectionCount);
	}

	@Override
	public ElementFieldSectionNumPages duplicate(int sectionCount, int sectionIndex)
	{
		// The sectionIndex argument is passed as the copy constructor's sectionCount.
		return new ElementFieldSectionNumPages(this, sectionIndex);
	}

	/**
	 * Compute the value for the field and set it to the result of the field.
	 *
	 * @param fd        field data to compute result from. Must not be null.
	 * @param fieldChar Element to use to source field character from. May be null to use
	 *                  default field character.
	 */
	@Override
	public void setResult(FieldData fd, ElementChar fieldChar)
	{
		// Uses the page count of the section held in FieldData, not of the whole document.
		// fd.getSection() must return a section here.
		setResultText(formatNumber(fd.getSection().getNumPages()));
	}

	/**
		* Return a string representation of the class.
		*
		* @return string form of class.
		*/
	@Override
	public String toString()
	{
		return "field-numpages{" + super.toString() + "}";
	}
}
