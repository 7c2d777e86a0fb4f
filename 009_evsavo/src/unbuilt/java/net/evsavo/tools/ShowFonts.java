/*
 * Command-line report of the fonts two font systems can use: first those the JVM's graphics
 * environment lists, then those loaded for PDF output. After ProcessReport.init, the configured
 * font.files setting is printed and optional hex arguments set a character range to test. Each JVM
 * font is printed in case-insensitive name order, with its missing characters and a layout check.
 * The PDF fonts are then loaded, sorted by name and printed once per distinct name.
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

import net.evsavo.format.pdf.output.PdfFonts;
import net.evsavo.format.pdf.output.font.BaseFont;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Display the fonts available on this computer.
 */
public class ShowFonts {
    /**
     * Render context we use to check fonts. Can be saved over a long operation.
     */
    private static FontRenderContext renderContext = new FontRenderContext(null, false, true);

    /**
     * Named code point ranges, each bound stored as a char by FontRange.
     */
    private static FontRange[] unicodeBlocks = {
            new FontRange(0x0000, 0x007F, "Basic Latin"),
            new FontRange(0x00A1, 0x00FF, "Latin Supplement"),
            new FontRange(0x0100, 0x017F, "Latin Extended-A"),
            new FontRange(0x0180, 0x0236, "Latin Extended-B"),
            new FontRange(0x2012, 0x2054, "General Punctuation"),
            new FontRange(0x20A0, 0x2081, "Currency Symbols"),
            new FontRange(0x25A0, 0x25FF, "Geometric Shapes"),
            new FontRange(0x2600, 0x2691, "Miscellaneous Symbols"),
            new FontRange(0x2701, 0x27BE, "Dingbats"),
    };

    public ShowFonts() {
    }

