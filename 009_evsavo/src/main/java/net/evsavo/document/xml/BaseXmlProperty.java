package net.evsavo.document.xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.document.model.BooleanHolder;
import net.evsavo.env.EvsavoRuntimeException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base class for all the classes that correspond to XML types.
 */
public abstract class BaseXmlProperty {
    /**
     * Holds one JAXBContext per class. A JAXBContext may be used from many threads, but its
     * Marshaller and Unmarshaller may not, so only the contexts are cached.
     */
    private static final ConcurrentHashMap<Class, JAXBContext> jaxbContextCache = new ConcurrentHashMap<Class, JAXBContext>(100, 0.75f, 1024);
    private static SAXParserFactory saxFactory;
    private static final Object saxLock = new Object();

    /**
     * Utility to create and populate an XML object from a InputStream. It does not close the stream.
     *
     * @param data   The XML.
     * @param aClass The class to create.
     * @return A base class (signature type safe).
     */
    @SuppressWarnings("unchecked")
    public static <E extends BaseXmlProperty> E createFromXml(final InputStream data, final Class<E> aClass) {
        // Every failure, including a parse error, is rethrown as EvsavoRuntimeException. The
        // stream is left open in every case.
        try {
            // Strip the namespace prefix from element names before unmarshalling.
            final Unmarshaller unmarshaller = getUnmarshaller(aClass);
            final UnmarshallerHandler uh = unmarshaller.getUnmarshallerHandler();

            // A new parser is made per call because a SAXParser must not be used by two threads at
            // once; only the factory is cached.
            SAXParser sp = getSaxFactory().newSAXParser();
            XMLReader xr = sp.getXMLReader();
            XMLFilter xf = new NamespaceStrippingFilter(xr);
            xf.setContentHandler(uh);
            xf.parse(new InputSource(data));

            // The cast is unchecked. If the root element binds to another type, the
            // ClassCastException is raised where the caller assigns the result.
            return (E) uh.getResult();

        } catch (Exception ioe) {
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", ioe);
        }
    }

    /**
     * Utility to create and populate an XML object from a String.
     *
     * @param data   The XML.
     * @param aClass The class to create.
     * @return A base class (signature type safe).
     */
    @SuppressWarnings("unchecked")
    public static <E extends BaseXmlProperty> E createFromXml(final String data, final Class<E> aClass) {
        try {
            // A null string yields an instance built by the no-arg constructor, with isSet false.
            if (data == null)
                return aClass.newInstance();

            return createFromXml(IOUtils.toInputStream(data, "UTF-8"), aClass);
        } catch (Exception ioe) {
            // Failures from the stream overload are already EvsavoRuntimeException, and are
            // wrapped a second time here.
            throw new EvsavoRuntimeException("Failed to unmarshall XML element", ioe);
        }
    }

    /**
     * If this value has been set.
     */
    private boolean isSet = false;

    /**
     * Return true if this property has been set.
     *
     * @return True if this property has been set.
     */
    public boolean isSet() {
        return isSet;
    }

    @Override
    public BaseXmlProperty clone() {
        try {
            Marshaller marshaller = getMarshaller(getClass());
            StringWriter sw = new StringWriter();
            marshaller.marshal(this, sw);
            BaseXmlProperty copy = createFromXml(sw.toString(), getClass());
            copy.isSet = isSet;
            return copy;
        } catch (JAXBException e) {
            throw new EvsavoRuntimeException("Failed to clone XML element", e);
        }
    }

    private static JAXBContext getJaxbContext(final Class aClass) throws JAXBException {
        // The check and the put are not atomic. Two threads can each build a context for the same
        // class; the later put replaces the earlier, and each caller returns the context it built.
        if (jaxbContextCache.get(aClass) != null)
            return jaxbContextCache.get(aClass);
        final JAXBContext context = JAXBContext.newInstance(aClass);
        jaxbContextCache.put(aClass, context);
        return context;
    }

    private static Unmarshaller getUnmarshaller(final Class aClass) throws JAXBException {
        return getJaxbContext(aClass).createUnmarshaller();
    }

    private static Marshaller getMarshaller(final Class aClass) throws JAXBException {
        return getJaxbContext(aClass).createMarshaller();
    }

    /**
     * Built once, under saxLock. The factory is not namespace aware, so element names keep their
     * prefix, which NamespaceStrippingFilter then removes. If one setFeature call is rejected, the
     * calls after it are skipped as well.
     */
    private static SAXParserFactory getSaxFactory() {
        synchronized (saxLock) {
            if (saxFactory == null) {
                saxFactory = SAXParserFactory.newInstance();
                saxFactory.setNamespaceAware(false);
                try {
                    saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (Exception e) {
                    // parser does not support these features; keep its defaults
                }
            }
        }
        return saxFactory;
    }

    protected BaseXmlProperty() {
        super();
    }

    /**
     * Filter to return elements without their namespace prefix, if
     * it has one.
     */
    private static class NamespaceStrippingFilter extends XMLFilterImpl {

        public NamespaceStrippingFilter(XMLReader xr) {
            super(xr);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            super.startElement(uri, localName, stripPrefix(qName), atts);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, stripPrefix(qName));
        }

        /**
         * Drops everything up to and including the first colon, so "w:p" becomes "p". Attribute
         * names are passed on unchanged.
         */
        private String stripPrefix(String qName) {
            int pos = qName.indexOf(':');
            if (pos >= 0)
                return qName.substring(pos + 1);
            else
                return qName;
        }
    }

    /**
     * JAXB calls this after it fills in an object, so anything read from XML counts as set, even
     * an empty element.
     */
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        isSet = true;
    }

    /**
     * A missing value leaves isSet false.
     */
    public BaseXmlProperty(BooleanHolder input) {
        if (input.value != null)
            isSet = input.value;
    }
}
