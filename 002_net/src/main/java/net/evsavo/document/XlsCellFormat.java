package net.evsavo.document;

import java.io.Serializable;

public class XlsCellFormat implements Serializable
{

	/*
	The fill that is applied to the cell.  This is a whole
	object so we can use inheritance.
	*/
	private IntProperty fill;

	/*
	The font that is applied to the cell.
	*/
	private IntProperty font;

	/*
	The border that is applied to the cell.
	*/
	private IntProperty border;

	/*
	The index of the number format.
	*/
	private IntProperty numFormat;

	/*
	The style id that is applied to the cell.
	*/
	private IntProperty styleId;


	/*
		The horizontal alignment.  This is 'g' until they modify it -- then it'll be one of the set (gleft, center,
		right, justify, left, or right indent).
	*/
	private CharProperty horzAlign;


	/*
		The vertical alignment.  The value is 'b' unless they modify it then it'll be one of the set (howver, justify
		is not supported -- so if they elect justify then it's actually top) - top, center, or bottom or distributed.
	*/
	private CharProperty vertAlign;


	/*
	How the text is laid out in a cell.  Here we have a few types of rotations (0, 270,
	90, &vert), but in Excel we have a bunch.
	*/
	private TextDirection textDirection;


	/*
	If text should wrap in a cell.
	*/
	private BoolProperty wrapText;


	/*
	The number of spaces of indentation.
	*/
	private IntProperty indent;


	public XlsCellFormat()
	{
		fill = new IntProperty();
		font = new IntProperty();
		border = new IntProperty();
		numFormat = new IntProperty();
		styleId = new IntProperty();
		// With these defaults, formats whose alignment was never changed compare equal.
		horzAlign = new CharProperty('g');
		vertAlign = new CharProperty('b');
		textDirection = new TextDirection();
		wrapText = new net.evsavo.document.BoolProperty();
		indent = new IntProperty();
	}


	/**
	 * Getters return the live property objects; callers change the format by changing them.
	 */
	public IntProperty getFill()
	{
		return fill;
	}


	public IntProperty getFont()
	{
		return font;
	}


	public IntProperty getBorder()
	{
		return border;
	}


	public IntProperty getNumFormat()
	{
		return numFormat;
	}


	public IntProperty getStyleId()
	{
		return styleId;
	}


	public CharProperty getHorzAlign()
	{
		return horzAlign;
	}


	public CharProperty getVertAlign()
	{
		return vertAlign;
	}


	public TextDirection getTextDirection()
	{
		return textDirection;
	}


	public BoolProperty getWrapText()
	{
		return wrapText;
	}


	public IntProperty getIndent()
	{
		return indent;
	}


	/**
	 * Compares like equals, but ignores the styleId field.
	 *
	 * @param o The object to compare to
	 * @return true if o is the same except for the styleId field
	 */
	public boolean equalsIgnoreStyle(Object o)
	{
		// Must list every field equals compares except styleId; fields added later must be added
		// to both methods.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XlsCellFormat that = (XlsCellFormat) o;

		if (!border.equals(that.border)) return false;
		if (!fill.equals(that.fill)) return false;
		if (!font.equals(that.font)) return false;
		if (!numFormat.equals(that.numFormat)) return false;
		if (!horzAlign.equals(that.horzAlign)) return false;
		if (!vertAlign.equals(that.vertAlign)) return false;
		// TextDirection equality ignores its isSet flag.
		if (!textDirection.equals(that.textDirection))return false;
		if (!wrapText.equals(that.wrapText)) return false;
		if (!indent.equals(that.indent)) return false;

		return true;
	}


	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XlsCellFormat that = (XlsCellFormat) o;

		if (!border.equals(that.border)) return false;
		if (!fill.equals(that.fill)) return false;
		if (!font.equals(that.font)) return false;
		if (!numFormat.equals(that.numFormat)) return false;
		if (!styleId.equals(that.styleId)) return false;
		if (!horzAlign.equals(that.horzAlign)) return false;
		if (!vertAlign.equals(that.vertAlign)) return false;
		if (!textDirection.equals(that.textDirection))return false;
		if (!wrapText.equals(that.wrapText)) return false;
		if (!indent.equals(that.indent)) return false;

		return true;
	}

	/**
	 * wrapText and indent are left out, which still keeps equal objects hashing alike. styleId is
	 * included, so two formats that match under equalsIgnoreStyle can hash differently.
	 */
	public int hashCode()
	{
		int result;
		result = fill.hashCode();
		result = 7 * result + font.hashCode();
		result = 7 * result + border.hashCode();
		result = 7 * result + numFormat.hashCode();
		result = 7 * result + styleId.hashCode();
		result = 7 * result + horzAlign.hashCode();
		result = 7 * result + vertAlign.hashCode();
		result = 7 * result + textDirection.hashCode();
		return result;
	}
}
