/*
 * Runs a console diagnostic of the reporting environment. It prints platform and JVM details, then
 * checks charset lookups and Java's LineBreakMeasurer. It compares two font measurers against
 * fixed expected metrics, times multithreaded font and image work, and decodes sample images found
 * under a resource path. main calls each test in a fixed order, and the tests print results to
 * standard output and errors to standard error instead of throwing. Most tests share the static
 * passed flag: a test group resets it, the check helpers clear it on any mismatch, and the group
 * prints its success line only if it is still set at the end.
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
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.evsavo.env.JavaTextLayoutEngine;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.BoxStyle;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ITextFontMeasurer;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ValueTypes;
import net.evsavo.xmlreport.EvsavoReports;

public class SystemTest {
    /**
     * The sample is 53 characters long, which is why the expected character counts and end indexes
     * passed to checkFontMetrics are 53.
     */
    private static String SAMPLE_TEXT = "hi there boys and girls. This is a long line of text.";
    /**
     * The same 53 characters with every space and full stop replaced by an underscore, giving one
     * unbroken word; the expected line-break values for it are all zero.
     */
    private static String SAMPLE_TEXT_UNDERSCORED = "hi_there_boys_and_girls__This_is_a_long_line_of_text_";

    /**
     * Set back to true at the start of each checked group and only ever cleared by a failure, so
     * one mismatch anywhere in a group suppresses that group's success message.
     */
    private static boolean passed = true;

    /**
     * Each name is only checked for whether String.getBytes accepts it; the encoded bytes are
     * discarded.
     */
    private static String[] JAVA_CODEPAGES = {"Cp874", "Cp1250",
        "Cp1251", "Cp1252", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257",
        "Cp1258", "SJIS", "GBK", "MS949", "MS950"};

    /**
     * Checked the same way as JAVA_CODEPAGES, and both lists add to one shared error count, so 28
     * lookups in total.
     */
    private static String[] NIO_CODEPAGES = {"windows-874",
        "windows-1250", "windows-1251", "windows-1252", "windows-1253",
        "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258",
        "shift_jis", "big5", "ks_c_5601-1987", "gb2312"
    };

    // image format codes passed to ImageHandler, one per extension
    private static final String[] ALL_EXTENSIONS = {"bmp", "dib", "gif", "png", "tif", "bmp", "dib", "jpg", "png", "tif"};
    /**
     * Parallel to ALL_EXTENSIONS, so index i gives the format code for extension i. Because
     * testBitmapsOneAtATime picks the file size from the index half, the first five entries apply
     * to image_8 files and the last five to image_24 files.
     */
    private static final int[] ALL_FORMATS = {4, 4, 5, 1, 3, 4, 4, 2, 1, 3};
    /**
     * The gif at index 2 is the only entry expected to report -1, and checkBitmap compares both
     * the X and Y DPI against this value.
     */
    private static final int[] ALL_EXPECTED_DPI = {64, 64, -1, 64, 64, 64, 64, 64, 64, 64};

    /**
     * Used instead when SystemWrapper.isJava13() is true. With four entries, gif and png map to
     * image_8 and jpg and png to image_24.
     */
    private static final String[] JAVA13_EXTENSIONS = {"gif", "png", "jpg", "png"};
    /**
     * For the format 5 entry, checkBitmap expects the header and decoded bitmap to report format 1
     * on this path.
     */
    private static final int[] JAVA13_FORMATS = {5, 1, 2, 1};
    private static final int[] JAVA13_DPI = {-1, -1, -1, -1};           // no DPI available

    /**
     * Accepts at most one argument, the resource directory holding the image_8.* and image_24.*
     * samples, and defaults to net/evsavo/tools/ when none is given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.err.println("usage: SystemTest [path_to_bitmaps]");
            return;
        }

        // A separator is appended when missing because file names are later concatenated directly,
        // e.g. "images" becomes "images/" and then "images/image_8.gif".
        String path = (args.length > 0 ? args[0] : "net/evsavo/tools/");
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path = path + "/";

        // Resolves the jpg sample only to print where samples are being looked up; nothing is
        // loaded from this name.
        String filename = SystemWrapper.resourceName(null, path + "image_24.jpg", 31);
        System.out.println("Starting system test on path " + filename);
        System.out.println("Locale: " + Locale.getDefault().toString());
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("Evsavo Reports version: " + ProcessReport.getVersion());
        System.out.println("classpath: " + System.getProperty("java.class.path"));

        System.out.println("Number of processors: " + SystemWrapper.getNumProcessors());

        System.out.println();
        System.out.println("System properties:");
        // Lists every system property by name, looking each value up again through getProperties.
        Enumeration en = System.getProperties().propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            System.out.println("  " + key + " -> " + System.getProperties().getProperty(key));
        }

        // Each test catches and prints its own failures, so later tests still run after an earlier
        // one reports an error; only an exception escaping testBitmapsOneAtATime ends main early.
        testCodepages();
        testLineBreakMeasurer();

        testJavaFontMetrics();
        testInternalFontMetrics();

        testFontMetricSpeed();

        testBitmapsOneAtATime(path);
        testBitmapSpeed(path);
    }


    private static void testCodepages() {
        System.out.println("Make sure you have lib/charsets.jar in your classpath!");

        // Any short ASCII string is enough, since only the charset lookup is under test.
        String data = "Evsavo";
        int errors = 0;

        System.out.println("Testing java codepages");

        for (int i = 0; i < JAVA_CODEPAGES.length; i++) {
            String codepage = JAVA_CODEPAGES[i];
            try {
                // An unknown charset name makes getBytes throw UnsupportedEncodingException, which
                // is counted and printed with the name.
                data.getBytes(codepage);
            } catch (Exception e) {
                errors++;
                System.err.println("Codepage: " + codepage + " throws exception: " + e);
            }
        }

        System.out.println("Testing NIO codepages");

        for (int i = 0; i < NIO_CODEPAGES.length; i++) {
            String codepage = NIO_CODEPAGES[i];
            try {
                data.getBytes(codepage);
            } catch (Exception e) {
                errors++;
                System.err.println("Codepage: " + codepage + " throws exception: " + e);
            }
        }

        // One summary line covers both lists together.
        if (errors == 0)
            System.out.println("  All codepages successful");
        else
            System.err.println("  Error with " + errors + " codepages");
    }


    private static void testLineBreakMeasurer() {
        System.out.println("Testing the LineBreakMeasurer method - has a bug in some JVM implementations");

        try {
            // walk the attribute runs
            AttributedString string = new AttributedString("Zurigo Assicurazioni");
            // Both attributes span indexes 0 to 20, the whole 20-character string, so the iterator
            // sees a single attribute run.
            string.addAttribute(TextAttribute.FONT, new Font("Times New Roman", Font.PLAIN, 18), 0, 20);
            string.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);

            AttributedCharacterIterator text = string.getIterator();

            text.first();
            // Each pass consumes one run by advancing the iterator getRunLimit minus getIndex
            // times, so the loop reaches getEndIndex after one pass here.
            while (text.getIndex() < text.getEndIndex()) {
                StringBuffer buf = new StringBuffer();
                Set keys = text.getAllAttributeKeys();
                for (Iterator i = keys.iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    buf.append(", ").append(key.toString()).append('=').append(text.getAttributes().get(key));
                }

                int len = text.getRunLimit() - text.getIndex();
                StringBuffer charBuf = new StringBuffer();
                while (len-- > 0) {
                    charBuf.append(text.current());
                    text.next();
                }
                buf.insert(0, charBuf.toString());
            }

            // break the text into lines
            AttributedCharacterIterator line = string.getIterator();
            // Identity transform, no anti-aliasing and no fractional metrics.
            FontRenderContext frc = new FontRenderContext(null, false, false);
            LineBreakMeasurer measurer = new LineBreakMeasurer(line, frc);
            // nextLayout moves the measurer's position forward on each call, so the loop ends once
            // the whole text is laid out; the wrap width is 9972 / 20f = 498.6.
            while (measurer.getPosition() < line.getEndIndex()) {
                measurer.nextLayout(9972 / 20f);
            }
            // Success here only means that no exception was thrown; the layouts themselves are not
            // inspected.
            System.out.println("  LineBreakMeasurer successful");
        } catch (Exception e) {
            System.err.println("  ERROR - LineBreakMeasurer error: " + e.getMessage());
        }
    }

    private static void testJavaFontMetrics() {
        System.out.println("Testing the Java font metrics to see if the values are accurate");
        passed = true;
        // With line.break set to internal, the catch below reports a failure to reach Java fonts
        // as informational instead of as an error.
        String linebreak = EvsavoReports.getProperty("line.break");
        boolean linebreakIsInternal = (linebreak != null && linebreak.equals("internal"));

        try {
            JavaTextLayoutEngine engine = new JavaTextLayoutEngine();

            // Only prints widths; nothing is compared, so these calls cannot clear passed.
            checkFontWidth(engine, "Arial");
            // Windows and other platforms use different family names for the same serif and
            // monospaced checks.
            checkFontWidth(engine, (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman"));
            checkFontWidth(engine, (SystemWrapper.isWindows() ? "Courier New" : "Courier"));

            // note characters not in a font show up as zero.
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT, 12, 256.1f, 256.1f, 11.1f, 53, 2.35f, 0.391f, 0, 53, 124.1f, 11.1f, 25, 2.35f, 0.391f);
            // Every expected line value is zero here, and checkValue allows no difference from
            // zero, so the formatter must report exactly 0 for each line property of the unbroken
            // underscored text.
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT_UNDERSCORED, 14, 349.51f, 349.5f, 12.9f, 53, 2.74f, 0.458f, 0, 53, 0, 0, 0, 0, 0);
            // At 48 pt the expected width 1025 is about four times the 12 pt width 256.1, and only
            // 3 characters are expected on the first line.
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT, 48, 1025, 1025, 44.2f, 53, 9.39f, 1.57f, 0, 53, 50.7f, 44.2f, 3, 9.39f, 1.57f);

            String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(engine, font, SAMPLE_TEXT, 12, 235.6f, 235.6f, 11.1f, 53, 2.35f, 0.51f, 0, 53, 137, 11.1f, 30, 2.35f, 0.51f);
            checkFontMetrics(engine, font, SAMPLE_TEXT, 18, 353.4f, 353.4f, 16.4f, 53, 3.51f, 0.765f, 0, 53, 128, 16.4f, 18, 3.51f, 0.765f);

            font = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            // The 20 pt width 636.1 is about twice the 10 pt width 318.1, and the first-line count
            // halves from 18 to 9; leading is expected to be 0 at both sizes.
            checkFontMetrics(engine, font, SAMPLE_TEXT, 10, 318.1f, 318.1f, 8.33f, 53, 3, 0, 0, 53, 108, 8.33f, 18, 3, 0);
            checkFontMetrics(engine, font, SAMPLE_TEXT, 20, 636.1f, 636.1f, 16.65f, 53, 6.01f, 0, 0, 53, 108, 16.65f, 9, 6.01f, 0);

            checkFontMetrics(engine, "Verdana", SAMPLE_TEXT, 8, 198, 198, 8.04f, 53, 1.68f, 0, 0, 53, 131.9f, 8.04f, 35, 1.68f, 0);
            checkFontMetrics(engine, "Verdana", SAMPLE_TEXT, 24, 594.1f, 594.1f, 24.13f, 53, 5.04f, 0, 0, 53, 102.1f, 24.13f, 9, 5.04f, 0);
            // passed was reset at the top of this method, so this reflects only the checks above.
            if (passed)
                System.out.println("  Java font metrics are accurate");
        } catch (Exception e) {
            // The choice between error and informational message was fixed before the try, from
            // the line.break property.
            if (linebreakIsInternal == false)
                System.err.println("  ERROR - Cannot access Java fonts" +
                    " - Exception: " + e.getMessage());
            else
                System.out.println("  Can not access Java fonts" +
                    " - this is ok as you have line.break=internal and they are not used");
        }
    }

    /**
     * Measures "Evsavo Reports" at 12 pt plain and prints the result; no expected value is
     * compared.
     */
    private static void checkFontWidth(FontMeasurer engine, String fontName) throws Exception {
        float width = engine.measureWidth(fontName, 12f, Font.PLAIN, 0, "Evsavo Reports", true);
        System.out.println("12 pt " + fontName + " \"Evsavo Reports\" width = " + width);
    }


    /**
     * Runs the same checks as testJavaFontMetrics against ITextFontMeasurer. The expected ascent
     * and descent differ slightly from the Java values, while widths, counts and leading match,
     * and any exception is always reported as an error here.
     */
    private static void testInternalFontMetrics() {
        System.out.println("Testing the internal font metrics to see if the values are accurate");
        passed = true;

        try {
            System.out.println("Loading iText fonts. This can take minutes...");
            // The progress lines around this constructor bracket the step the message above warns
            // may be slow.
            ITextFontMeasurer engine = new ITextFontMeasurer();
            System.out.println("iText fonts loaded..");

            checkFontWidth(engine, "Arial");
            checkFontWidth(engine, (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman"));
            checkFontWidth(engine, (SystemWrapper.isWindows() ? "Courier New" : "Courier"));

            // note characters not in a font show up as zero.
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT, 12, 256.1f, 256.1f, 10.9f, 53, 2.54f, 0.391f, 0, 53, 124.1f, 10.9f, 25, 2.54f, 0.391f);
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT_UNDERSCORED, 14, 349.51f, 349.5f, 12.9f, 53, 2.97f, 0.458f, 0, 53, 0, 0, 0, 0, 0);
            checkFontMetrics(engine, "Arial", SAMPLE_TEXT, 48, 1025, 1025, 44.2f, 53, 10.2f, 1.57f, 0, 53, 50.7f, 44.2f, 3, 10.2f, 1.57f);

            String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(engine, font, SAMPLE_TEXT, 12, 235.6f, 235.6f, 10.7f, 53, 2.6f, 0.51f, 0, 53, 137, 10.7f, 30, 2.6f, 0.51f);
            checkFontMetrics(engine, font, SAMPLE_TEXT, 18, 353.4f, 353.4f, 16.0f, 53, 3.89f, 0.765f, 0, 53, 128, 16.0f, 18, 3.89f, 0.765f);

            font = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            checkFontMetrics(engine, font, SAMPLE_TEXT, 10, 318.1f, 318.1f, 8.33f, 53, 3, 0, 0, 53, 108, 8.33f, 18, 3, 0);
            checkFontMetrics(engine, font, SAMPLE_TEXT, 20, 636.1f, 636.1f, 16.65f, 53, 6.01f, 0, 0, 53, 108, 16.65f, 9, 6.01f, 0);

            checkFontMetrics(engine, "Verdana", SAMPLE_TEXT, 8, 198, 198, 8.04f, 53, 1.68f, 0, 0, 53, 131.9f, 8.04f, 35, 1.68f, 0);
            checkFontMetrics(engine, "Verdana", SAMPLE_TEXT, 24, 594.1f, 594.1f, 24.13f, 53, 5.04f, 0, 0, 53, 102.1f, 24.13f, 9, 5.04f, 0);
            if (passed)
                System.out.println("  internal font metrics are accurate");
        } catch (Exception e) {
            System.err.println("  ERROR - Cannot access internal fonts - Exception: " + e.getMessage());
        }
    }

    /**
     * Checks one font at one size in three stages through checkValue: the width from measureWidth,
     * the five BoxStyle values from getFontMetrics, and then a paragraph formatter's position, end
     * and first broken line. The BoxStyle getters are reported under the labels advance, ascent,
     * character count, descent and leading in that order, and the expected arguments follow that
     * mapping.
     */
    private static void checkFontMetrics(FontMeasurer engine, String fontName, String text, int pt,
                                         float width, float strCharWidth, float strCharHeight, int strCharCount, float strCharSpacing, float strCharYAdvance,
                                         int pos, int end, float lineStrCharWidth, float lineStrCharHeight, int lineStrCharCount, float lineStrCharSpacing, float lineStrCharYAdvance)
        throws Exception {
        float calcWidth = engine.measureWidth(fontName, pt, Font.PLAIN, 0, text, true);
        // Prefix for error messages, e.g. "Arial 12pt string width".
        String id = fontName + " " + pt + "pt ";
        checkValue(width, calcWidth, id + "string width");

        BoxStyle info = engine.getFontMetrics(text, fontName, pt, Font.PLAIN);
        checkValue(strCharWidth, info.getOpacity(), id + "advance");
        checkValue(strCharHeight, info.getLeftMargin(), id + "ascent");
        // Integer counts are widened to float, so the 2% rule applies to them too: for 53 the
        // tolerance is 1.06, so 52 through 54 pass.
        checkValue(strCharCount, info.getLevel(), id + "character count");
        checkValue(strCharSpacing, info.getTopMargin(), id + "descent");
        checkValue(strCharYAdvance, info.getRightMargin(), id + "leading");

        id += "formatter ";
        LineBreaker formatter = engine.createParaFormatter();
        ArrayList items = new ArrayList();
        // The paragraph is one format item followed by one text item; its size argument is pt * 2,
        // so the 12 pt case passes 24.
        items.add(new ValueTypes.Format(false, false, false, false, 100, 0, fontName, pt * 2, Font.PLAIN, java.util.Locale.getDefault()));
        items.add(new ValueTypes.Text(text));
        formatter.setItems(items);

        formatter.setItems(items);
        // Before any break the position is expected at 0 and the end at the text length, 53.
        checkValue(pos, formatter.getPosition(), id + "position");
        checkValue(end, formatter.getEnd(), id + "end index");

        // Breaks the first line at width 72 * 40 = 2880; the resulting character count, e.g. 25
        // for 12 pt Arial, is compared like the other values.
        BoxStyle lineInfo = formatter.breakLine(72 * 40, true, false);
        checkValue(lineStrCharWidth, lineInfo.getOpacity(), id + "advance");
        checkValue(lineStrCharHeight, lineInfo.getLeftMargin(), id + "ascent");
        checkValue(lineStrCharCount, lineInfo.getLevel(), id + "character count");
        checkValue(lineStrCharSpacing, lineInfo.getTopMargin(), id + "descent");
        checkValue(lineStrCharYAdvance, lineInfo.getRightMargin(), id + "leading");
    }

    /**
     * Passes when the absolute difference is at most expected / 50: for an expected 256.1, any
     * value from 250.978 to 261.222 passes. With an expected 0 the allowed difference is 0, so the
     * value must match exactly.
     */
    private static void checkValue(float expected, float actual, String property) {
        if (Math.abs(expected - actual) <= (expected / 50))
            // within 2% is ok
            return;
        // Mismatches are printed instead of thrown, so every property of a font is reported in one
        // run.
        System.err.println("  ERROR - " + property + " should be " + expected + " but is returning " + actual);
        passed = false;
    }


    private static void testFontMetricSpeed() {
        // Two groups of 40 threads, 80 in all, each running 150 measuring rounds in
        // FontThread.run.
        int numThreads = 40;

        System.out.println("Testing fontmetric speed, start time: " + new java.util.Date().toString() + " - should take about 6 seconds");
        long start = System.currentTimeMillis();

        FontThread[] threads1 = new FontThread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            threads1[i] = new FontThread("Arial", 12);
            threads1[i].setName("Run Arial " + i);
        }

        String font = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
        FontThread[] threads2 = new FontThread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            // Sizes step by two: 12, 14, up to 90 for i = 39.
            threads2[i] = new FontThread(font, 12 + 2 * i);
            threads2[i].setName("Run Times Roman " + i);
        }

        // All threads are built before any starts, and the two groups start interleaved.
        for (int i = 0; i < numThreads; i++) {
            threads1[i].start();
            threads2[i].start();
        }

        // Polls every 100 ms until no thread is alive. The scan stops at the first live thread it
        // finds, and an interrupted sleep is ignored so polling continues.
        boolean all = false;
        while (!all) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            all = true;
            for (int j = 0; j < numThreads; j++) {
                if (threads1[j].isAlive()) {
                    all = false;
                    break;
                }
                if (threads2[j].isAlive()) {
                    all = false;
                    break;
                }
            }
        }

        // Elapsed wall time in seconds; anything over 12, twice the stated expectation of about 6,
        // is printed as an error.
        float dur = (float) (System.currentTimeMillis() - start) / 1000;
        if (dur > 12)
            System.err.println("  ERROR - Testing fontmetric speed, elapsed seconds: " + dur + " (should be about 6), end time: " + new java.util.Date().toString());
        else
            System.out.println("  Testing fontmetric speed, elapsed seconds: " + dur + ", end time: " + new java.util.Date().toString());
    }

    /**
     * Loads each sample by index and checks it with checkBitmap. A missing file is reported,
     * clears passed and is skipped without stopping the loop.
     */
    private static void testBitmapsOneAtATime(String path) throws Exception {
        System.out.println("Testing processing bitmaps - one at a time");
        passed = true;
        // The three chosen arrays must stay the same length and in the same order, since they are
        // indexed together.
        String[] extensions = (SystemWrapper.isJava13() ? JAVA13_EXTENSIONS : ALL_EXTENSIONS);
        int[] formats = (SystemWrapper.isJava13() ? JAVA13_FORMATS : ALL_FORMATS);
        int[] expectedDpi = (SystemWrapper.isJava13() ? JAVA13_DPI : ALL_EXPECTED_DPI);

        for (int i = 0; i < extensions.length; i++) {
            // With ten extensions, indexes 0 to 4 give image_8.bmp through image_8.tif, and 5 to 9
            // give image_24.bmp through image_24.tif.
            int size = (i < (extensions.length / 2) ? 8 : 24);
            String filename = "image_" + size + "." + extensions[i];

            // A null result means the resource was not found, so it is checked before the stream
            // is used.
            LoadStream filenameLoad = SystemWrapper.loadResource(path + filename, SystemWrapper.ALL);
            if (filenameLoad == null) {
                System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(null, path + filename, 31));
                passed = false;
                continue;
            }
            checkBitmap(filenameLoad.getStream(), filename, formats[i], expectedDpi[i]);
            filenameLoad.getStream().close();
        }

        if (passed)
            System.out.println("  all bitmaps processed successfully");
    }

    /**
     * Reads the whole stream into memory, then checks header parsing, full decoding, the
     * conversions and a BufferedImage round trip, stopping at the first step that yields null.
     * Every sample must come out at 60 by 60 pixels with the given DPI, and failures clear passed
     * instead of throwing.
     */
    private static void checkBitmap(InputStream stream, String filename, int imageFormat, int expectedDpi) throws IOException {
        // The buffer is sized from available(), and the loop reads until it is full or read
        // returns 0 or -1, since one read may deliver fewer bytes than asked.
        byte[] bytes = new byte[stream.available()];
        int ret, pos = 0;
        while (pos < bytes.length) {
            ret = stream.read(bytes, pos, bytes.length - pos);
            if (ret <= 0)
                break;
            pos += ret;
        }

        // A short read is reported as bytes read over bytes expected.
        if (pos != bytes.length) {
            System.err.println("  ERROR - could not read all of file " + filename + " (" + pos + "/" + bytes.length + ")");
            passed = false;
            return;
        } else

        stream.close();

        // Anything under 365 bytes is treated as truncated before any decoding is tried.
        if (bytes.length < 365) {
            System.err.println("  ERROR - file truncated " + filename + ", only got " + bytes.length + " bytes");
            passed = false;
            return;
        }

        // Passes the format code and 72, 72; a null result means the header could not be parsed.
        ImageInfo bitmapInfo = ImageHandler.readBitmapHeader(bytes, imageFormat, 72, 72);
        if (bitmapInfo == null) {
            System.err.println("  ERROR - could not read bitmap header of file " + filename);
            passed = false;
            return;
        }
        checkEquals(filename, "header size X", 60, bitmapInfo.getSizeX());
        checkEquals(filename, "header size Y", 60, bitmapInfo.getSizeY());
        checkEquals(filename, "header dpi X", expectedDpi, bitmapInfo.getDpiX());
        checkEquals(filename, "header dpi Y", expectedDpi, bitmapInfo.getDpiY());
        // When isJava13() is true, a format 5 file is expected to come back as format 1, both here
        // and for the decoded bitmap below.
        if (SystemWrapper.isJava13() && imageFormat == 5)
            checkEquals(filename, "header format", 1, bitmapInfo.getFormat());
        else
            checkEquals(filename, "header format", imageFormat, bitmapInfo.getFormat());

        // Decodes with the whole format list for the current Java level as the allowed targets,
        // plus the fixed arguments 74, 74, 72 * 40 = 2880 and 72 * 20 = 1440.
        FullImage bitmap = ImageHandler.bitmapToBitmap(bytes, imageFormat, (SystemWrapper.isJava13() ? JAVA13_FORMATS : ALL_FORMATS), 74, 74, 72 * 40, 72 * 20);
        if (bitmap == null) {
            System.err.println("  ERROR - could not read bitmap of file " + filename);
            passed = false;
            return;
        }
        checkEquals(filename, "bitmap size X", 60, bitmap.getSizeX());
        checkEquals(filename, "bitmap size Y", 60, bitmap.getSizeY());
        checkEquals(filename, "bitmap dpi X", expectedDpi, bitmap.getDpiX());
        checkEquals(filename, "bitmap dpi Y", expectedDpi, bitmap.getDpiY());
        if (SystemWrapper.isJava13() && imageFormat == 5)
            checkEquals(filename, "bitmap format", 1, bitmap.getFormat());
        else
            checkEquals(filename, "bitmap format", imageFormat, bitmap.getFormat());

        // True only for format 1 files whose name contains "_8" after its start, e.g.
        // "image_8.png", where indexOf returns 5.
        boolean eightBit = (imageFormat == 1 && filename.indexOf("_8") > 0);

        // conversions are skipped on Java 1.3
        if (!SystemWrapper.isJava13()) {
            // The BMP-only target list {4} is skipped for eightBit files; for the others the
            // result must report format 4 and keep the 60 by 60 size and the expected DPI.
            if (!eightBit) {
                FullImage bmpBitmap = ImageHandler.bitmapToBitmap(bytes, imageFormat, new int[]{4}, 74, 74, 72 * 40, 72 * 20);
                if (bmpBitmap == null) {
                    System.err.println("  ERROR - could not convert bitmap to BMP of file " + filename);
                    passed = false;
                    return;
                }
                checkEquals(filename, "convert to BMP size X", 60, bmpBitmap.getSizeX());
                checkEquals(filename, "convert to BMP size Y", 60, bmpBitmap.getSizeY());
                checkEquals(filename, "convert to BMP dpi X", expectedDpi, bmpBitmap.getDpiX());
                checkEquals(filename, "convert to BMP dpi Y", expectedDpi, bmpBitmap.getDpiY());
                checkEquals(filename, "convert to BMP format", 4, bmpBitmap.getFormat());
            }

            // Converts the already decoded bitmap to format 1; unlike the BMP step, this also runs
            // for eightBit files.
            FullImage converted = ImageHandler.bitmapToBitmap(bitmap, 1);
            if (converted == null) {
                System.err.println("  ERROR - could not convert bitmap of file " + filename);
                passed = false;
                return;
            }
            checkEquals(filename, "convert size X", 60, converted.getSizeX());
            checkEquals(filename, "convert size Y", 60, converted.getSizeY());
            checkEquals(filename, "convert dpi X", expectedDpi, converted.getDpiX());
            checkEquals(filename, "convert dpi Y", expectedDpi, converted.getDpiY());
            checkEquals(filename, "convert format", 1, converted.getFormat());
        }

        // The BufferedImage checks below are skipped when isJava13() is true and for eightBit
        // files.
        if (SystemWrapper.isJava13())
            return;

        if (eightBit)
            return;

        // Decodes the original bytes again, this time into a BufferedImage, whose width and height
        // must also be 60.
        BufferedImage image = ImageHandler.bitmapToImage(bytes, imageFormat);
        if (image == null) {
            System.err.println("  ERROR - could not get BufferedImage of file " + filename);
            passed = false;
            return;
        }
        checkEquals(filename, "BufferedImage size X", 60, image.getWidth());
        checkEquals(filename, "BufferedImage size Y", 60, image.getHeight());
        // Re-encoding is only checked for format 1: imageToBitmap at 64 DPI must yield at least
        // 350 bytes.
        if (imageFormat != 1)
            return;
        byte[] data2 = ImageHandler.imageToBitmap(image, 64f, imageFormat);
        if (data2.length < 350) {
            System.err.println("  ERROR - could not get bitimage from BufferedImage of file " + filename);
            passed = false;
        }
    }


    /**
     * Exact integer comparison; a mismatch is printed with the file and property and clears
     * passed.
     */
    private static void checkEquals(String filename, String property, int expected, int actual) {
        if (expected == actual)
            return;
        System.err.println("  ERROR - filename: " + filename + ", property: " + property + ", expected: " + expected + ", actual: " + actual);
        passed = false;
    }

    /**
     * Worker for testFontMetricSpeed; each instance measures one font at one size.
     */
    private static class FontThread extends Thread {
        private String fontName;
        private int fontSize;

        public FontThread(String fontName, int fontSize) {
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        /**
         * Each thread builds its own measurer, ITextFontMeasurer when line.break is internal and
         * JavaTextLayoutEngine otherwise. It then repeats the width, metrics and line-break calls
         * 150 times, and the results are timed but not checked. An exception ends that thread's
         * loop after it is printed.
         */
        public void run() {
            String linebreak = EvsavoReports.getProperty("line.break");
            FontMeasurer tfd;
            if (linebreak != null && linebreak.equals("internal"))
                tfd = new ITextFontMeasurer();
            else
                tfd = new JavaTextLayoutEngine();

            try {
                for (int i = 0; i < 150; i++) {
                    tfd.measureWidth(fontName, fontSize, java.awt.Font.PLAIN, 0, SAMPLE_TEXT, true);
                    tfd.getFontMetrics(SAMPLE_TEXT, fontName, fontSize, java.awt.Font.PLAIN);

                    LineBreaker formatter = tfd.createParaFormatter();
                    ArrayList items = new ArrayList();
                    items.add(new ValueTypes.Format(false, false, false, false, 100, 0, fontName, fontSize * 2, java.awt.Font.PLAIN, java.util.Locale.getDefault()));
                    items.add(new ValueTypes.Text(SAMPLE_TEXT));
                    formatter.setItems(items);
                    formatter.breakLine(72 * 40, true, false);
                }
            } catch (Exception e) {
                System.err.println("  ERROR - font: " + fontName + ":" + fontSize + " Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Worker for testBitmapSpeed; each instance loads and checks one sample 50 times through
     * checkBitmap, so its mismatches clear the shared passed flag.
     */
    private static class BitmapThread extends Thread {
        private String directory;
        private String fileName;
        private int format;
        private int expectedDpi;

        public BitmapThread(String directory, String fileName, int format, int expectedDpi) {
            this.directory = directory;
            this.fileName = fileName;
            this.format = format;
            this.expectedDpi = expectedDpi;
        }

        public void run() {
            try {
                for (int i = 0; i < 50; i++) {
                    LoadStream filenameLoad = SystemWrapper.loadResource(directory + fileName, SystemWrapper.ALL);
                    // A missing file clears passed and ends this thread at once instead of
                    // retrying.
                    if (filenameLoad == null) {
                        System.err.println("  ERROR - could not load file: "
                            + SystemWrapper.resourceName(null, directory + fileName, 31));
                        passed = false;
                        return;
                    }
                    checkBitmap(filenameLoad.getStream(), fileName, format, expectedDpi);
                    filenameLoad.getStream().close();
                }
            } catch (IOException e) {
                System.err.println("  ERROR - filename: " + fileName + " Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Runs 40 BitmapThreads of 50 checks each, 2000 checkBitmap calls in all, and reports both
     * elapsed time and whether every check passed.
     */
    private static void testBitmapSpeed(String path) {
        int numThreads = 40;

        String bmp1Filename = "image_8.gif";
        String bmp2Filename = "image_24.jpg";

        System.out.println("Testing bitmap speed, start time: " + new java.util.Date().toString() + " - should take about 30 seconds");
        passed = true;
        long start = System.currentTimeMillis();

        BitmapThread[] threads = new BitmapThread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            // Odd indexes take the gif with format 5 and DPI -1, even ones the jpg with format 2
            // and DPI 64, so 20 threads each.
            if ((i & 1) == 1)
                threads[i] = new BitmapThread(path, bmp1Filename, 5, -1);
            else
                threads[i] = new BitmapThread(path, bmp2Filename, 2, 64);
            threads[i].setName("Bitmap " + i);
        }

        for (int i = 0; i < numThreads; i++) {
            threads[i].start();
        }

        boolean all = false;
        // Same 100 ms polling as in testFontMetricSpeed, waiting until no thread is alive.
        while (!all) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            all = true;
            for (int j = 0; j < numThreads; j++) {
                if (threads[j].isAlive()) {
                    all = false;
                    break;
                }
            }
        }

        float dur = (float) (System.currentTimeMillis() - start) / 1000;
        // Over 40 seconds, against an expected 30, is printed as an error.
        if (dur > 40)
            System.err.println("  ERROR - Testing bitmap processing speed, elapsed seconds: " + dur + " (should be about 30), end time: " + new java.util.Date().toString());
        else
            System.out.println("  Testing bitmap processing speed, elapsed seconds: " + dur + ", end time: " + new java.util.Date().toString());
        // passed was reset before the threads started, so this message means no thread reported a
        // failure.
        if (passed)
            System.out.println("  all bitmaps processed successfully");
    }
}
