package net.evsavo.env;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.StandardImportFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jfree.chart.JFreeChart;

/**
 * Methods that make sure any needed libraries are available.
 */
public class LibraryCheck {

    private static Logger logger = Logger.getLogger(Z.class);

    public static void noOp(boolean val){}

    /**
     * Create a class to handle special import requirements if the import file is a specific format. If no class is
     * declared, this returns a StandardImportFile.
     *
     * @return     The import file handler.
     * @param quiet  If true, do not print the status line.
     * @exception  SetupException         Thrown if the declared import file class cannot be created.
     * @see  net.evsavo.xmlreport.StandardImportFile
     */
    public static IImportFile createImportFile(boolean quiet) throws SetupException {
        // Without the ImportFileClass property the standard handler is returned and no status line
        // is printed, even when quiet is false.
        String className = LocaleUtil.getProperty("ImportFileClass");
        if (className == null)
            return new StandardImportFile();

        try {
            if (!quiet)
                ProcessReport.statLine(LocaleUtil.formatMessageWithArg("main.importing", className));
            // Any Exception here becomes a SetupException, including a ClassCastException when the
            // class does not implement IImportFile. Errors such as NoClassDefFoundError are not
            // caught and propagate.
            return (IImportFile)Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new SetupException(0);
        }
    }

    /**
     * Calls methods that would throw a Exception if a library was not available on the classpath.
     *
     */
    public static void checkLibraries() {
        // A missing class aborts startup once the message is printed and logged. A parse failure
        // from checkXerces is only reported, and the later checks still run.
        try {
            checkXerces();
        } catch (NoClassDefFoundError ccf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.xerces", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
            throw ccf;
        } catch (RuntimeException rument) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.xerces", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
        }

        try {
            checkDom4j();
        } catch (NoClassDefFoundError ccf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.dom4j", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
            throw ccf;
        }

        try {
            // A parse failure in checkJaxen throws a RuntimeException that is not caught here, so
            // it propagates to the caller.
            checkJaxen();
        } catch (NoClassDefFoundError ccf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.jaxen", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
            throw ccf;
        }

        try {
            checkCodec();
        } catch (NoClassDefFoundError ccf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.codec", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
            throw ccf;
        }

        try {
            // The version string is ignored. The call only forces the iText classes to load.
            getItextVersion();
        } catch (NoClassDefFoundError ccf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.itext", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            logger.fatal(errmsg);
            throw ccf;
        }
    }

    /**
     * Checks the optional libraries and returns an error message for each one that is not available.
     *
     */
    public static String[] getLibraryErrors() {

        ArrayList<String> errs = new ArrayList<String>();
        try {
            // Reading the static INFO field forces JFreeChart to load. A missing jar gives
            // NoClassDefFoundError, and any other Exception is reported with the headless message.
            JFreeChart.INFO.getVersion();
        } catch (NoClassDefFoundError ncdf) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.jfreechart", System.getProperty("java.class.path"));
            logger.error(errmsg);
            errs.add(errmsg);
        } catch (Exception e) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.jfreechart.headless", e.getMessage());
            logger.error(errmsg);
            errs.add(errmsg);
        }

        // JAI is looked up by name, so its absence shows up at this call and not at class load.
        // Both failure kinds produce the same message.
        if (SystemWrapper.isJava14()) {
            try {
                Class.forName("com.sun.media.imageio.stream.RawImageInputStream");
            } catch (ClassNotFoundException nfnt) {
                String errmsg = LocaleUtil.formatMessageWithArg("error.jai", System.getProperty("java.class.path"));
                logger.error(errmsg);
                errs.add(errmsg);
            } catch (NoClassDefFoundError ncdf) {
                String errmsg = LocaleUtil.formatMessageWithArg("error.jai", System.getProperty("java.class.path"));
                logger.error(errmsg);
                errs.add(errmsg);
            }
        }

        // Never returns null. It returns an empty array when every optional library is present.
        if (errs.size() == 0)
            return new String[0];

        String[] ret = new String[errs.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = (String)errs.get(i);

        return ret;
    }

    /**
     * Test creating a SAXReader. If can't do this, it throws RuntimeException.
     *
     */
    private static void checkXerces() {
        try {
            SAXReader reader = new SAXReader();
            // Parsing a tiny in-memory document makes dom4j locate and load a SAX parser. The
            // default charset is enough because the text is ASCII.
            reader.read(new ByteArrayInputStream("<root>text</root>".getBytes()));
        } catch (DocumentException e) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.xerces", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            throw new RuntimeException(errmsg, e);
        }
    }

    /**
     * Test selecting nodes in the tree. If can't do this, it usually throws NoClassDefFoundError.
     *
     */
    private static void checkJaxen() {
        try {
            SAXReader reader = new SAXReader();
            Node i = reader.read(new ByteArrayInputStream("<root>text</root>".getBytes()));
            // XPath selection needs an XPath engine on the classpath. The result is ignored, since
            // only that the call resolves matters.
            i.selectSingleNode("/root/text");
        } catch (DocumentException e) {
            String errmsg = LocaleUtil.formatMessageWithArg("error.xerces", System.getProperty("java.class.path"));
            System.err.println(errmsg);
            throw new RuntimeException(errmsg, e);
        }
    }

    /**
     * Get the JFreeChart version. If can't do this, it returns an error message instead.
     *
     */
    public static String getJFreeChartVersion() {
        try {
            // Throwable is caught, so even a missing jar yields a message string instead of an
            // error.
            return org.jfree.chart.JFreeChart.INFO.getVersion();
        } catch (Throwable err) {
            return LocaleUtil.formatMessageWithArg("error.jfreechart.version", err.toString());
        }
    }

    /**
     * Test creating a DocumentFactory. If can't do this, it usually throws NoClassDefFoundError.
     *
     */
    private static void checkDom4j() {
        // Only the class loading matters. The factory returned is not used.
        DocumentFactory.getInstance();
    }

    /**
     * Test creating a Base64. If can't do this, it usually throws NoClassDefFoundError.
     *
     */
    private static void checkCodec() {
        // The instance is discarded. Constructing it forces commons-codec to load.
        new Base64();
    }

    /**
     * Get the iText version number. If can't do this, it usually throws NoClassDefFoundError.
     *
     */
    public static String getItextVersion() {
        return com.lowagie.text.Document.getVersion();
    }

}
