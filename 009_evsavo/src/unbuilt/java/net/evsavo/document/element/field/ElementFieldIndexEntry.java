package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.TitledTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * This represents a field {XE}, ie one entry-field in an index.
 */
public class ElementFieldIndexEntry extends ElementField
	{
	/**
	 * The first colon splits the main entry from the sub-entry. For example, "Fruit:apple" has the
	 * key "Fruit" and the sub-entry "apple".
	 */
	private String text = null;
	/**
	 * the page numbers of this entry are shown bold in the index.
	 */
	private boolean bold = false;
	/**
	 * the page numbers of this entry are shown italic in the index.
	 */
	private boolean italic = false;
	/**
	 * replaces the page number in the generated index.
	 */
	private String textOverride = null;
	/**
	 * Stays 1 until update() sets it from the field data.
	 */
	private int pageNumber = 1;
	private int sequence = 0;
	/**
	 * Sequence numbers are issued process-wide, counting up from 1000.
	 */
	private static int nextSequence = 1000;

	public ElementFieldIndexEntry(boolean isToc, String instr, ListBody debug)
		{
		super(isToc, null, instr, debug);
		assignSequence(this);
		String[] parts = splitArguments(instr);
		for (int i = 1; i < parts.length; i++)
			{
			// these switches and their argument are ignored.
			if (parts[i].equals("\\f") || parts[i].equals("\\r") || parts[i].equals("\\y"))
				{
				Diagnostics.trapIf(parts[i].equals("\\f"));
				i++;
				}
			else if (parts[i].equals("\\b"))
				bold = true;
			else if (parts[i].equals("\\i"))
				italic = true;
			else if (parts[i].equals("\\t"))
				{
				textOverride = parts[++i];
				/*
				 * this text is shown in the index in place of the page number, and the entry is not
				 * counted as a page mention.
				 */
				}
			else
				{
				// Exactly one bare argument is allowed as the entry text; a second one trips this
				// assertion.
				AssertException._assert(text == null);
				text = parts[i];
				}
			}
		AssertException._assert(text != null);
		}

	/**
	 * Duplicate a field.
	 */
	public ElementFieldIndexEntry(ElementFieldIndexEntry other, int docOffset)
		{
		super(other, docOffset);
		text = other.text;
		bold = other.bold;
		italic = other.italic;
		textOverride = other.textOverride;
		pageNumber = other.pageNumber;
		}

	/**
	 * @inheritDoc
	 */
	@Override
	public Element duplicate(int docOffset, int elemOffset)
		{
		return new ElementFieldIndexEntry(this, elemOffset);
		}

	/**
	 * Synchronized so that entries constructed concurrently never receive the same sequence.
	 */
	private static synchronized void assignSequence(ElementFieldIndexEntry fie)
		{
		fie.sequence = nextSequence++;
		}

	public int getSequence()
		{
		return sequence;
		}

	public String getDisplayText()
		{
		return "";
		}

	public String getKey()
		{
		// Only the sub-entry name is trimmed. For example, "Fruit : apple" has the key "Fruit "
		// and the sub-entry "apple".
		int i = text.indexOf(':');
		if (i == -1)
			return text;
		return text.substring(0, i);
		}

	public String getEntryText()
		{
		return text;
		}

	public boolean hasSubEntry()
		{
		return text.indexOf(':') != -1;
		}

	public String getSubEntryName()
		{
		return text.substring(text.indexOf(':') + 1).trim();
		}

	public boolean isBold()
		{
		return bold;
		}

	public boolean isItalic()
		{
		return italic;
		}

	public String getTextOverride()
		{
		return textOverride;
		}

	public int getPageNumber()
		{
		return pageNumber;
		}

	@Override
	public boolean hasContent()
		{
		return false;
		}

	@Override
	public void update(FieldData data, ElementChar ec)
		{
		pageNumber = data.getCurrentValue();
		}
	
	@Override
	public String toString()
		{
		return "field-indexentry{" + super.toString() + ",name:" + text + "}";
		}

	public ElementFieldIndexEntry(TitledTextProps c)
		{
		super(c);
		if (c.heading != null)
		text = c.heading;
		if (c.underlined != null)
		bold = c.underlined;
		if (c.strikethrough != null)
		italic = c.strikethrough;
		if (c.caption != null)
		textOverride = c.caption;
		if (c.minWidth != null)
		pageNumber = c.minWidth;
		if (c.maxWidth != null)
		sequence = c.maxWidth;
		}
	}
