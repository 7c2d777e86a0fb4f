package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.ColorValue;
import net.evsavo.document.ElementSection;
import net.evsavo.document.FontNames;
import net.evsavo.document.FormatInfo;
import net.evsavo.env.Check;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.FormatHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetUtil;

/**
 * Reads a WordML document.
 */
public class WordMLReader implements FormatHandler {
    private static int assertCount;
	private static Map appendMap;
	private static Map equalsMap;
	private static Map colorFromClrMapCache;
	private static Map csCache;
	private static Map fontCache;
	private static Map fontSizeCache;
	private static Map ltrCache;
	private static Map valueCache;
	private static Map isSetCache;
	private static Map lengthCache;
	private static Map parseFloatCache;
	private static Map parseIntCache;
	private Map setValueMap;
	private ElementSection elementSection;
	private int depth2;
	public ArrayList items;
	private FontNames currentStyle;
	private FormatInfo cellWidths;
	private int currentIndex = -1;
	private List pendingItems = new ArrayList<>();
	private int nestLevel;

	protected ArrayList children;
	private boolean compatMode;
	private Map attributeMap = new HashMap<>();

	/**
	 * Base for the per-element handlers. Every overload is a no-op, so a subclass overrides only
	 * the form that matches its input and the other forms do nothing.
	 */
	private static class WordMLControl {
		void apply(WordMLReader reader, String elementName, XmlAttributes properties) throws WordMLException {

		}

		void apply(WordMLReader reader, String elementName, String properties) throws WordMLException {

		}

