package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;

/**
 * Element for a document field
{ SECTION }.
 *
 *
 */
public class ElementFieldSectionNum extends ElementFieldNumber
{
	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 */
	public ElementFieldSectionNum(boolean resultClean, String instrText, ElementList structures)
	{
		super(resultClean, instrText, structures);
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldSectionNum(ElementFieldSectionNum src, int sectionCount)
	{
		super (src, sectionCount);
	}

	@Override
	public ElementFieldSectionNum duplicate(int sectionCount, int sectionIndex)
	{
		// The sectionIndex argument is passed as the copy constructor's sectionCount.
		return new ElementFieldSectionNum(this, sectionIndex);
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
		// The value is FieldData's section count, shown through the field's number format switch.
		setResultText(formatNumber(fd.getSectionCount()));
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
