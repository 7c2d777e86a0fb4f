/*
 * Prints the fonts visible to the JVM and then those known to PdfFontFactory. When two hex
 * arguments give a character range, it also lists each character in that range that a font cannot
 * show. Configuration is loaded through ProcessReport.init, and the font.files property is echoed
 * first. JVM fonts are sorted case-insensitively by font name, and each is printed with a layout
 * check for zero ascent. PDF fonts are loaded with ProcessPdf.loadFonts, their registered names
 * are sorted, and each distinct full font name is printed once.
 */
package net.evsavo.tools;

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

import net.evsavo.format.pdf.output.PdfFontFactory;
import net.evsavo.format.pdf.output.font.PdfBaseFont;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

public class ShowFonts {
    public static void main(String[] args) throws SetupException {
        if (args.length == 0 || args.length == 2) {
            ;
        } else {
            System.err.println("usage: ShowFonts [start_character end_character]");
            System.err.println("       characters entered in hex");
            return;
        }

        ProcessReport.init();
        String fontFiles = EvsavoReports.getProperty("font.files");
        if ((fontFiles == null) || (fontFiles.length() <= 0))
            System.out.println("no fonts.files specified");
        else
            System.out.println("font.files=" + fontFiles);

        char startRange = 0;
        char endRange = 0xffff;
        boolean doRange = false;
        if (args.length == 2) {
            // Hex input is cast to char, keeping only the low 16 bits, so 1F600 becomes f600;
            // non-hex text throws NumberFormatException out of main.
            startRange = (char) Integer.parseInt(args[0], 16);
            endRange = (char) Integer.parseInt(args[1], 16);
            System.out.println("testing fonts for characters 0x" + Integer.toString(startRange, 16) + " to 0x" + Integer.toString(endRange, 16));
            doRange = true;
        }

        System.out.println("The java virtual machine sees the following fonts (if you do not set line.break=internal):");
        System.out.println("font_name, font_family, name [, skipped char ranges]");

        try {
            final Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

            Arrays.sort(fonts, new FontNameComparator());

            for (int ind = 0; ind < fonts.length; ind++) {
                printFont(fonts[ind], doRange, startRange, endRange);
                // Drops the array's reference once the font is printed, so the fonts are
                // unreferenced here when System.gc runs below.
                fonts[ind] = null;
            }
        } catch (Exception e) {
            // Any exception from querying or printing JVM fonts is reported here, and the PDF font
            // listing below still runs.
            System.out.println("Threw an exception (probably due to no x-windows client running and not run in headless mode " + e.getMessage());
        }

        System.out.println();

        // Run garbage collection
        System.gc();

        System.out.println("Loading iText fonts...");
        ProcessPdf.loadFonts(2);

        System.out.println("Acme Reports sees the following fonts (if you do set line.break=internal):");
        // Names are copied out of PdfFontFactory.getFontNames into an array so they can be sorted;
        // the array is sized from the same collection before iteration.
        final String[] arr = new String[PdfFontFactory.getFontNames().size()];
        int off = 0;
        for (final Iterator i = PdfFontFactory.getFontNames().iterator(); i.hasNext();) {
            arr[off] = (String) i.next();
            off++;
        }
        Arrays.sort(arr);
        // prevname[i] holds the full font name found for arr[i], and a font is printed only if no
        // earlier entry has the same full name. Two registered names that resolve to one font
        // therefore print once, and entries with no base font store an empty string.
        final String[] prevname = new String[arr.length];
        for (int ind = 0; ind < arr.length; ind++) {
            final PdfBaseFont bf = PdfFontFactory.createFont(arr[ind], "Cp1252", false, 12.0F, 0, Color.black, false).getBaseFont();
            if (bf != null) {
                final String name = bf.getFullFontName()[0][3];
                prevname[ind] = name;
                boolean haveIt = false;
                for (int chk = 0; chk < ind; chk++) {
                    if (name.equals(prevname[chk])) {
                        haveIt = true;
                        break;
                    }
                }
                if (!haveIt)
                    printPdfFont(bf, doRange, startRange, endRange);
            } else {
                prevname[ind] = "";
                System.out.println("ERROR: could not get base font for font " + arr[ind]);
            }
        }
    }

