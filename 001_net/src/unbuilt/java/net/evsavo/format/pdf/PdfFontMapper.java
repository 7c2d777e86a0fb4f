package net.evsavo.format.pdf;

import pdf.PdfLibWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Maps document fonts and codepages to PDF font names and encodings.
 */

public class PdfFontMapper {
    /**
     * Not read or written by any method in this class.
     */
    protected boolean fontsResolved;
    //! cache of PDF fonts.
    protected static Map fontCache = new HashMap();
    //! the document.
    protected Document document;
    //! if not 0, font base names are matched against the known font families.
    protected int fontFamilyMode = 0;
    //! true if we can display multi-byte character fonts (such as japanese and chinese fonts).
    private static boolean asianSupport = true;
    //! true if we should use the built-in font mapping.
    protected static boolean defaultMapping = true;
    /**
     * True only when pdf.font_mapping is exactly "auto"; that setting also turns defaultMapping
     * off.
     */
    protected static boolean autoMapping = false;
    //! the map of explicit font substitutions read from pdf.font_mapping.
    protected static Map explicitFontMap = new HashMap();

    //! the list of equivalent (or nearly equivalent) Courier fonts.
    private static String courierNames[] =
            {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};

    //! the list of equivalent (or nearly equivalent) Helvetica fonts.
    private static String helveticaNames[] =
            {"Helvetica", "Arial", "ArialMT"};

    //! the list of equivalent (or nearly equivalent) Times Roman fonts.
    private static String timesNames[] =
            {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};

    //! the name of the magic Symbol font.
    private static String symbolNames[] =
            {"Symbol"};

    //! the name of the magic Dingbats font.
    private static String dingbatsNames[] =
            {"ZapfDingbats"};

    //! a collection of all the families we know about.
    private static String familyGroups[][] =
            {courierNames, helveticaNames, timesNames, symbolNames, dingbatsNames};

    //! the Courier fonts for regular, bold, italic and bold italic.
    private static String courierStyles[] =
            {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};

    //! the Helvetica fonts for regular, bold, italic and bold italic.
    private static String helveticaStyles[] =
    {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};

    //! the Times fonts for regular, bold, italic and bold italic.
    private static String timesStyles[] =
            {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};

    //! a collection of all the core families we support implicitly.
    private static String styleGroups[][] =
            {courierStyles, helveticaStyles, timesStyles};

    //! the names of fonts which are handled as CJK fonts.
    private String cjkFonts[] = {"HeiseiMin-W3", "HeiseiKakuGo-W5", "KozMinPro-Regular",
            "STSong-Light", "STSongStd-Light",
            "MHei-Medium", "MSung-Light", "MSungStd-Light",
            "HYGoThic-Medium", "HYSMyeongJo-Medium", "HYSMyeongJoStd-Medium"};

    //! the logger for this class.
    protected static Logger log = Logger.getLogger(PdfFontMapper.class);

    /**
     * Static constructor (executed once per class).
     */
    static {
        // An empty value or "none" leaves defaultMapping on and explicitFontMap empty. Other
        // values are semicolon-separated name=value pairs, for example
        // "Arial=Helvetica;Verdana=Helvetica".
        String str = EvsavoReports.getProperty("pdf.font_mapping", "");
        if ((str != null) && (str.length() > 0) && (!str.equals("none"))) {
            // some form of font mapping enabled.
            if (str.equals("auto")) {
                defaultMapping = false;
                autoMapping = true;
                log.info("PDF font mapping set to auto");
            } else {
                log.info("PDF font mapping set to explicit values");
                // StringTokenizer skips empty tokens, so ";;" or a trailing ";" adds nothing.
                // Tokens without '=' are ignored.
                StringTokenizer st = new StringTokenizer(str, ";");
                while (st.hasMoreElements()) {
                    String token = st.nextToken();
                    int q = token.indexOf('=');
                    if (q != -1) {
                        // Split at the first '=', so "A=B=C" maps A to "B=C". The first pair for a
                        // name wins and later duplicates are dropped.
                        String name = token.substring(0, q);
                        String val = token.substring(q + 1);
                        // skip bogus elements.
                        if ((name.length() <= 0) || (val.length() <= 0) || (explicitFontMap.containsKey(name)))
                            continue;

                        if (log.isInfoEnabled())
                            log.info(name + " -> " + val);
                        explicitFontMap.put(name, val);
                    }
                }

                // Built-in mapping stays on only if no pair survived parsing, e.g. "foo;bar"
                // leaves the map empty and defaultMapping true.
                defaultMapping = (explicitFontMap.size() == 0);
            }
        }

        // Only "false" in any letter case turns Asian support off. Any other value, such as "no",
        // leaves it on.
        str = EvsavoReports.getProperty("asian.support", "true");
        if ((str != null) && (str.toLowerCase().equals("false"))) {
            asianSupport = false;
            log.info("Asian font support (PDF) set to false.");
        }
    }

