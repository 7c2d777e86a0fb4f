/*
 * Shows a NUMPAGES field whose text is a number from the document header, formatted by the \* or
 * \# rules parsed in ElementFieldNumber.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.KeyedTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

/**
 * A class to handle NUMPAGES fields.
 */
public class ElementFieldNumPages extends ElementFieldNumber
	{
	public ElementFieldNumPages(boolean isToc, String instr, ListBody debug)
		{
		super(isToc, instr, debug);
		}

	/**
	 * Duplicate a field.
	 */
	public ElementFieldNumPages(ElementFieldNumber other, int docOffset)
		{
		super(other, docOffset);
		}

	public ElementFieldNumPages copy(int docOffset, int elemOffset)
		{
		return new ElementFieldNumPages(this, elemOffset);
		}

	/**
	 * Update the text with the formatted number.
	 */
	@Override
	public void update(FieldData data, ElementChar ec)
		{
		// Unlike PAGE, the value is read from the header reached through FieldData rather than
		// from its current value; with a \# pattern it goes through the shared DecimalFormat.
		setText(formatNumber(data.getHeader().getFileRevision()));
		}

	@Override
	public String toString()
		{
		return "field-numpages{" + super.toString() + "}";
		}

	public ElementFieldNumPages(KeyedTextProps c)
		{
		super(c);
		}

	/**
	 * @inheritDoc
	 */
	@Override
	public Element duplicate(int docOffset, int elemOffset)
		{
		// Going through copy makes duplicate return the same subclass, carrying over the parsed
		// format and pattern.
		return copy(docOffset, elemOffset);
		}

	}
