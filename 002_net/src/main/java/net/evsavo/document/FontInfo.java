package net.evsavo.document;

import java.io.Serializable;

/**
 * Holds the information on a single font used in a document. Note: for comparision that just includes the fields for
 * rendering; merge handles the font usage fields..
 */
public class FontInfo implements Serializable, java.lang.Comparable
{
	/**
	 * java serialization version.
	 */
	private static final long	serialVersionUID	= 1;
	/// the number used for this font in the table.
	private int				num;
	/// The character set defined for this font (see Microsoft TEXTMETRIC structure).
	private int				charset;
	/// The codepage for this font (see above charset field).
	private int				codepage;
	/// The pitch of the font.
	private int				pitch;
	/// The font family.
	private int				family;
	/// The panose value for the font.
	private String		panose;
	/// The font name (used).
	private String		name;
	/// The alternate font name (if any).
	private String		altName;
	/// True if the font is actually used in the document
	private boolean		used;
	/// True if the font is used with bold
	private boolean		boldUsed;
	/// True if the font is used with italic (not oblique)
	private boolean		italicUsed;
	/// True if the font is used with both bold and italic (if this.bothUsed is set then so are boldUsed and italicUsed)
	private boolean		bothUsed;


	/**
	 * A new font is created with a value of 0.
	 * 
	 */
	public FontInfo()
	{
		// Charset 1 is the case setCharset leaves alone, so these defaults keep codepage 1252
		// until a charset with its own mapping is set.
		num = 0;
		charset = 1;
		codepage = 1252; // default to US
		pitch = 0;
		// Family 8 falls to the default branches: getFamilyName gives "nil" and getDisplayName
		// gives "Arial".
		family = 8; // this value is invalid
		altName = name = panose = "";
		bothUsed = italicUsed = boldUsed = used = false;
	}


	/**
	 * Copy constructor.
	 * 
	 * @param font
	 *            The font we are copying into
	 * 
	 */
	public FontInfo(FontInfo font)
	{
		/// the number used for this font in the table.
		num = font.num;
		/// The character set defined for this font (see Microsoft TEXTMETRIC structure).
		charset = font.charset;
		/// The codepage for this font (see above charset field).
		codepage = font.codepage;
		/// The pitch of the font.
		pitch = font.pitch;
		/// The font family.
		family = font.family;
		/// Panose font family.
		panose = font.panose;
		/// The font name (used).
		name = font.name;
		/// The alternate font name (if any).
		altName = font.altName;
		/// TRUE if the font is actually used in the document
		this.used = font.used;
		// Usage flags are copied even though equals and hashCode ignore them.
		this.boldUsed = font.boldUsed;
		this.italicUsed = font.italicUsed;
		this.bothUsed = font.bothUsed;
	}


	/**
	 * Return true if the values are the same (except for usage flags).
	 * 
	 * @param xx
	 *            The font we are comparing to
	 * @return True if the fonts have the same fiels (ignoring usage.)
	 */
	public boolean equals(Object xx)
	{
		// This test also returns false for null.
		if (!(xx instanceof FontInfo))
			return false;
		FontInfo font = (FontInfo) xx;

		//note: do not compare num - we are using this comparision to see if two are the same, not identical with same num

		if (charset != font.charset)
			return false;

		if (codepage != font.codepage)
			return false;

		if (pitch != font.pitch)
			return false;

		if (family != font.family)
			return false;

		// name must not be null; the ctor sets "" and setName cannot store null. panose, num and
		// the usage flags are not compared.
		if (!name.equals(font.name))
			return false;

		// Two null altNames count as equal; a null never equals a non-null.
		if (altName == null && font.altName != null)
			return false;
		if (altName != null && font.altName == null)
			return false;
		if (altName != null && !altName.equals(font.altName))
			return false;

		return true;
	}


	/**
	 * Returns an integer hash code.
	 * 
	 * @return The std Object hash code.
	 */
	public int hashCode()
	{
		// Uses exactly the fields equals compares, so equal fonts always hash alike.
		return (charset ^ codepage ^ pitch ^ family ^ name.hashCode() ^ (altName == null ? 0 : altName.hashCode()));
	}


	/**
	 * Sets the numeric id assigned to this font as defined in the document.
	 * 
	 * @param num
	 *            Font id.
	 */
	public void setNum(int num)
	{
		this.num = num;
	}


	/**
	 * gets the numeric id assigned to this font as defined in the document.
	 * 
	 * @return the int id
	 */
	public int getNum()
	{
		return num;
	}


