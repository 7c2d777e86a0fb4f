package net.evsavo.format.excel;

import java.util.ArrayList;

//**********************************************************************
/**
 *  Rich text for a cell (from HTML tags).
 */
public class RichText
//**********************************************************************
{
	// either Font or String.
	private ArrayList parts = new ArrayList();


	//------------------------------------------------------------------
	/**
	 * Creates a set of rich text, using the base Font as the default font.
	 * @param baseFont the base font.
	 */
	public RichText(Font2 baseFont)
	//------------------------------------------------------------------
	{
		// The first part is always a Font2, so parts is never empty after construction. A copy is
		// stored so the list holds its own instance.
		parts.add(new Font2(baseFont));
	}


	//------------------------------------------------------------------
	/**
	 * Appends some text onto the rich text.
	 * @param text the text to append to the RichText.
	 */
	public void appendText(String text)
	//------------------------------------------------------------------
	{
		parts.add(text);
	}


	//------------------------------------------------------------------
	/**
	 * Appends a font change onto the rich text.
	 * @param font the new font to use for text.
	 */
	public void appendFont(Font2 font)
	//------------------------------------------------------------------
	{
		// The font is copied first. A font change directly after another font with no text between
		// replaces it, so only the last one counts. This can replace the base font if no text has
		// been appended yet.
		font = new Font2(font);
		if ((parts.size() > 0) && (parts.get(parts.size() - 1) instanceof Font2))
			parts.set(parts.size() - 1, font);
		else
			parts.add(font);
	}


	//------------------------------------------------------------------
	/**
	 * Removes any trailing newlines from the end of the text. Only the last part is trimmed.
	 * @param chars not used, only newlines are removed.
	 */
	public void trim(char chars)
	//------------------------------------------------------------------
	{
		if (parts.size() == 0)
			return;

		Object o = parts.get(parts.size() - 1);
		// Only a trailing String is trimmed. If the last part is a font, nothing changes.
		if (!(o instanceof String))
			return;

		StringBuffer s = new StringBuffer((String) o);
		// Only '\n' is removed, e.g. "a\n\n" becomes "a" and "a\r\n" becomes "a\r".
		while ((s.length() > 0) && (s.charAt(s.length() - 1) == '\n'))
			s.deleteCharAt(s.length() - 1);

		parts.set(parts.size() - 1, s.toString());
	}


	//------------------------------------------------------------------
	/**
	 * Returns whether the text is just a string - no formatting (this only works before appending).
	 * @return whether the text is just a string - no formatting. 
	 */
	public boolean isSimpleText()
	//------------------------------------------------------------------
	{
		// True only for the base font followed by exactly one string. Any later append makes it
		// false.
		if (parts.size() != 2)
			return false;

		return (parts.get(1) instanceof String);
	}


	//------------------------------------------------------------------
	/**
	 * Returns all the text in the rich text, without any formatting.
	 * @return the text.
	 */
	public String getText()
	//------------------------------------------------------------------
	{
		StringBuffer text = new StringBuffer();
		for (int ii = 0; ii < parts.size(); ii++)
		{
			Object o = parts.get(ii);
			if (o instanceof String)
				text.append((String) o);
		}
		return text.toString();
	}


	//------------------------------------------------------------------
	/**
	 * Writes the document as XML, with the fonts represented by HTML tags.
	 * @return the XML corrisponding to all the text in the RichText, with fonts expressed as HTML.
	 */
	public String toString()
	//------------------------------------------------------------------
	{
		// nfont is the font whose tags are currently open.
		StringBuffer str = new StringBuffer();
		Font2 nfont = null;
		for (int ii = 0; ii < parts.size(); ii++)
		{
			Object o = parts.get(ii);
			if (o instanceof String)
				str.append(escapeXml((String) o));
			else if (o instanceof Font2)
 			{
				Font2 xfont = (Font2) o;
				if (nfont != null)
				{
					// An identical font leaves the open tags in place and adds nothing.
					if (nfont.equals(xfont))
						continue;
					// The flag tags are always closed. The Font element is closed only if name,
					// family, size, color or background differ; otherwise it stays open and only
					// the flag tags are reopened.
					closeFont(nfont, str);
					if (!nfont.sameFormatting(xfont))
						str.append("</Font>");
				}

				if ((nfont == null) || !nfont.sameFormatting(xfont))
				{
					str.append("<Font");
					if (xfont.getName() != null)
						str.append(" html:Face=\"").append(xfont.getName()).append("\"");
					if (xfont.getFamily() != null)
						str.append(" x:Family=\"").append(xfont.getFamily()).append("\"");
					if (xfont.getSize() != 10)
						str.append(" html:Size=\"").append(Integer.toString(xfont.getSize())).append("\"");
					// Background is not written here, and size 10 is left out as the default.
					if (xfont.getColor() != null)
						str.append(" html:Color=\"").append(xfont.getColor()).append("\"");
					str.append(">");
				}

				if (xfont.isBold())
					str.append("<B>");
				if (xfont.isItalic())
					str.append("<I>");
				// Any nonzero underline style, single or double, gives the same <U> tag.
				if (xfont.getUnderline() != 0)
					str.append("<U>");
				if (xfont.isSuperscript())
					str.append("<Sup>");
				if (xfont.isSubscript())
					str.append("<Sub>");

				nfont = xfont;
			}
		}

		// Always true, because the constructor adds a font, so the output always ends with a
		// closing </Font>.
		if (nfont != null)
		{
			closeFont(nfont, str);
			str.append("</Font>");
		}

		return str.toString();
	}


	//------------------------------------------------------------------
	/**
	 * Closes a font tag by outputting all the closing font tags (</B></I>...).
	 * @param fnt the font to close.
	 * @param str the buffer to add the closing tags to.
	 */
	private void closeFont(Font2 fnt, StringBuffer str)
	//------------------------------------------------------------------
	{
		// Tags are closed in the reverse order toString opens them, so they nest, e.g. bold+italic
		// opens <B><I> and closes </I></B>.
		if (fnt.isSubscript())
			str.append("</Sub>");
		if (fnt.isSuperscript())
			str.append("</Sup>");
		if (fnt.getUnderline() != 0)
			str.append("</U>");
		if (fnt.isItalic())
			str.append("</I>");
		if (fnt.isBold())
			str.append("</B>");
	}


	//------------------------------------------------------------------
	/**
	 * Return a string with all the characters escaped so they can be output in XML.
	 * @param t the string to convert to XML (on a single line).
	 * @return the escaped string.
	 */
	static String escapeXml(String t)
 	//------------------------------------------------------------------
	{
		// t must not be null. Quotes pass through unchanged.
		StringBuffer str = new StringBuffer();
		for (int ii = 0; ii < t.length(); ii++)
		{
			char ch = t.charAt(ii);
			switch (ch)
			{
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			// A newline becomes "&#10;" so it survives in the text.
			case '\n':
				str.append("&#10;");
				break;
			default:
				// Other characters below 32 become decimal references, e.g. tab (9) becomes
				// "&#9;".
				if (ch < 32)
					str.append("&#").append((int) ch).append(";");
				else
					str.append(ch);
			}
		}
		return str.toString();
	}

}