		void apply(WordMLReader reader, String elementName) throws TinyException, WordMLException {

		}
	}

	
	private static class vertAlignControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String script, XmlAttributes properties) {
			// The attribute key uses the document's own tag prefix plus ":val". The other handlers
			// build their keys the same way.
			String val = properties.getValue(getTagName(reader) + ":val");
			// A missing value or "baseline" clears both flags. An unknown value goes to the
			// assertion, and the flags are not changed.
			if ((val == null) || (val.equals("baseline"))) {
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			} else {
				if (val.equals("superscript")) {
					getDocPos(reader).lastChar.getSuperscript().setValue(true);
					getDocPos(reader).lastChar.getSubscript().setValue(false);
				} else if (val.equals("subscript")) {
					getDocPos(reader).lastChar.getSuperscript().setValue(false);
					getDocPos(reader).lastChar.getSubscript().setValue(true);
				} else {
					AssertException._assert(false);
				}
			}
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.char_shdControl
	 * 
	 * The background color for the text.
	 */
	private static class char_shdControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String shdElement, XmlAttributes properties) {

            // An already set background wins over shading. If a highlight has set the back color
            // first, this element leaves it as it is.
            if (getDocPos(reader).lastChar.getBackColor().isSet()) return;

			String val = properties.getValue(getTagName(reader) + ":fill");
			// With no fill attribute, the pattern value decides instead. "nil" or "clear" clears
			// the back color, and any other pattern gives black.
			if (val == null) {
                Check.trap();
                val = properties.getValue(getTagName(reader) + ":val");
                if ((val.equals("nil")) || (val.equals("clear"))) {
                    getDocPos(reader).lastChar.getBackColor().setNull();
                    return;
                }
                getDocPos(reader).lastChar.getBackColor().setValue(new ColorValue(0, 0, 0));
            } else if (val.equals("auto"))
				getDocPos(reader).lastChar.getBackColor().setAuto(ColorValue.AUTO_BACK);
			else {
				// The fill is read as hex RRGGBB. For example, "FF8000" gives 0xFF8000, which
				// splits into red 255, green 128 and blue 0. A value that is not hex throws
				// NumberFormatException.
				int pickled = Integer.parseInt(val, 16);
				ColorValue cv = new ColorValue(0xff & (pickled >> 16), 0xff & (pickled >> 8), 0xff & (pickled >> 0));
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			}

			// set themes color.
			String themeName = properties.getValue(getTagName(reader) + ":themeColor");
			if (themeName != null) {
				ColorValue cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				val = properties.getValue("w:themeTint");
				if (val != null) {
					cv.setThemeTint(val);
					cv.applyTint(val);
				}
				val = properties.getValue("w:themeShade");
				if (val != null) {
					cv.setThemeShade(val);
					cv.applyShade(val);
				}
				getDocPos(reader).lastChar.getForeColor().setValue(cv);
			}
			// This runs after the fill has been parsed, so a theme fill replaces whatever back
			// color the fill set.
			themeName = properties.getValue(getTagName(reader) + ":themeFill");
			if (themeName != null) {
				ColorValue cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				val = properties.getValue("w:themeFillTint");
				if (val != null) {
					cv.setThemeTint(val);
					cv.applyTint(val);
				}
				val = properties.getValue("w:themeFillShade");
				if (val != null) {
					cv.setThemeShade(val);
					cv.applyShade(val);
				}
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			}

		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.uControl
	 * 
	 * Handle underline effect.
	 */
	private static class uControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String uElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");

			// With no value, underline is off and the underline color is not touched, because the
			// method returns before the color is read.
			if (val == null) {
				getDocPos(reader).lastChar.getUnderline().setValue(0);
				return;
			}
			// Underline codes are 0 for none, 1 for single, 2 for double, 3 for words and 4 for
			// thick. Any value not listed here falls through to single.
			if (val.equals("none"))
				getDocPos(reader).lastChar.getUnderline().setValue(0);
			else if (val.equals("double"))
				getDocPos(reader).lastChar.getUnderline().setValue(2);
			else if (val.equals("words"))
				getDocPos(reader).lastChar.getUnderline().setValue(3);
			else if (val.equals("thick"))
				getDocPos(reader).lastChar.getUnderline().setValue(4);
			else
				getDocPos(reader).lastChar.getUnderline().setValue(1);

			val = properties.getValue(getTagName(reader) + ":color");
			if (val != null) {
				// "auto" maps to 0, so the underline color becomes black.
				int color = (val.equals("auto") ? 0 : Integer.parseInt(val, 16));
				ColorValue cv = new ColorValue(0xff & (color >> 16), 0xff & (color >> 8), 0xff & (color >> 0));
				getDocPos(reader).lastChar.getUnderColor().setValue(cv);
			} else
				getDocPos(reader).lastChar.getUnderColor().setNull();
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.highlightControl
	 * 
	 * The highlight color for the text.
	 */
	private static class highlightControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String shdElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// If the value is not recognised, the back color is left unchanged.
			ColorValue cv = parseHighlightColor(val);
			if (cv != null)
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			else
				Check.trap();

		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.szcsControl
	 * 
	 * The font size.
	 */
	private static class szcsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String sizeElement, XmlAttributes properties) {
			String csize = properties.getValue(getTagName(reader) + ":val");
			float size = Float.parseFloat(csize);
			// Slot 1 is the same slot the complex-script bold, italic and bidi locale use. The
			// size rounds half up, so "21.5" stores 22. A missing value makes parseFloat throw.
			getDocPos(reader).lastChar.getFontSize(1).setValue((int) (size + 0.5));
		}
	}

	
	private static class szControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String szElement, XmlAttributes properties) {
			String csize = properties.getValue(getPrefixedName(reader, "val"));
			float size = Float.parseFloat(csize);
			// Slots 0 and 2 get the same rounded size. Slot 1 is left for the complex-script size
			// element.
			getDocPos(reader).lastChar.getFontSize(0).setValue((int) (size + 0.5));
			getDocPos(reader).lastChar.getFontSize(2).setValue((int) (size + 0.5));
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.positionControl
	 * 
	 * The vertical position of the text in the row.
	 */
	private static class positionControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String alignElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			int pos = Integer.parseInt(val);

			// Only the half-point field on the matching side is written. A negative value is
			// stored as it is, so "-6" stores -6 as sub half points. Zero clears both flags and
			// leaves both half-point fields as they were.
			if (pos > 0) {
				getDocPos(reader).lastChar.getSuperHalfPoints().setValue(pos);
				getDocPos(reader).lastChar.getSuperscript().setValue(true);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			} else if (pos < 0) {
				getDocPos(reader).lastChar.getSubHalfPoints().setValue(pos);
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(true);
			} else {
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			}
		}
	}

	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.wControl
	 * 
	 * The text scale.
	 */
	private static class wControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String wElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			int scale = Integer.parseInt(val);

			getDocPos(reader).lastChar.getScale().setValue(scale);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.colorControl
	 * 
	 * The font color.
	 */
	private static class colorControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String colorElement, XmlAttributes properties) {
			ColorValue cv;
			String themeName = properties.getValue(getTagName(reader) + ":themeColor");
			String themeTint = properties.getValue(getTagName(reader) + ":themeTint");
			String themeShade = properties.getValue(getTagName(reader) + ":themeShade");
			// A theme color takes precedence, and the plain value is then ignored. The tint is
			// applied before the shade.
			if (themeName != null) {
				cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				if (themeTint != null) {
					cv.applyTint(themeTint);
					cv.setThemeTint(themeTint);
				}
				if (themeShade != null) {
					cv.applyShade(themeShade);
					cv.setThemeShade(themeShade);
				}
			} else {
				String val = properties.getValue(getTagName(reader) + ":val");
				// With neither a theme color nor a value, the foreground color keeps its earlier
				// setting.
				if (val == null)
					return;
				if (val.equals("auto"))
					cv = ColorValue.AUTO_FORE;
				else {
					int pickled = Integer.parseInt(val, 16);
					cv = new ColorValue(0xff & (pickled >> 16), 0xff & (pickled >> 8), 0xff & (pickled >> 0));
				}
			}
			getDocPos(reader).lastChar.getForeColor().setValue(cv);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.vanishControl
	 * 
	 * If text is hidden.
	 */
	private static class vanishControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			// This is a toggle. A missing value means on, only "off" or "0" turn it off, and any
			// other text, even "false", turns it on.
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getHidden().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getHidden().setValue(false);
			else
				getDocPos(reader).lastChar.getHidden().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.imprintControl
	 * 
	 * If text is imprinted, engraved within page.
	 */
	private static class imprintControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getEngrave().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getEngrave().setValue(false);
			else
				getDocPos(reader).lastChar.getEngrave().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.embossControl
	 * 
	 * If text is embossed, raised out of page.
	 */
	private static class embossControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getEmboss().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getEmboss().setValue(false);
			else
				getDocPos(reader).lastChar.getEmboss().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.shadowControl
	 * 
	 * If text is drawn with shadow.
	 */
	private static class shadowControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getShadow().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getShadow().setValue(false);
			else
				getDocPos(reader).lastChar.getShadow().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.outlineControl
	 * 
	 * If text is drawn with outline.
	 */
	private static class outlineControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getOutline().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getOutline().setValue(false);
			else
				getDocPos(reader).lastChar.getOutline().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.dstrikeControl
	 * 
	 * If text is struck through using double line.
	 */
	private static class dstrikeControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			boolean hasStrike = true;
			String val = properties.getValue(getTagName(reader) + ":val");
			// Turning this off clears the strike only when it is currently double (2). That way a
			// single strike set by the other element survives.
			if ((val != null) && (val.equals("off") || val.equals("0")))
				hasStrike = false;
			if (hasStrike)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(2);
			else if (getDocPos(reader).lastChar.getStrikeThrough().getValue() == 2)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(0);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.strikeControl
	 * 
	 * If text is struck through using single line.
	 */
	private static class strikeControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			boolean hasStrike = true;
			String val = properties.getValue(getTagName(reader) + ":val");
			// Here only a missing value or exactly "on" enables the strike. "1" or "true" count as
			// off. Turning off clears the strike only when it is currently single (1).
			if ((val != null) && (!val.equals("on")))
				hasStrike = false;
			if (hasStrike)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(1);
			else if (getDocPos(reader).lastChar.getStrikeThrough().getValue() == 1)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(0);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.smallCapsControl
	 * 
	 * If text is drawn with small caps.
	 */
	private static class smallCapsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String smallCapsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getSmallCaps().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getSmallCaps().setValue(false);
			else
				getDocPos(reader).lastChar.getSmallCaps().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.capsControl
	 * 
	 * If text is drawn with all caps.
	 */
	private static class capsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String capsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getAllCaps().setValue(true);
			else if (val.equals("off") || val.equals("0"))
				getDocPos(reader).lastChar.getAllCaps().setValue(false);
			else
				getDocPos(reader).lastChar.getAllCaps().setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.icsControl
	 * 
	 * If the italic changing text is a RTL setting.
	 */
	private static class icsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String icsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Slot 1 is written here alone. The plain italic element writes slots 0 and 2.
			if (val != null)
				getDocPos(reader).lastChar.getItalic(1).setValue(!(val.equals("off") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getItalic(1).setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.iControl
	 * 
	 * If the text is italic.
	 */
	private static class iControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String iElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)
				getDocPos(reader).lastChar.getItalic(0).setValue(!(val.equals("off") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getItalic(0).setValue(true);
			// Slot 2 copies slot 0, so plain italic also covers the East Asian slot.
			getDocPos(reader).lastChar.getItalic(2).setValue(getDocPos(reader).lastChar.getItalic(0).getValue());
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.bcsControl
	 * 
	 * If the bold changing text is a RTL setting.
	 */
	private static class bcsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String bcsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Slot 1 is written here alone. The plain bold element writes slots 0 and 2.
			if (val != null)
				getDocPos(reader).lastChar.getBold(1).setValue(!(val.equals("off") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getBold(1).setValue(true);
		}
	}

	
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.bControl
	 * 
	 * If the text is bold.
	 */
	private static class bControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String bElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)

				getDocPos(reader).lastChar.getBold(0).setValue(!(val.equals("off") || val.equals("0")));

			else
				getDocPos(reader).lastChar.getBold(0).setValue(true);
			// Slot 2 copies slot 0 in the same way as italic.
			getDocPos(reader).lastChar.getBold(2).setValue(getDocPos(reader).lastChar.getBold(0).getValue());

		}
	}

	
	private static class rtlControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String rtlElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)
				getDocPos(reader).lastChar.getLtr().setValue(!(val.equals("off") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getLtr().setValue(false);
		}
	}

	
	private static class csControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String csElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Only "on" or "1" count as true here, unlike the toggles above where anything other
			// than "off" or "0" is true.
			Check.assertTrue(val != null);
			if (val != null)
				getDocPos(reader).lastChar.getCs().setValue((val.equals("on") || val.equals("1")));
			else
				getDocPos(reader).lastChar.getCs().setValue(true);
		}
	}

	
	private static class langControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String langElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Locale slots follow the font slots: 0 for the default, 1 for bidi and 2 for East
			// Asian.
			if (val != null)
				getDocPos(reader).lastChar.setLocale(0, CharsetUtil.toLocale(val));
			val = properties.getValue(getTagName(reader) + ":fareast");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(2, CharsetUtil.toLocale(val));
			// Both fareast and eastAsia write slot 2. Because eastAsia is read second, it wins
			// when both are present.
			val = properties.getValue(getTagName(reader) + ":eastAsia");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(2, CharsetUtil.toLocale(val));
			val = properties.getValue(getTagName(reader) + ":bidi");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(1, CharsetUtil.toLocale(val));
		}
	}
	
	private static class wxfontControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String font2Element, XmlAttributes properties) {
			// The attribute name is the fixed "wx:val" and does not use the tag prefix.
			String fontName = properties.getValue("wx:val");
			if (fontName == null || fontName.length() == 0) {
				Check.trap();
				return;
			}
			FontNames font = getStyleLookup(reader).getFontTable().lookup(fontName);
			// A name missing from the font table gets a new font entry, so slot 3 always receives
			// a name.
			if (font == null)
				font = createFont(reader, fontName);
			// The first font written to slot 3 is kept, and later elements do not replace it.
			if (!getDocPos(reader).lastChar.getFont(3).isSet())
				getDocPos(reader).lastChar.getFont(3).setValue(font.getName());
		}
	}
}
