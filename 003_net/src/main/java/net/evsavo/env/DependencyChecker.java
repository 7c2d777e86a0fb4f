package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * A utility class loaded at startup to check for required dependencies for the
 * system to operate correctly.
 */
public class DependencyChecker {
    /**
     * A log instance.
     */
    private static Logger log = Logger.getLogger(DependencyChecker.class);
    
    /**
     * Creates the import file based on the class name passed in.
     *
     * @param beQuiet Dont print messages no do anything fancy (default to standard)
     * @return The instance of the class.
     * @throws SetupException Thrown if the class name passed in is invalid for any reason.
     */
    public static IImportFile createImportFile(boolean beQuiet) throws SetupException {
        // Without the ImportFileClass property, StandardImportFile is built directly.
        String cn = EvsavoReports.getProperty("ImportFileClass");
        if (cn == null)
            return new StandardImportFile();

        try {
            if (!beQuiet)
                ProcessReport.statLine( EvsavoReports.getResource("main.importing", cn), true);
            // The class needs a public no-argument constructor and must implement IImportFile. Any
            // Exception (not found, wrong type, constructor failure) becomes SetupException(0)
            // without the original cause. Errors such as NoClassDefFoundError are not caught and
            // pass through.
            return (IImportFile) Class.forName(cn).newInstance();
        } catch (Exception ex) {
            throw new SetupException(0);
        }
    }

