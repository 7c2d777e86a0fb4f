/*
 * A command-line check of whether the running JVM and environment support the report engine. It
 * prints environment details, then runs fixed checks in order: charset encodings, line breaking,
 * text measurement through two ValueResolver implementations, a threaded font-timing run, bitmap
 * decoding and conversion, and a threaded bitmap-timing run. Each check compares results against
 * hard-coded expected values and prints errors to standard error. The helper checks clear the
 * shared static flag passed on any mismatch, and each test resets it before running and prints a
 * success line only if it is still true.
 */
package net.evsavo.tools;

import pdf.itext.ItextFormatEngine;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.evsavo.env.TextMeasurer;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.ValueResolver;
import net.evsavo.xmlreport.ReportRenderer;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * Stand-alone app that tests whether the system is set up properly for the report engine.
 *
 */
public class SystemTest {

    /**
     * 53 characters long, which is why the expected character counts passed to checkFontMetrics
     * for it are 53.
     */
    private static String SAMPLE_TEXT = "hi there boys and girls. This is a long line of text.";
    /**
     * Same 53-character length as SAMPLE_TEXT with every space and the period replaced by
     * underscores; the expected block metrics passed for this sample are all zero.
     */
    private static String SAMPLE_UNDERSCORED = "hi_there_boys_and_girls__This_is_a_long_line_of_text_";

    /**
     * Shared by checkValue, checkProperty, checkBitmapFile and both worker thread classes, so a
     * mismatch in any thread marks the whole current test as failed.
     */
    private static boolean passed = true;
    /**
     * Every name here is tried through String.getBytes; a name the JVM cannot encode with counts
     * as one failure.
     */
    private static String[] javaCodepages = {"Cp874", "Cp1250", "Cp1251", "Cp1252", "Cp1253", "Cp1254",
    "Cp1255", "Cp1256", "Cp1257", "Cp1258", "SJIS", "GBK", "MS949", "MS950"};
    /**
     * Tried the same way as javaCodepages, adding up to 14 more possible failures.
     */
    private static String[] nioCodepages = {"windows-874", "windows-1250", "windows-1251", "windows-1252",
    "windows-1253", "windows-1254",
    "windows-1255", "windows-1256", "windows-1257", "windows-1258", "shift_jis", "big5", "ks_c_5601-1987", "gb2312"};

    /**
     * Ten entries read by index alongside bitmapFormats and expectedDpi; testBitmapsOneAtATime
     * pairs the first five with the image_8 files and the last five with the image_24 files.
     */
    private final static String[] bitmapExtensions = new String[]{"bmp", "dib", "gif", "png", "tif",
            "bmp", "dib", "jpg", "png", "tif"};
    /** Image format codes, one per entry of bitmapExtensions. */
    private final static int[] bitmapFormats = new int[]{4, 4, 5, 1, 3, 4, 4, 2, 1, 3};
    /**
     * Compared exactly, per index, against the dpi read from each decoded bitmap.
     */
    private final static int[] expectedDpi = new int[]{64, 64, -1, 64, 64, 64, 64, 64, 64, 64}; // -1 = do not test
    /** Extensions tested under Java 1.3. */
    private final static String[] java13Extensions = new String[]{"gif", "png", "jpg", "png"};
    /** Image format codes, one per entry of java13Extensions. */
    private final static int[] java13Formats = new int[]{5, 1, 2, 1};
    private final static int[] java13ExpectedDpi = new int[]{-1, -1, -1, -1}; // -1 = do not test

