package net.evsavo.format.pdf;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.pdf.output.p;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * This class represents a font mapper base, contains the common font functions.
 */
public class FontMapperBase {

    /**
     * The cache of fonts used by the output builder.
     */
    protected static Map fontCache = new HashMap();

    /**
     * The document to which the output builder is working for.
     */
    protected Document document;

    /**
     * The current font mapping mode.
     */
    protected int mappingMode = 0;

    /**
     * The output builder in use.
     */
    protected PageOutputBuilder outputBuilder;

    /**
     * True if identity mapping is used.
     */
    protected boolean identityMapping;

    /**
     * When false, CJK code pages keep the Latin font choice and encode as Cp1252.
     */
    private static boolean asianSupport = true; // if we want to output CJK characters

    //// built-in and auto mapping
    /**
     * Should we use my default mappings of common fonts. It will be set to false when
     * explicitFontMap is filled.
     */
    protected static boolean useDefaultMapping = true;
    /**
     * Set when pdf.font_mapping is auto.
     */
    protected static boolean autoMapping = false;

    /// explicit mapping
    /**
     * Used to do explicit font mapping. The requested font name is the key to
     * find the font wanted for it.
     */
    protected static Map explicitFontMap = new HashMap();

    private static Logger log = Logger.getLogger(FontMapperBase.class);

    static {
        // An empty value or "none" keeps the defaults, and "auto" turns on auto mapping. Any other
        // value is read as "from=to;from=to" pairs.
        String fmapVal = EvsavoReports.getProperty("pdf.font_mapping", "");     // font mapping setting
        if (fmapVal != null && fmapVal.length() > 0 && !fmapVal.equals("none")) {
            if (fmapVal.equals("auto")) {
                // set to auto mapping
                useDefaultMapping = false;
                autoMapping = true;
                log.info("PDF font mapping set to auto");
            } else {
                log.info("PDF font mapping set to explicit values");
                for (StringTokenizer st = new StringTokenizer(fmapVal, ";"); st.hasMoreElements(); ) {
                    String val = st.nextToken();
                    int pos = val.indexOf('=');
                    // Entries without '=' or with an empty side are skipped. For duplicate keys
                    // the first wins, and neither side is trimmed.
                    if (pos != -1) {
                        String key = val.substring(0, pos);
                        val = val.substring(pos + 1);
                        if (key.length() > 0 && val.length() > 0) {
                            if (!explicitFontMap.containsKey(key)) {
                                if (log.isInfoEnabled())
                                    log.info(key + " -> " + val);
                                explicitFontMap.put(key, val);
                            }
                        }
                    }
                }
                // Default mapping stays on only when no explicit pair was accepted.
                useDefaultMapping = explicitFontMap.size() == 0;
            }
        }
        String s = EvsavoReports.getProperty("asian.support", "true");
        // Only "false", in any case, turns Asian support off; other values keep it on.
        if (s != null && s.toLowerCase().equals("false")) {
            asianSupport = false;
            log.info("Asian font support (PDF) set to false.");
        }
    }

