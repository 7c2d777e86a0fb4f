/*
 * Diagnostic listing of the fonts seen two ways: through the AWT graphics environment, and through
 * the iText FontFactory after the report engine loads its font files. With two hex arguments, it
 * also checks every code point in that inclusive range against each font and prints the ones the
 * font cannot render. AWT fonts are sorted by lower-cased face name, and each also gets a trial
 * text layout to catch a zero ascent. iText fonts are sorted by registered name and printed once
 * per distinct full font name.
 */
package net.evsavo.tools;

import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;

/**
 * This routine lists out what fonts the java virtual machine can make out in the system.
 *
 */

public class ShowFonts {
    /**
     * used to find the range of characters available in the Unicode table
     */
    private static class FontRange {
        /**
         * Code points are stored as char, so an int above 0xFFFF keeps only its low 16 bits.
         */
        public FontRange(int start, int end, String name) {
            this.start = (char) start;
            this.end = (char) end;
            this.name = name;
        }

        public char start;
        public char end;
        public String name;
    }


    /**
     * known information on the Unicode table
     */
    private static FontRange [] FONT_RANGES =  {
        new FontRange(0x0000, 0x007F, "Basic Latin"),
        new FontRange(0x00A1, 0x00FF, "Latin Supplement"),
        new FontRange(0x0100, 0x017F, "Latin Extended-A"),
        new FontRange(0x0180, 0x0236, "Latin Extended-B"),
        new FontRange(0x2012, 0x2054, "General Punctuation"),
        new FontRange(0x20A0, 0x2081, "Currency Symbols"),
        new FontRange(0x25a0, 0x25ff, "Geometric Shapes"),
        new FontRange(0x2600, 0x2691, "Miscellaneous Symbols"),
        new FontRange(0x2701, 0x27be, "Dingbats")
    };

    /**
     * helper routine to display all the information on a font
     */
    private static void printFontInfo(Font font, boolean sym, char start, char end) {
        // Face, family and logical name start the line; missing characters and any layout error
        // are appended before the final newline.
        System.out.print(font.getFontName() +", "+ font.getFamily() +", "+ font.getName());

        if (sym) {
            boolean first=false;
            // The counter is an int rather than a char, so an end of 0xFFFF still terminates,
            // because a char would wrap to 0 and never exceed it. With start 41, end 43 and no
            // glyph for 42, this adds "missing characters: 42".
            for (int i=start; i <= end; ++i)
                if (!font.canDisplay(i)) {
                    // The flag makes the header print once, just before the first missing code
                    // point, and not at all when the font covers the range.
                    if (first == false) {
                        first=true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" "+ Integer.toString(i, 16));
                }
        }

        String text = "Example Fonts Co., Ltd";
        // Lays out a sample string in the same face at 18 points bold to check that the font
        // actually yields usable metrics.
        AttributedString test_string = new AttributedString(text);
        test_string.addAttribute(TextAttribute.FONT, new Font(font.getFontName(), Font.PLAIN, 18), 0, 20);
        test_string.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
        AttributedCharacterIterator test_iterator = test_string.getIterator();
        LineBreakMeasurer test_context = new LineBreakMeasurer(test_iterator, FONT_CONTEXT);
        // Each nextLayout call advances the measurer's position, so the loop ends once the whole
        // text is laid out; a zero ascent on any line is reported once and ends the check.
        while (test_context.getPosition() < test_iterator.getEndIndex())
        {
            TextLayout test_layout = test_context.nextLayout(9972 / 20f);
            if (test_layout.getAscent() == 0)
            {
                System.out.print(" ERROR: font has 0 ascent");
                break;
            }
        }

        System.out.println();
    }

    /**
     * helper routine to display all the information on a font
     */
    private static void printBaseFontInfo(BaseFont font, boolean sym, char start, char end) {
        String [][]  family = font.getFamilyFontName();
        String [][]  full = font.getFullFontName();
        // iText returns name records of four strings whose last element is the name itself; only
        // the first record is used, for both the full and the family name.
        System.out.print(full[0][3] +", "+ family[0][3]);

        if (sym) {
            boolean first=false;
            // Same inclusive scan as for AWT fonts, using iText's glyph test instead of
            // canDisplay.
            for (int i=start; i <= end; ++i)
                if (!font.charExists(i)) {
                    if (first == false) {
                        first=true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" "+ Integer.toString(i, 16));
                }
        }

        System.out.println();
    }

    /**
     * helper class to help sort fonts by name.
     */
    private static class FontCompare implements Comparator {
        private FontCompare() {
        }

