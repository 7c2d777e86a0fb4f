package net.evsavo.format.pdf;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.iText.iTextSystemWrapper;
import net.evsavo.format.AbstractReportBuilder;

import org.apache.log4j.Logger;

/**
 * All font mapping from FontAttributes to PDF font names.
 * See  FontAttributes to understand the expected input.
 */
public class FontMapper {
    protected boolean mapFonts;

    protected AbstractReportBuilder graphicsState;

    protected static Map fontCache = new HashMap();

    /**
     * The PDF document we are writing to.
     */
    protected Document document;

    /**
     * When non-zero, template font names are mapped to their base PDF family
     * before bold and italic are applied.
     */
    protected int regionalMapping = 0;

    /**
     * If true, CJK codepages use the built-in Asian PDF fonts and encodings.
     */
    private static boolean asianSupport = true;

    /**
     * Set from pdf.font_mapping: false for "auto", otherwise true only when
     * no explicit entries were read.
     */
    protected static boolean explicitMapping = true;
    /**
     * True if pdf.font_mapping is set to auto.
     */
    protected static boolean autoMapping = false;

    /**
     * Template font name to PDF font name, read from the "name=pdfName"
     * entries of pdf.font_mapping.
     */
    protected static Map explicitFontMap = new HashMap();

    /**
     * These arrays are used to find the "Bold"/"BoldItalic" versions of Arial/Times/Courier.
     */
    private static String[] courierNames = { "Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT" };

    private static String[] helveticaNames = { "Helvetica", "Arial", "ArialMT" };

    private static String[] timesNames = { "Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman",
            "TimesNewRomanPS", "TimesNewRomanPSMT" };

    private static String[] symbolNames = { "Symbol" };

    private static String[] zapfNames = { "ZapfDingbats" };

    /**
     * The first name of each row is the family returned by the regional mapping. For the first
     * three rows it must equal column 0 of styleVariants, or no bold or italic is applied.
     */
    private static String[][] boldByRegion = { courierNames, helveticaNames, timesNames, symbolNames, zapfNames };

    private static String[] courierStyles = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" };

    private static String[] helveticaStyles = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" };

