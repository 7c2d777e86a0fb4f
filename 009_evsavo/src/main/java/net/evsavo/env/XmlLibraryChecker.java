package net.evsavo.env;

import ChartDirector.Chart;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** Provides common checks to enhance the robustness of the system by allowing
 * early failure.  
 */
public class XmlLibraryChecker {
	
	private static Logger log = Logger.getLogger(XmlLibraryChecker.class);

	/** Checks that ChartDirector and (except on Android) woodstox can be loaded.
	 * 
	 * @return the problems found; an empty array if there are none
	 */
	static public String[] checkChartLibraries() {

		ArrayList<String> problems = new ArrayList<String>();

		// Calling getVersion forces ChartDirector to load. A missing jar surfaces as
		// NoClassDefFoundError and is reported with the class path. Any other Exception uses the
		// headless message. Errors other than NoClassDefFoundError propagate.
		try {
			Chart.getVersion();
		} catch (NoClassDefFoundError ncdfe) {
			String msg = EvsavoReports.getResource("error.chartDirector", System.getProperty("java.class.path"));
			log.warn(msg);
			problems.add(msg);
		}
		catch (Exception e) {
			String msg = EvsavoReports.getResource("error.chartDirector.headless", e.getMessage());
			log.warn(msg);
			problems.add(msg);
		}
		
		if (!SystemWrapper.isAndroid()) {

			try {
				// Class.forName throws ClassNotFoundException, which is an Exception, so a missing
				// woodstox jar is only recorded as a problem.
				Class.forName("org.codehaus.stax2.XMLInputFactory2");
			} catch (Exception e) {
				String msg = "Could not load woodstox stax (stax2-api.jar). Will use dom4j instead. Error: "+e.getMessage();
				problems.add(msg);
				log.warn(msg);
			}
			try {
				Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
			} catch (Exception e) {
				String msg = "Could not load woodstox (woodstox-core-asl.jar). Will use dom4j instead. Error: "+e.getMessage();
				problems.add(msg);
				log.warn(msg);
			}

		}

		if (problems.size() == 0)
			return new String[0];
		String[] out = new String[problems.size()];
		for (int ii = 0; ii < out.length; ii++)
			out[ii] = problems.get(ii);
		return out;
		
	}
	
	/** Checks for strange cases in the Evsavo class structure.
	 *  Will throw NoClassDefFound if classes are missing, and log and notify user on other cases.
	 */
	static public void checkNativeLibraries() {
		// A missing Xerces class is rethrown after reporting. A parse failure arrives as a
		// RuntimeException and is only reported, so startup continues.
		try {
			checkXercesParser();
		} catch (NoClassDefFoundError err) {
			String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
			System.err.println(msg);
			log.fatal(msg);
			throw err;
		} catch (RuntimeException rte) {
			String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
			System.err.println(msg);
			log.fatal(msg);
		}

		// For the remaining checks only NoClassDefFoundError is caught, and it is always rethrown.
		try {
			checkDom4jLibrary();
		} catch (NoClassDefFoundError err) {
			String msg = EvsavoReports.getResource("error.dom4j", System.getProperty("java.class.path"));
			System.err.println(msg);
			log.fatal(msg);
			throw err;
		}
		try {
			checkJaxenXPath();
		} catch (NoClassDefFoundError err) {
			String msg = EvsavoReports.getResource("error.jaxen", System.getProperty("java.class.path"));
			System.err.println(msg);
			log.fatal(msg);
			throw err;
		}
		try {
			checkCodecLibrary();
		} catch (NoClassDefFoundError err) {
			String msg = EvsavoReports.getResource("error.codec", System.getProperty("java.class.path"));
			System.err.println(msg);
			log.fatal(msg);
			throw err;
		}

	}

	/** Checks that there are import providers; logs a warning if there are none.
	 */
	static public void checkImportProviders(boolean isServer) throws SetupException {
		// isServer is not used. An empty provider list only produces a warning.
		if (AccessProviderFactory.providers().size() == 0) {
			String msg = "There are no import providers";
			log.warn(msg);
		}
	}

	static private void checkXercesParser() {
		String xml = "<root>text</root>";
		// getBytes() uses the platform charset. The sample is ASCII, so it parses under any
		// ASCII-compatible default.
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());

		SAXReader sax = new SAXReader();
		try {
			sax.read(in);
		} catch (DocumentException e) {
			String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
			System.err.println(msg);
			throw new RuntimeException(msg, e);
		}

	}

	static private void checkJaxenXPath() {
		String xml = "<root>text</root>";
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());

		SAXReader sax = new SAXReader();
		try {
			Node doc = sax.read(in);
			// This check needs XPath to resolve "/root" and return the text "text". A failure is
			// reported under the same error.xerces key as the parser check.
			Node n = doc.selectSingleNode("/root");
			if (n == null)
				throw new DocumentException("selectSingleNode not available");
			if (!((Element)n).getText().equals("text"))
				throw new DocumentException("selectSingleNode not available");
		} catch (DocumentException e) {
			String msg = EvsavoReports.getResource("error.xerces", System.getProperty("java.class.path"));
			System.err.println(msg);
			throw new RuntimeException(msg, e);
		}

	}

	/** Returns the ChartDirector version (getVersion).
	 * This is trapped like original load code so don't have to try/catch
	 *
	 * @return the version or an error message if we can't load ChartDirector
	 */
	static public String getChartDirectorVersion() {
		String ver;

		// Throwable is caught so that even a missing class yields a message string instead of an
		// error.
		try {
			ver = "ChartDirector " + Chart.getVersion();
		} catch (Throwable err) {
			String msg = EvsavoReports.getResource("error.chartDirector.version", err.toString());
			ver = msg;
		}
		return ver;
	}

	private static void checkDom4jLibrary() {
		// Touching the class forces it to load, so a missing jar shows up here as
		// NoClassDefFoundError.
		DocumentFactory.getInstance();
	}

	private static void checkCodecLibrary() {
		new Base64();
	}

}
