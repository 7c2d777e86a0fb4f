package net.evsavo.format.excel;

import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

//**********************************************************************
/**
 *  A cell style in an Excel file.
 */
public class Style extends Font2
//**********************************************************************
{
	private String   styleName;
	/**
	 * -1 until setId is called. Cells refer to the style as "s" plus this id.
	 */
	private int      id;
	private int      horizontal;
	private int      vertical;
	private String   numberFormat;



	//------------------------------------------------------------------
	/**
	 * Creates an Excel style (with no parent).
	 * @param numberFormat number format for numbers. Leave null if no format needed. This is a standard Excel NumberFormat (i.e. - "#,##0.0[Red](#,##0.0)" is a comma localized positive result with one digit after the decimal (and color red if a negative number) and with the same format in parens if a negative number).
	 * @param horizontal horizontal justification (1 = left, 2 = right, 3 = justified, 4 = center).
	 * @param vertical vertical justification (4 = center, 5 = top, 6 = bottom).
	 * @param fontName  font name (i.e. Arial - what ever fonts are on your system).
	 * @param family the family of the font - i.e., Swiss.
	 * @param size  size of font in points.
	 * @param color  text color of font.
	 * @param background  color of backrgound.
	 * @param bold  whether the font is bold.
	 * @param italic  whether the font is italic.
	 * @param underline  the underline style (0 = none, 1 = single, 2 = double).
	 */
	public Style(String numberFormat, int horizontal, int vertical, String fontName, String family, int size, Color2 color, Color2 background, boolean bold, boolean italic, int underline)
	//------------------------------------------------------------------
	{
		// Superscript and subscript are always false for a style.
		super(fontName, family, size, color, background, bold, italic, underline, false, false);

		// null is stored as "", so equals and writeWithId need no null check.
		this.numberFormat = (numberFormat == null) ? "" : numberFormat;
		id = -1;
		styleName = null;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}


	//------------------------------------------------------------------
	/**
	 * Creates a blank Excel style (default font, left and bottom justification).
	 */
	public Style()
	//------------------------------------------------------------------
	{
		// The Font2 defaults apply: null name and family, size 10, no colors, no flags. 1 is left
		// and 6 is bottom.
		numberFormat = "";
		id = -1;
		styleName = null;
		this.horizontal = 1;
		this.vertical = 6;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns the id that this style is id'ed by.
	 * @param id the id that identifies this cell style.
	 */
	public void setId(int id)
	//------------------------------------------------------------------
	{
		this.id = id;
	}


	//------------------------------------------------------------------
	/**
	 * Gets the id assigned to this style.
	 * @return the id that identifies this cell style.
	 */
	public int getId()
	//------------------------------------------------------------------
	{
		return id;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns the name "ss:Name" that this style is (has) referenced by..
	 * @param name the name of the cell style.
	 */
	public void setName(String name)
	//------------------------------------------------------------------
	{
		this.styleName = name;
	}


	//------------------------------------------------------------------
	void writeTo(net.evsavo.util.xml.XmlElementWriter writer) throws TinyException
	//------------------------------------------------------------------
	{
		// Produces the same "s" + id form that Cell.writeTo writes into ss:StyleID.
		writeWithId("s" + id, writer);
	}


	//------------------------------------------------------------------
	void writeWithId(String id, net.evsavo.util.xml.XmlElementWriter writer) throws TinyException
	//------------------------------------------------------------------
	{
		XmlElementWriter style = writer.addChild("Style");
		style.setAttribute("ss:ID", id);
		if (styleName != null)
			style.setAttribute("ss:Name", styleName);
		XmlElementWriter al = style.addChild("Alignment");
		// Wrapping is always on for every style.
		al.setAttribute("ss:WrapText", "1");
		// Values outside 1-4 write no ss:Horizontal attribute.
		switch (horizontal)
		{
		case 1:
			al.setAttribute("ss:Horizontal", "Left");			
			break;

		case 2:
			al.setAttribute("ss:Horizontal", "Right");			
			break;

		case 3: 
			al.setAttribute("ss:Horizontal", "Justify");			
			break;

		case 4:
			al.setAttribute("ss:Horizontal", "Center");			
			break;
		}

		// Values other than 4, 5 or 6 write no ss:Vertical attribute.
		switch (vertical)
		{
		case 6: 
			al.setAttribute("ss:Vertical", "Bottom");			
			break;

		case 4: 
			al.setAttribute("ss:Vertical", "Center");			
			break;

		case 5: 
			al.setAttribute("ss:Vertical", "Top");			
			break;
		}

		// The Font element is written only when some attribute differs from the Font2 defaults.
		// Background is not part of this test because it goes into Interior below.
		if ((name != null) || (family != null) || (size != 10) || (color != null) || bold | italic | (underline != 0))
		{
			XmlElementWriter font = style.addChild("Font");
			if (name != null)
				font.setAttribute("ss:FontName", name);
			if (family != null)
				font.setAttribute("ss:Family", family);
			if (size != 10)
				font.setAttribute("ss:Size", Integer.toString(size));
			if (color != null)
				font.setAttribute("ss:Color", color.toString());
			if (bold)
				font.setAttribute("ss:Bold", "1");
			if (italic)
				font.setAttribute("ss:Italic", "1");
			// Underline values other than 1 or 2 write nothing.
			if (underline == 1)
				font.setAttribute("ss:Underline", "Single");
			else if (underline == 2)
				font.setAttribute("ss:Underline", "Double");
		}

		if (background != null)
		{
			XmlElementWriter interior = style.addChild("Interior");
			interior.setAttribute("ss:Color", background.toString());
			interior.setAttribute("ss:Pattern", "Solid");
		}

		// An empty format, including one built from null, writes no NumberFormat element.
		if (numberFormat.length() > 0)
		{
			XmlElementWriter numfmt = style.addChild("NumberFormat");
			numfmt.setAttribute("ss:Format", numberFormat);
		}
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the two styles are the same.
	 * @param obj the other style.
	 * @return whether the two styles are the same.
	 */
	public boolean equals(Object obj)
	//------------------------------------------------------------------
	{
		// Compares alignment, style name and number format, then every Font2 attribute.
		if (this == obj)
			return true;
		if (!(obj instanceof Style))
			return false;

		Style other = (Style) obj;
		if (horizontal != other.horizontal)
			return false;
		if (vertical != other.vertical)
			return false;

		if (styleName != null)
		{
			if (other.styleName == null)
				return false;
			if (!styleName.equals(other.styleName))
				return false;
		}
		else if (other.styleName != null)
			return false;

		if (!numberFormat.equals(other.numberFormat))
			return false;

		// Passing obj on is valid because a Style is a Font2, so Font2's instanceof check holds.
		return super.equals(obj);
	}


	//------------------------------------------------------------------
	/**
	 * Returns a hash code for the style.
	 * @return a hash code for the style.
	 */
	public int hashCode()
	//------------------------------------------------------------------
	{
		return horizontal ^ vertical ^ (name == null ? 0 : name.hashCode()) ^ (family == null ? 0 : family.hashCode()) ^ size ^ (bold ? 1 : 0) ^ (italic ? 1 : 0) ^ underline;
	}

}
