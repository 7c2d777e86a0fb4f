/*
 * Holds one presentation theme: the color, font and format schemes as editable XML trees, a table
 * of named RGB colors, and an ordered list of fill entries. Parsing code fills the trees through
 * the getters, records colors with putColor and records fills with addEntry. findColor and
 * resolveFontTypeface later answer lookups against that state. toElement assembles the a:theme
 * document from the same trees, so edits made through the getters show up in the output.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.RgbProperty;
import net.evsavo.format.Relationships;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

public class ThemeElement extends PptxNode {

	/**
	 * Static, shared by every instance, and followed in chains: a:bg1 goes to a:light1, then to
	 * a:lt1, which has no entry of its own.
	 */
	private static Map<String, String> schemeAliases = new HashMap<>();

	static {
		schemeAliases.put("a:t1", "a:tx1");
		schemeAliases.put("a:t2", "a:tx2");
		schemeAliases.put("a:text1", "a:dk1");
		schemeAliases.put("a:text2", "a:dk2");
		schemeAliases.put("a:background1", "a:lt1");
		schemeAliases.put("a:background2", "a:lt2");
		schemeAliases.put("a:dark1", "a:dk1");
		schemeAliases.put("a:dark2", "a:dk2");
		schemeAliases.put("a:light1", "a:lt1");
		schemeAliases.put("a:light2", "a:lt2");
		schemeAliases.put("a:hyperlink", "a:hlink");
		schemeAliases.put("a:followedHyperlink", "a:folHlink");
		schemeAliases.put("a:tx1", "a:dark1");
		schemeAliases.put("a:tx2", "a:dark2");
		schemeAliases.put("a:bg1", "a:light1");
		schemeAliases.put("a:bg2", "a:light2");
	}

	private Element2 colorScheme;
	private Element2 fontScheme;
	private Element2 formatScheme;
	private Element2 extraColorSchemes;
	private Element2 objectDefaults;

	/**
	 * Starts empty; getFontIndex unboxes the stored Integer, so a role with no entry throws
	 * NullPointerException.
	 */
	private java.util.Map<String, Integer> fontIndexes;

	private String themeName;

	private Relationships source;
	/**
	 * Color slots keyed by element name, written by putColor and read by findColor; a repeated
	 * name replaces the earlier color.
	 */
	private java.util.Map<String, RgbProperty> colors;

	/**
	 * Fill entries in the order added, possibly including null; getEntry reads them by zero-based
	 * position.
	 */
	private LinkedList<FillInfo> entries = new LinkedList<>();
	private String label;

	/**
	 * Caller-supplied renames, applied once in findColor before the static chain.
	 */
	private Map<String, String> aliases;

	/**
	 * Extra color schemes stay null until set; toElement substitutes an empty list for them.
	 */
	public ThemeElement(Map<String, String> aliases) {
		this.aliases = aliases;
		this.colorScheme = new Element2("a:clrScheme");
		this.fontScheme = new Element2("a:fontScheme");
		this.formatScheme = new Element2("a:fmtScheme");
		this.objectDefaults = new Element2("a:objectDefaults");

		fontIndexes = new HashMap<>();
		colors = new HashMap<>();
	}

	public Element2 getColorScheme() {
		return colorScheme;
	}

	public void setColorSchemeName(String value) {
		colorScheme.addAttribute(new Attribute2("name", value));
	}

	public Element2 getFontScheme() {
		return fontScheme;
	}

	public void setFontSchemeName(String value) {
		fontScheme.addAttribute(new Attribute2("name", value));
	}

	public Element2 getFormatScheme() {
		return formatScheme;
	}

	public void setFormatSchemeName(String value) {
		formatScheme.addAttribute(new Attribute2("name", value));
	}

	public Element2 getExtraColorSchemes() {
		return extraColorSchemes;
	}

	public void setExtraColorSchemes(Element2 extraColorSchemes) {
		this.extraColorSchemes = extraColorSchemes;
	}

	public Element2 getObjectDefaults() {
		return objectDefaults;
	}

	public void setObjectDefaults(Element2 objectDefaults) {
		this.objectDefaults = objectDefaults;
	}

	public int getFontIndex(String role) {
		return this.fontIndexes.get(role);
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public void setSource(Relationships source) {
		this.source = source;
	}

	public Relationships getSource() {
		return this.source;
	}

	public void putColor(String colorName, RgbProperty color) {
		this.colors.put(colorName, color);
	}

	/**
	 * The per-instance aliases are applied once first. Then at most four keys are tried by
	 * stepping through schemeAliases. For example, "a:t1" checks a:t1, a:tx1, a:dark1, then a:dk1.
	 * A key that is neither stored nor aliased ends the search with null.
	 */
	public RgbProperty findColor(String key) {
		// The replaced key is not looked up in aliases again; only schemeAliases are followed from
		// here.
		if (aliases.containsKey(key)) {
			key = aliases.get(key);
		}
		for (int i = 0; i < 4; i++) {
			RgbProperty c = colors.get(key);
			if (c != null) {
				return c;
			} else if (!schemeAliases.containsKey(key)) {
				return null;
			}
			key = schemeAliases.get(key);
		}
		return null;
	}

	public void addEntry(FillInfo info) {
		this.entries.add(info);
	}

	public FillInfo getEntry(int index) {
		return this.entries.get(index);
	}

	/**
	 * Throws NoSuchElementException while no entry has been added.
	 */
	public FillInfo getLastEntry() {
		return this.entries.getLast();
	}

	/**
	 * Values without a leading "+" are returned unchanged; a "+" value must also contain "-", or
	 * the substring calls throw StringIndexOutOfBoundsException.
	 */
	public String resolveFontTypeface(String value) {
		if (!value.startsWith("+")) {
			return value;
		}
		// For "+mn-ea", "+" is at 0 and "-" at 3, so role is "mn" and script is "ea"; any role but
		// "mj" reads a:minorFont, and a script other than lt, ea or cs yields the empty string.
		String role = value.substring(value.indexOf("+") + 1, value.indexOf("-"));
		String script = value.substring(value.indexOf("-") + 1, value.length());
		String result = "";
		Element2 fontDefs;
		if (role.equals("mj")) {
			fontDefs = fontScheme.getChild("a:majorFont");
		} else {
			fontDefs = fontScheme.getChild("a:minorFont");
		}
		if (script.equals("lt")) {
			Element2 latin = fontDefs.getChild("a:latin");
			Attribute2 typeface = latin.getAttribute("typeface");
			result = typeface.getValue();
		} else if (script.equals("ea")) {
			Element2 eastAsian = fontDefs.getChild("a:ea");
			Attribute2 typeface = eastAsian.getAttribute("typeface");
			result = typeface.getValue();
		} else if (script.equals("cs")) {
			Element2 complexScript = fontDefs.getChild("a:cs");
			Attribute2 typeface = complexScript.getAttribute("typeface");
			result = typeface.getValue();
		}
		return result;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public String getLabel() {
		return this.label;
	}

	@Override
	public Element2 toElement() {
		Element2 a_theme = new Element2("a:theme");
		// Namespace declarations come from PptxOutputBuilder; mc:Ignorable then lists the p14 and
		// a14 prefixes that a consumer may skip if it does not know them.
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_A.getName(), PptxOutputBuilder.XMLNS_A.getValue()));
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_R.getName(), PptxOutputBuilder.XMLNS_R.getValue()));
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_P.getName(), PptxOutputBuilder.XMLNS_P.getValue()));
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_MC.getName(), PptxOutputBuilder.XMLNS_MC.getValue()));
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_P14.getName(), PptxOutputBuilder.XMLNS_P14.getValue()));
		a_theme.addAttribute(new Attribute2(PptxOutputBuilder.XMLNS_A14.getName(), PptxOutputBuilder.XMLNS_A14.getValue()));
		a_theme.addAttribute(new Attribute2("mc:Ignorable", "p14 a14"));
		a_theme.addAttribute(new Attribute2("name", themeName));

		Element2 themeElements = new Element2("a:themeElements");
		themeElements.addChild(getColorScheme());
		themeElements.addChild(getFontScheme());
		themeElements.addChild(getFormatScheme());
		a_theme.addChild(themeElements);

		Element2 defaults;
		// Both optional parts are always written after themeElements: an empty objectDefaults, or
		// a null or empty extra scheme list, is replaced by a fresh empty element.
		if (!getObjectDefaults().isEmpty()) {
			defaults = getObjectDefaults();
		} else {
			defaults = new Element2("a:objectDefaults");
		}
		a_theme.addChild(defaults);

		Element2 extraSchemeLst;
		if (getExtraColorSchemes() != null && !getExtraColorSchemes().isEmpty()) {
			extraSchemeLst = getExtraColorSchemes();
		} else {
			extraSchemeLst = new Element2("a:extraClrSchemeLst");
		}
		a_theme.addChild(extraSchemeLst);

		return a_theme;
	}


	/**
	 * Prints a fixed outline only: the three schemes appear, but objectDefaults and
	 * extraClrSchemeLst are always written empty, with no namespace or name attributes, unlike
	 * toElement.
	 */
	@Override
	public String toString() {
		String result = "";
		result += "<a:theme>" + "\n";
		result += "<a:themeElements>" + "\n";
		result += this.colorScheme.toString();
		result += this.fontScheme.toString();
		result += this.formatScheme.toString();
		result += "</a:themeElements>" + " \n ";
		result += "<a:objectDefaults/>" + " \n";
		result += "<a:extraClrSchemeLst/>" + " \n";
		result += "</a:theme>" + "\n";
		return result;
	}

}