    /**
     * Accepts at most one argument, the resource folder holding the image_8.* and image_24.* test
     * files, and runs every check in sequence on the main thread.
     */
    public static void main(String[] args) throws Exception {

        // Two or more arguments print the usage line and end the run before any check.
        if (args.length > 1) {
            System.err.println("usage: SystemTest [path_to_bitmaps]");
            return;
        }
        // Without an argument, the resources are looked up under the package's own folder.
        String path = (args.length > 0) ? args[0] : "net/evsavo/tools/";
        // A separator is appended so that file names can be concatenated directly, for example
        // "imgs" becomes "imgs/" and then "imgs/image_24.jpg".
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path = path + '/';
        // make sure you can find a resource file.
        String fileName = path + "image_24.jpg";
        // Only the resolved name is printed; a file that cannot be found is reported later by the
        // bitmap tests.
        fileName = SystemWrapper.resourceName(fileName, 31);

        System.out.println("Starting system test on path " + fileName);
        System.out.println("Locale: " + Locale.getDefault().toString());
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("Larkspur Docs version: " + ProcessReport.getVersion());
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        System.out.println("Number of processors: " + SystemWrapper.getNumProcessors());
        System.out.println();
        System.out.println("System properties:");
        // Dumps every system property as "name -> value" so that a failing report shows the full
        // runtime setup.
        Enumeration e = System.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String prop = (String)e.nextElement();
            System.out.println("  " + prop + " -> " + System.getProperties().getProperty(prop));
        }

        // The order matters for output only: each test prints its own header and result, and the
        // tests that use passed reset it first.
        testCodepages();
        testLineBreakMeasurer();

        testJavaFontMetrics();
        testInternalFontMetrics();
        testFontMetricSpeed();

