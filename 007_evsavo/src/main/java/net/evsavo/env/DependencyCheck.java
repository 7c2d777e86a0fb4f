package net.evsavo.env;

import ChartDirector.Chart;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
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
 * This class checks for dependency problems (like missing jar files).
 */
public class DependencyCheck {
    private static Logger log = Logger.getLogger(DependencyCheck.class);

    /**
     * Warn if there are no import providers.
     */
    public static void checkImportProviders(boolean quiet) throws SetupException {
        // An empty provider list is only logged as a warning; nothing is thrown.
        List<BaseAccessProvider> providers = AccessProviderFactory.providers();
        if (providers.size() == 0)
            log.warn("There are no import providers");
    }

    /**
     * Verify we have all the dependencies needed.
     */
    public static void checkDependencies() {
        try {
            // A missing class is fatal and rethrown. A parse failure arrives here as a
            // RuntimeException from checkXerces and is only logged, so the remaining checks still
            // run.
            checkXerces();
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.fatal(msg);
            throw cnfe;
        } catch (RuntimeException de) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.fatal(msg);
        }

        //  Note this may seem out of order, but Jaxen depends on dom4j so you will get a dom4j error if both are missing.
        try {
            checkDom4j();
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.dom4j", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.fatal(msg);
            throw cnfe;
        }

        // checkJaxen wraps every failure in a RuntimeException. Only NoClassDefFoundError is
        // caught here, so that RuntimeException propagates to the caller.
        try {
            checkJaxen();
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.jaxen", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.fatal(msg);
            throw cnfe;
        }

        try {
            checkCodec();
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.codec", System.getProperty("java.class.path"));
            System.err.println(msg);
            log.fatal(msg);
            throw cnfe;
        }
    }

    /**
     * Check for missing libraries that just cause warning because they are not really required.
     *
     * @return a 0 length array if all is OK, array of message(s) if libs missing.
     */
    public static String[] getLibraryWarnings() {
        ArrayList<String> rtn = new ArrayList<String>();

        try {
            // This is only a probe. A NoClassDefFoundError means the ChartDirector classes are
            // absent, while any other exception is reported as the headless message. Both are
            // collected as warnings rather than thrown.
            Chart.getVersion();
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.chartDirector", System.getProperty("java.class.path"));
            log.warn(msg);
            rtn.add(msg);
        } catch (Exception ex) {
            String msg = EvsavoReports.getResource("error.chartDirector.headless", ex.getMessage());
            log.warn(msg);
            rtn.add(msg);
        }

        // not checked on Android
        if (!SystemWrapper.isAndroid()) {
            try {
                // A missing class surfaces as ClassNotFoundException, which is recorded as a
                // warning so processing can fall back to dom4j.
                Class.forName("org.codehaus.stax2.XMLInputFactory2");
            } catch (Exception ex) {
                String msg = "Could not load woodstox stax (stax2-api.jar). Will use dom4j instead. Error: " + ex.getMessage();
                rtn.add(msg);
                log.warn(msg);
            }
            try {
                Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
            } catch (Exception ex) {
                String msg = "Could not load woodstox (woodstox-core-asl.jar). Will use dom4j instead. Error: " + ex.getMessage();
                rtn.add(msg);
                log.warn(msg);
            }
        }

        // An empty result is a new zero-length array, never null.
        if (rtn.size() == 0)
            return new String[0];
        String[] msgs = new String[rtn.size()];
        for (int ind = 0; ind < msgs.length; ind++)
            msgs[ind] = rtn.get(ind);
        return msgs;
    }

    /**
     * Verify Xerces can parse XML.
     */
    private static void checkXerces() {
        try {
            SAXReader reader = Dom4jDataSource.createReader();
            String buf = "<root>text</root>";
            // Parsing a tiny document forces the parser classes to load. Any failure is rethrown
            // with the classpath in the message.
            reader.read(new ByteArrayInputStream(buf.getBytes()));
        } catch (Exception de) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new RuntimeException(msg, de);
        }
    }

    /**
     * Check if Jaxen is installed OK.
     */
    private static void checkJaxen() {
        try {
            SAXReader reader = Dom4jDataSource.createReader();
            String buf = "<root>text</root>";
            Node doc = reader.read(new ByteArrayInputStream(buf.getBytes()));
            // In dom4j, XPath selection depends on Jaxen. A null result, or text other than
            // "text", is treated as Jaxen not working.
            Element element = (Element) doc.selectSingleNode("/root");
            if ((element == null) || (!element.getText().equals("text")))
                throw new DocumentException("selectSingleNode not available");
        } catch (Exception de) {
            String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
            System.err.println(msg);
            throw new RuntimeException(msg, de);
        }
    }

    /**
     * @return The ChartDirector version we are using, or an error message if an exception occurred.
     */
    public static String getChartDirectorVersion() {
        try {
            return "ChartDirector " + Chart.getVersion();
        } catch (Throwable e) {
            return EvsavoReports.getResource("error.chartDirector.version", e.toString());
        }
    }

    /**
     * @return The Saxon version we are using.
     */
    public static String getSaxonVersion() {
        return "Saxon version: " + SaxonDataSource.getProductAndVersion();
    }

    /**
     * Verify dom4j is available.
     */
    private static void checkDom4j() {
        // Loading this class is enough to raise NoClassDefFoundError when dom4j is absent.
        DocumentFactory.getInstance();
    }

    /**
     * Verify Commons Codec is available.
     */
    private static void checkCodec() {
        // Constructing this object raises NoClassDefFoundError when Commons Codec is absent.
        new Base64();
    }
}
