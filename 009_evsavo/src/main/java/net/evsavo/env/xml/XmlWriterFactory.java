package net.evsavo.env.xml;

import java.io.OutputStream;

import net.evsavo.env.SystemWrapper;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.xmlreport.EvsavoReports;

/**
  * Factory to create XML writers.
  */
public class XmlWriterFactory {
	private static boolean useStaxWriter;

	static {
		useStaxWriter = true;
		boolean runTest = true;
		String config = EvsavoReports.getProperty("xml.writer", "");
		// try to find if we're to use Stax or not
		if (config != null) {
			config = config.toLowerCase();
			if (config.equals("stax")) {
				useStaxWriter = true;
				runTest = false;
			} else if (config.equals("dom4j")) {
				useStaxWriter = false;
				runTest = false;
			}
		}
		if (runTest) {
			if (SystemWrapper.isAndroid())
				useStaxWriter = false;
			else {
				try {
					// these loads will throw an exception if they are not available
					Class.forName("org.codehaus.stax2.XMLInputFactory2");
					Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
				} catch (Exception ex) {
					useStaxWriter = false;
				}
			}
		}
	}

	/**
	 * Any failure becomes an unchecked IllegalArgumentException, so callers need no checked
	 * handling.
	 */
	public static XmlDocumentWriter createWriter(OutputStream os, boolean pretty) {
		try {
			if (useStaxWriter)
				return StreamXmlWriter.create(os, pretty);
			return Dom4jXmlWriter.create(os, pretty);
		}
		catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