        testBitmapsOneAtATime(path);
        testBitmapSpeed(path);
    }

    /**
     * Encodes a fixed ASCII word into each named charset; only whether the call throws matters,
     * not the bytes produced, and the failures from both lists are summed into one count.
     */
    private static void testCodepages() {
        System.out.println("Make sure you have lib/charsets.jar in your classpath!");
        String sample = "Larkspur";
        int numFailed = 0;
        System.out.println("Testing java codepages");
        for (int ii = 0; ii < javaCodepages.length; ii++) {
            try {
                // getBytes(String) throws UnsupportedEncodingException when the running JVM has no
                // charset by that name.
                sample.getBytes(javaCodepages[ii]);
            } catch (Exception e) {
                numFailed++;
                System.err.println("Codepage: " + javaCodepages[ii] + " throws exception: " + e);
            }
        }

        System.out.println("Testing NIO codepages");
        for (int ii = 0; ii < nioCodepages.length; ii++) {
            try {
                sample.getBytes(nioCodepages[ii]);
            } catch (Exception e) {
                numFailed++;
                System.err.println("Codepage: " + nioCodepages[ii] + " throws exception: " + e);
            }
        }

        if (numFailed == 0) System.out.println("  All codepages successful");
        else System.err.println("  Error with " + numFailed + " codepages");
    }

    /**
     * Builds a bold 18-point attributed string and breaks it into lines with LineBreakMeasurer;
     * the check passes if no exception is thrown, and any exception is printed as an error.
     */
    private static void testLineBreakMeasurer() {
        System.out.println("Testing the LineBreakMeasurer method - has a bug in some JVM implementations");
        try {
            String text = "Brightwater Holdings";
            AttributedString as = new AttributedString(text);
            // The range 0 to 20 covers the whole 20-character sample, so every character carries
            // both the font and the weight attribute.
            as.addAttribute(TextAttribute.FONT, new Font("Times New Roman", Font.PLAIN, 18), 0, 20);
            as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
            AttributedCharacterIterator aci = as.getIterator();
            aci.first();
            // Steps through the iterator one attribute run at a time, reading every attribute key
            // of the run and copying its characters; each pass advances by exactly the run length,
            // so the loop ends at the end index.
            while (aci.getIndex() < aci.getEndIndex()) {
                StringBuffer sbLine = new StringBuffer();
                Set<TextAttribute> attributeNames = (Set<TextAttribute>) (Set) aci.getAllAttributeKeys();
                Iterator<TextAttribute> iter = attributeNames.iterator();
                while (iter.hasNext()) {
                    TextAttribute key = iter.next();
                    sbLine.append(", ").append(key.toString()).append('=').append(aci.getAttributes().get(key));
                }
                int limit = aci.getRunLimit();
                int chCount = limit - aci.getIndex();
                StringBuffer line = new StringBuffer();
                // The post-decrement makes this run exactly chCount times, for example 20 times if
                // the whole text is one run.
                while (0 < chCount--) {
                    line.append(aci.current());
                    aci.next();
                }
                sbLine.insert(0, line.toString());
            }

            // A fresh iterator is needed because the loop above left the previous one positioned
            // at its end index.
            aci = as.getIterator();
            // A null transform means identity, and both rendering hints are off.
            FontRenderContext frc = new FontRenderContext(null, false, false);
            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
            while (lbm.getPosition() < aci.getEndIndex()) {
                // Each call lays out one line no wider than 498.6 (9972 / 20.) and moves the
                // measurer's position forward; the loop stops once the position reaches the end of
                // the text.
                lbm.nextLayout((float) (9972 / 20.));
            }
            System.out.println("  LineBreakMeasurer successful");
        } catch (Exception e) {
            System.err.println("  ERROR - LineBreakMeasurer error: " + e.getMessage());
        }
    }

    /**
     * Runs the metric checks against TextMeasurer. An exception is reported as an error only when
     * the "line.break" property is not "internal"; otherwise it is explained as harmless because
     * those fonts go unused.
     */
    private static void testJavaFontMetrics() {
        System.out.println("Testing the Java font metrics to see if the values are accurate");
        passed = true;
        String classBreak = LocaleUtil.getProperty("line.break");
        // javaOK is true when the property is unset or holds any value other than "internal".
        boolean javaOK = (classBreak == null) || !(classBreak.equals("internal"));

        try {
            TextMeasurer fm = new TextMeasurer();
            printFontWidth(fm, "Arial");
            printFontWidth(fm, SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            printFontWidth(fm, SystemWrapper.isWindows() ? "Courier New" : "Courier");
            // Each call supplies, in order, the expected string width, then the advance, ascent,
            // character count, descent and leading from createValue, then the formatter's position
            // and end index, then the advance, ascent, count, descent and leading of its block
            // laid out at width 2880.
            checkFontMetrics(fm, "Arial", SAMPLE_TEXT, 12, 256.1f, 256.1f, 11.1f, 53, 2.35f, .391f,
                    0, 53, 124.1f, 11.1f, 25, 2.35f, .391f);
            checkFontMetrics(fm, "Arial", SAMPLE_UNDERSCORED, 14, 349.51f, 349.50f, 12.9f, 53, 2.74f, .458f,
                    0, 53, 0.f, 0.f, 0, 0.f, 0.f);
            checkFontMetrics(fm, "Arial", SAMPLE_TEXT, 48, 1025.f, 1025.f, 44.2f, 53, 9.39f, 1.57f,
                    0, 53, 50.7f, 44.2f, 3, 9.39f, 1.57f);

            // The Times and Courier checks use the Windows face names when SystemWrapper reports
            // Windows and the generic names otherwise.
            String fontName = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(fm, fontName, SAMPLE_TEXT, 12, 235.6f, 235.6f, 11.1f, 53, 2.35f, .51f,
                    0, 53, 137.0f, 11.1f, 30, 2.35f, .51f);
            checkFontMetrics(fm, fontName, SAMPLE_TEXT, 18, 353.4f, 353.4f, 16.4f, 53, 3.51f, .765f,
                    0, 53, 128.0f, 16.4f, 18, 3.51f, .765f);

            fontName = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            checkFontMetrics(fm, fontName, SAMPLE_TEXT, 10, 318.1f, 318.1f, 8.33f, 53, 3.f, 0.f,
                    0, 53, 108.0f, 8.33f, 18, 3.f, 0.f);
            checkFontMetrics(fm, fontName, SAMPLE_TEXT, 20, 636.1f, 636.1f, 16.65f, 53, 6.01f, 0.f,
                    0, 53, 108.0f, 16.65f, 9, 6.01f, 0.f);

            checkFontMetrics(fm, "Verdana", SAMPLE_TEXT, 8, 198.f, 198.f, 8.04f, 53, 1.68f, 0.f,
                    0, 53, 131.9f, 8.04f, 35, 1.68f, 0.f);
            checkFontMetrics(fm, "Verdana", SAMPLE_TEXT, 24, 594.1f, 594.1f, 24.13f, 53, 5.04f, 0.f,
                    0, 53, 102.1f, 24.13f, 9, 5.04f, 0.f);
            if (passed) System.out.println("  Java font metrics are accurate");
        } catch (Exception e) {
            if (!javaOK)
                System.out.println("  Can not access Java fonts - this is ok as you have lin.break=internal and they are not used");
            else
                System.err.println("  ERROR - Cannot access Java fonts - Exception: " + e.getMessage());
        }

    }

    /**
     * Prints the measured 12-point width of a fixed phrase for one font without comparing it to
     * anything, giving a quick reading of each face in the log.
     */
    private static void printFontWidth(ValueResolver vr, String fontName) throws IOException {
        String text = "Larkspur Docs";
        float widthNew = vr.computeFloat(fontName, 12.0f, 0, text);
        System.out.println("12 pt " + fontName + " \"" + text + "\" width = " + widthNew);
    }

    /**
     * Runs the same sequence as testJavaFontMetrics against ItextFormatEngine; widths and advances
     * are expected to match the Java values, while ascent and descent expectations differ
     * slightly.
     */
    private static void testInternalFontMetrics() {
        System.out.println("Testing the internal font metrics to see if the values are accurate");
        passed = true;
        try {
            ValueResolver ire = new ItextFormatEngine();
            printFontWidth(ire, "Arial");
            printFontWidth(ire, SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            printFontWidth(ire, SystemWrapper.isWindows() ? "Courier New" : "Courier");
            String fontName = "Arial";
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 12, 256.1f, 256.1f, 10.9f, 53, 2.54f, .391f,
                    0, 53, 124.1f, 10.9f, 25, 2.54f, .391f);
            checkFontMetrics(ire, fontName, SAMPLE_UNDERSCORED, 14, 349.51f, 349.50f, 12.9f, 53, 2.97f, .458f,
                    0, 53, 0.f, 0.f, 0, 0.f, 0.f);
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 48, 1025.f, 1025.f, 44.2f, 53, 10.2f, 1.57f,
                    0, 53, 50.7f, 44.2f, 3, 10.2f, 1.57f);
            fontName = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 12, 235.6f, 235.6f, 10.7f, 53, 2.6f, .51f,
                    0, 53, 137.0f, 10.7f, 30, 2.6f, .51f);
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 18, 353.4f, 353.4f, 16.0f, 53, 3.89f, .765f,
                    0, 53, 128.0f, 16.0f, 18, 3.89f, .765f);
            fontName = SystemWrapper.isWindows() ? "Courier New" : "Courier";
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 10, 318.1f, 318.1f, 8.33f, 53, 3.f, 0.f,
                    0, 53, 108.0f, 8.33f, 18, 3.f, 0.f);
            checkFontMetrics(ire, fontName, SAMPLE_TEXT, 20, 636.1f, 636.1f, 16.65f, 53, 6.01f, 0.f,
                    0, 53, 108.0f, 16.65f, 9, 6.01f, 0.f);
            checkFontMetrics(ire, "Verdana", SAMPLE_TEXT, 8, 198.f, 198.f, 8.04f, 53, 1.68f, 0.f,
                    0, 53, 131.9f, 8.04f, 35, 1.68f, 0.f);
            checkFontMetrics(ire, "Verdana", SAMPLE_TEXT, 24, 594.1f, 594.1f, 24.13f, 53, 5.04f, 0.f,
                    0, 53, 102.1f, 24.13f, 9, 5.04f, 0.f);
            if (passed) System.out.println("  internal font metrics are accurate");
        } catch (Exception e) {
            System.err.println("  ERROR - Cannot access internal fonts - Exception: " + e.getMessage());
        }
    }

    /**
     * Check a value and issue an error if it is too far off.
     */
    private static void checkValue(float expected, float actual, String name) {
        // error out if a value is off by more than 2%
        if (Math.abs(expected - actual) <= expected / 50.f)
            return;
        // A failure is printed and recorded, but the caller continues checking the remaining
        // values.
        System.err.println("  ERROR - " + name + " should be " + expected + " but is returning " + actual);
        passed = false;
    }

    /**
     * Measures one font, size and sample three ways: computeFloat for the plain width, createValue
     * for single-line metrics, and a ReportRenderer from lookup for positioned, wrapped layout.
     * Each result is compared through checkValue, where int expectations are widened to float.
     * Style 0 is passed throughout.
     */
    private static void checkFontMetrics(ValueResolver fm, String fontName, String sample,
                                         int fontSize, float width, float javaAdvX, float javaAscent, int javaLen,
                                         float javaDescent, float javaLead, int cfWidth, int cfLen, float jbAdvX,
                                         float jbAscent, int jbLen, float jbDescent, float jbLead) throws IOException {

        float widthNew = fm.computeFloat(fontName, fontSize, 0, sample);
        // label identifying font and size in error messages.
        String label = fontName + " " + fontSize + "pt ";
        checkValue(width, widthNew, label + "string width");
        TextMetrics tm = fm.createValue(sample, fontName, fontSize, 0);

        checkValue(javaAdvX, tm.getWidth(), label + "advance");
        checkValue(javaAscent, tm.getAscent(), label + "ascent");
        // getLines() is compared with javaLen, which every call in this file sets to 53, the
        // sample's length.
        checkValue(javaLen, tm.getLines(), label + "character count");
        checkValue(javaDescent, tm.getDescent(), label + "descent");
        checkValue(javaLead, tm.getLeading(), label + "leading");
        label = label + "formatter ";

        // The renderer must get its font and locale before its width, height or block are read,
        // and the font is applied over the whole sample, from 0 to sample.length().
        ReportRenderer fe = fm.lookup(sample);
        fe.setFont(fontName, fontSize, 0, 0, sample.length());
        fe.setLocale(Locale.getDefault());
        checkValue(cfWidth, fe.getWidth2(), label + "position");
        checkValue(cfLen, fe.getHeight(), label + "end index");
        // 72 * 40 gives a block width of 2880.
        tm = fe.getBlock(72 * 40, true);
        checkValue(jbAdvX, tm.getWidth(), label + "advance");
        checkValue(jbAscent, tm.getAscent(), label + "ascent");
        checkValue(jbLen, tm.getLines(), label + "character count");
        checkValue(jbDescent, tm.getDescent(), label + "descent");
        checkValue(jbLead, tm.getLeading(), label + "leading");
    }

    /**
     * Starts 80 threads at once, 40 measuring 12-point Arial and 40 measuring the Times face at
     * sizes 12, 14 and so on up to 90, and times how long they take to finish. Only elapsed time
     * is judged: more than 12 seconds is reported as an error.
     */
    private static void testFontMetricSpeed() {
        int NUM_THREADS = 40;
        // just testing timing
        System.out.println("Testing fontmetric speed, start time: " + new Date().toString() + " - should take about 6 seconds");
        long startTime = System.currentTimeMillis();

        FontThread[] aryArial = new FontThread[NUM_THREADS];
        int ii;
        for (ii = 0; ii < NUM_THREADS; ii++) {
            aryArial[ii] = new FontThread("Arial", 12);
            aryArial[ii].setName("Run Arial " + ii);
        }
        String fontName = SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman";
        FontThread[] aryTR = new FontThread[NUM_THREADS];
        for (ii = 0; ii < NUM_THREADS; ii++) {
            // The size grows by 2 per thread, so thread 39 uses 12 + 2 * 39 = 90 points.
            aryTR[ii] = new FontThread(fontName, 12 + 2 * ii);
            aryTR[ii].setName("Run Times Roman " + ii);
        }
        // Each Arial thread is started just before its Times partner, so both groups run
        // concurrently.
        for (ii = 0; ii < NUM_THREADS; ii++) {
            aryArial[ii].start();
            aryTR[ii].start();
        }
        boolean done = false;
        // Polls every 100 ms; a pass is complete only when no thread in either array is still
        // alive. The break at the first live thread just skips the remaining checks for that pass.
        while (!done) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            done = true;
            for (int jj = 0; jj < NUM_THREADS; jj++) {
                if (aryArial[jj].isAlive()) {
                    done = false;
                    break;
                }
                if (aryTR[jj].isAlive()) {
                    done = false;
                    break;
                }
            }
        }
        long endTime = System.currentTimeMillis();
        float seconds = (endTime - startTime) / (float)1000.;
        if (seconds > 12)
            System.err.println("  ERROR - Testing fontmetric speed, elapsed seconds: " + seconds + " (should be about 6), end time: " + (new Date()).toString());
        else
            System.out.println("  Testing fontmetric speed, elapsed seconds: " + seconds + ", end time: " + (new Date()).toString());
    }

    /**
     * A worker that repeats the same measurement sequence checkFontMetrics uses, with no result
     * checks, so that only time and exceptions are observed.
     */
    private static class FontThread extends Thread {
        private String fontName;
        private int fontSize;

        public FontThread(String fontName, int fontSize) {
            super();
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        public void run() {
            String classBreak = LocaleUtil.getProperty("line.break");
            // Chooses the engine from the "line.break" property on every run: ItextFormatEngine
            // when it equals "internal", otherwise TextMeasurer.
            ValueResolver fm = ((classBreak != null) && classBreak.equals("internal")) ? new ItextFormatEngine() : new TextMeasurer();
            try {

                // 150 rounds per thread; with 80 threads that makes 12,000 rounds in one timing
                // run.
                for (int ii = 0; ii < 150; ii++) {
                    fm.computeFloat(fontName, fontSize, 0, SAMPLE_TEXT);
                    fm.createValue(SAMPLE_TEXT, fontName, fontSize, 0);
                    ReportRenderer fe = fm.lookup(SAMPLE_TEXT);
                    fe.setFont(fontName, fontSize, 0, 0, SAMPLE_TEXT.length());
                    fe.setLocale(Locale.getDefault());
                    fe.getBlock(72 * 40, true);
                }
            } catch (IOException e) {
                // Only IOException is caught here, and it does not clear passed.
                System.err.println("  ERROR - font: " + fontName + ':' + fontSize + " Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Loads each test image as a resource and runs checkBitmapFile on it. A file that cannot be
     * loaded is printed and skipped but does not clear passed. Java 1.3 uses a shorter list of
     * four files.
     */
    private static void testBitmapsOneAtATime(String path) throws Exception {
        System.out.println("Testing processing bitmaps - one at a time");
        passed = true;
        // The three arrays are selected together so that index ii always refers to the same file
        // in each of them.
        String[] ext = SystemWrapper.isJava13() ? java13Extensions : bitmapExtensions;
        int[] tp = SystemWrapper.isJava13() ? java13Formats : bitmapFormats;
        int[] dpi = SystemWrapper.isJava13() ? java13ExpectedDpi : expectedDpi;

        for (int ii = 0; ii < ext.length; ii++) {
            // For the ten-entry list, indexes 0 to 4 give image_8 files and 5 to 9 give image_24
            // files; for the four-entry Java 1.3 list, indexes 0 and 1 give image_8 and 2 and 3
            // give image_24.
            int wid = (ii < ext.length / 2) ? 8 : 24; // first half is 8, 2nd is 24.
            String testFile = "image_" + wid + '.' + ext[ii];
            InputStream in = SystemWrapper.loadResource(path + testFile, 31);
            if (in == null) {
                System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(path + testFile, 31));
                continue;
            }
            checkBitmapFile(in, testFile, tp[ii], dpi[ii]);
        }

        if (passed) System.out.println("  all bitmaps processed successfully");
    }

    /**
     * Reads a whole image into memory and checks a 60 by 60 size, the expected dpi and the format
     * code at several stages: header parsing, decoding, conversion to format 4 and to format 1, a
     * BufferedImage, and a re-encoding from it. The first stage that returns null ends the check
     * for that file.
     */
    private static void checkBitmapFile(InputStream in, String fileName, int tp, int dpi) throws IOException {
        int totRead, len;
        // The buffer is sized from in.available(), so the file is taken to be exactly as long as
        // that first estimate.
        byte[] data = new byte[in.available()];
        // read may return fewer bytes than requested, so it is called repeatedly until the buffer
        // is full or it returns 0 or -1.
        for (totRead = 0; totRead < data.length; totRead += len) {
            len = in.read(data, totRead, data.length - totRead);
            if (len <= 0)
                break;
        }

        // A short read leaves totRead below the buffer length, for example 200/400, and the file
        // is reported as failed.
        if (totRead != data.length) {
            System.err.println("  ERROR - could not read all of file " + fileName + " (" + totRead + '/' + data.length + ')');
            passed = false;
            return;
        }
        in.close();
        if (data.length < 365) {
            System.err.println("  ERROR - file truncated " + fileName + ", only got " + data.length + " bytes");
            passed = false;
            return;
        }
        // 72 and 72 are passed with the raw bytes and the expected format code.
        ImageInfo ii = ImageHandler.readBitmapHeader(data, tp, 72, 72);
        if (ii == null) {
            System.err.println("  ERROR - could not read bitmap header of file " + fileName);
            passed = false;
            return;
        }

        checkProperty(fileName, "header size X", 60, ii.getSizeX());
        checkProperty(fileName, "header size Y", 60, ii.getSizeY());
        checkProperty(fileName, "header dpi X", dpi, ii.getDpiX());
        checkProperty(fileName, "header dpi Y", dpi, ii.getDpiY());
        // Under Java 1.3, a file listed with code 5 is expected to report format 1.
        if (SystemWrapper.isJava13() && (tp == 5))
            checkProperty(fileName, "header format", 1, ii.getFormat());
        else
            checkProperty(fileName, "header format", tp, ii.getFormat());

        // The full format table for the running Java version is passed along with the data.
        FullImage bi = ImageHandler.bitmapToBitmap(data, tp, SystemWrapper.isJava13() ? java13Formats : bitmapFormats, 74, 74, 72 * 40, 72 * 20);
        if (bi == null) {
            System.err.println("  ERROR - could not read bitmap of file " + fileName);
            passed = false;
            return;
        }
        checkProperty(fileName, "bitmap size X", 60, bi.getSizeX());
        checkProperty(fileName, "bitmap size Y", 60, bi.getSizeY());
        checkProperty(fileName, "bitmap dpi X", dpi, bi.getDpiX());
        checkProperty(fileName, "bitmap dpi Y", dpi, bi.getDpiY());
        if (SystemWrapper.isJava13() && (tp == 5))
            checkProperty(fileName, "bitmap format", 1, bi.getFormat());
        else
            checkProperty(fileName, "bitmap format", tp, bi.getFormat());

        // True only for format 1 files whose name contains "_8"; from the tables, that means
        // image_8.png, which skips both the BMP conversion and every BufferedImage step.
        boolean skip8bit = (tp == 1) && (fileName.indexOf("_8") > 0);

        // Under Java 1.3, only the header and the first decode are checked.
        if (!SystemWrapper.isJava13()) {
            if (!skip8bit) {
                FullImage biBmp = ImageHandler.bitmapToBitmap(data, tp, new int[]{4}, 74, 74, 72 * 40, 72 * 20);
                if (biBmp == null) {
                    System.err.println("  ERROR - could not convert bitmap to BMP of file " + fileName);
                    passed = false;
                    return;
                }
                checkProperty(fileName, "convert to BMP size X", 60, biBmp.getSizeX());
                checkProperty(fileName, "convert to BMP size Y", 60, biBmp.getSizeY());
                checkProperty(fileName, "convert to BMP dpi X", dpi, biBmp.getDpiX());
                checkProperty(fileName, "convert to BMP dpi Y", dpi, biBmp.getDpiY());
                checkProperty(fileName, "convert to BMP format", 4, biBmp.getFormat());
            }

            // Converts the decoded image, not the raw bytes, and expects format 1.
            FullImage biConverted = ImageHandler.bitmapToBitmap(bi, 1);
            if (biConverted == null) {
                System.err.println("  ERROR - could not convert bitmap of file " + fileName);
                passed = false;
                return;
            }
            checkProperty(fileName, "convert size X", 60, biConverted.getSizeX());
            checkProperty(fileName, "convert size Y", 60, biConverted.getSizeY());
            checkProperty(fileName, "convert dpi X", dpi, biConverted.getDpiX());
            checkProperty(fileName, "convert dpi Y", dpi, biConverted.getDpiY());
            checkProperty(fileName, "convert format", 1, biConverted.getFormat());
        }

        if (SystemWrapper.isJava13())
            return;

        if (skip8bit)
            return;

        BufferedImage img = ImageHandler.bitmapToImage(data, tp);
        if (img == null) {
            System.err.println("  ERROR - could not get BufferedImage of file " + fileName);
            passed = false;
            return;
        }
        checkProperty(fileName, "BufferedImage size X", 60, img.getWidth());
        checkProperty(fileName, "BufferedImage size Y", 60, img.getHeight());

        // Only format 1 files go on to the re-encoding check.
        if (tp != 1)
            return;

        // Re-encodes the BufferedImage at 64; a result shorter than 350 bytes counts as a failure.
        byte[] ret = ImageHandler.imageToBitmap(img, 64f, tp);
        if (ret.length < 350) {
            System.err.println("  ERROR - could not get bitimage from BufferedImage of file " + fileName);
            passed = false;
        }
    }

    /**
     * Integer properties, including dpi, must match exactly, unlike checkValue's proportional
     * tolerance.
     */
    private static void checkProperty(String fileName, String propertyName, int a, int b) {
        if (a == b)
            return;
        System.err.println("  ERROR - filename: " + fileName + ", property: " + propertyName + ", expected: " + a + ", actual: " + b);
        passed = false;
    }

    /**
     * Starts 40 threads that alternate between image_8.gif and image_24.jpg, each running
     * checkBitmapFile 50 times, so both timing and correctness are judged; more than 40 seconds is
     * reported as an error.
     */
    private static void testBitmapSpeed(String path) {
        int NUM_THREADS = 40;
        String gif = "image_8.gif";
        String jpg = "image_24.jpg";
        System.out.println("Testing bitmap speed, start time: " + new Date().toString() + " - should take about 30 seconds");
        passed = true;
        long startTime = System.currentTimeMillis();

        BitmapThread[] ary = new BitmapThread[NUM_THREADS];
        int ii;
        for (ii = 0; ii < NUM_THREADS; ii++) {
            // Odd-numbered threads take the GIF with code 5 and expected dpi -1; even-numbered
            // ones take the JPEG with code 2 and dpi 64, giving 20 threads of each.
            if ((ii & 1) == 1)
                ary[ii] = new BitmapThread(path, gif, 5, -1);
            else
                ary[ii] = new BitmapThread(path, jpg, 2, 64);
            ary[ii].setName("Bitmap " + ii);
        }
        for (ii = 0; ii < NUM_THREADS; ii++)
            ary[ii].start();
        boolean done = false;
        while (!done) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            done = true;
            for (ii = 0; ii < NUM_THREADS; ii++) {
                if (ary[ii].isAlive()) {
                    done = false;
                    break;
                }
            }
        }

        long endTime = System.currentTimeMillis();
        float seconds = (endTime - startTime) / (float)1000.;
        if (seconds > 40)
            System.err.println("  ERROR - Testing bitmap processing speed, elapsed seconds: " + seconds + " (should be about 30), end time: " + (new Date()).toString());
        else
            System.out.println("  Testing bitmap processing speed, elapsed seconds: " + seconds + ", end time: " + (new Date()).toString());
        // passed was reset before the threads started, so this reflects every check made by any of
        // them.
        if (passed) System.out.println("  all bitmaps processed successfully");
    }

    /**
     * A worker that reloads the same resource and runs checkBitmapFile on it repeatedly, stopping
     * early only on a load failure or an IOException.
     */
    private static class BitmapThread extends Thread {
        private String directory;
        private String fileName;
        private int tp;
        private int expectedDpi;

        public BitmapThread(String directory, String fileName, int tp, int expectedDpi) {
            super();
            this.directory = directory;
            this.fileName = fileName;
            this.tp = tp;
            this.expectedDpi = expectedDpi;
        }

        public void run() {
            try {
                // Each pass opens a new stream, because checkBitmapFile consumes the stream it is
                // given.
                for (int ii = 0; ii < 50; ii++) {
                    InputStream in = SystemWrapper.loadResource(directory + fileName, 31);
                    if (in == null) {
                        System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(directory + fileName, 31));
                        // A missing resource marks the whole test as failed and ends only this
                        // thread; the other threads keep running.
                        passed = false;
                        return;
                    }
                    checkBitmapFile(in, fileName, tp, expectedDpi);
                }
            } catch (IOException e) {
                System.err.println("  ERROR - filename: " + fileName + " Exception: " + e.getMessage());

            }

        }
    }
}
