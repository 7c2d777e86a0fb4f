/*
 * Runs a console self-test of the report engine's environment and prints each result, writing
 * failures to standard error. main prints runtime details and then calls the tests in a fixed
 * order: codepages, LineBreakMeasurer, Java and internal font metrics, font speed, bitmap decoding
 * and bitmap speed. The metric and bitmap checks compare measured values against hard-coded
 * expectations and clear the shared allPassed flag on any mismatch. Each test that reports through
 * that flag resets it first. The two speed tests start many worker threads, poll until all have
 * finished, and compare the elapsed seconds against a fixed limit.
 */
package net.evsavo.tools;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.evsavo.env.JavaLineBreaker;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.FontSubstitutor;
import net.evsavo.xmlreport.LineFormatter;
import net.evsavo.xmlreport.LineState;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.PageRenderer;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextRunModel;
import net.evsavo.xmlreport.EvsavoReports;

public class SystemTest {
    // NOTE: you need to have lib/charsets.jar in your classpath.
    private static String sampleText = "hi there boys and girls. This is a long line of text.";
    /**
     * Same 53 characters as sampleText, with every space and the period replaced by underscores,
     * so the line has no spaces at all.
     */
    private static String sampleTextUnderscored = "hi_there_boys_and_girls__This_is_a_long_line_of_text_";
    /**
     * Pass flag shared by every check helper and by the worker threads; a test resets it to true
     * and then reads it once its checks are done.
     */
    private static boolean allPassed = true;


    /**
     * Legacy Java charset names; each name only has to be accepted by String.getBytes, and no
     * output bytes are compared.
     */
    private static String[] javaCodepages =	{
        "Cp874", "Cp1250", "Cp1251", "Cp1252", "Cp1253", "Cp1254", "Cp1255", "Cp1256",
        "Cp1257", "Cp1258", "SJIS", "GBK", "MS949", "MS950",
        };

    /**
     * Charset names in the alternate naming style, checked the same way as javaCodepages; both
     * lists hold 14 names.
     */
    private static String[] nioCodepages =	{
        "windows-874", "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256",
        "windows-1257", "windows-1258", "shift_jis", "big5", "ks_c_5601-1987", "gb2312",
        };



    /**
     * Parallel to bitmapFormats and bitmapDpi: the entry at index ii gives the file extension, the
     * format code passed to ImageHandler, and the expected dpi. The first half of the entries are
     * loaded from image_8 files and the second half from image_24 files.
     */
    private static final String[] bitmapExtensions = { "bmp", "dib", "gif", "png", "tif", "bmp", "dib", "jpg", "png", "tif" };
    private static final int[] bitmapFormats = { 4, 4, 5, 1, 3,
        4, 4, 2, 1, 3 };
    private static final int[] bitmapDpi = { 64, 64, -1, 64, 64, 64, 64, 64, 64, 64 };
    /**
     * Shorter parallel set used in place of the three arrays above whenever
     * SystemWrapper.isJava13() is true; its expected dpi is -1 for every file.
     */
    private static final String[] bitmapExtensionsJava13 = { "gif", "png", "jpg", "png" };
    private static final int[] bitmapFormatsJava13 = { 5, 1, 2, 1 };
    private static final int[] bitmapDpiJava13 = { -1, -1, -1, -1 };


    /**
     * Takes at most one argument, the resource folder that holds the test bitmaps.
     */
    public static void main(String[] args) throws Exception {
        // Any second argument is rejected with a usage line rather than ignored.
        if (args.length > 1) {
            System.err.println("usage: SystemTest [path_to_bitmaps]");
            return;
        }
        String path;
        if (args.length > 0)
            path = args[0];
        else
            // evsavo reports test folder
            path = "net/evsavo/tools/";
        // Appends a separator so file names can be concatenated directly; a path ending in either
        // slash style is left unchanged.
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path = path + "/";
        // Resolved only so the start message shows where image_24.jpg would be loaded from; the
        // tests build their own resource names.
        String testfile = SystemWrapper.resourceName(null, path + "image_24.jpg", 31);
        System.out.println("Starting system test on path " + testfile);

        System.out.println("Locale: " + Locale.getDefault().toString());
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("Evsavo Reports version: " + ProcessReport.getVersion());
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        System.out.println("Number of processors: " + SystemWrapper.getNumProcessors());
        System.out.println();
        System.out.println("System properties:");
        // list all the properties
        Enumeration e = System.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            System.out.println("  " + key + " -> " + System.getProperties().getProperty(key));
        }

