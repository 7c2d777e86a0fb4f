package net.evsavo.format.pdf;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementTab;
import net.evsavo.document.FontInfo;
import net.evsavo.document.SubDocument;
import net.evsavo.xmlreport.ReportLocale;

import org.apache.log4j.Logger;

/**
 * Base class for classes which convert the invariant font name used by a report to its iText font name.
 */
public class PdfFontMapper {
    /**
     * The document being processed..
     */
    protected SubDocument document;

    /**
     * Current bold level.
     */
    protected int boldLevel = 0;

    /**
     * If true we support asian fonts. This is turned off when the asian.support setting is false.
     */
    private static boolean asianSupport = true;

    /**
     * If true we are using the default PDF fonts.
     */
    protected static boolean useStandardFonts = true;

    /**
     * If true we are using auto font mapping.
     */
    protected static boolean autoFontMapping = false;

    /**
     * Explicit font name mappings (name -> mapped name) read from the pdf.font_mapping setting.
     */
    protected static Map fontMappings = new HashMap();

    /**
     * Array of 'aliases' used by a single font. Individual different fonts are in a list each and all of
     * those lists are in this list. Index [0] in each of the sub-lists is the name of the PDF font and
     * index [1] to the end are aliases.
     */
    private static String[] courierAliases = {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};
    /**
     * Index 0 of each alias array is the PDF base font name that resolveFontName returns. The
     * other entries are display names matched case-insensitively against it.
     */
    private static String[] helveticaAliases = {"Helvetica", "Arial", "ArialMT"};
    private static String[] timesAliases = {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};
    private static String[] symbolAliases = {"Symbol"};
    private static String[] zapfAliases = {"ZapfDingbats"};
    /**
     * Each family's base name must stay at index 0, because resolveFontName always takes [0] of
     * the row that matched.
     */
    private static String[][] fontFamilyAliases = {courierAliases, helveticaAliases, timesAliases, symbolAliases, zapfAliases};

    /**
     * Every row is ordered plain, bold, italic, bold-italic, and resolveFontName picks [1], [2]
     * and [3] by that order. Row [0] must equal the base name in fontFamilyAliases or no style is
     * applied.
     */
    private static String[] courierStyles = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    private static String[] helveticaStyles = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    private static String[] timesStyles = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
    /**
     * Symbol and ZapfDingbats have no row here, so they never get a bold or italic variant.
     */
    private static String[][] fontStyleVariants = {courierStyles, helveticaStyles, timesStyles};

    /**
     * Array of CJK (Chinese, Japaneses * Korean) font names.
     */
    private String[] cjkFontNames = {
            "HeiseiMin-W3", "HeiseiKakuGo-W5",
            "KozMinPro-Regular",
            "STSong-Light", "STSongStd-Light",
            "MHei-Medium", "MSung-Light", "MSungStd-Light",
            "HYGoThic-Medium", "HYSMyeongJo-Medium", "HYSMyeongJoStd-Medium"
    };

    /**
     * Filled on first use by the logger initializer, so loadClass runs once.
     */
    static Class loggerClass;

    //our logger
    private static Logger logger = Logger.getLogger((loggerClass == null ? (loggerClass = loadClass("net.evsavo.format.pdf.I")) : loggerClass));

    /**
     * Reads the font mapping and Asian font support settings.
     */
    static {
        // Runs once per class load and writes static fields, so all mapper instances share these
        // settings and later changes to the properties are not seen.
        String setting;
        setting = ReportLocale.getPropertyOrDefault("pdf.font_mapping", "");
        // An empty value or "none" keeps the defaults: standard fonts on, auto mapping off, no
        // explicit mappings.
        if (setting != null && setting.length() > 0 && !setting.equals("none")) {
            if (setting.equals("auto")) {
                useStandardFonts = false;
                autoFontMapping = true;
                logger.info("PDF font mapping set to auto");
            } else {
                logger.info("PDF font mapping set to explicit values");
                // The explicit form is a semicolon-separated list of name=map pairs, e.g.
                // "Arial=Helvetica;Courier New=Courier".
                StringTokenizer st = new StringTokenizer(setting, ";");
                while (st.hasMoreElements()) {
                    String mapping = st.nextToken();
                    // Only the first '=' splits the pair, so the mapped name may itself contain
                    // '='. A token with no '=' is dropped.
                    int i = mapping.indexOf('=');
                    if (i != -1) {
                        String name = mapping.substring(0, i);
                        String map = mapping.substring(i + 1);
                        // Empty names or targets are skipped, and for a repeated name the first
                        // entry wins.
                        if (name.length() > 0 && map.length() > 0 && !fontMappings.containsKey(name)) {
                            if (logger.isInfoEnabled())
                                logger.info(name + " -> " + map);
                            fontMappings.put(name, map);
                        }
                    }
                }
                // If no pair survived parsing, fall back to the standard fonts.
                useStandardFonts = (fontMappings.size() == 0);
            }
        }

        setting = ReportLocale.getPropertyOrDefault("asian.support", "true");
        // Only "false", in any letter case, turns support off. Any other value leaves it on.
        if (setting != null && setting.toLowerCase().equals("false")) {
            asianSupport = false;
            logger.info("Asian font support (PDF) set to false.");
        }

    }

    /**
     * Returns true of this matches one of the known CJK (Chinese, Japanese * Korean) font names.
     *
     * @param fontName name to check against
     * @return true if a match
     */
    protected boolean isCjkFont(String fontName) {
        // Exact, case-sensitive comparison against the fixed list.
        for (int i = 0; i < cjkFontNames.length; i++)
            if (cjkFontNames[i].equals(fontName))
                return true;
        return false;
    }

