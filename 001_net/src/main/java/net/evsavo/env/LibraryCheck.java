package net.evsavo.env;

import ChartDirector.Chart;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Makes sure that the required libraries are available for the report engine.
 */
public class LibraryCheck {

    /**
     * The log4j logger for this class.
     */
    private static Logger logger = Logger.getLogger(LibraryCheck.class);

    /**
     * Create the import file handler. Uses the class named by the ImportFileClass property, or the standard one if
     * that property is not set.
     *
     * @param inline if false, a status line is written when a custom class is loaded.
     * @return the import file handler.
     * @throws net.evsavo.xmlreport.SetupException if the custom class cannot be created.
     */
    public static IImportFile createImportFile(boolean inline) throws SetupException {
        // The ImportFileClass property picks the handler class. When it is unset, the standard
        // handler is used and no status line is written.
        String cls = EvsavoReports.getProperty("ImportFileClass");

        if (cls == null)
            return new StandardImportFile();

        try {
            if (!inline)
                ProcessReport.statLine(EvsavoReports.getResource("main.importing", cls), true);
            // The named class needs a public no-argument constructor and must implement
            // IImportFile. A class that is missing, cannot be built or fails the cast ends in the
            // catch below.
            return (IImportFile)Class.forName(cls).newInstance();
        } catch (Exception e) {
            // Every failure to load or build the custom class is reported with the same
            // SetupException code 0.
            throw new SetupException(0);
        }
    }

    /**
     * Checks that the XML parser, dom4j, jaxen and codec libraries can be loaded.
     */
    public static void checkLibraries() {

        // The parser is checked first. A missing class is reported and rethrown. A parse failure
        // from checkSaxReader arrives as a RuntimeException and is only reported, so the remaining
        // checks still run.
        try {
            checkSaxReader();
        } catch (NoClassDefFoundError e1) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            logger.fatal(msg);
            throw e1;
        } catch (RuntimeException e) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            logger.fatal(msg);
        }

        // From here on only NoClassDefFoundError is handled; any other exception propagates to the
        // caller.
        try {
            checkDom4j();
        } catch (NoClassDefFoundError e1) {
            String msg = EvsavoReports.getResource("error.dom4j", System.getProperty("java.class.path"));
            System.err.println(msg);
            logger.fatal(msg);
            throw e1;
        }

        try {
            checkJaxen();
        } catch (NoClassDefFoundError e1) {
            String msg = EvsavoReports.getResource("error.jaxen", System.getProperty("java.class.path"));
            System.err.println(msg);
            logger.fatal(msg);
            throw e1;
        }

        try {
            checkCodec();
        } catch (NoClassDefFoundError e1) {
            String msg = EvsavoReports.getResource("error.codec", System.getProperty("java.class.path"));
            System.err.println(msg);
            logger.fatal(msg);
            throw e1;
        }
    }

    /**
     * Get a list of warnings about the environment - libraries that the user may have expected to be
     * there, but are not (eg, ChartDirector or JAI). This warns and returns the warnings messages.
     *
     * @return list of warnings, may be 0 length.
     */
    public static String[] getEnvironmentWarnings() {
        ArrayList warnings = new ArrayList();

        try {
            // Calling a static method forces the ChartDirector classes to load. A missing class
            // means the library is absent; any other exception is reported with the headless
            // message.
            Chart.getVersion();
        } catch (NoClassDefFoundError e2) {
            String msg = EvsavoReports.getResource("error.chartDirector", System.getProperty("java.class.path"));
            logger.warn(msg);
            warnings.add(msg);
        } catch (Exception e) {
            String msg = EvsavoReports.getResource("error.chartDirector.headless", e.getMessage());
            logger.warn(msg);
            warnings.add(msg);
        }

        // The JAI class is checked only when neither isJSharp nor isJava16 is true.
        if (!SystemWrapper.isJSharp() && !SystemWrapper.isJava16())
            try {
                // Both the absence of this class and the absence of a class it depends on give the
                // same warning.
                Class.forName("com.sun.media.imageio.stream.RawImageInputStream");
            } catch (ClassNotFoundException e2) {
                String msg = EvsavoReports.getResource("error.jai", System.getProperty("java.class.path"));
                logger.warn(msg);
                warnings.add(msg);
            } catch (NoClassDefFoundError e2) {
                String msg = EvsavoReports.getResource("error.jai", System.getProperty("java.class.path"));
                logger.warn(msg);
                warnings.add(msg);
            }

        // the woodstox libraries are not checked on Android
        if (!SystemWrapper.isAndroid()) {
            try {
                Class.forName("org.codehaus.stax2.XMLInputFactory2");
            } catch (Exception e) {
                String msg = "Could not load woodstox stax (stax2-api.jar). Will use dom4j instead. Error: " + e.getMessage();
                warnings.add(msg);
                logger.warn(msg);
            }
            try {
                Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
            } catch (Exception e3) {
                String msg = "Could not load woodstox (woodstox-core-asl.jar). Will use dom4j instead. Error: " + e3.getMessage();
                warnings.add(msg);
                logger.warn(msg);
            }
        }

        // The caller always gets an array, never null.
        if (warnings.size() == 0)
            return new String[0];

        String[] stra = new String[warnings.size()];
        for (int i = 0; i < stra.length; i++)
            stra[i] = (String)warnings.get(i);
        return stra;
    }

    /**
     * Check the SAXReader class.
     */
    private static void checkSaxReader() {
        // Parsing a tiny document forces the SAX parser classes to load. A parse failure becomes a
        // RuntimeException that checkLibraries reports without stopping.
        SAXReader reader = new SAXReader();
        String val = "<root>text</root>";
        try {
            reader.read(new ByteArrayInputStream(val.getBytes()));
        } catch (DocumentException e) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Check the Jaxen class by running an XPath query.
     */
    private static void checkJaxen() {
        SAXReader reader = new SAXReader();
        String val = "<root>text</root>";
        try {
            Node doc = reader.read(new ByteArrayInputStream(val.getBytes()));
            // selectSingleNode runs an XPath query, which needs jaxen. A missing jaxen class
            // surfaces as NoClassDefFoundError, which checkLibraries reports as error.jaxen.
            Element node = (Element)doc.selectSingleNode("/root");
            if ((node == null) || (!node.getText().equals("text")))
                throw new DocumentException("selectSingleNode not available");
        } catch (DocumentException e) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Return the version of the ChartDirector library. This is just to make sure it loads properly.
     *
     * @return the version text, or an error message if the library could not be loaded.
     */
    public static String getChartDirectorVersion() {
        try {
            // Throwable is caught so that a missing library yields a message rather than an error.
            return "ChartDirector " + Chart.getVersion();
        } catch (Throwable e) {
            return EvsavoReports.getResource("error.chartDirector.version", e.toString());
        }
    }

    /**
     * Check the Dom4j class.
     */
    private static void checkDom4j() {
        // The first reference to DocumentFactory loads the dom4j classes.
        DocumentFactory.getInstance();
    }

    /**
     * Check the Codec class.
     */
    private static void checkCodec() {
        // Creating a Base64 loads the commons-codec classes.
        new Base64();
    }

}
