package net.evsavo.document.element.field;

import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;

/**
 * Element for a document field whose result is text, formatted by the field's format switch.
 *
 *
 */
public class ElementFieldText extends ElementField
{
	/** The result text of the field. */
	protected String text;
	/** The format as a string (Upper, Lower, ...). or null if none */
	protected String format;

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
	protected ElementFieldText(boolean resultClean, ElementChar fieldChar, String instrText, ElementList structures, String text)
	throws TinyException, WordMLException
	{
		super(resultClean, fieldChar, instrText, structures);
		// Starts as "" so the format checks below never see null.
		format = "";
		String[] options = ElementField.parseOptions(instrText);
		// The first option other than "\*" and "MERGEFORMAT" is the format. E.g. "SUBJECT \* Upper
		// \* MERGEFORMAT" gives "Upper".
		for (int ndx = 1; ndx < options.length; ndx ++)
		{
			if (options[ndx].equals("\\*")  ||  options[ndx].equals("MERGEFORMAT"))
				continue;
			format = options[ndx];
			break;
		}

		// A null result is treated as empty text.
		if (text == null)
			text = "";
		if (format.equals("Upper"))
		{
			this.text = text.toUpperCase();
		}
		else if (format.equals("Lower"))
		{
			this.text = text.toLowerCase();
		}
		else if (format.equals("FirstCap"))
		{
			// E.g. "hELLO world" becomes "Hello world".
			this.text = text.toLowerCase();
			if (this.text.length() > 0)
				this.text = Character.toUpperCase(this.text.charAt(0)) + this.text.substring(1);
		}
		else if (format.equals("Caps"))
		{
			// E.g. "hELLO wORLD" becomes "Hello World". Only a space starts a new word.
			StringBuffer sb = new StringBuffer(text.toLowerCase());
			for (int ndx = 0; ndx < sb.length(); ndx ++)
			{
				if (ndx == 0  ||  sb.charAt(ndx - 1) == ' ')
					sb.setCharAt(ndx, Character.toUpperCase(sb.charAt(ndx)));
			}
			this.text = sb.toString();
		}
		else
			this.text = text;

		// Only the first ElementText in structures gets the formatted text. structures must not be
		// null here.
		for (Iterator iter = structures.iterator(); iter.hasNext(); )
		{
			Element element = (Element)iter.next();
			if (element instanceof ElementText)
			{
				((ElementText)element).setText(this.text);
				break;
			}
		}
	}

	/**
	 * Duplication constructor.
	 *
	 * @param resultClean true to skip parsing of the result, false to parse it.
	 * @param fieldChar	 character uses (from most contiguous previous unclosed open field)
	 * @param instrText   B.2.44.
	 * @param structures	List of complex field structures
	 * @param text     Result for return type 'M'.
	 * @param format   format of the result
	 */
	protected ElementFieldText(boolean resultClean, ElementChar fieldChar, String instrText, ElementList structures, String text, String format)
	{
		// No option parsing or case change: text and format are stored exactly as given.
		super(resultClean, fieldChar, instrText, structures);
		this.text = text;
		this.format = format;
	}

	/**
	 * Copy constructor.
	 *
	 * @param src source
	 */
	public ElementFieldText(ElementFieldText src, int sectionCount)
	{
		super (src, sectionCount);
		this.text = src.text;
		this.format = src.format;
	}

	@Override
	public ElementFieldText duplicate(int sectionCount, int sectionIndex)
	{
		// Text fields may only be duplicated for section index 0.
		AssertException._assert(sectionIndex == 0);
		return new ElementFieldText(this, sectionIndex);
	}

	/**
	 * The result text for the field.
	 *
	 * @return the result text for the field.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * The format for the output (eg: Upper, Lower).
	 *
	 * @return The format for the output (eg: Upper, Lower).
	 */
	public String getFormat()
	{
		return format;
	}
}
