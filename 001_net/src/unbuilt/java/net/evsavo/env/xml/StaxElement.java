package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.evsavo.util.xml.XmlElementWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * XmlElementWriter implementation on top of a StAX XMLStreamWriter.
 */
public class StaxElement implements XmlElementWriter {
    static {
        // This must run before newInstance below so the factory lookup resolves to Woodstox, which
        // the cast to XMLInputFactory2 depends on. The property is JVM-wide.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
    }

    /**
     * Static initializers run in text order, so the property above is already set here.
     */
    private static XMLInputFactory2 inputFactory = (XMLInputFactory2) XMLInputFactory.newInstance();

    static {
        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        // Whitespace outside the root is reported as events, so addInnerXml copies it as well.
        inputFactory.setProperty(XMLInputFactory2.P_REPORT_PROLOG_WHITESPACE, Boolean.TRUE);
        // Entity references in inner XML are not fetched from outside the fragment.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    // internal fields
    protected StaxWriter owner;
    private String defaultNamespace;
    /**
     * A single unsynchronized counter is shared by all writers. closeScopesUntil identifies
     * elements by comparing these ids.
     */
    private static int nextReferenceId = 1;
    private int referenceId;

    /**** CONSTRUCTOR */

    private StaxElement(StaxWriter owner) {
        this.owner = owner;
        this.referenceId = nextReferenceId++;
    }

    /**
     * Used only by StaxWriter, which then sets owner to itself.
     */
    protected StaxElement() {
        this.referenceId = nextReferenceId++;
    }

    public int getReferenceId() {
        return this.referenceId;
    }

    // these are allocated in XML order, to help track order
    // the underlying writing should be done when needed

    /**
     * Add a comment to this element itself. Note that the returned object is not a new descendant of the document but still the current document.
     *
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addComment(String data) {
        try {
            // There is no closeScopesUntil here, so the comment is written wherever the stream
            // currently is, possibly inside a later-opened descendant.
            owner.getWriter().writeComment(data);
            return this;
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addComment(" + data + ")");
        }
    }

    /**
     * Add an element into this element. Note that the returned object is a new descendant of the document.
     *
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String localName) {

        try {
            // Closes descendants opened after this element so the new child is nested directly
            // inside it.
            owner.closeScopesUntil(this);
            return openElement(localName);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + ")");
        }
    }

    /**
     * Starts the tag and pushes its scope. Callers must already have closed any deeper scopes.
     */
    protected StaxElement openElement(String localName) throws XMLStreamException {
        owner.getWriter().writeStartElement(localName);
        StaxElement newElement = new StaxElement(owner);
        owner.pushScope(newElement);
        return newElement;
    }

    /**
     * Add a namespace qualified element into this element. Note that the returned object is a new descendant of the document.
     *
     * @param qualifiedName : Using the colon notation if there is a prefix.
     * @param namespaceUri
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String qualifiedName, String namespaceUri) {
        try {
            owner.closeScopesUntil(this);
            return openNamespacedElement(qualifiedName, namespaceUri);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + qualifiedName + "," + namespaceUri + ")");
        }
    }

    protected StaxElement openNamespacedElement(String qualifiedName, String namespaceUri) throws XMLStreamException {
        // The prefix is the text before the first colon, or "" if there is none. For example,
        // "w:body" gives prefix "w" and local name "body". For "body", pos is -1 and substring(0)
        // returns the whole name.
        int pos = qualifiedName.indexOf(':');
        String prefix = pos == -1 ? "" : qualifiedName.substring(0, pos);
        String obj = owner.lookupNamespace(prefix);
        // A declaration is written only when no open scope binds the prefix, or when it binds the
        // prefix to a different URI.
        boolean writeNs = obj == null || !obj.equals(namespaceUri);
        if (writeNs) owner.getWriter().setPrefix(prefix, namespaceUri);
        owner.getWriter().writeStartElement(prefix, qualifiedName.substring(pos + 1), namespaceUri);
        if (writeNs)
            owner.getWriter().writeNamespace(prefix, namespaceUri);
        StaxElement newElement = new StaxElement(owner);
        owner.pushScope(newElement);
        // The binding is recorded on the new element's scope, so it is dropped when that element
        // closes.
        if (writeNs)
            owner.declareNamespace(prefix, namespaceUri);
        return newElement;
    }

    /**
     * Add a namespace into this element. Note that the returned object is not a new descendant of the document but still the current document.
     *
     * @param prefix       Prefix for attribute (or "" for default namespace).
     * @param namespaceUri Namespace URI.
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addNamespace(String prefix, String namespaceUri) {
        // This must run before any child or text is written to this element, because
        // writeNamespace goes into its still-open start tag.
        try {
            owner.closeScopesUntil(this);
            owner.getWriter().setPrefix(prefix, namespaceUri);
            owner.getWriter().writeNamespace(prefix, namespaceUri);
            owner.declareNamespace(prefix, namespaceUri);
            // defaultNamespace keeps only the first default namespace added to this element.
            if (defaultNamespace == null && prefix.length() == 0) {
                defaultNamespace = namespaceUri;
            }
            return this;
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addNamespace(" + prefix + "," + namespaceUri + ")");
        }
    }

    public String getNamespaceURI(String prefix) throws TinyException {
        return owner.lookupNamespace(prefix);
    }

    /**
     * Add an attribute into this element. Note this is not a new element and returns this so the same element can use more operations. This method avoid
     * unneeded references to attributes when a programmer wants to chain items together.
     *
     * @param qualifiedName attribute name, with optional prefix using the colon notation.
     * @param value         attribute value.
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addAttribute(String qualifiedName, String value) {
        try {
            owner.closeScopesUntil(this);
            // A null value is written as an empty attribute.
            owner.getWriter().writeAttribute(qualifiedName, value == null ? "" : value);
            return this;
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + qualifiedName + "," + value + ")");
        }
    }

    /**
     * Add a namespace qualified attribute into this element. Note this is not a new element but the same element.
     * This method avoid unneeded references to attributes when a programmer wants to chain items together.
     *
     * @param qualifiedName attribute name, with optional prefix using the colon notation.
     * @param namespaceUri  namespace for the attribute
     * @param value         attribute value.
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addAttribute(String qualifiedName, String namespaceUri, String value) {
        try {
            owner.closeScopesUntil(this);
            int pos = qualifiedName.indexOf(':');
            String prefix = pos == -1 ? "" : qualifiedName.substring(0, pos);
            // This check uses the stream writer's own bindings rather than the scopes. The prefix
            // is redeclared when the URI has no prefix or a different one. For example,
            // "xlink:href" whose URI is already bound to "xlink" writes no declaration.
            String obj = owner.getWriter().getPrefix(namespaceUri);
            boolean writeNs = obj == null || !obj.equals(prefix);
            if (writeNs) {
                owner.getWriter().setPrefix(prefix, namespaceUri);
                owner.getWriter().writeNamespace(prefix, namespaceUri);
                owner.declareNamespace(prefix, namespaceUri);
            }
            owner.getWriter().writeAttribute(prefix, namespaceUri, qualifiedName.substring(pos + 1), value);
            return this;
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + qualifiedName + "," + namespaceUri + "," + value + ")");
        }
    }

    /**
     * Add text into this element. Note this is not a new element.
     *
     * @param value The text to add. Note that the text will be escaped before being added (a < will be changed to an &lt; for ex)
     */
    public void setText(String value) {
        try {
            owner.closeScopesUntil(this);
            owner.getWriter().writeCharacters(value);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in setText(" + value + ")");
        }
    }

    /**
     * Add text into this element. Note this is not a new element.
     *
     * @param value The text to add. Note that the text will be escaped before being added (a < will be changed to an &lt; for ex).
     * @param pos
     * @param len
     */
    public void setText(char[] value, int pos, int len) {
        try {
            owner.closeScopesUntil(this);
            owner.getWriter().writeCharacters(value, pos, len);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in setText(" + Arrays.toString(value) + "," + pos + "," + len + ")");
        }
    }

    /**
     * Add text into this element. Note this is not a new element.
     *
     * @param value The raw text to add. Note that the text will NOT be escaped before being added (a &lt; will NOT be changed to an &lt; for ex).
     */
    public void setRawText(String value) {
        try {
            owner.closeScopesUntil(this);
            // Bypasses escaping, so the caller must supply well-formed markup.
            owner.getWriter().writeRaw(value);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in setRawText(" + value + ")");
        }
    }

    /**
     * Adds the XML specified inside this element (ex: for <ab><cd/><ed/>5</ab>, inner XML would be <cd/><ed/>5").
     *
     * @param innerXml
     * @throws TinyException
     */
    public void addInnerXml(String innerXml) throws TinyException {
        try {
            owner.closeScopesUntil(this);
            // "UTF8" is Java's alias for UTF-8, and the reader decodes the bytes in that encoding.
            // The fragment is wrapped in a root, so sibling elements and text beside them parse; an
            // XML declaration at its start (a serialised drawing has one) is left out of the wrap.
            XMLStreamReader2 reader = (XMLStreamReader2) inputFactory.createXMLStreamReader(new ByteArrayInputStream(("<r>" + innerXml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</r>").getBytes("UTF8")));
            // Starts at the current START_DOCUMENT event. The loop stops once hasNext is false, so
            // the final END_DOCUMENT is never processed.
            int item = reader.getEventType();
            while (reader.hasNext()) {
                // comments, document start/end, DTDs and the wrapping root are skipped, everything else is copied
                switch (item) {
                    case XMLStreamReader.START_ELEMENT:
                    case XMLStreamReader.END_ELEMENT:
                        if (reader.getDepth() > 1) {
                            owner.getWriter().copyEventFromReader(reader, false);
                        }
                        break;
                    case XMLStreamReader.COMMENT:
                    case XMLStreamReader.START_DOCUMENT:
                    case XMLStreamReader.END_DOCUMENT:
                    case XMLStreamReader.DTD:
                        break;
                    default:
                        owner.getWriter().copyEventFromReader(reader, false);
                        break;
                }
                item = reader.next();
            }
            reader.close();
        } catch (XMLStreamException ex) {
            throw new TinyException("addInnerXml", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new TinyException("addInnerXml", ex);
        }
    }
}
