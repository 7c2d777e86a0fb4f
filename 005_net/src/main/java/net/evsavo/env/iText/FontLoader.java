package net.evsavo.env.iText;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Loads fonts.
 *
 */
@SuppressWarnings("unchecked")
public class FontLoader  {

    /**
     * The base font for this font.
     */
    private BaseFont baseFont;

    /** Map our font names to the ones we really expect to use.			*/
    private static Map fontAliases;

    /**
     * says whether a substitution of this font name has already been warned about - <String, String>.
     * Key: not-yet-found font name, value: substitute font name.
     */
    private static Map substitutedFonts = new HashMap();

     /**
     * map of fonts we issued a CP1252 warning on - key: font name.
     */
	private static Map cp1252Warned = new HashMap();


    /** Our Logger.																							*/
    private static Logger logger = Logger.getLogger(FontLoader.class);


    /* initialize the font alias map from the font.map property. */
    static {
    	// initialize aliases 
    	String key = EvsavoReports.getProperty("font.map");
    	// The font.map property holds from=to pairs separated by ';', for example
    	// "Arial=Helvetica;Courier New=Courier"; both sides are trimmed.
    	if (key != null && key.length() > 0) {
    		// The map exists only when the property is non-empty; resolveAlias handles the null
    		// case.
    		fontAliases = new HashMap();
    		StringTokenizer st = new StringTokenizer(key, ";");
    		while (st.hasMoreTokens()) {
    			key = st.nextToken();
    			int pos = key.indexOf('=');
    			if (pos < 0)
    				continue;
    			String from = key.substring(0, pos).trim();
    			String to = key.substring(pos + 1).trim();
    			fontAliases.put(from, to);
    		}
    	}
    }

