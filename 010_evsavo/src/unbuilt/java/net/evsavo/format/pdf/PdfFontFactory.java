package net.evsavo.format.pdf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.output.column.PdfBaseFont;
import net.evsavo.format.pdf.output.PdfException;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfFontRegistry;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Loads PDF base fonts. Results are cached in the caller's map. Names that failed and fonts that
 * needed CP-1252 are kept in static maps for the whole JVM.
 */
public class PdfFontFactory {
    /**
     * Font name mappings read from the font.map property.
     */
    private static Map<String, String> fontMappings;

    /**
     * A mapping from the requested font name to the actual font name, for substitution reporting.
     * Key is the requested name, value is the base font name.
     */
    private static Map<String, String> canonicalNames = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /**
     * Any fonts we are using the CP-1252 encoding on (as loading them with the Identity-H encoding failed).
     */
    private static Map<String, String> cp1252Fonts = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /**
     * Any fonts we cannot find or use at all.
     */
    private static Map<String, String> unavailableFonts = new java.util.concurrent.ConcurrentHashMap<String, String>();

    private static net.evsavo.env.Logger log = net.evsavo.env.Logger.getLogger(PdfFontFactory.class);

    static {
        // static font map set?
        final String allMapping = SystemProperties.Props.getString("font.map");
        // font.map is a ';'-separated list of name=replacement pairs, e.g.
        // "Arial=Helvetica;Foo=Bar". Both sides are trimmed, and a later pair replaces an earlier
        // one with the same name. An empty or missing property leaves fontMappings null.
        if (allMapping != null && allMapping.length() > 0) {
            fontMappings = new ConcurrentHashMap<String, String>();
            StringTokenizer tok = new StringTokenizer(allMapping, ";");
            while (tok.hasMoreTokens()) {
                String font = tok.nextToken();
                int eq = font.indexOf('=');
                if (eq < 0)
                    continue;
                fontMappings.put(font.substring(0, eq).trim(), font.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Get a font.
     *
     * @param fontCache The Portable Document Format Files Font Cache.
     * @param fontname The name of the Font to get.
     * @param fontsize The size of the Font to get in pdf terms.
     * @param fonttype The Font Type to get.
     * @param style    The Font Style to get.
     */
    public static PdfBaseFont getFont(Map<String, PdfBaseFont> fontCache, String fontname, final float fontsize, final int fonttype, int style) {
        // Keyed on the requested name before mapping, e.g. "Arial:12.0:4:1".
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;
        if (fontCache.containsKey(fullname)) {
            return fontCache.get(fullname);
        }

        fontname = mapFontName(fontname);

        try {
            // A name that failed once is never retried, and getFont returns null for it.
            if (!unavailableFonts.containsKey(fontname)) {
                PdfFont font = PdfFontRegistry.getFont(fontname, "Identity-H", false, fontsize, style);
                if (font != null) {
                    PdfBaseFont bf = font.getBaseFont();
                    if (bf != null) {
                        bf.initialize();
                        registerFontNames(fontname, bf);
                        fontCache.put(fullname, bf);
                        return bf;
                    }
                }
                // we failed
                unavailableFonts.put(fontname, fontname);
            }
        } catch (Exception e) {
            unavailableFonts.put(fontname, fontname);
        }

        return null;
    }

    /**
     * Get a font, falling back to a built-in font if the requested one cannot be loaded.
     *
     * @param fontCache The Portable Document Format Files Font Cache.
     * @param fontname The name of the Font to get.
     * @param fontsize The size of the Font to get in pdf terms.
     * @param fonttype The Font Type to get.
     * @param style    The Font Style to get.
     */
    public static PdfBaseFont getFallbackFont(Map<String, PdfBaseFont> fontCache, String fontname, final float fontsize, final int fonttype, int style) throws IOException, OutputLimitationException {
        // use the requested font if it can be loaded.
        PdfBaseFont bf = getFont(fontCache, fontname, fontsize, fonttype, style);
        if (bf != null) {
            return bf;
        }

        // Courier and Helvetica use ext and Times uses ext2; any other style leaves both empty.
        String ext = "", ext2 = "";
        switch (style) {
            case 1:
                ext = ext2 = "-Bold";
                break;

            case 2:
                ext = "-Oblique";
                ext2 = "-Italic";
                break;

            case 3:
                ext = ext2 = "-BoldOblique";
                ext2 = "-BoldItalic";
                break;

            default:
                break;
        }

        String internalName;
        // Unknown font types fall back to Helvetica; Symbol ignores style.
        switch (fonttype) {
            case 3:
                internalName = "Courier" + ext;
                break;

            case 4:
                internalName = "Helvetica" + ext;
                break;

            case 6:
                internalName = "Times" + ext2;
                if (ext2.length() <= 0) {
                    // The upright Times face is named Times-Roman; style 2 gives Times-Italic.
                    internalName = "Times-Roman";
                }
                break;

            case 7:
                internalName = "Symbol";
                break;

            default:
                internalName = "Helvetica" + ext;
                break;
        }

        // Same key as in getFont, built from the unmapped name, so the next request for it hits
        // the cache in getFont.
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;

        // fonts known to need CP-1252 are loaded with it directly
        try {
            // A font that needed CP-1252 before skips the Identity-H attempt.
            if (cp1252Fonts.containsKey(internalName))
                bf = loadBaseFont(internalName, "Cp1252", false);
            else
                bf = loadBaseFont(internalName, "Identity-H", false);
            registerFontNames(fontname, bf);
            fontCache.put(fullname, bf);
            return bf;
        } catch (Exception ex) {
            try {
                // Second attempt with CP-1252. The font is recorded and the warning logged only
                // the first time.
                bf = loadBaseFont(internalName, "Cp1252", false);
                registerFontNames(fontname, bf);
                fontCache.put(fullname, bf);
                if (!cp1252Fonts.containsKey(internalName)) {
                    cp1252Fonts.put(internalName, internalName);
                    log.warn("The requested font '" + internalName + "' cannot use identity mapping. Using CP-1252 mapping. This is fine for European text but can be problematic for Asian text.");
                }
                return bf;
            } catch (PdfException de) {
                // neither encoding works - report the error
                String msg;
                // Logging and printing share the class lock, so two threads failing at once do not
                // interleave these messages.
                synchronized (PdfFontFactory.class) {
                    msg = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));

                    log.error(msg, de);
                    System.err.println(msg);
                }
                // Failure here surfaces as an exception, never as a null font.
                throw new OutputLimitationException(4, msg, de);
            }
        }
    }

    /**
     * Fonts are initialized before return. Any failure propagates to the caller's encoding
     * fallback.
     */
    private static PdfBaseFont loadBaseFont(String fontname, String encoding, boolean pdf) throws PdfException, IOException {
        PdfBaseFont bf = PdfBaseFont.createFont(fontname, encoding, pdf);
        bf.initialize();
        return bf;
    }

    /**
     * See if the fontname is listed in the mapped fonts in the properties.
     *
     * @param fontName The name of the font.
     */
    static String mapFontName(final String fontName) {
        if (fontMappings == null) {
            return fontName;
        }
        final String rtn = fontMappings.get(fontName);
        if (rtn != null) {
            return rtn;
        }
        return fontName;
    }

    /**
     * Register a font name for substitution reporting.
     *
     * @param fontname The requested Font name.
     * @param bf       The loaded font.
     */
    private static void registerFontNames(final String fontname, final PdfBaseFont bf) {
        // Only the first font registered under a requested name is recorded and checked.
        if (canonicalNames.containsKey(fontname)) {
            return;
        }
        canonicalNames.put(fontname, bf.getPostscriptFontName());

        // No warning when the requested name matches the PostScript name or the fourth entry of
        // any full or family name row.
        if (fontname.equals(bf.getPostscriptFontName()))
            return;

        // see if the requested name is in the list
        String[][] names = bf.getFullFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return;
        }
        names = bf.getFamilyFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return;
        }

        // log the substitution
        Map<String, String> allNames = new HashMap<String, String>();
        StringBuilder buf = new StringBuilder(bf.getPostscriptFontName() + ';');
        names = bf.getFullFontName();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }
        names = bf.getFamilyFontName();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }

        log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + buf + "'");
    }
}
