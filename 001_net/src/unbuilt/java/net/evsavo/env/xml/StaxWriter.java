package net.evsavo.env.xml;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

import org.codehaus.stax2.XMLStreamWriter2;

/**
 * XmlDocumentWriter implementation on top of a StAX XMLStreamWriter.
 */
public class StaxWriter extends StaxElement implements XmlDocumentWriter {
    /**
     * One Woodstox stream writer serves every element of this document. scopes is the stack of
     * open elements, innermost last.
     */
    private XMLStreamWriter2 writer;
    private ArrayList scopes;
    private static com.ctc.wstx.stax.WstxOutputFactory factory = new com.ctc.wstx.stax.WstxOutputFactory();

    static {
        // Namespace repairing is off, so only declarations written through writeNamespace appear
        // in the output. StaxElement tracks scopes to decide when one is needed.
        factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
    }

    /**
     * Any setup failure, including an unknown encoding or a stream writer error, is rethrown as an
     * unchecked IllegalArgumentException.
     */
    public static XmlDocumentWriter create(OutputStream serializeTo, boolean rawOutput) {
        try {
            return new StaxWriter(serializeTo);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private StaxWriter(OutputStream output) throws XMLStreamException, UnsupportedEncodingException {
        // The document acts as its own owner, so the inherited element methods reach the same
        // stream and scope stack.
        this.owner = this;
        writer = (XMLStreamWriter2) factory.createXMLStreamWriter(new OutputStreamWriter(output, "UTF-8"), "UTF-8");
        // The XML declaration is written here, before anything else, so later processing
        // instructions follow it.
        writer.writeStartDocument("UTF-8", "1.0");
        scopes = new ArrayList();
    }

    XMLStreamWriter2 getWriter() {
        return writer;
    }

    /**
     * Add an element to this XmlDocumentWriter. Note that the returned object is not a new XmlDocumentWriter but an XmlElementWriter.
     *
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String localName) {
        // A non-empty stack means the root element has already been started, and a second root is
        // refused.
        if (scopes.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        try {
            return openElement(localName);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + ")");
        }
    }

    /**
     * Add a namespace qualified element to this XmlDocumentWriter. Note that the returned object is not a new XmlDocumentWriter but an XmlElementWriter.
     *
     * @param qualifiedName : Using the colon notation if there is a prefix.
     * @param namespaceUri
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String qualifiedName, String namespaceUri) {
        if (scopes.size() > 0) throw new IllegalArgumentException("Can only have one base element");
        try {
            return openNamespacedElement(qualifiedName, namespaceUri);
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + qualifiedName + "," + namespaceUri + ")");
        }
    }

    /**
     * Add a processing instruction to this XmlDocumentWriter. Note that the returned object is not a new XmlDocumentWriter but an XmlElementWriter.
     * Note that a processing instruction must be added before any elements are added (as it applies to the document), so this is generally done immediately
     * after the constructor.
     *
     * @param target processing instruction target (part immediately after the "&lt;?".
     * @param data   processing instruction data (the data after the "target" but before the trailing "?"&gt;".
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlDocumentWriter addProcessingInstruction(String target, String data) {
        // Processing instructions go straight to the stream, so they are only accepted before the
        // root element opens.
        if (scopes.size() > 0)
            throw new IllegalArgumentException("Must place processing instructions before elements");
        try {
            writer.writeProcessingInstruction(target, data);
            return this;
        } catch (Exception ex) {
            // convert to unchecked exception
            throw new IllegalArgumentException(ex.getMessage() + " in addProcessingInstruction(" + target + "," + data + ")");
        }
    }

    /**
     * Complete the document (close any open elements, close the document, flush the stream, etc) and release any resources.
     *
     * @throws java.io.IOException
     */
    public void complete() throws IOException {
        try {
            // Open elements are closed innermost first, popping one scope per end tag so the stack
            // and the stream stay in step.
            while (scopes.size() > 0) {
                scopes.remove(scopes.size() - 1);
                writer.writeEndElement();
            }
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException ex) {
            // Stream errors surface as an unchecked IllegalArgumentException, not as the declared
            // IOException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**** PACKAGE METHODS ****/

    void closeScopesUntil(StaxElement element) throws XMLStreamException {
        // Ends every element opened after the given one so the next write lands inside it. For
        // example, with root/a/b open, writing to a closes b. If the element is not on the stack,
        // every open element is closed before the exception is thrown.
        while (scopes.size() > 0) {
            if (((Scope) scopes.get(scopes.size() - 1)).getElement().getReferenceId() == element.getReferenceId())
                return;
            scopes.remove(scopes.size() - 1);
            writer.writeEndElement();
        }
        throw new IllegalArgumentException("tried to use element already written");
    }

    void pushScope(StaxElement newElement) {
        scopes.add(new Scope(newElement));
    }

    /**
     * Records the declaration on the innermost open scope. It needs at least one open scope,
     * otherwise get(-1) throws IndexOutOfBoundsException.
     */
    void declareNamespace(String prefix, String uri) {
        ((Scope) scopes.get(scopes.size() - 1)).putNamespace(prefix, uri);
    }

    String lookupNamespace(String prefix) {
        // Searches from the innermost scope outward, so a nearer declaration of a prefix shadows
        // an outer one. Returns null when no open scope binds the prefix.
        for (ListIterator i = scopes.listIterator(scopes.size()); i.hasPrevious(); ) {
            String ns = ((Scope) i.previous()).getNamespace(prefix);
            if (ns != null) return ns;
        }
        return null;
    }

    // internal classes

    protected static class Scope {
        private StaxElement element;
        /**
         * Stays null until the first putNamespace, and getNamespace treats null as having no
         * bindings.
         */
        private Map namespaces;

        public Scope(StaxElement element) {
            this.element = element;
        }

        public StaxElement getElement() {
            return element;
        }

        public void putNamespace(String prefix, String uri) {
            if (namespaces == null) {
                namespaces = new HashMap();
            }
            namespaces.put(prefix, uri);
        }

        public String getNamespace(String prefix) {
            return namespaces == null ? null : (String) namespaces.get(prefix);
        }
    }
}
