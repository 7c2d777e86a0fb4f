package net.evsavo.document.element.drawing;

import net.evsavo.document.model.ByteBaseItem;
import net.evsavo.env.Diagnostics;

/**
 * What a position is relative to.
 *
 */
public final class RelativeTo extends ByteValueBase
{
	/** Relative to the column. **/
	public static final byte COLUMN = 10;

	/** Relative to the character. **/
	public static final byte CHARACTER = 11;

	/** Relative to the inside margin. **/
	public static final byte INSIDE_MARGIN = 12;

	/** Relative to the outside margin. **/
	public static final byte OUTSIDE_MARGIN = 13;

	/** Relative to the left margin. **/
	public static final byte LEFT_MARGIN = 14;

	/** Relative to the right margin. **/
	public static final byte RIGHT_MARGIN = 15;

	/**
	 * Defaults to COLUMN. MARGIN and PAGE come from ByteValueBase as 1 and 2, alongside the codes
	 * 10 to 15 declared here.
	 */
	public RelativeTo()
	{
		super(COLUMN);
	}

	public RelativeTo(byte byteValue)
	{
		super(byteValue);
	}
	/**
	 * Accepts any ByteValueBase and keeps its raw value, even one that has no name here.
	 */
	public RelativeTo(ByteValueBase source)
	{
		super(source);
	}

	/** Parse a short value
	 * @param stringValue one of: page, text, margin, char.
	 * @return the parsed value.
	 */
	public static RelativeTo parseShort(String stringValue)
	{
		// Among the short names, "text" stands for COLUMN and "char" for CHARACTER. An unknown
		// name traps and yields COLUMN, while parse yields PAGE.
		if (stringValue.equals("page"))
			return new RelativeTo(PAGE);
		else if (stringValue.equals("text"))
			return new RelativeTo(COLUMN);
		else if (stringValue.equals("margin"))
			return new RelativeTo(MARGIN);
		else if (stringValue.equals("char"))
			return new RelativeTo(CHARACTER);
		else
		{
			Diagnostics.throwIfDebug();
			return new RelativeTo();
		}
	}

	public boolean isPageOrMargin()
	{
		return getValue() == PAGE || getValue() == MARGIN;
	}

	public String getShortName()
	{
		// Only MARGIN, PAGE, COLUMN and CHARACTER have short names. Any other value, such as
		// LEFT_MARGIN, traps and reports "margin".
		switch (getValue())
		{
			case MARGIN:
				return "margin";
			case PAGE:
				return "page";
			case COLUMN:
				return "text";
			case CHARACTER:
				return "char";
		}
		Diagnostics.throwIfDebug();
		return "margin";
	}

	/** Parse a value
	 * @param stringValue one of: page, margin, column, character, insideMargin, leftMargin,
	 *                    outsideMargin, rightMargin.
	 * @return the parsed value.
	 */
	public static RelativeTo parse(String stringValue)
	{
		// Inverse of getName; stringValue must not be null.
		if (stringValue.equals("page"))
			return new RelativeTo(PAGE);
		else if (stringValue.equals("margin"))
			return new RelativeTo(MARGIN);
		else if (stringValue.equals("column"))
			return new RelativeTo(COLUMN);
		else if (stringValue.equals("character"))
			return new RelativeTo(CHARACTER);
		else if (stringValue.equals("insideMargin"))
			return new RelativeTo(INSIDE_MARGIN);
		else if (stringValue.equals("leftMargin"))
			return new RelativeTo(LEFT_MARGIN);
		else if (stringValue.equals("outsideMargin"))
			return new RelativeTo(OUTSIDE_MARGIN);
		else if (stringValue.equals("rightMargin"))
			return new RelativeTo(RIGHT_MARGIN);
		else
		{
			Diagnostics.throwIfDebug();
			return new RelativeTo(PAGE);
		}
	}

	public String getName()
	{
		switch (getValue())
		{
			case MARGIN:
				return "margin";
			case PAGE:
				return "page";
			case COLUMN:
				return "column";
			case CHARACTER:
				return "character";
			case INSIDE_MARGIN:
				return "insideMargin";
			case LEFT_MARGIN:
				return "leftMargin";
			case OUTSIDE_MARGIN:
				return "outsideMargin";
			case RIGHT_MARGIN:
				return "rightMargin";
		}
		Diagnostics.throwIfDebug();
		return "page";
	}

	public RelativeTo(ByteBaseItem s)
	{
		super(s);
	}
}
