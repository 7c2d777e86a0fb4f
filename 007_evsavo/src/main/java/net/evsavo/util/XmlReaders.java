/*
 * Builds namespace-aware SAX readers from the default SAXParserFactory and turns off external
 * entity and external DTD loading on each one.
 */
package net.evsavo.util;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the SAX readers that XML data is read with.
 */
public class XmlReaders {
    private static final Logger log = Logger.getLogger(XmlReaders.class);

    /**
     * A namespace-aware reader that does not resolve external entities or load external DTDs.
     * If the parser rejects one of these features, the reader is still returned, with that
     * feature left at the parser's default.
     */
    public static XMLReader createXmlReader() throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Wrapping the configuration error lets callers handle a single SAXException type.
            throw new SAXException(e);
        }
        try {
            // The three features share one try block, so if the parser rejects one, the features
            // after it are not set either; the reader is returned after the warning in any case.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            log.warn("could not disable external entities", e);
        }
        return reader;
    }
}