        /**
         * Orders case-insensitively by face name; the raw Comparator casts, so every element must
         * be an AWT Font.
         */
        public int compare(Object o1, Object o2) {
            String name1 = ((Font)o1).getFontName().toLowerCase();
            String name2 = ((Font)o2).getFontName().toLowerCase();
            return name1.compareTo(name2);
        }
    }

    /**
     * Shared by every trial layout: null transform for identity, antialiasing off, fractional
     * metrics on.
     */
    private static FontRenderContext FONT_CONTEXT = new FontRenderContext(null, false, true);

    /**
     * Main entry point to ShowFonts.
     *
     * @param args Java style command line arguments. See the function description which will be shown if they are wrong.
     */
    public static void main(String[] args) throws SetupException {
        // No arguments lists fonts only; two hex arguments also turn on the per-character scan.
        if (args.length != 0 && args.length != 2) {
            System.err.println("usage: ShowFonts [start_character end_character]");
            System.err.println("       characters entered in hex");
            return;
        }

        // Report setup runs first, ahead of the property lookup and the iText font loading below.
        ProcessReport.init();
        String val = LocaleUtil.getProperty("font.files");
        if (val != null && val.length() > 0)
            System.out.println("font.files="+ val);
        else
            System.out.println("no fonts.files specified");

        char start = 0;
        char end = 0xffff;
        boolean sym = false;
        if (args.length == 2) {
            // Arguments are parsed as hex and narrowed to char, so "41" and "5a" test A to Z; a
            // non-hex value throws NumberFormatException out of main.
            start = (char)Integer.parseInt(args[0], 16);
            end = (char)Integer.parseInt(args[1], 16);
            System.out.println("testing fonts for characters 0x"+ Integer.toString(start, 16) +" to 0x"+ Integer.toString(end, 16));
            sym = true;
        }

        // what the JVM thinks fonts are
        System.out.println("The java virtual machine sees the following fonts (if you do not set line.break=internal):");
        System.out.println("font_name, font_family, name [, skipped char ranges]");
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Font[] fonts = ge.getAllFonts();
            Arrays.sort(fonts, new FontCompare());
            for (int i=0; i < fonts.length; ++i) {
                printFontInfo(fonts[i], sym, start, end);
                // Each reference is dropped once printed, so the array no longer holds the AWT
                // fonts when the collector is asked to run before the iText fonts load.
                fonts[i] = null;
            }
        } catch(Exception e) {
            // Any failure getting or listing AWT fonts is reported here, and the iText listing
            // below still runs.
            System.out.println("Threw an exception (probably due to no x-windows client running and not run in headless mode "+ e.getMessage());
        }

        // now the iText fonts
        System.out.println();
        System.gc();
        System.out.println("Loading iText fonts...");
        ProcessPdf.loadFonts(2);

        System.out.println("Acme Docs sees the following fonts (if you do set line.break=internal):");
        // copy the registered font names into an array and sort them
        String []  namems = new String[FontFactory.getRegisteredFonts().size()];
        // The registered set is read twice, once for its size and once for its iterator, and the
        // array is filled to that size.
        int j = 0;
        Iterator<String> it = FontFactory.getRegisteredFonts().iterator();
        while (it.hasNext())
            namems[j++] = it.next();
        Arrays.sort(namems);

        // skip fonts whose full name was already listed
        String[]  lastf = new String[namems.length];
        // lastf keeps each index's full name, or an empty string when no base font was found, so a
        // later entry resolving to an already printed full name is skipped. If entries 0 and 3
        // resolve to the same face, only entry 0 is printed; the check is a linear scan over
        // earlier entries.
        for (int i = 0; i < namems.length; i++) {
            // Requested with CP1252 encoding, not embedded, at 12 points, plain and black; only
            // the base font behind it is used.
            com.lowagie.text.Font fnt = FontFactory.getFont(namems[i], BaseFont.CP1252, false, 12.0f, Font.PLAIN, Color.BLACK, false);
          	BaseFont bf = fnt.getBaseFont();
            String realname = "";
            // A registered name with no base font is logged and skipped, and its empty lastf entry
            // keeps the duplicate scan aligned by index.
            if (bf == null) {
                lastf[i] = realname;
                System.out.println("ERROR: could not get base font for font "+ namems[i]);
                continue;
            }

            realname = bf.getFullFontName()[0][3];
            lastf[i] = realname;
            boolean dup = false;
            for (int k = 0; k < i; ++k)
                if (realname.equals(lastf[k])) {
                        dup = true;
                        break;
                    }
            if (!dup) {
                printBaseFontInfo(bf, sym, start, end);
            }
         }
    }
}