    private static String[] timesStyles = { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" };

    /**
     * Columns are plain, bold, italic, bold-italic. mapFontName reads them by index 0 to 3, so the
     * order must stay.
     */
    private static String[][] styleVariants = { courierStyles, helveticaStyles, timesStyles };

    /**
     * CJK font names known to the PDF output.
     */
    private String[] cjkFontNames = { "HeiseiMin-W3", "HeiseiKakuGo-W5", "KozMinPro-Regular", "STSong-Light", "STSongStd-Light",
            "MHei-Medium", "MSung-Light", "MSungStd-Light", "HYGoThic-Medium", "HYSMyeongJo-Medium", "HYSMyeongJoStd-Medium" };

    /**
     * Logging subsystem to log errors in. Eliminates need to pass
     * to every method.
     */
    private static Logger logger;
    static {
        // These settings are read once, when the class loads, and are shared by every instance.
        // Later property changes are not seen.
        logger = Logger.getLogger(FontMapper.class);
        // load settings from properties files
        String fontMapValue = net.evsavo.xmlreport.EvsavoReports.getProperty("pdf.font_mapping", "");
        // An empty value or "none" keeps the defaults: explicitMapping true and autoMapping false.
        if (fontMapValue != null && fontMapValue.length() > 0 && !fontMapValue.equals("none")) {
            if (fontMapValue.equals("auto")) {
                // map everything to PDF fonts auto-magically
                explicitMapping = false;
                autoMapping = true;
                logger.info("PDF font mapping set to auto");
            } else {
                logger.info("PDF font mapping set to explicit values");
                // Entries are separated by ';'. Each is split at its first '=', so
                // "Arial=Helvetica" maps Arial to Helvetica, and a value may itself contain '='.
                StringTokenizer st = new StringTokenizer(fontMapValue, ";");
                while (st.hasMoreElements()) {
                    String entry = st.nextToken();
                    int index = entry.indexOf('=');
                    // Entries without '=' are skipped.
                    if (index == -1)
                        continue;
                    String key = entry.substring(0, index);
                    String value = entry.substring(index + 1);
                    // Entries with an empty key or value are dropped. When a key repeats, the
                    // first entry wins.
                    if (key.length() > 0 && value.length() > 0 && !explicitFontMap.containsKey(key)) {
                        if (logger.isInfoEnabled()) {
                            logger.info(key + " -> " + value);
                        }
                        explicitFontMap.put(key, value);
                    }
                }
                // The flag stays true only when no usable entry was read, for example "foo;=bar".
                explicitMapping = explicitFontMap.size() == 0;
            }
        }

        String aspect = net.evsavo.xmlreport.EvsavoReports.getProperty("asian.support", "true");
        // Only "false", in any case, turns Asian support off. Any other value, or a missing one,
        // leaves it on.
        if (aspect != null && aspect.toLowerCase().equals("false")) {
            asianSupport = false;
            logger.info("Asian font support (PDF) set to false.");
        }
    }

    /**
     * Tests if the given font is supported by iText or is one of the CJK fonts.
     * @param codePage font name to test.
     * @return true if supported.
     */
    protected boolean isSupportedEncoding(String codePage) {
        // iText registers its font names in lower case.
        if (iTextSystemWrapper.getRegisteredFonts().contains(codePage.toLowerCase()))
            return true;

        if (isCjkFontName(codePage))
            return true;

        return false;
    }

    /**
     * Returns true if this is one of the CJK (Chinese/Korean/Japanese) font names.
     * @param codePage font name to test.
     * @return true if CJK.
     */
    protected boolean isCjkFontName(String codePage) {
        // The match is exact and case-sensitive.
        for (int i = 0; i < cjkFontNames.length; i++) {
            if (cjkFontNames[i].equals(codePage))
                return true;
        }

        return false;
    }

    /**
     * Map the name field to a PDF font name, accounting for simulated and symbol weirdness
     * like with OpenSymbol.
     * @param fa FontAttributes for the font.
     * @param charz decoded ElementChar to set font for.
     * @return PDF font name.
     */
    protected String mapFontName(FontAttributes fa, ElementChar charz) {
        // start with default font name
        String family;
        // Any family value other than 3, 4 or 6 falls back to Helvetica.
        switch (fa.getFamily()) {
        case 3:
            family = "Courier";
            break;
        case 4:
            family = "Helvetica";
            break;
        case 6:
            family = "Times-Roman";
            break;
        default:
            family = "Helvetica";
            break;
        }

        // now check special cases
        String msFontName = FontAttributes.getBaseName(fa.getName());
        // With this charset, any name other than "symbol" (ignoring case) becomes ZapfDingbats.
        if (fa.getCharset() == 2) {
            // symbol font - switch to proper one
            if (msFontName.compareToIgnoreCase("symbol") == 0) {
                family = "Symbol";
            } else
                family = "ZapfDingbats";
        }

        // map simulated fonts by region
        if (regionalMapping != 0) {
            // A known alias is replaced by its row's first name, e.g. "ArialMT" gives "Helvetica".
            // This can replace the symbol choice made above. An unknown name keeps the family as
            // is.
            for (int i = 0; i < boldByRegion.length; i++) {
                int j;
                for (j = 0; j < boldByRegion[i].length; j++) {
                    if (boldByRegion[i][j].compareToIgnoreCase(msFontName) == 0) {
                        family = boldByRegion[i][0];
                        break;
                    }
                }
            }
        }


        // This must run after the regional mapping, because styles are found by the base name in
        // column 0. Symbol and ZapfDingbats have no row and pass through unstyled. Example:
        // Times-Roman, bold and italic, gives "Times-BoldItalic".
        for (int i = 0; i < styleVariants.length; i++) {
            if (styleVariants[i][0].compareToIgnoreCase(family) == 0) {
                // found the font, take of style
                if (charz.getBoldByRegion(0).getValue()
                        && charz.getItalicByRegion(0).getValue()) {
                    family = styleVariants[i][3];
                } else if (charz.getBoldByRegion(0).getValue()) {
                    family = styleVariants[i][1];
                } else if (charz.getItalicByRegion(0).getValue()) {
                    family = styleVariants[i][2];
                }
                break;
            }
        }


        // with Asian support, CJK codepages use the built-in Asian fonts.
        if (asianSupport) {
            // These codepages replace whatever was chosen above, including bold, italic and symbol
            // fonts. Other codepages keep the family.
            switch (fa.getCodepage()) {
            case 932:
                family = "HeiseiKakuGo-W5";
                break;
            case 936:
                family = "STSong-Light";
                break;
            case 949:
                family = "HYGoThic-Medium";
                break;
            case 950:
                family = "MHei-Medium";
                break;
            }
        }

        return family;
    }

    /**
     * Returns the PDF encoding string associated with this code page.
     * If we don't support it, we will return Cp#
     * @param codepage ANSI codepage.
     * @return encoding name.
     */
    protected String encodingForCodepage(int codepage) {
        // Example: 1250 gives "Cp1250". Whether that encoding is supported is not checked here.
        switch (codepage) {
        case 0:
        case 2:
            return "Cp1252"; // same as winAnsi
        case 932:
            // Without Asian support, the CJK codepages fall back to Cp1252 instead of the UCS2
            // encodings.
            if (asianSupport)
                return "UniJIS-UCS2-H";
            // not supported
            return "Cp1252";
        case 936:
            if (asianSupport)
                return "UniGB-UCS2-H";
            // not supported
            return "Cp1252";
        case 949:
            if (asianSupport)
                return "UniKS-UCS2-H";
            // not supported
            return "Cp1252";
        case 950:
            if (asianSupport)
                return "UniCNS-UCS2-H";
            // not supported
            return "Cp1252";
        }

        return "Cp" + Integer.toString(codepage);
    }

    /**
     * Returns true if all the characters are in the range 0-255;
     * @param n string to test.
     * @return true if all chars are Latin 1 (ANSI).
     */
    protected boolean isLatin1Text(String n) {
        // An empty string returns true, and a null string throws NullPointerException. Character
        // 255 still counts as Latin 1.
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c > 255)
                return false;
        }

        return true;
    }

}
