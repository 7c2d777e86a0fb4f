/*
 * Holds one presentation theme's color, font and format schemes as XML elements, together with the
 * theme part's relationship map and file name. Theme colors go into the map the constructor
 * receives, so colors added here are visible to its owner. Font names written as theme references,
 * such as "+mj-lt", are resolved against the font scheme, which must already hold its major and
 * minor fonts when convertToFontName is called.
 */
package net.evsavo.document.element.ppt;

import java.util.Map;

import net.evsavo.document.RgbProperty;
import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

/**
 * Holds one presentation theme: the color, font and format schemes, and the relationships of the
 * theme part.
 */
public class pptTheme extends Element {

	XmlElement clrScheme;
	XmlElement fontScheme;
	XmlElement fmtScheme;
	XmlElement extraClrSchemeLst;
	private String clrSchemeName;
	private String fmtSchemeName;
	private String filename;
	public String themeName;
	private Map relationshipMap;

	/**
	 * the theme colors by element name ("a:dk1", "a:accent1", ...), shared with the document's
	 * theme.
	 */
	private Map themeColors;

	public pptTheme(Map themeColors) {
		this.themeColors = themeColors;
		clrScheme = new XmlElement("a:clrScheme");
		fontScheme = new XmlElement("a:fontScheme");
		fmtScheme = new XmlElement("a:fmtScheme");
	}

	@Override
	public Element duplicate(int pictureIndex, int chartIndex) {
		AssertException._assert(false);
		return this;
	}

	public Element dup(boolean keepID) {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	public void setRelsMap(Map m) {
		relationshipMap = m;
	}

	public Map getRelsMap() {
		return relationshipMap;
	}

	public void setFilename(String f) {
		filename = f;
	}

	public XmlElement getClrScheme() {
		return clrScheme;
	}

	public void setClrSchemeName(String name) {
		clrSchemeName = name;
	}

	public XmlElement getFontScheme() {
		return fontScheme;
	}

	public XmlElement getFmtScheme() {
		return fmtScheme;
	}

	public void setFmtSchemeName(String name) {
		fmtSchemeName = name;
	}

	public void setExtraClrSchemeLst(XmlElement lst) {
		extraClrSchemeLst = lst;
	}

	/**
	 * Writes straight into the constructor's map; a second color under the same name replaces the
	 * first.
	 */
	public void addColorToThememap(String name, RgbProperty color) {
		themeColors.put(name, color);
	}

	/**
	 * Names starting with "+" are resolved through the font scheme. Any other name is returned
	 * unchanged.
	 */
	public String convertToFontName(String typeface) {
		if (!typeface.startsWith("+"))
			return typeface;
		return getFontFromTypeface(typeface);
	}

	/**
	 * Expects "+<type>-<code>". For example, "+mj-lt" gives the typeface of a:latin under
	 * a:majorFont. Any type other than "mj" reads a:minorFont. A code other than lt, ea or cs
	 * gives "".
	 */
	private String getFontFromTypeface(String typeface) {
		// For "+mn-cs", fontType is "mn" and fontCode "cs", so the typeface of a:cs under
		// a:minorFont is returned; a name without "-" makes indexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
		String fontType = typeface.substring(typeface.indexOf("+") + 1, typeface.indexOf("-"));
		String fontCode = typeface.substring(typeface.indexOf("-") + 1);
		XmlElement fonts = fontScheme.getFirstDescendent(fontType.equals("mj") ? "a:majorFont" : "a:minorFont");
		String child;
		if (fontCode.equals("lt"))
			child = "a:latin";
		else if (fontCode.equals("ea"))
			child = "a:ea";
		else if (fontCode.equals("cs"))
			child = "a:cs";
		else
			return "";
		return fonts.getFirstDescendent(child).getAttribute("typeface").getValue();
	}
}
