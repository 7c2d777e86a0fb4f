package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.dom4j.Branch;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.xml.XmlWriter;

/**
 * A XML writer wrapping that manipulates a DOM4J document tree.
 */
public class Dom4jElementWriter implements XmlWriter {
    /**
     * The underlying XML node.
     */
    protected Branch node;

    /**
     * True if we have attributes.
     */
    private boolean attributesAdded;

    /**
     * True if we have elements.
     */
    private boolean elementsAdded;

    /**
     * The document we belong to.
     */
    protected Dom4jDocumentWriter document;

    /**
     * If set, a default namespace to use if the name does not include it.
     */
    private String defaultNamespace;

    /**
     * Unique id of this element; nextId is the next id to hand out.
     */
    private static int nextId = 1;
    /**
     * The counter is static and shared by all writers; ids only tell elements apart and say
     * nothing about nesting.
     */
    private int id;

    /**
     * Constructor from a XmlNode/Attr.
     *
     * @param node the DOM node
     */
    protected Dom4jElementWriter(Element node, Dom4jDocumentWriter document) {
        this.node = node;
        this.document = document;
        elementsAdded = false;
        attributesAdded = false;
        id = nextId++;
    }

    /**
     * Constructor from a XmlNode/Document.
     *
     * @param node the DOM node
     */
    protected Dom4jElementWriter(Branch node) {
        // Used for the document node; Dom4jDocumentWriter sets document itself after this returns.
        this.node = node;
        elementsAdded = false;
        attributesAdded = false;
        id = nextId++;
    }

    /**
     * @return this element's unique id, assigned in creation order starting at 1.
     */
    @Override
    public int depth() {
        // checkNotWritten compares these ids to find this element on the open stack.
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
        ((Element)node).addComment(xml);
        return this;
    }