    /**
     * Identity transform (null), anti-aliasing off and fractional metrics on; shared by every
     * printFont layout.
     */
    private static FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);

    private static class FontRange {
        public char start;
        public char end;
        public String name;

        public FontRange(int start, int end, String name) {
            this.start = (char) start;
            this.end = (char) end;
            this.name = name;
        }
    }

    private static FontRange[] unicodeBlocks = {
            new FontRange(0, 127, "Basic Latin"),
            new FontRange(161, 255, "Latin Supplement"),
            new FontRange(256, 383, "Latin Extended-A"),
            new FontRange(384, 566, "Latin Extended-B"),
            new FontRange(0x2012, 0x2054, "General Punctuation"),
            new FontRange(0x20a0, 0x2081, "Currency Symbols"),
            new FontRange(0x25a0, 0x25ff, "Geometric Shapes"),
            new FontRange(0x2600, 0x2691, "Miscellaneous Symbols"),
            new FontRange(0x2701, 0x27be, "Dingbats")
    };

    private static void printFont(Font fnt, boolean doRange, char startRange, char endRange) {
        System.out.print(fnt.getFontName() + ", " + fnt.getFamily() + ", " + fnt.getName());
        if (doRange) {
            boolean didHeader = false;
            // The counter is an int so the loop ends when the range stops at 0xffff, where a char
            // counter would wrap to 0 and never exceed it. A start above the end prints nothing.
            for (int ch = startRange; ch <= endRange; ch++) {
                if (!fnt.canDisplay(ch)) {
                    if (!didHeader) {
                        didHeader = true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" " + Integer.toString(ch, 16));
                }
            }
        }

        AttributedString as = new AttributedString("Acme Software Company");
        as.addAttribute(TextAttribute.FONT, new Font(fnt.getFontName(), Font.PLAIN, 18), 0, 20);
        as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
        AttributedCharacterIterator aci = as.getIterator();
        LineBreakMeasurer lbm = new LineBreakMeasurer(aci, fontRenderContext);
        while (lbm.getPosition() < aci.getEndIndex()) {
            // line width in twips
            int twips = 9972;
            // 9972 twips divided by 20 gives a wrapping width of 498.6 points for each line of the
            // sample text.
            TextLayout tl = lbm.nextLayout(((float) twips) / 20F);
            // A layout with zero ascent marks the font as unusable for measurement; the message is
            // printed once and the remaining lines are not measured.
            if (tl.getAscent() == 0.0F) {
                System.out.print(" ERROR: font has 0 ascent");
                break;
            }
        }

        System.out.println();
    }

    private static void printPdfFont(PdfBaseFont fnt, boolean doRange, char startRange, char endRange) {
        String[][] family = fnt.getFamilyFontName();
        String[][] name = fnt.getFullFontName();
        // Element [0][3] of each name table is printed as the full and family name, matching the
        // key used for de-duplication in main.
        System.out.print(name[0][3] + ", " + family[0][3]);
        if (doRange) {
            boolean didHeader = false;
            for (int ch = startRange; ch <= endRange; ch++) {
                // Same gap report as printFont, but it asks the PDF base font's hasChar instead of
                // AWT canDisplay.
                if (!fnt.hasChar((char) ch)) {
                    if (!didHeader) {
                        didHeader = true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" " + Integer.toString(ch, 16));
                }
            }
        }
        System.out.println();
    }

    private static class FontNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Lower-casing both names gives a case-insensitive order; names equal apart from case
            // compare as 0.
            return ((Font) o1).getFontName().toLowerCase().compareTo(((Font) o2).getFontName().toLowerCase());
        }
    }

}
