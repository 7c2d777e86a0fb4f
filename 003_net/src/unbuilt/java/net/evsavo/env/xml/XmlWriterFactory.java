package net.evsavo.env.xml;

import java.io.OutputStream;

import net.evsavo.env.SystemWrapper;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Picks the writer implementation once, when the class loads.
 */
public class XmlWriterFactory {
    private static boolean streamWriter = true;     // else dom4j writer

    static {
        // xml.writer = "stax" or "dom4j" (any case) forces the choice. Any other value leaves auto
        // selection.
        boolean autoType = true;
        String type = EvsavoReports.getProperty("xml.writer", "");
        if (type != null) {
            type = type.toLowerCase();
            if (type.equals("stax")) {
                streamWriter = true;
                autoType = false;
            } else if (type.equals("dom4j")) {
                streamWriter = false;
                autoType = false;
            }
        }
        if (autoType) {
            // On Android dom4j is always used in auto mode.
            if (SystemWrapper.isAndroid()) {
                streamWriter = false;
            } else {
                try {
                    // use the stream writer only if Woodstox is available
                    Class.forName("org.codehaus.stax2.XMLInputFactory2");
                    Class.forName("com.ctc.wstx.stax.WstxOutputFactory");
                } catch (Exception ex) {
                    streamWriter = false;
                }
            }
        }
    }

    /**Create an XmlDocumentWriter.
     * @param stream the stream to write to.
     * @param compact true if we should write with no unnecessary whitespace.
     * @return the writer the caller will write to.
     */
    public static net.evsavo.util.xml.XmlDocumentWriter createWriter(OutputStream stream, boolean compact) {
        try {
            if (streamWriter)
                return StreamXmlWriter.create(stream, compact);
            else
                return Dom4jXmlWriter.create(stream, compact);
        } catch (Exception e) {
            // Any creation failure is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }
}