    /**
     * determine if this is a built-in PDF font.
     *
     * @param name the name of the font.
     * @return true iff it is a font supported directly.
     */
    protected boolean isBuiltInFont(String name) {
        // A CJK name counts as built in even when it is not registered with the PDF library.
        if (PdfLibWrapper.isFontRegistered(name))
            return true;

        return isCjkFont(name);
    }

    /**
     * determine if this is a CJK font.
     *
     * @param name the name of the font.
     * @return true iff this is a CJK font.
     */
    protected boolean isCjkFont(String name) {
        // Exact, case-sensitive comparison against the CJK list.
        for (int i = 0; i < cjkFonts.length; i++)
            if (cjkFonts[i].equals(name))
                return true;
        return false;
    }

    /**
     * map a Microsoft font name to a PDF font name.
     */
    protected String getPdfFontName(FontAttributes fa, ElementChar ec) {
        // Resolution order: the family code picks a base, charset 2 overrides it, fontFamilyMode
        // name matching can override that, then the style is applied. A CJK codepage overrides all
        // of these when Asian support is on.
        String pdfFont = null, baseName = FontAttributes.getBaseName(fa.getName()), family;

        // first, set a family for courier, times, helvetica.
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
            // Any family code other than 3, 4 or 6 falls back to Helvetica.
            default:
                family = "Helvetica";
                break;
        }

        // special case symbols and dingbats.
        if (fa.getCharset() == 2) {
            // With charset 2, a base name of "symbol" in any case selects Symbol; every other name
            // selects ZapfDingbats.
            if (baseName.compareToIgnoreCase("symbol") == 0)
                family = "Symbol";
            else
                family = "ZapfDingbats";
        }

        // now figure out if the name is matching any of the families we know,
        // and if so, set the family to the first name in that family list.
        if (fontFamilyMode != 0) {
            // Runs after the charset check, so a matching base name can replace Symbol or
            // ZapfDingbats. The groups share no names, so at most one group matches even though
            // break leaves only the inner loop.
            for (int i = 0; i < familyGroups.length; i++) {
                for (int j = 0; j < familyGroups[i].length; j++) {
                    if (familyGroups[i][j].compareToIgnoreCase(baseName) == 0) {
                        family = familyGroups[i][0];
                        break;
                    }
                }
            }
        }

        // now add style (bold, italic, etc).
        for (int i = 0; i < styleGroups.length; i++) {
            // Symbol and ZapfDingbats have no style group and keep their plain name. Index 1 is
            // bold, 2 italic and 3 both; e.g. bold italic Helvetica gives "Helvetica-BoldOblique".
            // Only region 0 of the character is checked.
            if (styleGroups[i][0].compareToIgnoreCase(family) == 0) {
                if ((ec.getBoldByRegion(0).getValue()) && (ec.getItalicByRegion(0).getValue()))
                    pdfFont = styleGroups[i][3];
                else if (ec.getBoldByRegion(0).getValue())
                    pdfFont = styleGroups[i][1];
                else if (ec.getItalicByRegion(0).getValue())
                    pdfFont = styleGroups[i][2];
                else
                    pdfFont = family;

                break;
            }
        }

        // no styled font, so use the root name based on the font family.
        if (pdfFont == null)
            pdfFont = family;

        // CJK codepages always use their own font.
        if (asianSupport) {
            // Returns early, so bold and italic are dropped for these codepages. Without Asian
            // support the styled Latin font is kept.
            switch (fa.getCodepage()) {
                case 932:
                    return "HeiseiKakuGo-W5";
                case 950:
                    return "MHei-Medium";
                case 936:
                    return "STSong-Light";
                case 949:
                    return "HYGoThic-Medium";
            }
        }

        return pdfFont;
    }

    //! is this string compatible with Latin1 (iso-8859-1) encoding?
    protected boolean isLatin1(String str) {
        // An empty string returns true. Any char above 255, including each half of a surrogate
        // pair, returns false.
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) > 255)
                return false;

        return true;
    }

    /**
     * determine the encoding name based on a codepage.
     *
     * @param codepage the codepage to use.
     * @return the name of the encoding.
     */
    protected String getEncodingName(int codepage) {
        // Codepages 0 and 2 share Cp1252. The four CJK codepages get their UCS2 CMap names only
        // with Asian support; otherwise they also fall back to Cp1252.
        switch (codepage) {
            case 0:
            case 2:
                return "Cp1252";
            case 932:
                if (asianSupport) {
                    return "UniJIS-UCS2-H";
                } else
                    return "Cp1252";
            case 936:
                if (asianSupport) {
                    return "UniGB-UCS2-H";
                } else
                    return "Cp1252";
            case 949:
                if (asianSupport) {
                    return "UniKS-UCS2-H";
                } else
                    return "Cp1252";
            case 950:
                if (asianSupport) {
                    return "UniCNS-UCS2-H";
                } else
                    return "Cp1252";
            default:
                // No range check is made: 1250 gives "Cp1250" and -1 gives "Cp-1".
                return ("Cp" + Integer.toString(codepage));
        }
    }

}
