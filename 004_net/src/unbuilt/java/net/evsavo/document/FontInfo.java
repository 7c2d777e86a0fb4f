package net.evsavo.document;

import java.io.Serializable;

/**
 * Font tag that maps font names, etc to the fonts used in the document.
 */
public class FontInfo implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;

	private int num;
	private int charset;
	private int codepage;
	private int pitch;
	private int family;
	private String panose;
	private String name;
	private String altName;
	private boolean used;
	private boolean boldUsed;
	private boolean italicUsed;
	private boolean bothUsed;

	/**
	 * Constructor (init with defaults)
	 */
	public FontInfo ()
	{

		// The name, altName and panose start empty, not null, so equals, hashCode and compareTo
		// can use them right away.
		num = 0;
		charset = 1;
		codepage = 1252;
		pitch = 0;
		family = 8;
		altName = "";
		name = "";
		panose = "";
		bothUsed = false;
		italicUsed = false;
		boldUsed = false;
		used = false;

	}

	public FontInfo(FontInfo copy) {
		num = copy.num;
		charset = copy.charset;
		codepage = copy.codepage;
		pitch = copy.pitch;
		family = copy.family;
		panose = copy.panose;
		name = copy.name;
		altName = copy.altName;
		used = copy.used;
		boldUsed = copy.boldUsed;
		italicUsed = copy.italicUsed;
		bothUsed = copy.bothUsed;
	}

	/**
	 * num, panose and the used flags are not compared. Two entries with different numbers but the
	 * same face are equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FontInfo))
			return false;
		FontInfo fi = (FontInfo) obj;
		if (charset != fi.charset)
			return false;
		if (codepage != fi.codepage)
			return false;
		if (pitch != fi.pitch)
			return false;
		if (family != fi.family)
			return false;
		if (!name.equals(fi.name))
			return false;
		// altName may be null: two nulls match, and null never matches a non-null name.
		if ((altName == null && fi.altName != null)
				|| (altName != null && fi.altName == null))
			return false;
		if ((altName != null)  && !altName.equals(fi.altName))
			return false;
		return true;
	}

	public int hashCode()
	{
		return charset ^ codepage ^ pitch ^ family ^ name.hashCode() ^ (altName == null ? 0 : altName.hashCode());
	}

	/**
	 * Setters and Getters ----------------------------------------------------
	 */

	/**
	 * Sets the num
	 * @param num The num to set.
	 */
	public void setNum(int num)
	{
		this.num = num;
	}

	/**
	 * Gets the num
	 * @return Returns a int
	 */
	public int getNum()
	{
		return this.num;
	}

	public void setCharset(int ch)
	{
		// This also overwrites the codepage, so set any explicit codepage after calling this.
		// Charset 1 leaves the codepage as it was, and unknown charsets set it to 0.
		charset = ch;
		switch (ch) {
		case 0:
			setCodepage(1252);
			break;
		case 1:
			break;
		case 2:
			setCodepage(2);
			break;
		case 128: // Japanese
			setCodepage(932);
			break;
		case 129: // Korean
			setCodepage(949);
			break;
		case 134: // Chinese Simplified
			setCodepage(936);
			break;
		case 136: // Chinese Traditional
			setCodepage(950);
			break;
		case 161:// Greek
			setCodepage(1253);
			break;
		case 162:// Turkish
			setCodepage(1254);
			break;
		case 163:// Vietnamese
			setCodepage(1258);
			break;
		case 177:// Hebrew
			setCodepage(1255);
			break;
		case 178:// Arabic
			setCodepage(1256);
			break;
		case 186:// Baltic
			setCodepage(1257);
			break;

		case 204:// Cyrillic
			setCodepage(1251);
			break;
		case 222:// Thai
			setCodepage(874);
			break;
		case 238:// Eastern European
			setCodepage(1250);
			break;
		default:
			setCodepage(0);
		}
	}

	public int getCharset()
	{
		return charset;
	}

	public void setCodepage(int cp)
	{
		codepage = cp;
	}

	public int getCodepage()
	{
		return codepage;
	}

	public void setPitch(int pitch)
	{
		this.pitch = pitch;
	}

	public int getPitch()
	{
		return pitch;
	}

	public void setPanose(String panose)
	{
		this.panose = panose;
	}

	public String getPanose()
	{
		return panose;
	}

	public void setFamily(int family)
	{
		this.family = family;
	}

	public int getFamily()
	{
		return family;
	}

	public String getFamilyName()
	{
		// Family 0, 8 and anything else not listed give "nil".
		switch (family) {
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
		}
		return "nil";
	}

	public void setName(String name)
	{
		// Surrounding spaces are stripped. A null name throws NullPointerException.
		this.name = name.trim();
	}

	/**
	 * Normalizes the name -- strip foreign-language appendages
	 * @param name name to be normalized
	 * @return normalized name
	 */
	public static String normalizeName(String name) {
		name = name.trim();
		String lcase = name.toLowerCase();
		// Matching ignores case and needs the leading space. "Arial CE" and "Arial ce" both become
		// "Arial", but "ArialCE" stays as it is.
		if (lcase.endsWith(" (hebrew)") || lcase.endsWith(" (arabic)")
				|| lcase.endsWith(" (vietnamese)") || lcase.endsWith(" (thai)")
				|| lcase.endsWith(" ce") || lcase.endsWith(" baltic")
				|| lcase.endsWith(" tur") || lcase.endsWith(" greek")
				|| lcase.endsWith(" cyr")) {

			// Only the last word is removed: "Times New Roman (Hebrew)" becomes "Times New Roman".
			name = name.substring(0, name.lastIndexOf(' ')).trim();
		}
		return name;
	}

	/**
	 * Returns the font name
	 * @return name of font
	 */
	public String getDisplayName()
	{
		if (name != null && name.length() > 0)
			return name;
		// An empty name falls back on the family. Families not listed here, and family 4, give
		// "Arial".
		switch (family) {
		case 3:
			return "Courier New";
		case 4:
			return "Arial";
		case 6:
			return "Times New Roman";
		case 7:
			return "Symbol";
		}
		return "Arial";
	}

	public void setAltName(String name)
	{
		altName = name;
	}

	public String getAltName()
	{
		return altName;
	}

	public void setUsed(boolean used)
	{
		this.used = used;
	}

	public boolean isUsed()
	{
		return used;
	}
	/**
	 * Sets flag indicated that font was used with bold text
	 *
	 */
	public void setBoldUsed(boolean boldUsed)
	{
		this.boldUsed = boldUsed;
	}

	/**
	 * Returns true if font was used at least once with bold text
	 */
	public boolean isBoldUsed()
	{
		return boldUsed;
	}
	/**
	 * Sets flag indicated that font was used with italic text
	 *
	 */
	public void setItalicUsed(boolean italicUsed)
	{
		this.italicUsed = italicUsed;
	}

	/**
	 * Returns true if font was used at least once with italic text
	 */
	public boolean isItalicUsed()
	{
		return italicUsed;
	}
	/**
	 * Sets flag indicated that font was used with both bold and italic text
	 *
	 */
	public void setBothUsed(boolean bothUsed)
	{
		this.bothUsed = bothUsed;
	}

	public boolean isBothUsed()
	{
		return bothUsed;
	}

	public String toString()
	{
		// For example, num 3, name Arial, charset 0, codepage 1252, pitch 2, family 4 and an empty
		// panose give "3-Arial;0-1252;2(4):".
		return Integer.toString(num) + '-' + name + ';' + charset + '-'
				+ codepage + ';' + pitch + '(' + family + "):" + panose;
	}



	/**
	 * Merges flags from specified FontInfo into "this" font.
	 * @param source font with flags to be merged in
	 */
	public void mergeStyle(FontInfo source) {
		// Flags are only ever set here, never cleared. bothUsed is also set when bold and italic
		// were recorded separately, even by different sources.
		if (source.bothUsed)
			bothUsed = true;
		if (source.boldUsed)
			boldUsed = true;
		if (source.italicUsed)
			italicUsed = true;
		if (boldUsed && italicUsed)
			bothUsed = true;
	}

	public int compareTo(Object obj) {
		FontInfo other = (FontInfo) obj;
		// Orders by name, then codepage, then num.
		int r = name.compareTo(other.name);
		if (r != 0)
			return r;
		r = codepage - other.codepage;
		if (r != 0)
			return r;
		return num - other.num;
	}
};
