package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * Element for a document field
{ SUBJECT }.
 *
 *
 */
public class ElementFieldSubject extends ElementFieldText
{
	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param fieldChar	 character uses (from most contiguous previous unclosed open field)
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 * @param text     Result for return type 'M'.
	 * @throws TinyException
	 * @throws WordMLException
	 */
	public ElementFieldSubject(boolean resultClean, ElementChar fieldChar, String instrText, ElementList structures, String text)
	throws TinyException, WordMLException
	{
		// The ElementFieldText constructor applies the case switch, such as Upper, to the text. It
		// also writes the result into the first ElementText in structures.
		super(resultClean, fieldChar, instrText, structures, text);
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldSubject(ElementFieldSubject src, int sectionCount)
	{
		super (src, sectionCount);
	}

	@Override
	public ElementFieldSubject duplicate(int sectionCount, int sectionIndex)
	{
		// The sectionIndex argument is passed as the copy constructor's sectionCount.
		return new ElementFieldSubject(this, sectionIndex);
	}
}
