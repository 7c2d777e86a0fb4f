package net.evsavo.env;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;
import org.jfree.chart.JFreeChart;

/**
 * Checks that certain libraries are working; if not, throws exception. If all good, does nothing. This is so the
 * info MUST filter through the logger.
 */
public class LibraryChecker {

    private static Logger log = Logger.getLogger(LibraryChecker.class);

    /**
     * Does nothing.
     *
     * @param forTest ignored.
     */
    public static void doNothing(boolean forTest) {
    }

    /**
     * Creates an importer file. This either returns the standard importer
     * or a custom one set by the ImportFileClass property.
     *
     * @param forTest If false, a status line is written when loading a custom importer.
     * @return Import file.
     */
    public static IImportFile createImportFile(boolean forTest) throws SetupException {
        // If the property is absent, the built-in StandardImportFile is used.
        String cls = ReportLocale.getProperty("ImportFileClass");
        if (cls == null)
            return new StandardImportFile();

        try {
            if (!forTest)
                ProcessReport.statLine(ReportLocale.formatResource("main.importing", cls), true);
            // The named class must have a public no-argument constructor and implement
            // IImportFile. Any failure, including a bad cast, becomes SetupException(0) without
            // the original cause.
            return (IImportFile) Class.forName(cls).newInstance();
        }
        catch (Exception e) {
            throw new SetupException(0);
        }
    }

    /**
     * These are the main libraries we've had trouble with.
     * If successful, it does nothing. If not, the exception SHOULD filter down from
     * here to the top level where it is handled (by aborting the run).
     */
    public static void checkLibraries() {
        // Checks run in a fixed order. A missing class (NoClassDefFoundError) is printed, logged
        // as fatal and rethrown, which stops the later checks.
        try {
            LibraryChecker.checkXerces();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
            throw e;
        }
        catch (RuntimeException e) {
            // A RuntimeException from checkXerces is reported but not rethrown, so the remaining
            // checks still run.
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
        }

        try {
            LibraryChecker.checkDom4j();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.dom4j", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
            throw e;
        }

        try {
            // Only NoClassDefFoundError is caught here; a RuntimeException from checkJaxen
            // propagates to the caller.
            checkJaxen();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.jaxen", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
            throw e;
        }

        try {
            LibraryChecker.checkCodec();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.codec", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
            throw e;
        }

        try {
            // Called for its side effect of loading iText; the version string is discarded.
            LibraryChecker.getItextVersion();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.itext", System.getProperty("java.class.path"));
            System.err.println(str);
            log.fatal(str);
            throw e;
        }
    }

    /**
     * These are the main libraries we've had trouble with.
     *
     * @return String array with any errors.
     */
    public static String[] getLibraryErrors() {
        // Unlike checkLibraries, problems are collected and logged at error level rather than
        // thrown. The result is empty, never null, when nothing fails.
        ArrayList<String> errors = new ArrayList<>();

        try {
            // A missing JFreeChart jar shows as NoClassDefFoundError. Any other Exception is
            // reported under the headless message key with its message text.
            JFreeChart.INFO.getVersion();
        }
        catch (NoClassDefFoundError e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.jfreechart", System.getProperty("java.class.path"));
            log.error(str);
            errors.add(str);
        }
        catch (Exception e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.jfreechart.headless", e.getMessage());
            log.error(str);
            errors.add(str);
        }

        // The JAI class check is skipped on JDKs older than 1.4. A missing class and a missing
        // dependency give the same message.
        if (SystemWrapper.isJava14()) {
            try {
                Class.forName("com.sun.media.imageio.stream.RawImageInputStream");
            }
            catch (ClassNotFoundException e) {
                String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.jai", System.getProperty("java.class.path"));
                log.error(str);
                errors.add(str);
            }
            catch (NoClassDefFoundError e) {
                String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.jai", System.getProperty("java.class.path"));
                log.error(str);
                errors.add(str);
            }
        }

        if (errors.isEmpty())
            return new String[0];

        String[] ret = new String[errors.size()];
        for (int ii = 0; ii < ret.length; ++ii)
            ret[ii] = errors.get(ii);

        return ret;
    }

    /** Verify the Xerces library. */
    private static void checkXerces() {
        SAXReader saxReader = new SAXReader();
        try {
            // Parsing a tiny document forces the SAX parser to be found and loaded; the result is
            // not kept.
            saxReader.read(new ByteArrayInputStream("<root>text</root>".getBytes()));
            return;
        }
        catch (DocumentException e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(str);
            throw new RuntimeException(str, e);
        }
    }

    /** Verify the Jaxen library. */
    private static void checkJaxen() {
        SAXReader saxReader = new SAXReader();
        try {
            org.dom4j.Document doc = saxReader.read(new ByteArrayInputStream("<root>text</root>".getBytes()));
            // XPath selection on a dom4j document needs Jaxen. The result is ignored; only whether
            // the call throws matters.
            doc.selectSingleNode("/root/text");
            return;
        }
        catch (DocumentException e) {
            String str = net.evsavo.xmlreport.ReportLocale.formatResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(str);
            throw new RuntimeException(str, e);
        }
    }

    /** Get the JFreeChart version, or an error message if it is not usable. */
    public static String getJFreeChartVersion() {
        try {
            return "JFreeChart " + JFreeChart.INFO.getVersion();
        }
        catch (Throwable e) {
            return net.evsavo.xmlreport.ReportLocale.formatResource("error.jfreechart.version", e.toString());
        }
    }

    /** Verify the Dom4j library. */
    private static void checkDom4j() {
        // this throws an exception if not properly installed
        DocumentFactory.getInstance();
    }

    /** Verify the codec library. */
    private static void checkCodec() {
        // The instance is unused; constructing it forces the codec classes to load.
        Base64 base64 = new Base64();
    }

    /** Verify iText and get version info. */
    public static String getItextVersion() {
        // Referencing iText throws NoClassDefFoundError when the jar is absent, which
        // checkLibraries reports.
        return com.lowagie.text.Document.getVersion();
    }
}
