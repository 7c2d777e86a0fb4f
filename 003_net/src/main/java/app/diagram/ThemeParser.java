package app.diagram;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

/**
 * The theme parser will parse the XML document from a theme part in the docx.
 * The class implements NodeVisitor so it can be used with the XML tree
 * walker. Retrieve the color information from the theme using the color
 * accessor methods.
 * 
 */
public class ThemeParser implements NodeVisitor {

	/**
	 * The color scheme defines the color set.
	 */
	public static class ColorScheme implements NodeVisitor {

		/**
		 * Every name is preloaded with a default of "000000". So getColor never fails for these
		 * names, and any other name throws.
		 */
		private static final String[] COLOR_NAMES = { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink" };

		private HashMap colors = new HashMap(COLOR_NAMES.length);

		public ColorScheme() {
			for (int i = 0; i < COLOR_NAMES.length; i++) {
				colors.put(COLOR_NAMES[i], new ColorSchemeColor());
			}
		}

		/**
		 * Returns the shared entry itself, which later parsing may still change.
		 */
		public ColorSchemeColor getColor(String localName) {
			if (hasColor(localName)) {
				return (ColorSchemeColor) colors.get(localName);
			} else {
				throw new RuntimeException("Color scheme does not contain color '" + localName + "'");
			}
		}

		/**
		 * A known color name in the drawingml namespace hands its children to that color. Anything
		 * else keeps this scheme searching deeper.
		 */
		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			if (name.text.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && hasColor(name.localName)) {
				return (ColorSchemeColor) colors.get(name.localName);
			} else {
				return this;
			}
		}

		private boolean hasColor(String localName) {
			return colors.containsKey(localName);
		}

	}

	/**
	 * Each color can be represented in multiple ways, such as a sysClr. For now
	 * only supporting srgbClr.
	 */
	public static class ColorSchemeColor implements NodeVisitor {
		private String value = "000000"; // in RGB format, RRGGBB

		public ColorSchemeColor() {

		}

		public String getValue() {
			return value;
		}

		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			// Only srgbClr is read; other color forms leave the default. If there are several, the
			// last one wins.
			if (name.text.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && name.localName.equals("srgbClr")) {
				value = elem.getAttributeValue("val");
			}
			return this;
		}
	}

	public static ThemeParser parse(String theme) throws TinyException {
		ThemeParser parser = new ThemeParser();
		new XmlTreeWalker().walk(theme, parser);
		return parser;
	}

	private ColorScheme colorScheme;

	/**
	 * Private, so instances come only from parse, which walks the theme right away.
	 */
	private ThemeParser() {
		colorScheme = new ColorScheme();
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	/**
	 * Keeps descending until clrScheme, then passes its children to the scheme.
	 */
	public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
		if (name.text.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && name.localName.equals("clrScheme")) {
			return colorScheme;
		} else {
			return this;
		}
	}

}