	/**
	 * Sets the character set for the font.
	 * 
	 * @param charset
	 *            The character set: a value of 0 - 65535.
	 */
	public void setCharset(int charset)
	{
		this.charset = charset;
		// Setting the charset overwrites the codepage, so a specific codepage must be set after
		// this call. Charset 1 keeps the current codepage; any unlisted charset gives codepage 0.
		switch (charset)
		{
		case 2:
			this.setCodepage(2);
			break;
		case 0:
			this.setCodepage(1252); // Western (us)
			break;
		case 238:
			this.setCodepage(1250); // Central Europe
			break;
		case 204:
			this.setCodepage(1251); // Cyrillic
			break;
		case 161:
			this.setCodepage(1253); // Greek
			break;
		case 162:
			this.setCodepage(1254); // Turkish
			break;
		case 177:
			this.setCodepage(1255); // Hebrew
			break;
		case 178:
			this.setCodepage(1256); // Arabic
			break;
		case 186:
			this.setCodepage(1257); // Baltic
			break;
		case 163:
			this.setCodepage(1258); // Vietnamise
			break;
		case 222:
			this.setCodepage(874);	// Thai
			break;
		case 1:
			break;			// OS mapping, use what is specificed in TrueType table or what we have (for undefined fonts)
		case 136:
			this.setCodepage(950);	// Chinese BIG5
			break;
		case 134:
			this.setCodepage(936); // GB
			break;
		case 128:
			this.setCodepage(932);	// Japan
			break;
		case 129:
			this.setCodepage(949);	// Korean
			break;
		default:
			this.setCodepage(0);
			break;
		}
	}


	/**
	 * gets the character set for the font.
	 * 
	 * @return font character set
	 */
	public int getCharset()
	{
		return charset;
	}


	/**
	 * Sets the codepage for the font.
	 * 
	 * @param codepage
	 *            The codepage for the font.
	 */
	public void setCodepage(int codepage)
	{
		this.codepage = codepage;
	}


	/**
	 * gets the codepage for the font.
	 * 
	 * @return font codepage
	 */
	public int getCodepage()
	{
		return codepage;
	}


	/**
	 * Sets the pitch of the font. See the doc for details, but for convienence:<BR>
	 * DEFAULT (0x0) = use TrueType table.
	 * FIXED (0x1)
	 * VARIABLE (0x2)
	 * 
	 * @param pitch
	 *            Font pitch (0x0 thru 0x2 - see above).
	 */
	public void setPitch(int pitch)
	{
		this.pitch = pitch;
	}


	/**
	 * gets the pitch of the font. See the doc for details, but for convienence:<BR>
	 * DEFAULT (0x0) = use TrueType table.
	 * FIXED (0x1)
	 * VARIABLE (0x2)
	 * 
	 * @return font pitch (0x0 thru 0x2 - see above).
	 */
	public int getPitch()
	{
		return pitch;
	}


	/**
	 * Sets the Panose family string for the font; this is the 32 digit hex value that make up the panose for the font.
	 * 
	 * @param max32
	 *            The panose string for the font.
	 */
	public void setPanose(String max32)
	{
		this.panose = max32;
	}


	/**
	 * gets the Panose family string for the font; this is the 32 digit hex value that make up the panose for the font.
	 * 
	 * @return The string containing the panose for the font.
	 */
	public String getPanose()
	{
		return panose;
	}


	/**
	 * Sets the font family for the font. See the doc for details, but for convienence:<BR>
	 * DECORATIVE (0x2)
	 * MODERN (0x3)
	 * NIL (0x0)
	 * ROMAN (0x6)
	 * SCRIPT (0x5)
	 * SWISS (0x4)
	 * TECHNOLOGY (0x7)
	 * 
	 * @param family
	 *            Font family (see above).
	 */
	public void setFamily(int family)
	{
		this.family = family;
	}


	/**
	 * gets the font family for the font. See the doc for details, but for convienence:<BR>
	 * DECORATIVE (0x2)
	 * MODERN (0x3)
	 * NIL (0x0)
	 * ROMAN (0x6)
	 * SCRIPT (0x5)
	 * SWISS (0x4)
	 * TECHNOLOGY (0x7)
	 * 
	 * @return font family
	 */
	public int getFamily()
	{
		return family;
	}


	/**
	 * gets the font family for the font as a word (in all lower case). See the doc for details, but for convienence:<BR>
	 * DECORATIVE (0x2)
	 * MODERN (0x3)
	 * NIL (0x0)
	 * ROMAN (0x6)
	 * SCRIPT (0x5)
	 * SWISS (0x4)
	 * TECHNOLOGY (0x7)
	 * 
	 * @return font family
	 */
	public String getFamilyName()
	{
		switch (family)
		{
		case 1:
			return "bidi";
		case 2:
			return "decor";
		case 3:
			return "modern";
		case 4:
			return "swiss";
		case 5:
			return "script";
		case 6:
			return "roman";
		case 7:
			return "tech";
		default:
			return "nil";
		}
	}


	/**
	 * Sets the name for the font.
	 * 
	 * @param name
	 *            The name for the font.
	 */
	public void setName(String name)
	{
		// Trims surrounding blanks; a null name throws NullPointerException.
		this.name = name.trim();
	}


