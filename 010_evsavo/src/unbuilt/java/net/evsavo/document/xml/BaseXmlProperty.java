package net.evsavo.document.xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.util.XmlFactories;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base used to allow cloning of objects to be done using JAXB XML serialization. Cloning serializes and
 * un-serializes an XML stream and gives you the cloned result.
 */
public abstract class BaseXmlProperty {
    /**
     * cache of JAXB contexts.
     */
    private static final ConcurrentHashMap<Class, JAXBContext> jaxbContextCache = new ConcurrentHashMap<Class, JAXBContext>(
            100, (float) 0.75, 1024);

    /**
     * Shared SAX parser factory, created on first use.
     */
    private static SAXParserFactory saxFactory;

    /**
     * Used to read the XML into the class (this parses the XML).
     *
     * @param input The XML to parse.
     * @return The created object.
     */
    public static <E extends BaseXmlProperty> E createFromXml(final InputStream input, Class<E> xmlClass) {
        try {
            // A new unmarshaller is made on every call from the cached context, because a JAXB
            // Unmarshaller must not be shared across threads while a JAXBContext may be.
            UnmarshallerHandler handler = getUnmarshaller(xmlClass).getUnmarshallerHandler();

            // The factory is not namespace aware, so qualified names arrive with their prefix. The
            // filter strips the prefix before JAXB sees the element.
            XMLReader reader = getSaxFactory().newSAXParser().getXMLReader();
            XMLFilter prefixFilter = new PrefixStrippingFilter(reader);
            prefixFilter.setContentHandler(handler);

            InputSource inputSource = new InputSource(input);

            prefixFilter.parse(inputSource);

            // Unchecked cast: a result of the wrong type is not caught here and only fails where
            // the caller uses it. Any parse or bind failure is rethrown as
            // EvsavoRuntimeException.
            return (E) handler.getResult();
        } catch (Exception ex) {
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", ex);
        }
    }

    /**
     * Used to read the XML into the class (this parses the XML).
     *
     * @param input The XML to parse. If null, a new default instance is returned.
     * @return The created object.
     */
    public static <E extends BaseXmlProperty> E createFromXml(final String input, Class<E> xmlClass) {
        try {
            // Null input yields a fresh instance through the no-argument constructor. That
            // instance reports isSet false, since it was never unmarshalled.
            if (input == null)
                return xmlClass.newInstance();
            return createFromXml(IOUtils.toInputStream(input, "UTF-8"), xmlClass);
        } catch (Exception e) {
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", e);
        }
    }

    /**
     * Simple constructor makes no guarantees that the object is set up.
     */
    protected BaseXmlProperty() {
    }

    @Override
    public BaseXmlProperty clone() {
        try {
            Marshaller marshaller = getMarshaller(getClass());
            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);
            BaseXmlProperty copy = createFromXml(writer.toString(), this.getClass());
            copy.isSet = isSet;
            return copy;
        } catch (JAXBException e) {
            throw new EvsavoRuntimeException("Failed to clone XML element", e);
        }
    }

    private static JAXBContext getJaxbContext(Class xmlClass) throws JAXBException {
        if (jaxbContextCache.get(xmlClass) != null)
            return jaxbContextCache.get(xmlClass);
        JAXBContext jaxbContext = JAXBContext.newInstance(xmlClass);
        jaxbContextCache.put(xmlClass, jaxbContext);
        return jaxbContext;
    }

    private static Unmarshaller getUnmarshaller(Class xmlClass) throws JAXBException {
        JAXBContext jaxbContext = getJaxbContext(xmlClass);
        return jaxbContext.createUnmarshaller();
    }

    private static Marshaller getMarshaller(Class xmlClass) throws JAXBException {
        JAXBContext jaxbContext = getJaxbContext(xmlClass);
        return jaxbContext.createMarshaller();
    }


    private static SAXParserFactory getSaxFactory() throws SAXNotSupportedException, SAXNotRecognizedException,
            ParserConfigurationException {
        // The lock makes the factory get created and configured once. After that it is never
        // reassigned, so returning it outside the lock yields that instance.
        synchronized (BaseXmlProperty.class) {
            if (saxFactory == null) {
                saxFactory = XmlFactories.newSaxParserFactory();
                saxFactory.setNamespaceAware(false);
            }
        }
        return saxFactory;
    }


    /**
     * Set to true after this object has been parsed with the unmarshaller.
     */
    private boolean isSet = false;

    //Callback method called after all the properties (except IDREF) are unmarshalled for this object,
    //but before this object is set to the parent object.
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        isSet = true;
    }


    /**
     * @return If this is 'set' - that is, it was created from an XML element.
     */
    public boolean isSet() {
        return isSet;
    }

    /**
     * The parser is not namespace aware, so element names keep their prefix. This SAX filter strips the prefix off
     * the qualified element names.
     */
    private static class PrefixStrippingFilter extends XMLFilterImpl {

        public PrefixStrippingFilter(XMLReader xmlReader) {
            super(xmlReader);
        }


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            qName = stripPrefix(qName);
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            qName = stripPrefix(qName);
            super.endElement(uri, localName, qName);
        }

        private String stripPrefix(String qName) {
            // Everything up to the first colon is dropped: "w:p" becomes "p". Names without a
            // colon pass through unchanged. Only qName is changed, not localName.
            int colonIndex = qName.indexOf(':');
            if (colonIndex >= 0)
                qName = qName.substring(colonIndex + 1);
            return qName;
        }
    }

}
