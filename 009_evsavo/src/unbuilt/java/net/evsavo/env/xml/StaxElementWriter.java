package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

import net.evsavo.util.xml.XmlWriter;

/**
 * A XML writer using the fast STAX method.
 */
public class StaxElementWriter implements XmlWriter {

    /**
     * The document this element belongs to.
     */
    protected StaxDocumentWriter document;

    /**
     * If set, a default namespace to use if the name does not include it.
     */
    private String defaultNamespace;

    /**
     * Used to parse the input to an element.
     */
    private static XMLInputFactory2 inputFactory;
    static {
        // This property makes XMLInputFactory.newInstance() return Woodstox, which the cast to
        // XMLInputFactory2 relies on; it stays set for the whole JVM.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
        inputFactory = (XMLInputFactory2)XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        inputFactory.setProperty(XMLInputFactory2.P_REPORT_PROLOG_WHITESPACE, true);  // report whitespace outside the root element
        // External entities in fragments given to writeProcessingInstruction are not resolved.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    /**
     * Unique id of this element; nextId is the next id to hand out.
     */
    private static int nextId = 1;
    /**
     * The counter is static and shared by all element writers; the id only identifies the element
     * on the open stack.
     */
    private int id;

    /**
     * Constructor from a XmlNode/Attr.
     *
     * @param document   the current document
     */
    private StaxElementWriter(StaxDocumentWriter document) {
        this.document = document;
        id = nextId++;
    }

    /**
     * Constructor for children to override. The doc is set later.
     */
    protected StaxElementWriter() {
        // StaxDocumentWriter sets document itself after this runs.
        id = nextId++;
    }

    /**
     * @return this element's unique id, assigned in creation order starting at 1.
     */
    @Override
    public int depth() {
        return id;
    }

    /**
     * Write a comment.
     *
     * @param xml the text of the comment.
     * @return this writer
     */
    @Override
    public XmlWriter startElement(String xml) {
        // There is no checkNotWritten here, so the comment is written at the current stream
        // position, inside whichever element was started last.
        try {
            document.getWriter().writeComment(xml);
            return this;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addComment(" + xml + ")");
        }
    }

    /**
     * Create an element.
     * You must write it's children before moving on to another element (even in another branch).
     *
     * @param localName the name of the node to create.
     * @return the writer for the new node
     */
    @Override
    public XmlWriter text(String localName) {
        // checkNotWritten writes end tags for deeper open elements first, so the new start tag
        // follows them.
        try {
            document.checkNotWritten(this);
            return startElement2(localName);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + ")");
        }
    }

    /**
     * Start an element, but don't do any checks or moving through the tree. Also add it to the stack.
     *
     * @param localName the name of the node to create.
     * @return the writer for the new node
     */
    protected StaxElementWriter startElement2(String localName) throws XMLStreamException {
        // Starting a child ends this element's start tag in the stream, so attributes and
        // namespaces can no longer be written on this element.
        document.getWriter().writeStartElement(localName);
        StaxElementWriter elem2 = new StaxElementWriter(document);
        document.pushElement(elem2);
        return elem2;
    }