    /**
     * Converts the fontName from the InvariantFont sub document
     * (Times New Roman, Arial, ...) into a standard PDF font name (Helvetica,
     * TimesRoman...).
     *
     * @param fontName name of the font to look up
     * @param tabData  character properties (bold, italic) to apply
     * @return PDF name
     */
    protected String resolveFontName(String fontName, ElementChar tabData) {
        //todo: combine pdf and rtf remap

        String ret = "Helvetica";
        // The result is used without a null check, so fontName must be declared in the document
        // header.
        FontInfo font = document.getHeader().findFontByName(fontName);
        String nm = FontInfo.stripScriptSuffix(font.getDisplayName());
        // Families 3, 4 and 6 select Courier, Helvetica and Times. Any other family keeps the
        // Helvetica default.
        switch (font.getFamily()) {
            case 3:
                ret = courierAliases[0];
                break;
            case 4:
                ret = helveticaAliases[0];
                break;
            case 6:
                ret = timesAliases[0];
                break;
        }

        // Charset 2 overrides the family choice. A display name of "symbol" (any case) gives
        // Symbol, and anything else gives ZapfDingbats.
        if (font.getCharset() == 2) {
            if (nm.compareToIgnoreCase("symbol") == 0)
                ret = symbolAliases[0];
            else
                ret = zapfAliases[0];
        }

        // With a nonzero bold level, a display name that matches a known alias replaces the
        // earlier choice, including the charset 2 choice. The break leaves only the inner loop, so
        // later families are still scanned.
        if (boldLevel != 0) {
            for (int x = 0; x < fontFamilyAliases.length; x++) {
                for (int y = 0; y < fontFamilyAliases[x].length; y++) {
                    if (fontFamilyAliases[x][y].compareToIgnoreCase(nm) == 0) {
                        ret = fontFamilyAliases[x][0];
                        break;
                    }
                }
            }
        }

        // Only a Courier, Helvetica or Times base name gets a style. For example, Times-Roman with
        // bold and italic set becomes Times-BoldItalic.
        for (int i = 0; i < fontStyleVariants.length; i++) {
            if (fontStyleVariants[i][0].compareToIgnoreCase(ret) == 0) {
                if (tabData.getBold(0).getValue()) {
                    if (tabData.getItalic(0).getValue())
                        ret = fontStyleVariants[i][3];
                    else
                        ret = fontStyleVariants[i][1];
                } else if (tabData.getItalic(0).getValue())
                    ret = fontStyleVariants[i][2];
                break;
            }
        }

        // if asian fonts and this is an Asian font, override
        if (asianSupport) {
            // This runs last, so a CJK codepage replaces whatever Latin name and style were chosen
            // above. The CJK names get no bold or italic variant.
            switch (font.getCodepage()) {
                case 932: // Japanese
                    ret = "HeiseiKakuGo-W5";
                    break;
                case 936: // Simplified Chinese
                    ret = "STSong-Light";
                    break;
                case 949: // Korean
                    ret = "HYGoThic-Medium";
                    break;
                case 950: // Traditional Chinese
                    ret = "MHei-Medium";
                    break;
            }
        }

        return ret;
    }


    /**
     * Look up the encoding to use for the given font.
     *
     * @param fontName  name of font (from InvariantFont.Name.Name)
     * @return encoding to use
     */
    protected String getEncoding(String fontName) {
        FontInfo font = document.getHeader().findFontByName(fontName);
        String encoding;
        // Codepages 0 and 2 share Cp1252. Any other non-CJK codepage becomes "Cp" plus its number,
        // e.g. 1251 gives "Cp1251".
        switch (font.getCodepage()) {
            case 0:
            case 2:
                encoding = "Cp1252"; //Europe+Americas
                break;
            case 932: // Japanese
                // With Asian support off, CJK codepages use Cp1252, matching the Latin font
                // resolveFontName keeps in that case.
                if (asianSupport)
                    encoding = "UniJIS-UCS2-H";
                else
                    encoding = "Cp1252";
                break;
            case 936: // Simplified Chinese
                if (asianSupport)
                    encoding = "UniGB-UCS2-H";
                else
                    encoding = "Cp1252";
                break;
            case 949: // Korean
                if (asianSupport)
                    encoding = "UniKS-UCS2-H";
                else
                    encoding = "Cp1252";
                break;
            case 950: // Traditional Chinese
                if (asianSupport)
                    encoding = "UniCNS-UCS2-H";
                else
                    encoding = "Cp1252";
                break;
            default:
                encoding = "Cp" + Integer.toString(font.getCodepage());
                break;
        }
        return encoding;
    }

    /**
     * Return the width of the given tabs.
     *
     * @param tabs list of tabs to measure.
     * @return total length of all tabs
     */
    protected float measureWidth(LinkedList tabs) {
        ElementTab td;
        float extent = 0;
        // Every element must be an ElementTab or the cast throws ClassCastException. An empty list
        // gives 0.
        ListIterator li = tabs.listIterator();
        while (li.hasNext()) {
            td = (ElementTab) li.next();
            extent += td.getWidth();
        }
        return extent;
    }


    /**
     * Apply caps & smallcaps onto the string passed in.
     *
     * @param text     input string
     * @param tabData input tab data
     * @return output string
     */
    protected String applyCaps(String text, ElementChar tabData) {
        if (tabData.getAllCaps().getValue())
            text = text.toUpperCase();

        // Small caps produce the same full upper case as all caps, with no size change.
        if (tabData.getSmallCaps().getValue()) {
            // small caps are rendered as upper case
            text = text.toUpperCase();
        }

        return text;
    }

    // helper used to resolve the logger class
    static Class loadClass(String paramString) {
        try {
            // A missing class surfaces as NoClassDefFoundError carrying the original cause.
            // Because this is called from the logger initializer, PdfFontMapper then fails to
            // initialize.
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
        }
    }
}
