package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.util.TextUtil;

/**
 * Element for a document mail merge data field (S 2.16.5.23). After parsing the tag is constructed out of the
 * input string, such that unescapable escaped characters and quotes in the input string are taken care of and are not present
 * when the accessor is used to obtain the tag field.
 *
 *
 */
public class ElementFieldTag extends ElementField
{
	/** The tag for the field. */
	private StringBuffer tag;

	/**
	 * Create.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 */
	public ElementFieldTag(boolean resultClean, String instrText, ElementList structures)
	{
		super(resultClean, null, instrText, structures);

		// The tag runs from just after "\t" up to and including the last '>'. A closing quote
		// after the '>' is therefore left out.
		int pos = instrText.indexOf("\\t");
		int end = instrText.lastIndexOf('>');
		// Without a \t switch or a '>', tag is null and getTag() returns null.
		if (pos == -1  ||  end == -1)
			tag = null;
		else
		{
			tag = new StringBuffer(instrText.substring(pos + 2, end + 1).trim());
			// E.g. "\t \"<a b=\\\"c\\\">\"" gives <a b="c">. The opening quote is dropped and each
			// backslash before a quote is removed.
			if (tag.length() > 0  &&  tag.charAt(0) == '\"')
				tag.deleteCharAt(0);
			// delete all delimiters of a quote
			while ((pos = tag.toString().indexOf("\\\"")) >= 0)
				tag.deleteCharAt(pos);
			// delete any '_x005f_'?  So far only '\' deletions are required
			String str = TextUtil.replaceAllLiteral(tag.toString(), "\\\\", "\\");
			str = TextUtil.replaceAllLiteral(str, "\\\"", "\"");
			tag.delete(0, tag.length());
			tag.append(str);
		}
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldTag(ElementFieldTag src, int sectionCount)
	{
		super (src, sectionCount);
		// The StringBuffer is shared with the source, not copied.
		this.tag = src.tag;
	}

	@Override
	public ElementFieldTag duplicate(int sectionCount, int sectionIndex)
	{
		return new ElementFieldTag(this, sectionIndex);
	}

	public String getTag()
	{
		return tag == null ? null : tag.toString();
	}

	/**
	 * Tests equality between two ElementFieldTag objects. Simply tests that
	 * superclass equality is true as well sthat current tag comparison is true.
	 * @inherit
	 */
	@Override
	public boolean equals(Object o)
	{
		if (! (o instanceof ElementFieldTag))
			return false;
		if (!super.equals(o) )
			return false;
		// compare tags
		String tagThis = ((ElementFieldTag)o).getTag();
		return tagThis == null ? tag == null : tagThis.equals(getTag());
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Combines the super hash with the tag text, matching the fields that equals() compares.
		return result ^= tag == null ? 0 : tag.toString().hashCode();
	}

	/**
		* Return a string representation of the class.
		*
		* @return string form of class.
		*/
	@Override
	public String toString()
	{
		return "field-tag{{" + getTag() + "}" + super.toString() + "}";
	}
}