    /**
     * Display information on all the fonts visible to Java.
     *
     * @param args NA
     */
    public static void main(String[] args) throws SetupException {
        // first and last default to the whole char range but are only read when test is true, that
        // is when a range was given.
        boolean test = false;
        char first = (char) 0;
        char last = Character.MAX_VALUE;
        int error = 0;
        // Only zero or two arguments are accepted.
        if ((args.length != 0) && (args.length != 2))
            error = 1;
        if (error != 0) {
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

        // Extract the parameters from the command line
        if (args.length == 2) {
            // Arguments are hex without a prefix, so 41 and 5a test A through Z; the cast keeps
            // the low 16 bits, so 10041 becomes 0x41, and non-hex text throws out of main.
            first = (char) Integer.parseInt(args[0], 16);
            last = (char) Integer.parseInt(args[1], 16);
            System.out.println("testing fonts for characters 0x" + Integer.toString(first, 16) + " to 0x" + Integer.toString(last, 16));
            test = true;
        }

        // Ok, get the fonts!
        System.out.println("The java virtual machine sees the following fonts (if you do not set line.break=internal):");
        System.out.println("font_name, font_family, name [, skipped char ranges]");
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Font[] fonts = ge.getAllFonts();
            Arrays.sort(fonts, new FontNameComparator());
            for (int inx = 0; inx < fonts.length; inx++) {
                printFontInfo(fonts[inx], test, first, last);
                // Each entry is cleared once printed so the array no longer holds it when
                // System.gc runs below.
                fonts[inx] = null;
            }
        } catch (Exception ex) {
            // Any Exception while listing or printing the JVM fonts ends this section, but the PDF
            // font section still runs.
            System.out.println("Threw an exception (probably due to no x-windows client running and not run in headless mode " + ex.getMessage());
        }

        // Test i-Text fonts
        System.out.println();
        System.gc(); // free up that memory!

        System.out.println("Loading iText fonts...");
        ProcessPdf.loadFonts(2);

        System.out.println("Acme Reports sees the following fonts (if you do set line.break=internal):");
        // The size is read before iterating to fill the array, so the name collection must not
        // change in between.
        String[] fontNames = new String[PdfFonts.getFontNames().size()];
        int inx = 0;
        Iterator it = PdfFonts.getFontNames().iterator();
        while (it.hasNext())
            fontNames[inx++] = (String) it.next();
        Arrays.sort(fontNames);
        String[] famNf = new String[fontNames.length];
        for (int i = 0; i < fontNames.length; i++) {
            BaseFont baseFont = PdfFonts.createFont(fontNames[i], "Cp1252", false, 12f, 0, Color.black, false).getBaseFont();
            if (baseFont == null) {
                famNf[i] = "";
                System.out.println("ERROR: could not get base font for font " + fontNames[i]);
            } else {
                // Index 3 of the first row of the name table is used as the font's printable name.
                String nf = baseFont.getFontNames()[0][3];
                famNf[i] = nf;
                boolean found = false;
                // A linear search over earlier names makes fonts that share a name print only
                // once: the second of two entries named X is skipped. Entries with no base font
                // store an empty string.
                for (int j = 0; j < i; j++) {
                    if (nf.equals(famNf[j])) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    printBaseFontInfo(baseFont, test, first, last);
            }
        }

    }  // main

    @SuppressWarnings("unchecked")
    private static class FontNameComparator implements Comparator {
        /**
         * Lower-cased names are compared so case does not affect the order.
         */
        public int compare(Object o1, Object o2) {
            return ((Font) o1).getFontName().toLowerCase().compareTo(((Font) o2).getFontName().toLowerCase());
        }

    }

    private static class FontRange {
        public char start;
        public char end;
        public String name;

        /**
         * int bounds are cast to char, so values above 0xFFFF lose their high bits.
         */
        public FontRange(int _start, int _end, String _name) {
            start = (char) _start;
            end = (char) _end;
            name = _name;
        }
    }

    /**
     * Prints the three names and, when testing, the missing characters in hex on a continuation
     * line. It then lays out a sample string in this font and reports when a laid-out line has
     * zero ascent.
     */
    private static void printFontInfo(Font font, boolean test, char first, char last) {
        System.out.print(font.getFontName() + ", " + font.getFamily() + ", " + font.getName());
        if (test) {
            boolean did = false;
            // The counter is an int so that a last of 0xFFFF ends the loop; a char counter would
            // wrap to 0 and never exceed it.
            for (int i = first; i <= last; i++) {
                if (!font.canDisplay((char) i)) {
                    if (!did) {
                        did = true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" " + Integer.toString(i, 16));
                }
            }
        }
        AttributedString iterator = new AttributedString("Acme Example Co., Ltd.");
        // A new 18-point plain font is made from this font's name and then made bold through the
        // weight attribute.
        iterator.addAttribute(TextAttribute.FONT, new Font(font.getFontName(), Font.PLAIN, 18), 0, 20);
        iterator.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
        AttributedCharacterIterator paragraph = iterator.getIterator();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, renderContext);
        // Lines are taken until the whole sample is used up; the break stops at the first
        // zero-ascent line so the error prints once per font.
        while (lineMeasurer.getPosition() < paragraph.getEndIndex()) {
            TextLayout layout = lineMeasurer.nextLayout(498.6f);
            float ascent = layout.getAscent();
            if (ascent == 0.0f) {
                System.out.print(" ERROR: font has 0 ascent");
                break;
            }
        }
        System.out.println();
    }

    /**
     * Same output as printFontInfo, but it uses the PDF font's own canDisplay and names from index
     * 3 of each table's first row, with no layout check.
     */
    private static void printBaseFontInfo(BaseFont baseFont, boolean test, char first, char last) {
        String[][] familyNames = baseFont.getFamilyNames();
        String[][] fontNames = baseFont.getFontNames();
        System.out.print(fontNames[0][3] + ", " + familyNames[0][3]);
        if (test) {
            boolean did = false;
            for (int i = first; i <= last; i++) {
                if (!baseFont.canDisplay((char) i)) {
                    if (!did) {
                        did = true;
                        System.out.print("\n     missing characters:");
                    }
                    System.out.print(" " + Integer.toString(i, 16));
                }
            }
        }
        System.out.println();
    }

}
