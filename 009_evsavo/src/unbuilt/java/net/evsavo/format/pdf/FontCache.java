/*
 * Resolves a font from a requested name, size, family code and style code, caching each result in
 * a map the caller supplies. The name is first rewritten through the font.map property, which is
 * parsed once when the class loads. Loading then tries three times: the mapped name with
 * Identity-H, a built-in family name with Identity-H, and the built-in name with Cp1252. A k
 * thrown by the last attempt is logged and wrapped in OutputLimitationException. Each successful
 * load goes through warnSubstitution, which logs at most once per requested name.
 */
package net.evsavo.format.pdf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.output.d.p;
import net.evsavo.format.pdf.output.k;
import net.evsavo.format.pdf.output.o;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * A holder for the common PDF fonts.
 */
public class FontCache {

    /**
     * Stays null when font.map is unset or empty, so mapFontName then returns every name
     * unchanged.
     */
    private static Map<String,String> fontNameMap; // properties file font.map
    private static Map<String,String> substitutionCache = new HashMap<String,String>(); // cached subsititions
    /**
     * Used only as a set of keys, so the Cp1252 warning appears once per built-in name.
     */
    private static Map<String,String> warnedFonts = new HashMap<String,String>(); // fonts we've warned about
    private static Logger log = Logger.getLogger(FontCache.class);

    static {
        String fMap = EvsavoReports.getProperty("font.map");
        if (fMap != null && fMap.length() > 0) {
            fontNameMap = new HashMap<String,String>();
            // Each ';'-separated entry is split at its first '=' and both sides are trimmed, so
            // "Arial = Helvetica" maps Arial to Helvetica. Entries without '=' are skipped, and a
            // later entry for the same name overwrites an earlier one.
            for (StringTokenizer st = new StringTokenizer(fMap,";"); st.hasMoreTokens();) {
                String fNames = st.nextToken();
                int pos = fNames.indexOf('=');
                if (pos < 0)
                    continue;
                fontNameMap.put(fNames.substring(0,pos).trim(), fNames.substring(pos+1).trim());
            }
        }
    }

    public static p getFont(Map<String,p> fontCache, String fname, float sz, int family, int pitchAndFamily)
            throws IOException, OutputLimitationException
    {
        // The key joins the unmapped name and all three numbers, so Arial, 10, 4, 1 gives
        // "Arial:10.0:4:1". The same name at another size or style is cached separately.
        String key = fname + ':' + sz + ':' + family + ':' + pitchAndFamily;
        if (fontCache.containsKey(key))
            return fontCache.get(key);

        String fontname = fname;
        fontname = mapFontName(fontname);

        // Any exception here, including one from fnt.t(), is swallowed so that the built-in
        // fallbacks below get a turn.
        try {
            // first try to load the font
            o font = net.evsavo.format.pdf.output.p.a(fontname, "Identity-H", false, sz, pitchAndFamily);
            if (font != null) {
                p fnt = font.l();
                if (fnt != null) {
                    // note some of these generate exceptions rather than returning null
                    fnt.t();
                    warnSubstitution(fontname, fnt);
                    fontCache.put(key, fnt);
                    return fnt;
                }
            }
        } catch (Exception e) {
            ; // we'll try below
        }

        String suffix = "";
        String sufbi = "";
        // Style 1 gives -Bold, 2 gives -Oblique (or -Italic for Times), and 3 gives the bold forms
        // of each. Any other value leaves both suffixes empty.
        switch (pitchAndFamily) {
            case 1:
                suffix = sufbi = "-Bold";
                break;
            case 2:
                suffix = "-Oblique";
                sufbi = "-Italic";
                break;
            case 3:
                suffix = "-BoldOblique";
                sufbi = "-BoldItalic";
                break;
            default:
                break;
        }
        // built-in font to fall back on
        String builtinName;
        // Family 3 becomes Courier, 6 becomes Times, 7 becomes Symbol with no suffix, and 4 or
        // anything else becomes Helvetica. Times needs its own branch because its plain face is
        // Times-Roman: family 6 with style 2 gives Times-Italic, while style 0 gives Times-Roman.
        switch (family) {
            case 3:
                builtinName = "Courier" + suffix;
                break;
            case 6:
                if (sufbi.length() > 0)
                    builtinName = "Times" + sufbi;
                else
                    builtinName = "Times-Roman";
                break;
            case 4:
                builtinName = "Helvetica" + suffix;
                break;
            case 7:
                builtinName = "Symbol";
                break;
            default:
                builtinName = "Helvetica" + suffix;
        }

        // Any exception from this attempt is swallowed, so the Cp1252 attempt below always runs
        // after a failure here.
        try {
            // next try unicode
            p font = loadFont(builtinName, "Identity-H", false);
            warnSubstitution(fontname, font);
            fontCache.put(key, font);
            return font;
        } catch (Exception e) {
            ; // we'll try below
        }

        try {
            // Cp1252 is ANSI (yes, literally ANSI).
            p font = loadFont(builtinName, "Cp1252", false);
            warnSubstitution(fontname, font);
            fontCache.put(key, font);
            if (!warnedFonts.containsKey(builtinName)) {
                warnedFonts.put(builtinName, builtinName);
                log.warn("The requested font '" + builtinName + "' cannot use identity mapping. Using CP-1252 mapping. This is fine for European text but can be problematic for Asian text.");
            }
            return font;
        } catch (k ex) {
            String msg;
            // The message is built, logged and printed while holding the class lock, so two
            // failing callers emit their output one at a time.
            synchronized(FontCache.class) {
                msg = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
                log.fatal(msg, ex);
                System.err.println(msg);
            }

            throw new OutputLimitationException(4, msg, ex);
        }
    }

