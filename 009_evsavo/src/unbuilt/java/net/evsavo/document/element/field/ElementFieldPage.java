/*
 * Shows a PAGE field: each update replaces its text with the current FieldData value, formatted by
 * ElementFieldNumber, for example with format 5 when the instruction held \* roman.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.KeyedTextPropsB;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

/**
 * A class to handle PAGE fields.
 */
public class ElementFieldPage extends ElementFieldNumber
	{
	public ElementFieldPage(boolean isToc, String instr, ListBody debug)
		{
		super(isToc, instr, debug);
		}

	/**
	 * Duplicate a field.
	 */
	public ElementFieldPage(ElementFieldNumber other, int docOffset)
		{
		super(other, docOffset);
		}

	public ElementFieldPage copy(int docOffset, int elemOffset)
		{
		return new ElementFieldPage(this, elemOffset);
		}

	/**
	 * Update the number of the page
	 */
	@Override
	public void update(FieldData data, ElementChar ec)
		{
		// Without a \* or \# switch, numberFormat stays 2, the same as \* arabic.
		setText(formatNumber(data.getCurrentValue()));
		}

	@Override
	public String toString()
		{
		return "field-page{" + super.toString() + "}";
		}

	public ElementFieldPage(KeyedTextPropsB c)
		{
		super(c);
		}

	/**
	 * @inheritDoc
	 */
	@Override
	public Element duplicate(int docOffset, int elemOffset)
		{
		// Going through copy lets a duplicate keep numberFormat and pattern.
		return copy(docOffset, elemOffset);
		}
	}