	/**
	 * Removes script suffix from name
	 *
	 * @param name
	 *            font name
	 * @return name without suffix
	 */
	static public String stripScriptSuffix(String name)
	{
    // Trim first so a trailing blank cannot hide the suffix from endsWith.
    name = name.trim();
		String scriptName = name.toLowerCase();
		// The match ignores case and only the last blank-separated word is removed. "Arial CE"
		// gives "Arial", "Times New Roman Cyr" gives "Times New Roman", "Courier New (Hebrew)"
		// gives "Courier New".
		if (scriptName.endsWith(" (hebrew)")
			|| scriptName.endsWith(" (arabic)")
			|| scriptName.endsWith(" (vietnamese)")
			|| scriptName.endsWith(" (thai)")
			|| scriptName.endsWith(" ce")
			|| scriptName.endsWith(" baltic")
			|| scriptName.endsWith(" tur")
			|| scriptName.endsWith(" greek")
			|| scriptName.endsWith(" cyr"))
			name = name.substring(0, name.lastIndexOf(' ')).trim();
		return name;
	}

	/**
	 * Returns the name to display (a valid font name). If no name is set, a default is picked by family.
	 *
	 * @return The name for the font.
	 */
	public String getDisplayName()
	{
		// An empty name falls back by family, so the ctor's family 8 yields "Arial".
		if ((name != null) && (name.length() > 0))
			return name;
		switch (family)
		{
		case 3:
			return "Courier New";
		case 4:
			return "Arial";
		case 6:
			return "Times New Roman";
		case 7:
			return "Symbol";	//todo: what to do about Symbol???
		default:
			return "Arial";
		}
	}


	/**
	 * Sets the Windows 3.1 alternate name for the font if it is different.
	 * 
	 * @param name
	 *            The name for the font.
	 */
	public void setAltName(String name)
	{
		this.altName = name;
	}


	/**
	 * gets the Windows 3.1 alternate name for the font.
	 * 
	 * @return The name for the font.
	 */
	public String getAltName()
	{
		return altName;
	}


	/**
	 * @param used
	 *            TRUE if the font is actually used in the document
	 */
	public void setUsed(boolean used)
	{
		this.used = used;
	}


	/**
	 * @return TRUE if the font is actually used in the document
	 */
	public boolean isUsed()
	{
		return used;
	}


	/**
	 * @param boldUsed
	 *            TRUE if the font is used with bold.
	 * 
	 * 
	 */
	public void setBoldUsed(boolean boldUsed)
	{
		this.boldUsed = boldUsed;
	}


	/**
	 * @return TRUE if the font is used with bold.
	 * 
	 * 
	 */
	public boolean isBoldUsed()
	{
		return boldUsed;
	}


	/**
	 * @param italicUsed
	 *            the italicUsed to set
	 * 
	 * 
	 */
	public void setItalicUsed(boolean italicUsed)
	{
		this.italicUsed = italicUsed;
	}


	/**
	 * @return the italicUsed
	 * 
	 * 
	 */
	public boolean isItalicUsed()
	{
		return italicUsed;
	}


	/**
	 * @param bothUsed
	 *            the bothUsed to set
	 * 
	 * 
	 */
	public void setBothUsed(boolean bothUsed)
	{
		this.bothUsed = bothUsed;
	}


	/**
	 * @return the bothUsed
	 * 
	 * 
	 */
	public boolean isBothUsed()
	{
		return bothUsed;
	}


	/**
	 * Returns a printable` string.
	 * 
	 * @return The String to display.
	 */
	public String toString()
	{
		// altName and the usage flags are left out of this text.
		StringBuffer buf = new StringBuffer();

		buf.append(Integer.toString(num));
		buf.append('-');
		buf.append(name);
		buf.append(';');
		buf.append(charset);
		buf.append('-');
		buf.append(codepage);
		buf.append(';');
		buf.append(pitch);
		buf.append('(');
		buf.append(family);
		buf.append("):");
		buf.append(panose);

		return buf.toString();
	}


	/**
	 * We have an individual font used (well there may be a section formated as bold, and another as italic). This
	 * function merges the fonts which may overlap into a single font.
	 * 
	 * @param font
	 *            The font to merge into this one.
	 * 
	 * 
	 */
	public void mergeUsage(FontInfo font)
	{
		// Flags are only ever raised, never cleared, and used is not merged.
		if (font.bothUsed)
			bothUsed = true;
		if (font.boldUsed)
			boldUsed = true;
		if (font.italicUsed)
			italicUsed = true;
		// Bold and italic may come from separate runs or merges; once both are seen, bothUsed is
		// raised as well.
		if (boldUsed && italicUsed)
			bothUsed = true;
	}


	/**
	 * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer
	 * as this object is less than, equal to, or greater than the specified object.
	 * 
	 * @param fontIinfo
	 * 
	 * @return int - order value
	 */
	public int compareTo(Object fontIinfo)
	{
		FontInfo f = (FontInfo) fontIinfo;
		// Orders by name, codepage, then num. These are not the fields equals uses: fonts that
		// differ only in num are equal but do not compare as 0. A non-FontInfo argument throws
		// ClassCastException.
		int r = name.compareTo(f.name);
		if (0 != r)
			return r;
		r = codepage - f.codepage;
		if (0 != r)
			return r;
		return num - f.num;
	}
}