    /**
     * Checks each of the required libraries
     *
     * @throws NoClassDefFoundError if a required library is missing.
     */
    public static void checkLibraries()
    {
        // A missing class is fatal and rethrown. A RuntimeException, including the one checkXerces
        // throws on a parse failure, is only logged, and the remaining checks still run.
        try {
            checkXerces();
        } catch (NoClassDefFoundError cnf) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path")); //$NON-NLS-1$);
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
            throw cnf;
        } catch (RuntimeException re) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path")); //$NON-NLS-1$);
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
        }

        try {
            checkDom4j();
        } catch (NoClassDefFoundError cnf) {
            String msg = EvsavoReports.getResource("error.dom4j", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
            throw cnf;
        }

        try {
            // Only NoClassDefFoundError is caught here. A RuntimeException from checkXpath
            // propagates to the caller.
            checkXpath();
        } catch (NoClassDefFoundError cnf) {
            String msg = EvsavoReports.getResource("error.jaxen", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
            throw cnf;
        }

        try {
            checkCodec();
        } catch (NoClassDefFoundError cnf) {
            String msg = EvsavoReports.getResource("error.codec", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
            throw cnf;
        }

        try {
            // This is called only to force iText classes to load; the version string is ignored.
            getItextVersion();
        } catch (NoClassDefFoundError cnf) {
            String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            log.fatal(msg); //$NON-NLS-1$
            throw cnf;
        }
    }

    /**
     * Performs a check of any optional libraries and returns messages for the ones that are missing.
     *
     * @return A list of messages representing what libraries are missing, which
     *         can then be displayed to the user in any way they wish.
     */
    public static String[] checkOptionalLibraries() {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();

        // A missing jar is reported one way. Any Exception thrown while the class initializes is
        // reported with the "headless" message.
        try {
            ChartDirector.Chart.getVersion();
        } catch (NoClassDefFoundError noe) {
            String error = EvsavoReports.getResource("error.chartDirector", System.getProperty("java.class.path")); //$NON-NLS-1$
            log.warn(error);
            list.add(error);
        } catch (Exception e)
        {
            String error = EvsavoReports.getResource("error.chartDirector.headless", e.getMessage()); //$NON-NLS-1$
            log.warn(error);
            list.add(error);
        }

        // The JAI probe is skipped when either check is true.
        if (SystemWrapper.isJSharp() || SystemWrapper.isJava16() ){
        } else {
            try {
                Class.forName("com.sun.media.imageio.stream.RawImageInputStream"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                String error = EvsavoReports.getResource("error.jai", System.getProperty("java.class.path")); //$NON-NLS-1$
                log.warn(error);
                list.add(error);
            } catch (NoClassDefFoundError cnf) {
                String error = EvsavoReports.getResource("error.jai", System.getProperty("java.class.path")); //$NON-NLS-1$
                log.warn(error);
                list.add(error);
            }
        }

        // we will just use DOM4J instead
        if(!SystemWrapper.isAndroid()) {
            try {
                // catch (Exception) covers ClassNotFoundException only. A linkage Error while
                // loading propagates out of this method.
                Class.forName("org.codehaus.stax2.XMLInputFactory2"); //$NON-NLS-1$
            } catch (Exception e) {
                String error = "Could not load woodstox stax (stax2-api.jar). Will use dom4j instead. Error: " + e.getMessage(); //$NON-NLS-1$
                list.add(error);
                log.warn(error);
            }
            try {
                Class.forName("com.ctc.wstx.stax.WstxOutputFactory"); //$NON-NLS-1$
            } catch (Exception e) {
                String error = "Could not load woodstox (woodstox-core-asl.jar). Will use dom4j instead. Error: " + e.getMessage(); //$NON-NLS-1$
                list.add(error);
                log.warn(error);
            }
        }

        // The result is never null; it is empty when nothing is missing.
        if (list.size() == 0)
            return new String[0];

        String[] mErrors = new String[list.size()];
        for (int ii = 0; ii < mErrors.length; ii++)
            mErrors[ii] = list.get(ii);
        return mErrors;
    }

    /**
     * Ensures XMLReader exists, in turn reducing the risk of this exception
     * when dom4j tries to parse an xml document.
     */
    private static void checkXerces() {
        try {
            SAXReader reader = new SAXReader();
            // Parsing a tiny in-memory document forces SAXReader to obtain its XML parser now,
            // rather than on the first real document. The sample is ASCII, so the default charset
            // from getBytes() does not matter.
            reader.read(new ByteArrayInputStream("<root>text</root>".getBytes())); //$NON-NLS-1$
        } catch (DocumentException e) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Ensures dom4j can correctly parse an xml document with xpath.
     */
    private static void checkXpath() {
        try {
            SAXReader reader = new SAXReader();
            Node doc = reader.read(new ByteArrayInputStream("<root>text</root>".getBytes())); //$NON-NLS-1$
            // This lookup needs the XPath engine; a class missing for it surfaces as the
            // NoClassDefFoundError that checkLibraries reports as error.jaxen. A null node or
            // wrong text is turned into a DocumentException and then a RuntimeException.
            Element element = (Element) doc.selectSingleNode("/root"); //$NON-NLS-1$
            if (!(element != null && element.getText().equals("text"))) //$NON-NLS-1$       
                throw new DocumentException("selectSingleNode not available"); //$NON-NLS-1$
        } catch (DocumentException e) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path")); //$NON-NLS-1$
            System.err.println(msg); //$NON-NLS-1$
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Returns information on ChartDirector.
     *
     * @return The version of ChartDirector. If there is an exception, the result is not
     *         a number but a text error.
     */
    public static String getChartDirectorVersion() {
        try {
            // Throwable is caught so a missing library yields a message instead of an Error.
            return "ChartDirector " + ChartDirector.Chart.getVersion(); //$NON-NLS-1$
        } catch (Throwable expObj) {
            return EvsavoReports.getResource("error.chartDirector.version", expObj.toString());
        }
    }

    /**
     * Ensures DOM4J was loaded correctly.
     */
    private static void checkDom4j() {
        // Touching the factory forces dom4j to load; a missing jar throws NoClassDefFoundError
        // here.
        DocumentFactory.getInstance();
    }

    /**
     * Ensures Apache Codec was loaded correctly.
     */
    private static void checkCodec() {
        // Constructing Base64 forces the codec jar to load; if it is missing, NoClassDefFoundError
        // is thrown.
        new org.apache.commons.codec.binary.Base64();
    }

    /**
     * Returns information on iText.
     *
     * @return The version of iText.jar in use.
     */
    public static String getItextVersion() {
        return com.lowagie.text.Document.getVersion();
    }
}
