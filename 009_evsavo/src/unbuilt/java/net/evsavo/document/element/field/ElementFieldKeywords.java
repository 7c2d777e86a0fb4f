/*
 * Wraps a KEYWORDS field as a text field that keeps all the parsing and text handling of
 * ElementFieldText. The only change is copying: copy, duplicate and copyKeywords each return an
 * ElementFieldKeywords built through the duplicating constructor.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.EmptyTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;

/**
 * A class to handle KEYWORDS fields.
 */
public class ElementFieldKeywords extends ElementFieldText
	{
	public ElementFieldKeywords(boolean isToc, ElementChar ec, String instr, ListBody debug, String field)
		throws TinyException, WordMLException
		{
		super(isToc, ec, instr, debug, field);
		}

	private ElementFieldKeywords(boolean isToc, ElementChar ec, String instr, ListBody debug, String cellText, String cellName)
		{
		super(isToc, ec, instr, debug, cellText, cellName);
		}

	/**
	 * Duplicate a field.
	 */
	public ElementFieldKeywords(ElementFieldText other, int docOffset)
		{
		super(other, docOffset);
		}

	public ElementFieldKeywords copyKeywords(int docOffset, int elemOffset)
		{
		// Callers must pass zero here; copy and duplicate both route through this method, so the
		// check covers every way of copying.
		AssertException._assert(elemOffset == 0);
		return new ElementFieldKeywords(this, elemOffset);
		}

	@Override
	public ElementFieldText copy(int docOffset, int elemOffset)
		{
		return copyKeywords(docOffset,  elemOffset);
		}

	/**
	 * @inheritDoc
	 */
	@Override
	public Element duplicate(int docOffset, int elemOffset)
		{
		return  copyKeywords(docOffset,  elemOffset);
		}
	

	public ElementFieldKeywords(EmptyTextProps c)
		{
		super(c);
		}
	}
