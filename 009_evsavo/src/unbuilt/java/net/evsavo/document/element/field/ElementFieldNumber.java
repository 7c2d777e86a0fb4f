package net.evsavo.document.element.field;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.KeyedBaseProps;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Diagnostics;

public abstract class ElementFieldNumber extends ElementField
	{
	/**
	 * the format for the page number (uses the word format options).
	 */
	protected int numberFormat = 2;

	/**
	 * this is stored in numberFormat instead of the standard numbering formats for the format.
	 */
	public static final int CUSTOM_FORMAT = -1;
	/**
	 * Used only while numberFormat is CUSTOM_FORMAT.
	 */
	private String pattern;
	// shared formatter; the pattern is applied before each use
	private static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();

	protected ElementFieldNumber(boolean isToc, String instr, ListBody debug)
		{
		super(isToc, null, instr, debug);
		// Unknown switches are ignored. An unlisted \* name, or MERGEFORMAT, leaves numberFormat
		// unchanged.
		String[] parts = ElementField.splitArguments(instruction);
		for (int i = 1; i < parts.length; i++)
			if (parts[i].equals("\\*"))//This specifies format (uses word values)
				{
				if (i == parts.length - 1)
					{
					Diagnostics.trap();
					// a switch without its argument ends the parsing
					return;
					}
				i++;
				if (parts[i].equals("MERGEFORMAT"))
					// ignore this
					continue;

				// Matching is case-sensitive. "arabic" and "Arabic" share a code, but "roman"
				// differs from "Roman"/"ROMAN", and "alphabetic" differs from "ALPHABETIC".
				if (parts[i].equals("arabic") || parts[i].equals("Arabic"))
					numberFormat = 2;
				else if (parts[i].equals("roman"))
					numberFormat = 5;
				else if (parts[i].equals("ROMAN") || parts[i].equals("Roman"))
					numberFormat = 8;
				else if (parts[i].equals("alphabetic"))
					numberFormat = 4;
				else if (parts[i].equals("ALPHABETIC"))
					numberFormat = 7;
				}
			else if (parts[i].equals("\\#"))//Display number with pattern
				{
				if (i == parts.length - 1)
					{
					Diagnostics.trap();
					// a switch without its argument ends the parsing
					return;
					}
				pattern = parts[++i];
				// Both \* and \# set numberFormat, so the last one in the instruction wins.
				numberFormat = CUSTOM_FORMAT;
				}
		}

	protected ElementFieldNumber(ElementFieldNumber other, int docOffset)
		{
		super(other, docOffset);
		numberFormat = other.numberFormat;
		pattern = other.pattern;
		}

	public String getPattern()
		{
		return pattern;
		}

	public int getNumberFormat()
		{
		return numberFormat;
		}

	protected String formatNumber(int page)
		{
		if (numberFormat != CUSTOM_FORMAT)
			return NumberingFormat.formatNumber(numberFormat, page);

		// The pattern is applied on every call because the formatter is shared between instances.
		// A malformed pattern makes applyPattern throw IllegalArgumentException.
		synchronized (decimalFormat)
			{
			decimalFormat.applyPattern(pattern);
			return decimalFormat.format(page);
			}
		}

	@Override
	public boolean hasContent()
		{
		return true;
		}

	@Override
	public boolean equals(Object o)
		{
		if (!(o instanceof ElementFieldNumber))
			return false;

		if (!super.equals(o))
			return false;

		return (((ElementFieldNumber) o).numberFormat == numberFormat);
		}

	@Override
	public int hashCode()
		{
		// Mixes in the same numberFormat that equals compares, so equal objects hash equally.
		return super.hashCode() ^ numberFormat;
		}

	@Override
	public String toString()
		{
		return super.toString() + ", numFmt:" + numberFormat;
		}

	public ElementFieldNumber(KeyedBaseProps c)
		{
		super(c);
		if (c.keyIndex != null)
		numberFormat = c.keyIndex;
		if (c.keyName != null)
		pattern = c.keyName;
		}
	}