    private static String[] courierFonts =
      {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};
    private static String[] helveticaFonts =
      {"Helvetica", "Arial", "ArialMT"};
    private static String[] timesFonts =
      {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};
    private static String[] symbolFonts =
      {"Symbol"};
    private static String[] dingbatsFonts =
      {"ZapfDingbats"};
    /**
     * The first name in each row is the name substituted when mappingMode is non-zero.
     */
    private static String[][] fontFamilies = {
      courierFonts,
      helveticaFonts,
      timesFonts,
      symbolFonts,
      dingbatsFonts
    };
    private static String[] courierStyles =
      {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    private static String[] helveticaStyles =
      {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    private static String[] timesStyles =
      {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
    /**
     * Columns are regular, bold, italic and bold italic. Only Courier, Helvetica and Times have
     * rows.
     */
    private static String[][] fontStyleTable = {
      courierStyles,
      helveticaStyles,
      timesStyles,
    };

    /**
     * Returns true if the specified font is registered or is one of the CJK fonts.
     */
    protected boolean isBuiltInFont(String fontname) {
        if (p.d(fontname))
            return true;

        return isCjkFont(fontname);
    }

    protected boolean isCjkFont(String fontname) {
        // Exact, case-sensitive match against cjkFonts.
        for (int ii = 0; ii < cjkFonts.length; ii++) {
            if (cjkFonts[ii].equals(fontname))
                return true;
        }
        return false;
    }

    private String[] cjkFonts = {"HeiseiMin-W3", "HeiseiKakuGo-W5",
      "KozMinPro-Regular", "STSong-Light", "STSongStd-Light",
      "MHei-Medium", "MSung-Light", "MSungStd-Light",
      "HYGoThic-Medium", "HYSMyeongJo-Medium", "HYSMyeongJoStd-Medium"};

    /**
     * Given the font attributes, pick the font name to use.
     * @param fa the font attributes
     * @param ec the character element, for bold and italic
     * @return the font name
     */
    protected String selectFontName(FontAttributes fa, ElementChar ec) {
        // Later steps override earlier ones, in this order: family default, charset 2 symbol
        // fonts, family mapping, style, then CJK code page.
        String runFontName = FontAttributes.stripCharsetSuffix(fa.getResolvedName());
        String fontName;

        switch (fa.getFamily()) {
            case 3:
                fontName = "Courier";
                break;
            case 6:
                fontName = "Times-Roman";
                break;
            case 4:
                fontName = "Helvetica";
                break;
            default:
                fontName = "Helvetica";     // back stop
                break;
        }

        // Charset 2 picks Symbol when the run font is named symbol in any case; otherwise it picks
        // ZapfDingbats.
        if (fa.getCharset() == 2) {
            if (runFontName.compareToIgnoreCase("symbol") == 0)
                fontName = "Symbol";
            else
                fontName = "ZapfDingbats";
        }

        // if mapping fonts to others families, look up the suggested new font
        if (mappingMode != 0) {
            for (int fam = 0; fam < fontFamilies.length; fam++) {
                for (int ii = 0; ii < fontFamilies[fam].length; ii++) {
                    // Case-insensitive. The break leaves only the inner loop, but no name appears
                    // in two families.
                    if (fontFamilies[fam][ii].compareToIgnoreCase(runFontName) == 0) {
                        fontName = fontFamilies[fam][0];
                        break;
                    }
                }
            }
        }

        // adjust for bold and italic
        for (int fam = 0; fam < 3; fam++) {
            if (fontStyleTable[fam][0].compareToIgnoreCase(fontName) == 0) {
                if (ec.isBold() && ec.isItalic())
                    fontName = fontStyleTable[fam][3];
                else if (ec.isBold())
                    fontName = fontStyleTable[fam][1];
                else if (ec.isItalic())
                    fontName = fontStyleTable[fam][2];
                break;
            }
        }

        // A CJK code page replaces every choice above, including bold and italic.
        if (asianSupport) {
            // pick a font to use for printing (default)
            switch (fa.getCodePage()) {
                case 950:
                    fontName = "MHei-Medium";
                    break;
                case 936:
                    fontName = "STSong-Light";
                    break;
                case 932:
                    fontName = "HeiseiKakuGo-W5";
                    break;
                case 949:
                    fontName = "HYGoThic-Medium";
                    break;
            }
        }
        return fontName;
    }

    /**
     * Given the code page, pick the encoding to use.
     * @param codePage the code page
     * @return the encoding name
     */
    protected String encodingFor(int codePage) {
        // Pages 0 and 2 use Cp1252. Any other unlisted page becomes "Cp" plus its number, e.g.
        // 1250 gives "Cp1250".
        switch (codePage) {
            case 0:
                return "Cp1252";

            case 2:
                return "Cp1252";

            case 932:
                return asianSupport ? "UniJIS-UCS2-H" : "Cp1252";

            case 936:
                return asianSupport ? "UniGB-UCS2-H" : "Cp1252";

            case 949:
                return asianSupport ? "UniKS-UCS2-H" : "Cp1252";

            case 950:
                return asianSupport ? "UniCNS-UCS2-H" : "Cp1252";

            default:
                return "Cp" + Integer.toString(codePage);
        }
    }

    /**
     * Returns true if the specified string is composed of
     * only ASCII and/or Latin-1 characters.
     */
    protected boolean isLatin1(String cs) {
        // Characters up to 255 count as Latin-1. An empty string returns true.
        for (int ii = 0; ii < cs.length(); ii++) {
            if (cs.charAt(ii) > 255)
                return false;
        }
        return true;
    }

}
