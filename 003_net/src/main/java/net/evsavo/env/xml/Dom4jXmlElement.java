/*
 * Wraps a dom4j Branch as an element writer that builds an in-memory tree and shares a stack of
 * open elements with its Dom4jXmlWriter. Each write first calls writer.popUntil(this), and each
 * new child is pushed onto that writer, so writing to an element resumes it as the open element.
 * Two flags enforce an order on each element: namespaces come first, then attributes, then
 * children. Inner XML strings are parsed and grafted in as subtrees, and each instance gets a
 * serial number from a static counter.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.env.DebugTrace;

import org.dom4j.Branch;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**An element of an XML doc written with dom4j.
 *
 * <p>To generate simple XML docs, just add elements and attributes.</p>
 */
public class Dom4jXmlElement implements net.evsavo.util.xml.XmlElementWriter {
    /**
     * Every method except createElementNs and toString casts this to Element, so only the getName
     * path works for a non-Element branch.
     */
    protected Branch node;
    /**
     * Set once an attribute or child is added, and checked so later namespace or attribute calls
     * fail instead of landing out of order.
     */
    private boolean addAttribute, addElement;
    protected Dom4jXmlWriter writer;
    /**
     * URI of the first namespace declared with an empty prefix through addNamedChild; later
     * empty-prefix declarations do not replace it.
     */
    private String defaultNamespace;
    /**
     * Shared across all instances; the first element gets serial 1, the next 2, and so on.
     */
    private static int nextSerial = 1;
    private int serial;

    /** Generate a new element.
     * @param element The dom4j element to write to.
     * @param writer The writer this element belongs to.*/
    protected Dom4jXmlElement(org.dom4j.Element element, Dom4jXmlWriter writer) {
        node = element;
        this.writer = writer;
        addElement = false;
        addAttribute = false;
        this.serial = nextSerial++;
    }

    /**
     * This constructor does not set the writer, so the writer field stays null for elements built
     * this way.
     */
    protected Dom4jXmlElement(Branch branch) {
        node = branch;
        addElement = false;
        addAttribute = false;
        this.serial = nextSerial++;
    }

    public int getSerial() {
        return serial;
    }

    @Override
    public net.evsavo.util.xml.XmlElementWriter addComment2(String comment) {
        ((Element)node).addComment(comment);
        return this;
    }

    @Override
    public net.evsavo.util.xml.XmlElementWriter addChild(String name) {
        try {
            // A failure is rethrown with the call appended, e.g. a message "bad name" becomes "bad
            // name in addElement(x)".
            writer.popUntil(this);
            return createElement(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " in addElement(" + name + ")");
        }
    }

    protected net.evsavo.util.xml.XmlElementWriter createElement(String name) {
        addElement = true;
        org.dom4j.Element n;
        // The default namespace is applied only when the writer reports depth 1; at any other
        // depth the child gets a plain name.
        if ((defaultNamespace != null) && (writer.getDepth() == 1))
            n = node.addElement(name, defaultNamespace);
        else
            n = node.addElement(name);
        Dom4jXmlElement e = new Dom4jXmlElement(n, writer);
        // Pushing makes the new child the writer's open element, so later writes to an ancestor
        // pop it off through popUntil.
        writer.push(e);
        return e;
    }

    @Override
    public net.evsavo.util.xml.XmlElementWriter addChildWithValue(String name, String value) {
        try {
            writer.popUntil(this);
            // The second argument becomes the child's namespace URI, not its text.
            return createElementNs(name, value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " in addElement(" + name + "," + value + ")");
        }
    }

    protected net.evsavo.util.xml.XmlElementWriter createElementNs(String name, String ns) {
        addElement = true;
        Element n = node.addElement(name, ns);
        Dom4jXmlElement e = new Dom4jXmlElement(n, writer);
        writer.push(e);
        return e;
    }

    @Override
    public net.evsavo.util.xml.XmlElementWriter addNamedChild(String name, String uri) {
        writer.popUntil(this);
        // A namespace declaration is only accepted before any attribute or child; for example,
        // calling setAttribute and then this method throws.
        if ((addAttribute) || (addElement))
            throw new IllegalArgumentException("cannot add a namespace after attributes or elements");
        ((Element)node).addNamespace(name, uri);
        if ((defaultNamespace == null) && (name.length() == 0))
            defaultNamespace = uri;
        return this;
    }

    @Override
    public String getAttribute(String prefix) {
        // Returns the URI that the given prefix resolves to at this element, including bindings
        // inherited from ancestors, not an attribute value.
        return ((Element)(node)).getNamespaceForPrefix(prefix).getStringValue();
    }
    /**Add an attribute to this element. */
    @Override
    public net.evsavo.util.xml.XmlElementWriter setAttribute(String name, String value) {
        try {
            writer.popUntil(this);
            // Once a child exists, attributes are refused, and the exception message then gets the
            // call appended by the catch below.
            if (addElement)
                throw new IllegalArgumentException("cannot add an attribute after elements");
            addAttribute = true;
            ((Element)(node)).addAttribute(name, value);
            return this;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " in addAttribute(" + name + "," + value + ")");
        }
    }

    @Override
    public net.evsavo.util.xml.XmlElementWriter addChildWithAttribute(String localName, String uri, String value) {
        try {
            writer.popUntil(this);
            if (addElement)
                throw new IllegalArgumentException("cannot add an attribute after elements");
            addAttribute = true;
            ((org.dom4j.Element)node).addAttribute(QName.get(localName, uri), value);
            return this;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " in addAttribute(" + localName + "," + uri + "," + value + ")");
        }
    }

    public String getName() {
        return node.getName();
    }

    @Override
    public void setText2(String text) {
        writer.popUntil(this);
        // setText replaces any text already on the node instead of appending, unlike
        // addCharacters.
        node.setText(text);
    }

    @Override
    public void addCharacters(char[] ch, int start, int length) {
        DebugTrace.trace();
        writer.popUntil(this);
        // addText appends to the element's text, so chunks delivered separately are all kept.
        ((Element)node).addText(new String(ch, start, length));
    }

    @Override
    public void addCData(String data) {
        writer.popUntil(this);
        // The data is stored as ordinary text with setText, replacing any existing text.
        node.setText(data);
    }

    @Override
    public void addInnerXml(String xml) throws TinyException {
        try {
            SAXReader reader = new SAXReader();
            // do not resolve external entities or load external DTDs
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException ex) {
                // the parser does not support these features
            }
            // The string is always encoded as UTF-8 bytes before parsing, so an encoding named in
            // an XML declaration inside it is read against those bytes.
            org.dom4j.Document doc = reader.read(new ByteArrayInputStream(xml.getBytes("UTF8")));
            Element elem = doc.getRootElement();
            // The root still belongs to the parsed document; it is detached first because dom4j
            // rejects adding a node that already has a parent.
            elem.detach();
            node.add(elem);
        } catch(UnsupportedEncodingException ex) {
            throw new TinyException(ex);
        } catch(DocumentException ex) {
            throw new TinyException(ex);
        }
    }

    @Override
    public String toString() {
        return "Dom4jWriteElement " + node.getName();
    }
}