        // Tests run one after another; testBitmapSpeed depends on the same path and image files
        // that testBitmaps loads.
        testCodepages();
        testLineBreakMeasurer();
        testJavaFontMetrics();
        testInternalFontMetrics();
        testFontMetricSpeed();
        testBitmaps(path);
        testBitmapSpeed(path);
    }

    /**
     * Counts charset names that String.getBytes rejects across both lists; the test never clears
     * allPassed.
     */
    private static void testCodepages() {
        System.out.println("Make sure you have lib/charsets.jar in your classpath!");
        String sampleString = "Evsavo";
        int errCnt = 0;
        System.out.println("Testing java codepages");
        for (int ii = 0; ii < javaCodepages.length; ++ii) {
            String cp = javaCodepages[ii];
            try {
                // The encoded bytes are discarded; a charset the runtime lacks makes getBytes
                // throw, and only that exception matters here.
                sampleString.getBytes(cp);
            } catch (Exception e) {
                ++errCnt;
                System.err.println("Codepage: " + cp + " throws exception: " + e);
            }
        }
        System.out.println("Testing NIO codepages");
        for (int ii = 0; ii < nioCodepages.length; ++ii) {
            String cp = nioCodepages[ii];
            try {
                sampleString.getBytes(cp);
            } catch (Exception e) {
                ++errCnt;
                System.err.println("Codepage: " + cp + " throws exception: " + e);
            }
        }
        // errCnt covers both lists, so the total can reach 28.
        if (errCnt == 0)
            System.out.println("  All codepages successful");
        else
            System.err.println("  Error with " + errCnt + " codepages");
    }



    /**
     * Lays out a short bold Times New Roman string with java.awt.font.LineBreakMeasurer until all
     * of it is consumed; any exception is reported as an error.
     */
    private static void testLineBreakMeasurer() {
        System.out.println("Testing the LineBreakMeasurer method - has a bug in some JVM implementations");

        try {
            // The string has exactly 20 characters, so the attribute ranges 0 to 20 cover all of
            // it.
            AttributedString text = new AttributedString("Zurigo Assicurazioni");
            text.addAttribute(TextAttribute.FONT, new Font("Times New Roman", Font.PLAIN, 18), 0, 20);
            text.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
            AttributedCharacterIterator paragraph = text.getIterator();
            paragraph.first();
            // walk the runs and build their info (not printed)
            while (paragraph.getIndex() < paragraph.getEndIndex()) {
                // Append formatting info
                StringBuffer s = new StringBuffer();
                // Reads the attribute keys of the current run and builds a description string that
                // is never used afterwards.
                Set set = paragraph.getAllAttributeKeys();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    TextAttribute key = (TextAttribute) it.next();
                    s.append(", ").append(key.toString()).append('=').append(paragraph.getAttributes().get(key));
                }
                // Run length runs from the current index to the run limit; the inner loop calls
                // next() once per character, which is what moves the outer loop forward. With both
                // attributes covering all 20 characters, the whole text is a single run.
                int len = (paragraph.getRunLimit() - paragraph.getIndex());
                StringBuffer text1 = new StringBuffer();
                while (len-- > 0) {
                    text1.append(paragraph.current());
                    paragraph.next();
                }
                s.insert(0, text1.toString());
            }

            // A fresh iterator is needed because the loop above left the previous one at its end.
            paragraph = text.getIterator();
            FontRenderContext renderer = new FontRenderContext(null, false, false);
            LineBreakMeasurer linebreaker = new LineBreakMeasurer(paragraph, renderer);

            // Each nextLayout call moves getPosition forward, so the loop ends once the whole
            // paragraph is laid out. The wrapping width is 9972 / 20f = 498.6.
            while (linebreaker.getPosition() < paragraph.getEndIndex()) {
                linebreaker.nextLayout(9972 / 20f);
            }
            System.out.println("  LineBreakMeasurer successful");
        } catch (Exception e) {
            System.err.println("  ERROR - LineBreakMeasurer error: " + e.getMessage());
        }
    }


    /**
     * Checks the JavaLineBreaker renderer against expected widths, ascents, descents, leadings and
     * character counts for several fonts and sizes.
     */
    private static void testJavaFontMetrics() {
        System.out.println("Testing the Java font metrics to see if the values are accurate");
        allPassed = true;

        String lineBreak = EvsavoReports.getProperty("line.break");
        // When line.break is set to internal, Java fonts are not used, so an exception below is
        // reported as acceptable rather than as an error.
        final boolean internal = (lineBreak != null && lineBreak.equals("internal"));

        try {
            JavaLineBreaker lb = new JavaLineBreaker();
            // These three lines only print a width for comparison; they are not checked.
            printFontWidth(lb, "Arial");
            printFontWidth(lb, SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            printFontWidth(lb, SystemWrapper.isWindows() ? "Courier New" : "Courier");

            // Arial 12 pt: the whole line measures 256.1, and after formatting the first broken
            // line is expected to be 124.1 wide with 25 characters.
            checkFontMetrics(lb, "Arial", sampleText, 12,
                    256.1f, 256.1f, 11.1f, 53, 2.35f, 0.391f,
                    0, 53, 124.1f, 11.1f, 25, 2.35f, 0.391f);
            // The formatter values are all zero here because the underscored text has no spaces.
            // checkFloat allows no difference from an expected 0, so any nonzero result fails.
            checkFontMetrics(lb, "Arial", sampleTextUnderscored, 14,
                    349.51f, 349.5f, 12.9f, 53, 2.74f, 0.458f,
                    0, 53, 0, 0f, 0, 0f, 0f);
            checkFontMetrics(lb, "Arial", sampleText, 48,
                    1025f, 1025f, 44.2f, 53, 9.39f, 1.57f,
                    0, 53, 50.7f, 44.2f, 3, 9.39f, 1.57f);

            // The font family name depends on SystemWrapper.isWindows(); the expected values are
            // the same on both branches.
            String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(lb, font, sampleText, 12,
                    235.6f, 235.6f, 11.1f, 53, 2.35f, 0.51f,
                    0, 53, 137f, 11.1f, 30, 2.35f, 0.51f);
            checkFontMetrics(lb, font, sampleText, 18,
                    353.4f, 353.4f, 16.4f, 53, 3.51f, 0.765f,
                    0, 53, 128f, 16.4f, 18, 3.51f, 0.765f);

            font = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            checkFontMetrics(lb, font, sampleText, 10,
                    318.1f, 318.1f, 8.33f, 53, 3.0f, 0f,
                    0, 53, 108f, 8.33f, 18, 3.0f, 0f);
            checkFontMetrics(lb, font, sampleText, 20,
                    636.1f, 636.1f, 16.65f, 53, 6.01f, 0f,
                    0, 53, 108f, 16.65f, 9, 6.01f, 0f);

            font = "Verdana";
            checkFontMetrics(lb, font, sampleText, 8,
                    198f, 198f, 8.04f, 53, 1.68f, 0f,
                    0, 53, 131.9f, 8.04f, 35, 1.68f, 0f);
            checkFontMetrics(lb, font, sampleText, 24,
                    594.1f, 594.1f, 24.13f, 53, 5.04f, 0f,
                    0, 53, 102.1f, 24.13f, 9, 5.04f, 0f);

            if (allPassed)
                System.out.println("  Java font metrics are accurate");
        } catch (Exception e) {
            if (!internal)
                System.err.println("  ERROR - Cannot access Java fonts - Exception: " + e.getMessage());
            else
                System.out.println("  Can not access Java fonts - this is ok as you have line.break=internal and they are not used");

        }
    }

    private static void printFontWidth(PageRenderer lb, String font) throws Exception {
        float width = lb.measureText(font, 12, Font.PLAIN, 0, "Evsavo Reports", true);
        System.out.println("12 pt " + font + " \"Evsavo Reports\" width = " + width);
    }

    /**
     * Runs the same cases against FontSubstitutor, the renderer that FontWorker uses when
     * line.break is internal. Several expected ascent and descent values differ from the Java
     * case, and any exception here is always reported as an error.
     */
    private static void testInternalFontMetrics() {
        System.out.println("Testing the internal font metrics to see if the values are accurate");
        allPassed = true;

        try {
            System.out.println("Loading iText fonts. This can take minutes...");
            // Construction loads the fonts, which is why the progress messages surround it.
            FontSubstitutor lb = new FontSubstitutor();
            System.out.println("iText fonts loaded..");
            printFontWidth(lb, "Arial");
            printFontWidth(lb, SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            printFontWidth(lb, SystemWrapper.isWindows() ? "Courier New" : "Courier");

            checkFontMetrics(lb, "Arial", sampleText, 12,
                    256.1f, 256.1f, 10.9f, 53, 2.54f, 0.391f,
                    0, 53, 124.1f, 10.9f, 25, 2.54f, 0.391f);
            checkFontMetrics(lb, "Arial", sampleTextUnderscored, 14,
                    349.51f, 349.5f, 12.9f, 53, 2.97f, 0.458f,
                    0, 53, 0, 0f, 0, 0f, 0f);
            checkFontMetrics(lb, "Arial", sampleText, 48,
                    1025f, 1025f, 44.2f, 53, 10.2f, 1.57f,
                    0, 53, 50.7f, 44.2f, 3, 10.2f, 1.57f);

            String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(lb, font, sampleText, 12,
                    235.6f, 235.6f, 10.7f, 53, 2.6f, 0.51f,
                    0, 53, 137f, 10.7f, 30, 2.6f, 0.51f);
            checkFontMetrics(lb, font, sampleText, 18,
                    353.4f, 353.4f, 16.0f, 53, 3.89f, 0.765f,
                    0, 53, 128f, 16.0f, 18, 3.89f, 0.765f);

            font = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            checkFontMetrics(lb, font, sampleText, 10,
                    318.1f, 318.1f, 8.33f, 53, 3.0f, 0f,
                    0, 53, 108f, 8.33f, 18, 3.0f, 0f);
            checkFontMetrics(lb, font, sampleText, 20,
                    636.1f, 636.1f, 16.65f, 53, 6.01f, 0f,
                    0, 53, 108f, 16.65f, 9, 6.01f, 0f);

            font = "Verdana";
            checkFontMetrics(lb, font, sampleText, 8,
                    198f, 198f, 8.04f, 53, 1.68f, 0f,
                    0, 53, 131.9f, 8.04f, 35, 1.68f, 0f);
            checkFontMetrics(lb, font, sampleText, 24,
                    594.1f, 594.1f, 24.13f, 53, 5.04f, 0f,
                    0, 53, 102.1f, 24.13f, 9, 5.04f, 0f);

            if (allPassed)
                System.out.println("  internal font metrics are accurate");
        } catch (Exception e) {
            System.err.println("  ERROR - Cannot access internal fonts - Exception: " + e.getMessage());
        }
    }

    /**
     * The first group of expected values is compared with measureText and with the section from
     * createSection. The second group is compared with the formatter from currentPosition, after
     * it is given a formatting item and the text and asked to break one line. Each difference is
     * printed and clears allPassed; no check stops the rest.
     */
    private static void checkFontMetrics(PageRenderer lb, String font, String sampleText, int fontSize,
                                         float stringLen, float sectionSize, float sectionAsc, int sectionCharCnt, float sectionDesc, float sectionLeading,
                                         int formatterStartIdx, int formatterEndIdx, float formatsectionSize, float formatsectionAsc, int formatsectionCnt, float formatsectionDesc, float formatsectionLeading)
            throws Exception {

        float len = lb.measureText(font, fontSize, Font.PLAIN, 0, sampleText, true);
        String s = font + " " + fontSize + "pt ";
        checkFloat(stringLen, len, s + "string width");
        LineState section = lb.createSection(sampleText, font, fontSize, Font.PLAIN);
        checkFloat(sectionSize, section.getWidth(), s + "advance");
        checkFloat(sectionAsc, section.getAscent(), s + "ascent");
        // Integer counts are widened to float, so they get the same 2% tolerance as widths.
        checkFloat(sectionCharCnt, section.getSegments(), s + "character count");
        checkFloat(sectionDesc, section.getDescent(), s + "descent");
        checkFloat(sectionLeading, section.getLeading(), s + "leading");

        s = s + "formatter ";
        LineFormatter formatter = lb.currentPosition();
        ArrayList p = new ArrayList();
        p.add(new TextRunModel.CharFragment(false, false, false, false, 100, 0, font, fontSize, Font.PLAIN, Locale.getDefault()));
        p.add(new TextRunModel.PlainTextRun(sampleText));
        formatter.setItems(p);
        formatter.setItems(p);

        // A fresh formatter over the 53-character text is expected to start at index 0 with length
        // 53.
        checkFloat(formatterStartIdx, formatter.getIndex(), s + "position");
        checkFloat(formatterEndIdx, formatter.getLength(), s + "end index");
        // Only the first line is taken; its width and character count show where the formatter
        // chose to break.
        LineState lineData = formatter.breakLine(2880, true, false);
        checkFloat(formatsectionSize, lineData.getWidth(), s + "advance");
        checkFloat(formatsectionAsc, lineData.getAscent(), s + "ascent");
        checkFloat(formatsectionCnt, lineData.getSegments(), s + "character count");
        checkFloat(formatsectionDesc, lineData.getDescent(), s + "descent");
        checkFloat(formatsectionLeading, lineData.getLeading(), s + "leading");
    }

    /**
     * Accepts a value within 2% of the expected one: for expected 256.1 the limit is 5.122, so
     * 251.0 to 261.2 pass. For an expected 0 the limit is 0.
     */
    private static void checkFloat(float expected, float actual, String property) {
        if (Math.abs(expected - actual) > expected / 50) {
            System.err.println("  ERROR - " + property + " should be " + expected + " but is returning " + actual);
            allPassed = false;
        }
    }

    /**
     * Starts 80 threads at once, 40 measuring Arial at 12 pt and 40 measuring Times at sizes 12,
     * 14 and so on up to 90. It then reports whether they all finished within 12 seconds.
     */
    private static void testFontMetricSpeed() {
        final int RUNS = 40;
        System.out.println("Testing fontmetric speed, start time: " + (new Date().toString()) + " - should take about 6 seconds");
        long start = System.currentTimeMillis();
        FontWorker font1[] = new FontWorker[RUNS];
        for (int ii = 0; ii < RUNS; ++ii) {
            font1[ii] = new FontWorker("Arial", 12);
            font1[ii].setName("Run Arial " + ii);
        }
        String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
        FontWorker font2[] = new FontWorker[RUNS];
        for (int ii = 0; ii < RUNS; ++ii) {
            font2[ii] = new FontWorker(font, 12 + ii * 2);
            font2[ii].setName("Run Times Roman " + ii);
        }
        // Threads are started in interleaved pairs, so both fonts are measured concurrently from
        // the start.
        for (int ii = 0; ii < RUNS; ++ii) {
            font1[ii].start();
            font2[ii].start();
        }

        boolean done = false;
        // Polls every 100 ms; a pass stops at the first thread still alive, and the loop ends only
        // when a full pass finds none. Elapsed time therefore carries up to about 100 ms of
        // polling delay.
        while (!done) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            done = true;
            for (int ii = 0; ii < RUNS; ++ii) {
                if (font1[ii].isAlive()) {
                    done = false;
                    break;
                } else if (font2[ii].isAlive()) {
                    done = false;
                    break;
                }
            }
        }
        float secs = (System.currentTimeMillis() - start) / 1000f;
        if (secs > 12)
            System.err.println("  ERROR - Testing fontmetric speed, elapsed seconds: " + secs + " (should be about 6), end time: " + (new Date().toString()));
        else
            System.out.println("  Testing fontmetric speed, elapsed seconds: " + secs + ", end time: " + (new Date().toString()));
    }


    /**
     * Loads each listed bitmap one at a time from path and runs checkBitmap on it. A file that
     * fails to load is reported and skipped, but it does not clear allPassed.
     */
    private static void testBitmaps(String path) throws Exception {
        System.out.println("Testing processing bitmaps - one at a time");
        allPassed = true;

        String[] be = SystemWrapper.isJava13() ? bitmapExtensionsJava13 : bitmapExtensions;
        int[] bf = SystemWrapper.isJava13() ? bitmapFormatsJava13 : bitmapFormats;
        int[] dpi = SystemWrapper.isJava13() ? bitmapDpiJava13 : bitmapDpi;
        for (int ii = 0; ii < be.length; ++ii) {
            // With 10 entries, indices 0 to 4 use image_8 and indices 5 to 9 use image_24; with
            // the 4-entry set, indices 0 and 1 use 8 and indices 2 and 3 use 24.
            final int sz = ((ii < be.length / 2) ? 8 : 24);

            String filename = "image_" + sz + "." + be[ii];
            // 31 is passed through unchanged, just as in every other loadResource and resourceName
            // call in this class.
            LoadStream is = SystemWrapper.loadResource(path + filename, 31);
            if (is == null) {
                System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(null, path + filename, 31));
                continue;
            }
            checkBitmap(is.getStream(), filename, bf[ii], dpi[ii]);
            is.close();
        }

        if (allPassed)
            System.out.println("  all bitmaps processed successfully");
    }

    /**
     * Reads the whole stream into memory and checks each stage of ImageHandler in order: header,
     * decode into the configured formats, conversions, and round trip through BufferedImage. Each
     * stage expects a 60 by 60 image and the given dpi. A null result reports an error and returns
     * early; property mismatches are reported without stopping.
     */
    private static void checkBitmap(InputStream is, String filename, int format, int dpi) throws IOException {
        // The buffer is sized from available(), and the loop fills it until it is full or read
        // returns 0 or less; a short read is reported as an error.
        byte[] data = new byte[is.available()];
        int p = 0;
        while (p < data.length) {
            int len = is.read(data, p, data.length - p);
            if (len <= 0)
                break;
            p += len;
        }
        if (p != data.length) {
            System.err.println("  ERROR - could not read all of file " + filename + " (" + p + "/" + data.length + ")");
            allPassed = false;
            return;
        }
        is.close();
        // Files shorter than 365 bytes are treated as truncated before any decoding is tried.
        if (data.length < 365) {
            System.err.println("  ERROR - file truncated " + filename + ", only got " + data.length + " bytes");
            allPassed = false;
            return;
        }

        ImageInfo info = ImageHandler.readBitmapHeader(data, format, 72, 72);
        if (info == null) {
            System.err.println("  ERROR - could not read bitmap header of file " + filename);
            allPassed = false;
            return;
        }
        checkProperty(filename, "header size X", 60, info.getSizeX());
        checkProperty(filename, "header size Y", 60, info.getSizeY());
        checkProperty(filename, "header dpi X", dpi, info.getDpiX());
        checkProperty(filename, "header dpi Y", dpi, info.getDpiY());
        // When isJava13 is true, format code 5 is expected to come back as format 1 rather than as
        // itself.
        if (SystemWrapper.isJava13() && format == 5)
            checkProperty(filename, "header format", 1, info.getFormat());
        else
            checkProperty(filename, "header format", format, info.getFormat());

        // Passes the whole format-code table that matches the runtime, so the result may be in any
        // of those formats; the result is still expected to keep the input's format code.
        FullImage bitmap = ImageHandler.bitmapToBitmap(data, format,
                SystemWrapper.isJava13() ? bitmapFormatsJava13 : bitmapFormats, 74, 74, 2880, 1440);
        if (bitmap == null) {
            System.err.println("  ERROR - could not read bitmap of file " + filename);
            allPassed = false;
            return;
        }
        checkProperty(filename, "bitmap size X", 60, bitmap.getSizeX());
        checkProperty(filename, "bitmap size Y", 60, bitmap.getSizeY());
        checkProperty(filename, "bitmap dpi X", dpi, bitmap.getDpiX());
        checkProperty(filename, "bitmap dpi Y", dpi, bitmap.getDpiY());
        if (SystemWrapper.isJava13() && format == 5)
            checkProperty(filename, "bitmap format", 1, bitmap.getFormat());
        else
            checkProperty(filename, "bitmap format", format, bitmap.getFormat());

        // convert
        boolean skipJava13Color = (format == 1 && filename.indexOf("_8") > 0);
        if (!SystemWrapper.isJava13()) {
            if (!skipJava13Color) {
                FullImage bmpBitmap = ImageHandler.bitmapToBitmap(data, format, new int[]{4}, 74, 74, 2880, 1440);
                if (bmpBitmap == null) {
                    System.err.println("  ERROR - could not convert bitmap to BMP of file " + filename);
                    allPassed = false;
                    return;
                }
                checkProperty(filename, "convert to BMP size X", 60, bmpBitmap.getSizeX());
                checkProperty(filename, "convert to BMP size Y", 60, bmpBitmap.getSizeY());
                checkProperty(filename, "convert to BMP dpi X", dpi, bmpBitmap.getDpiX());
                checkProperty(filename, "convert to BMP dpi Y", dpi, bmpBitmap.getDpiY());
                checkProperty(filename, "convert to BMP format", 4, bmpBitmap.getFormat());
            }

            // Converts the already decoded image to format 1 and expects the size and dpi to be
            // preserved.
            FullImage converted = ImageHandler.bitmapToBitmap(bitmap, 1);
            if (converted == null) {
                System.err.println("  ERROR - could not convert bitmap of file " + filename);
                allPassed = false;
                return;
            }
            checkProperty(filename, "convert size X", 60, converted.getSizeX());
            checkProperty(filename, "convert size Y", 60, converted.getSizeY());
            checkProperty(filename, "convert dpi X", dpi, converted.getDpiX());
            checkProperty(filename, "convert dpi Y", dpi, converted.getDpiY());
            checkProperty(filename, "convert format", 1, converted.getFormat());
        }

        // When isJava13 is true, or when the file is skipped as above, the BufferedImage checks do
        // not run.
        if (SystemWrapper.isJava13())
            return;
        if (skipJava13Color)
            return;
        BufferedImage image = ImageHandler.bitmapToImage(data, format);
        if (image == null) {
            System.err.println("  ERROR - could not get BufferedImage of file " + filename);
            allPassed = false;
            return;
        }
        checkProperty(filename, "BufferedImage size X", 60, image.getWidth());
        checkProperty(filename, "BufferedImage size Y", 60, image.getHeight());
        // The write-back to bytes is only tried for format 1 images.
        if (format != 1)
            return;

        byte[] bitmap2 = ImageHandler.imageToBitmap(image, 64, format);
        // Anything shorter than 350 bytes counts as a failed encode.
        if (bitmap2.length < 350) {
            System.err.println("  ERROR - could not get bitimage from BufferedImage of file " + filename);
            allPassed = false;
        }
    }

    /**
     * Exact integer comparison; a mismatch is printed with the file name and clears allPassed.
     */
    private static void checkProperty(String filename, String property, int expectedValue, int value) {
        if (expectedValue == value)
            return;
        System.err.println("  ERROR - filename: " + filename + ", property: " + property + ", expected: " + expectedValue + ", actual: " + value);
        allPassed = false;
    }


    /**
     * Speed-test thread that measures and formats sampleText 150 times in one font and size.
     */
    private static class FontWorker extends Thread {
        private String fontName;
        private int fontSize;

        public FontWorker(String fontName, int fontSize) {
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        @Override
        public void run() {
            String lineBreak = EvsavoReports.getProperty("line.break");
            final boolean internal = (lineBreak != null && lineBreak.equals("internal"));

            // Each thread builds its own renderer, picked by the same line.break rule as
            // testJavaFontMetrics, so threads never share one instance.
            PageRenderer lb;
            if (internal)
                lb = new FontSubstitutor();
            else
                lb = new JavaLineBreaker();
            try {
                for (int ii = 0; ii < 150; ++ii) {
                    lb.measureText(fontName, fontSize, 0, 0, sampleText, true);
                    lb.createSection(sampleText, fontName, fontSize, Font.PLAIN);

                    LineFormatter formatter = lb.currentPosition();
                    ArrayList p = new ArrayList();
                    p.add(new TextRunModel.CharFragment(false, false, false, false, 100, 0, fontName, fontSize, Font.PLAIN, Locale.getDefault()));
                    p.add(new TextRunModel.PlainTextRun(sampleText));
                    formatter.setItems(p);
                    formatter.breakLine(2880, true, false);
                }
            } catch (Exception e) {
                // Exceptions are printed but leave allPassed as it is, so the speed test reports
                // only timing.
                System.err.println("  ERROR - font: " + fontName + ":" + fontSize + " Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Speed-test thread that loads one bitmap file and runs checkBitmap on it 50 times.
     */
    private static class BitmapWorker extends Thread {
        private String directory;
        private String fileName;
        private int format;
        private int dpi;

        public BitmapWorker(String directory, String fileName, int format, int dpi) {
            this.directory = directory;
            this.fileName = fileName;
            this.format = format;
            this.dpi = dpi;
        }

        @Override
        public void run() {
            try {
                for (int ii = 0; ii < 50; ++ii) {
                    LoadStream is = SystemWrapper.loadResource(directory + fileName, 31);
                    // A missing file clears the shared flag and ends this thread; other workers
                    // keep running.
                    if (is == null) {
                        System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(null, directory + fileName, 31));
                        allPassed = false;
                        return;
                    }
                    checkBitmap(is.getStream(), fileName, format, dpi);
                    is.close();
                }
            } catch (IOException e) {
                System.err.println("  ERROR - filename: " + fileName + " Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Starts 40 BitmapWorker threads at once and reports an error if they take more than 40
     * seconds; with 50 passes each, that makes 2000 checkBitmap calls in total.
     */
    private static void testBitmapSpeed(String path) {
        final int RUNS = 40;
        String filename_gif = "image_8.gif";
        String filename_jpg = "image_24.jpg";

        System.out.println("Testing bitmap speed, start time: " + (new Date().toString()) + " - should take about 30 seconds");
        allPassed = true;
        long start = System.currentTimeMillis();
        BitmapWorker bitmap[] = new BitmapWorker[RUNS];
        for (int ii = 0; ii < RUNS; ++ii) {
            // Odd indices load the gif and even indices the jpg, 20 threads each, using the same
            // format codes and dpi as in the bitmap tables.
            if ((ii & 1) == 1)
                bitmap[ii] = new BitmapWorker(path, filename_gif, 5, -1);
            else
                bitmap[ii] = new BitmapWorker(path, filename_jpg, 2, 64);
            bitmap[ii].setName("Bitmap " + ii);
        }
        for (int ii = 0; ii < RUNS; ++ii)
            bitmap[ii].start();

        // Uses the same 100 ms polling as testFontMetricSpeed, ending once no worker thread is
        // still alive.
        boolean done = false;
        while (!done) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            done = true;
            for (int ii = 0; ii < RUNS; ++ii) {
                if (bitmap[ii].isAlive()) {
                    done = false;
                    break;
                }
            }
        }
        float secs = (System.currentTimeMillis() - start) / 1000f;
        if (secs > 40)
            System.err.println("  ERROR - Testing bitmap processing speed, elapsed seconds: " + secs + " (should be about 30), end time: " + (new Date().toString()));
        else
            System.out.println("  Testing bitmap processing speed, elapsed seconds: " + secs + ", end time: " + (new Date().toString()));

        // Checked only after every worker has stopped, so it includes mismatches found by any
        // thread.
        if (allPassed)
            System.out.println("  all bitmaps processed successfully");
    }
}