    /**
     * Create a new FontLoader object.
     * @param baseFont the basefont that will be encapsulated in this object
     */
    public FontLoader(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Returns true if the char exists in the font file
     */
    public boolean hasChar(char c) {
        return baseFont.charExists(c);
    }
    /**
     * Returns the family names of the font.
     * @return the font name related data
     */
    public String[][] familyFontNames() {
        return baseFont.getFamilyFontName();
    }

    /**
     * Returns the font descriptor value for the key at the given size.
     */
    public float getFontDescriptor(int key, float fontSize) {
        return baseFont.getFontDescriptor(key, fontSize);
    }

    public String[][] getFullFontNames() {
        return baseFont.getFullFontName();
    }

    public String getPostscriptName() {
        return baseFont.getPostscriptFontName();
    }

    /**
     * Width of a char in points at the given size.
     */
    public float getCharWidth(char c, float size) {
        return baseFont.getWidthPoint(c, size);
    }

    /**
     * Width of a string in points at the given size.
     */
    public float getStringWidth(String text, float size) {
        return baseFont.getWidthPoint(text, size);
    }

    /**
     * Load a font.
     */
    public static FontLoader loadFont(Map fontCache, String fontName, float fontSize, int fontFamily, int fontStyle) throws IOException, OutputLimitationException {
        // The cache key uses the name as requested, before alias resolution; for example
        // "Arial:12.0:4:1".
        String key = fontName + ':' + fontSize + ':' + fontFamily + ':' + fontStyle;
        FontLoader iFont = (FontLoader) fontCache.get(key);
        if (iFont != null)
            return iFont;

        fontName = resolveAlias(fontName);
        try {    // if font name exists (or perhaps someone registered it), just use this.
            // Asks FontFactory with Identity-H, not embedded; any exception falls through to a
            // built-in substitute.
            Font font = FontFactory.getFont(fontName, BaseFont.IDENTITY_H, false, fontSize, fontStyle);
            if (font != null) {
                BaseFont baseFont = font.getBaseFont();
                if (baseFont != null) {
                	baseFont.correctArabicAdvance();
                    iFont = new FontLoader(baseFont);
                    // The warning is keyed on the resolved name, so two aliases to the same font
                    // share one warning.
                    warnIfSubstituted(fontName, iFont);
                    fontCache.put(key, iFont);
                    return iFont;
                }
            }
        } catch (Exception e) {
            // we do nothing here: most likely we got an exception because the font does not exist
        }

        String altname;
        String defaultFontName;

        // Courier and Helvetica style names use Oblique while Times uses Italic, so two suffixes
        // are kept.
        switch (fontStyle) {
            case Font.BOLD:
                defaultFontName = "-Bold";
                altname = "-Bold";
                break;
            case Font.ITALIC:
                defaultFontName = "-Oblique";
                altname = "-Italic";
                break;
            case Font.BOLDITALIC:
                defaultFontName = "-BoldOblique";
                altname = "-BoldItalic";
                break;
            case Font.NORMAL:
            case Font.UNDEFINED:
            default:
                defaultFontName = altname = "";
                break;
        }

        // built-in font used in place of the requested one
        String substituteName;
        // Codes 3, 6 and 7 map to Courier, Times and Symbol; anything else, including 4, becomes
        // Helvetica.
        switch (fontFamily) {
            case 3:
                substituteName = "Courier" + defaultFontName;
                break;
            case 6:
                // Plain Times is named Times-Roman, not Times.
                if (altname.length() > 0)
                    substituteName = "Times" + altname;
                else
                    substituteName = "Times-Roman";
                break;
            case 7:
                // Symbol has no styled variants, so the style is ignored.
                substituteName = "Symbol";
                break;
            case 4:
            default:
                substituteName = "Helvetica" + defaultFontName;
                break;
        }

        try {
            // Identity-H is tried first; if that fails the same font is retried with CP1252.
            iFont = createCorrectedFont(substituteName, BaseFont.IDENTITY_H, false);
            warnIfSubstituted(fontName, iFont);
            fontCache.put(key, iFont);
            return iFont;
        } catch (Exception e) {
            // Only DocumentException is caught here; an IOException from this second attempt
            // reaches the caller.
            try {
                iFont = createCorrectedFont(substituteName, BaseFont.CP1252, false);
                warnIfSubstituted(fontName, iFont);
                fontCache.put(key, iFont);
    			// Warned once per substitute name, not per requested name.
    			if (!cp1252Warned.containsKey(substituteName)) {
    				cp1252Warned.put(substituteName, substituteName);
    		        logger.warn("The requested font '" + substituteName + "' cannot use identity mapping. Using CP-1252 mapping. This is fine for European text but can be problematic for Asian text.");
    			}
                return iFont;
            } catch (DocumentException e1) {
                // it *should* be on the JVM. Let's make a clear error message on this.
                String msg;
                synchronized (FontLoader.class) {
                    String classPath = System.getProperty("java.class.path");
                    msg = EvsavoReports.getResource("error.itextAsian.$", classPath);
                    logger.fatal(msg, e1);
                    System.err.println(msg);
                }
                throw new OutputLimitationException(4, msg, e1);
            }
        }
    }

    /**
     * Create a base font, correct its Arabic advance and wrap it.
     */
    private static FontLoader createCorrectedFont(String fontName, String encoding, boolean embedded) throws com.lowagie.text.DocumentException, java.io.IOException {
		// Only the built-in substitute names reach this method.
		BaseFont baseFont = BaseFont.createFont(fontName, encoding, embedded);
		baseFont.correctArabicAdvance();
		return new FontLoader(baseFont);	}

	    
    /**
     * Resolve any alias for this font, returning a new string with the font name in it.
     * @param fontName - the name of the font being loaded.
     * @return the actual name of the font.
     */
    public static String resolveAlias(String fontName) {
    	// Null when font.map was unset or empty.
    	if (fontAliases == null)
    		return fontName;
    	String alias = (String)fontAliases.get(fontName);
    	// Only one level of aliasing: the target is not looked up again.
    	return alias != null ? alias : fontName;
    }


    /**
     * Unless this is the expected font, print a warning that the font is not available (using the supplied name for logging).
     */
    private static void warnIfSubstituted(String fontName, FontLoader iFont) {
    	// if we have already warned, we do nothing
	    if (substitutedFonts.containsKey(fontName))
        	return;

	    // Recorded before the checks, so each name is examined and warned about at most once, even
	    // when it matches.
	    substitutedFonts.put(fontName, iFont.getPostscriptName());

		// if we find the requested font, that's okay
	    if (fontName.equals(iFont.getPostscriptName()))
        	return;

	    // Any full name or family name matching the request also counts as found.
	    String[][] fontNames = iFont.getFullFontNames();
	    for (String[] fontData : fontNames) {
			// Element 3 of each name entry holds the name text.
			if (fontData[3].equals(fontName))
	        	return;
	    }
	    fontNames = iFont.familyFontNames();
	    for (String[] fontData : fontNames) {
			if (fontData[3].equals(fontName))
	        	return;
	    }
	    // put together a message with available names
	    Map namesFound = new HashMap();
	    // The message lists the PostScript name and each distinct full and family name, each
	    // followed by ';'.
	    StringBuilder names = new StringBuilder(iFont.getPostscriptName() + ';');
	    fontNames = iFont.getFullFontNames();
	    for (String[] fontData : fontNames) {
	    	if (!namesFound.containsKey(fontData[3])) {
	    		namesFound.put(fontData[3], "");
		        names.append(fontData[3]).append(';');    	
	    	}
	    }
	    fontNames = iFont.familyFontNames();
	    for (String[] fontData : fontNames) {
	    	if (!namesFound.containsKey(fontData[3])) {
	    		namesFound.put(fontData[3], "");
		        names.append(fontData[3]).append(';');
	    	}
	    }
	    logger.warn("The requested font '" + fontName + "' does not exist on this system. Substituting the font '" + names.toString() + "'");
	}

}