    /**
     * Create an element.
     * Note that once a child element is added, properties of this element can no longer be set.
     * Thus creating a child makes an element final and fixed.
     *
     * @param localName the name of the node to create.
     * @return the new child node
     */
    @Override
    public XmlWriter text(String localName) {

        // checkNotWritten first pops any deeper open elements, so the new child goes after them.
        // The failing call is appended to the message.
        try {
            document.checkNotWritten(this);
            return createElement(localName);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + ")");
        }
    }

    /**
     * Create an element. NO CHECKS!.
     *
     * @param localName the name of the node to create.
     * @return the new child node
     */
    protected XmlWriter createElement(String localName) {

        // Set before the child is added; from now on declareNamespace and attribute writes on this
        // element are refused.
        elementsAdded = true;
        Element next;
        // Only when this element is the sole open element, the root, are its children created
        // explicitly in its default namespace.
        if (defaultNamespace != null && document.depth3() == 1)
            next = node.addElement(localName, defaultNamespace);        // use namespace if this is the document element
        else
            next = node.addElement(localName);
        Dom4jElementWriter elem2 = new Dom4jElementWriter(next, document);
        // The child is now on top; the next checked call on this element pops it.
        document.pushElement(elem2);
        return elem2;
    }

    /**
     * @param localName    the fully-qualified name of the node to create.
     * @param namespaceUri the URI of the namespace to know this attribute by. This is used for separation/scoping, NOT
     *                     location (see AddNamespace for that). If localname is qualified (contains a colon) this should be the full
     *                     namespace (URL) it's scoped to. If localName is NOT qualified, the namespaceUri can be null but since this is
     *                     what
     *                     the matching is done on, use "" if you don't want one (as the parent's is not used).
     * @return the new node (a child of the current one)
     */
    @Override
    public XmlWriter attribute(String localName, String namespaceUri) {

        try {
            document.checkNotWritten(this);
            return createElement(localName, namespaceUri);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + "," + namespaceUri + ")");
        }
    }

    /**
     * @param localName    the fully-qualified name of the node to create.
     * @param namespaceUri the URI of the namespace to know this attribute by. This is used for separation/scoping, NOT
     *                     location (see AddNamespace for that). If localname is qualified (contains a colon) this should be the full
     *                     namespace (URL) it's scoped to. If localName is NOT qualified, the namespaceUri can be null but since this is
     *                     what
     *                     the matching is done on, use "" if you don't want one (as the parent's is not used).
     * @return the new node (a child of the current one)
     */
    protected XmlWriter createElement(String localName, String namespaceUri) {

        elementsAdded = true;
        // namespaceUri is passed to DOM4J as given; see the parameter notes for null and "".
        Dom4jElementWriter elem = new Dom4jElementWriter(node.addElement(localName, namespaceUri), document);
        document.pushElement(elem);
        return elem;
    }

    /**
     * Add a namespace to the NODE.
     * This should ideally but on the root (though other places are valid).<p>
     * This must be the first thing you do on the node (no attributes or child nodes added before).
     * In addition, while you CAN nest overlaps here (using multiple overlaping namespaces) if a node is to
     * use multiple namespaces there MUST be one root node will all the overlaped namespaces for the file to be properly formed.
     *
     * @param prefix the prefix to assign to that namespace (that must be used in all elements in order for them to be put in the namespace)
     * @param uri    the uri of the namespace
     * @return this writer
     */
    @Override
    public XmlWriter declareNamespace(String prefix, String uri)
    {
        // Namespaces must come before any attribute or child element on this node.
        document.checkNotWritten(this);
        if (attributesAdded || elementsAdded)
            throw new IllegalArgumentException("cannot add a namespace after attributes or elements");

        ((Element)node).addNamespace(prefix, uri);
        // Only the first declaration with an empty prefix becomes the default namespace; later
        // ones are still added to the node.
        if (defaultNamespace == null && prefix.length() == 0)
            defaultNamespace = uri;
        return this;
    }

    /**
     * Resolve a namespace (prefix) to it's URI. Used only for writing.
     *
     * @param namespaceUri the prefix to search for (we search from the current node through its parents)
     * @return the URI that prefix refers to.
     */
    @Override
    public String resolvePrefix(String namespaceUri) {
        Namespace ns = ((Element)node).getNamespaceForPrefix(namespaceUri);
        return ns.getStringValue();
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
            // Attributes must be added before any child element.
            if (elementsAdded)
                throw new IllegalArgumentException("cannot add an attribute after elements");

            // Once set, declareNamespace is refused on this element.
            attributesAdded = true;
            ((Element)node).addAttribute(localName, value);
            return this;
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute(" + localName + "," + value + ")");
        }
    }

    /**
     * Write an attribute.
     *
     * @param localName    the fully-qualified name of the attribute to create.
     * @param namespaceUri the URI of the namespace to know this attribute by.
     *                     This MUST be the fully qualified URL they namespace refers to (do not use the prefix) and it
     *                     is used for separation/scoping matching NOT location/url of the namespace file.
     *                     This can be "" if no namespace (as the parent's is not used).
     * @param value        the value of the attribute (as a string)
     * @return this writer
     */
    @Override
    public XmlWriter writeQualifiedAttribute(String localName, String namespaceUri, String value) {
        try {
            document.checkNotWritten(this);
            if (elementsAdded)
                throw new IllegalArgumentException("cannot add an attribute after elements");
            // Same ordering rule as writeNamespace2; the attribute is keyed by QName, so prefix
            // and URI both come from localName and namespaceUri.
            attributesAdded = true;
            ((Element)node).addAttribute(QName.get(localName, namespaceUri), value);
            return this;
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addAttribute("+ localName + "," + namespaceUri + "," + value + ")");
        }
    }

    /**
     * @return the name of the DOM node.
     */
    public String getName() {
        return node.getName();
    }

    /**
     * Get the text of the DOM node.
     *
     * @return the text of the DOM node.
     */
     public String getText() {
        // Reading also goes through checkNotWritten, so reading a popped element throws and
        // empties the stack.
        document.checkNotWritten(this);
        return node.getText();
    }

    /**
     * Set the text of the DOM node.
     *
     * @param text the text to set it to
     */
    @Override
     public void endElement(String text) {
         document.checkNotWritten(this);
         // setText replaces the node's text content rather than appending to it.
         node.setText(text);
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
         Diagnostics.checkpoint();
        document.checkNotWritten(this);
         // new String throws IndexOutOfBoundsException when offset and count fall outside the
         // array.
         node.setText(new String(text, offset, count));
    }

    /**
     * Set the text of the DOM node, and it must have no entity references.<p>
     * The text is set the same way as regular text.
     *
     * @param text the text to set it to
     */
    @Override
     public void writeComment2(String text) {
        document.checkNotWritten(this);
        // Stored the same way as endElement; whether the text is escaped depends on which branch
        // close() takes.
        node.setText(text);
    }

    /**
     * Add an inner (contained in this element) raw XML chunk.
     *
     * @param xml a fragment of XML to be included as a child of this element.
     */
    @Override
     public void writeProcessingInstruction(String xml) throws TinyException {
       // The fragment is parsed as a whole document, so it needs exactly one root element; no
       // checkNotWritten is made here.
       try {
            SAXReader reader = new SAXReader();
            // never fetch external entities or DTDs
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // "UTF8" is Java's alias for UTF-8, which every JVM must support.
            org.dom4j.Document structuredElement = reader.read(new ByteArrayInputStream(xml.getBytes("UTF8")));
            org.dom4j.Element element = structuredElement.getRootElement();
            // DOM4J will not add a node that still has a parent, so the root is detached from the
            // parsed document first.
            element.detach ();
            node.add(element);
        } catch (UnsupportedEncodingException ex) {
            throw new TinyException (ex);
        } catch (DocumentException ex) {
            throw new TinyException (ex);
        }
    }

    /**
     * @return a description with the name of the DOM node.
     */
    @Override
    public String toString() {
        return "Dom4jWriteElement " + node.getName();
    }
}