    /**
     * Calls t on the result before returning it, so any exception t throws is raised inside the
     * caller's try.
     */
    private static p loadFont(String fontname, String encoding, boolean doEmbed) throws k,
      IOException {
        p bf = p.a(fontname, encoding, doEmbed);
        bf.t();
        return bf;
    }

    /**
     * The lookup is exact and case-sensitive; a name with no entry comes back unchanged.
     */
    static String mapFontName(String fontname) {
        if (fontNameMap == null)
            return fontname;
        String s = fontNameMap.get(fontname);
        if (s != null)
            return s;
        return fontname;
    }

    private static void warnSubstitution(String fontname,p f2) {
        // limit warnings to one per font
        if (substitutionCache.containsKey(fontname))
            return;

        // The name is recorded before any check is made. A later call for the same name therefore
        // returns at once, even when no warning was logged the first time.
        substitutionCache.put(fontname, f2.h());

        // if the fonts properly match, exit early
        if (fontname.equals(f2.h()))
            return;

        // a simple mapping is hidden, do not count this as a substitution
        String fns[][] = f2.i();
        // A requested name that matches fn[3] in any row of i(), and then of k(), ends the method
        // without a warning.
        for (String[] fn : fns) {
            if (fn[3].equals(fontname))
                return;
        }
        fns = f2.k();
        for (String[] fn : fns) {
            if (fn[3].equals(fontname))
                return;
        }

        // post a warning that we have substituted
        Map encs = new HashMap();
        // The message lists h() and then each distinct fn[3] from i() and k(), each followed by
        // ';'. For example, h() = X with rows A, B, A gives "X;A;B;".
        StringBuilder sb = new StringBuilder(f2.h() + ';');
        String fn[][] = f2.i();
        for (int ii = 0; ii < fn.length; ii++) {
            if (!encs.containsKey(fn[ii][3])) {
                encs.put(fn[ii][3],"");
                sb.append(fn[ii][3]).append(';');
            }
        }
        fn = f2.k();
        for (int ii = 0; ii < fn.length; ii++) {
            if (!encs.containsKey(fn[ii][3])) {
                encs.put(fn[ii][3],"");
                sb.append(fn[ii][3]).append(';');
            }
        }

        log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + sb + "'");
    }
}