    /**
     * @param localName    the fully-qualified name of the element to create.
     * @param namespaceUri the URI of the namespace to know this element by. This is used for separation/scoping, NOT
     *                     location (see AddNamespace for that). If localname is qualified (contains a colon) this should be the full
     *                     namespace (URL) it's scoped to. If localName is NOT qualified, the namespaceUri can be null but since this is
     *                     what
     *                     the matching is done on, use "" if you don't want one (as the parent's is not used).
     * @return the new element writer
     */
    @Override
    public XmlWriter attribute(String localName, String namespaceUri) {
        try {
            document.checkNotWritten(this);
            return startQualifiedElement(localName, namespaceUri);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + "," + namespaceUri + ")");
        }
    }

    /**
     * Start a qualified element, but don't do any checks or moving through the tree. Also add it to the stack.
     *
     * @param qname the fully-qualified name of the node to create (this includes any namespace prefix. eg xmlns:font)
     * @param uri   the URI of the namespace to know this element by. This is used for separation/scoping, NOT
     *              location (see AddNamespace for that). If localname is qualified (contains a colon) this should be the full
     *              namespace (URL) it's scoped to. If localName is NOT qualified, the namespaceUri can be null but since this is
     *              what the matching is done on, use "" if you don't want one (as the parent's is not used).
     * @return the writer for the new node
     */
    protected StaxElementWriter startQualifiedElement(String qname, String uri) throws XMLStreamException {
        String prefix;
        String local;
        boolean writePrefix = true;

        // Splits at the first colon: "font:b" gives prefix "font" and local "b"; "b" gives prefix
        // "", the default namespace.
        int pos = qname.indexOf(':');
        if (pos == -1) {
            local = qname;
            prefix = "";
        } else {
            prefix = qname.substring(0, pos);
            local = qname.substring(pos + 1);
        }
        // If the nearest open scope already binds this prefix to the same uri, the start tag
        // reuses that binding and no xmlns is written.
        String auri = document.findNamespace(prefix);
        if (auri != null && auri.equals(uri))
            writePrefix = false;

        // The binding is set before the start tag and declared right after it, while the tag is
        // still open to namespace writes.
        if (writePrefix)
            document.getWriter().setPrefix(prefix, uri);
        document.getWriter().writeStartElement(prefix, local, uri);
        if (writePrefix)
            document.getWriter().writeNamespace(prefix, uri);

        StaxElementWriter elem2 = new StaxElementWriter(document);
        document.pushElement(elem2);
        // The mapping goes on the new element's scope, which is why this follows pushElement; the
        // mapping ends with that element.
        if (writePrefix)
            document.addNamespaceMapping(prefix, uri);
        return elem2;
    }

    /**
     * Add a namespace to the NODE.
     * This should ideally but on the root (though other places are valid).<p>
     * This must be the first thing you do on the node (no attributes or child nodes added before).
     * In addition, while you CAN nest overlaps here (using multiple overlaping namespaces) if a node is to
     * use multiple namespaces there MUST be one root node will all the overlaped namespaces for the file to be properly formed.
     *
     * @param prefix the prefix to assign to that namespace (that must be used in all elements in order for them to be put in the namespace)
     * @param uri    the URL of the namespace
     * @return this writer
     */
    @Override
    public XmlWriter declareNamespace(String prefix, String uri) {
        try {
            // Valid only while this element's start tag is still open, before any child or text is
            // written; a stream writer error there comes out as IllegalArgumentException.
            document.checkNotWritten(this);
            document.getWriter().setPrefix(prefix, uri);
            document.getWriter().writeNamespace(prefix, uri);
            // Recorded on the top scope, which checkNotWritten just made this element.
            document.addNamespaceMapping(prefix, uri);
            if (defaultNamespace == null && prefix.length() == 0)
                defaultNamespace = uri;
            return this;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addNamespace(" + prefix + "," + uri + ")");
        }
    }

    /**
     * Resolve a namespace (prefix) to it's URI. Used only for writing.
     *
     * @param namespaceUri the prefix to search for (we search from the current node through its parents)
     * @return the URI that prefix refers to, or null if not found
     */
    @Override
    public String resolvePrefix(String namespaceUri) throws TinyException {
        // Returns null when no open element declared the prefix.
        return document.findNamespace(namespaceUri);
    }

    /**
     * Write an attribute, using the default namespace (if set).
     *
     * @param localName the simple (non-namespace qualified) name of the attribute WITHOUT a prefix (just the simple name - use the next method
     *                  if you need a prefix to be attached).
     * @param value     the text value to set it to
     * @return this writer
     */
    @Override
    public XmlWriter writeNamespace2(String localName, String value) {
        try {
            document.checkNotWritten(this);
            // A null value is written as an empty attribute.
            document.getWriter().writeAttribute(localName, value != null ? value : "");
            return this;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + localName + "," + value + ")");
        }
    }

    /**
     * Write an attribute.
     *
     * @param localName    the fully-qualified name of the attribute to create.
     * @param namespaceUri the URI of the namespace to know this attribute by.
     *                     This MUST be the fully qualified URL they namespace refers to (do not use the prefix) and it is
     *                     used for separation/scoping matching NOT location/url of the namespace file.
     *                     This can be "" if no namespace (as the parent's is not used).
     * @param value        the value of the attribute (as a string)
     * @return this writer
     */
    @Override
    public XmlWriter writeQualifiedAttribute(String localName, String namespaceUri, String value) {
        try {
            document.checkNotWritten(this);

            // For "xlink:href" the prefix is "xlink" and the local name "href". With no colon, pos
            // is -1, the prefix is "", and substring(pos + 1) is the whole name.
            int pos = localName.indexOf(':');
            String prefix = pos == -1 ? "" : localName.substring(0, pos);
            // if the prefix is already set, this will ignore, else we add this prefix (and uri).
            boolean writePrefix = prefix.length() != 0;
            // getPrefix looks up by URI, so the declaration is skipped only when namespaceUri is
            // already bound to this same prefix.
            String auri = document.getWriter().getPrefix(namespaceUri);
            if (auri != null && auri.equals(prefix))
                writePrefix = false;

            if (writePrefix) {
                document.getWriter().setPrefix(prefix, namespaceUri);
                // The declaration goes on this element's start tag, so it has to be written before
                // any child.
                document.getWriter().writeNamespace(prefix, namespaceUri);
                document.addNamespaceMapping(prefix, namespaceUri);
            }

            document.getWriter().writeAttribute(prefix, namespaceUri, localName.substring(pos + 1), value);
            return this;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + localName + "," + namespaceUri + "," + value + ")");
        }
    }

    /**
     * Set the text of the DOM node.
     *
     * @param text the text to set it to
     */
    @Override
    public void endElement(String text) {
        try {
            document.checkNotWritten(this);
            // writeCharacters escapes the text and appends it after whatever this element already
            // holds; earlier text is not replaced.
            document.getWriter().writeCharacters(text);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in setText(" + text + ")");
        }
    }

    /**
     * Set the text of the DOM node.
     *
     * @param text   the text to set it to
     * @param offset the (zero-based) offset in text to start the substring.
     * @param count  the number of characters in text to use in the substring, must be less than or equal to the text length.
     */
    @Override
    public void writeCharacters2(char[] text, int offset, int count) {
        try {
            document.checkNotWritten(this);
            // The error message lists the whole array, not just the offset and count slice.
            document.getWriter().writeCharacters(text, offset, count);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in setText(" + Arrays.toString(text) + "," + offset + "," + count + ")");
        }
    }

    /**
     * Set the text of the DOM node, and it must have no entity references.<p>
     * This is used to write some raw XML into someplace in the tree.
     *
     * @param text the text to set it to
     */
    @Override
    public void writeComment2(String text) {
        try {
            document.checkNotWritten(this);

            // writeRaw writes the text as is, without escaping.
            document.getWriter().writeRaw(text);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in setRawText(" + text + ")");
        }
    }

    /**
     * Add an inner (contained in this element) raw XML chunk.
     *
     * @param xml a fragment of XML to be included as a child of this element.
     */
    @Override
    public void writeProcessingInstruction(String xml) throws TinyException {
        // The fragment must parse as a document with one root; its events are copied into the
        // stream at the current position.
        try {
            document.checkNotWritten(this);

            XMLStreamReader2 reader = (XMLStreamReader2) inputFactory.createXMLStreamReader(new ByteArrayInputStream(xml.getBytes("UTF8")));
            // The first event is START_DOCUMENT; each event is handled before next() moves on.
            int eventType = reader.getEventType();

            // hasNext() is false once END_DOCUMENT is current, and that event is skipped anyway.
            while (reader.hasNext()) {
                switch (eventType) {
                    // skip comments, the document start/end and the DTD
                    case XMLStreamConstants.COMMENT:
                    case XMLStreamConstants.START_DOCUMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                    case XMLStreamConstants.DTD:
                        break;
                    default:
                        // Whitespace outside the root is reported by the factory, so it is copied
                        // as well.
                        document.getWriter().copyEventFromReader(reader, false);
                        break;
                }
                eventType = reader.next();
            }
            reader.close();
        } catch (XMLStreamException ex) {
            // Both failures use the same message.
            throw new TinyException ("addInnerXml", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new TinyException ("addInnerXml", ex);
        }
    }
}
