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

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

/**
 * A XML document writer that streams its output using STAX.
 */
public class StaxDocumentWriter extends StaxElementWriter implements XmlDocumentWriter {

    /**
     * The base object used to write events to a stream.
     */
    private XMLStreamWriter2 writer;

    /**
     * The list of open (ie, not flushed and serialized) elements.
     */
    private ArrayList<ElementScope> openElements;

    /**
     * Class to identify namespaces/prefixes in wrapping elements.
     */
    protected static class ElementScope {
        /**
         * The element that this object refers to.
         */
        private StaxElementWriter element;

        /**
         * The namespace/prefix mapping (if declared).
         * This maps the prefix (key) to the full namespace URL (value).
         */
        private Map<String,String> namespaces;

        /**
         * Constructore from a element.
         *
         * @param element the element we identify
         */
        public ElementScope(StaxElementWriter element) {
            this.element = element;
        }
        /**
         * @return the element this object refers to
         */
        public StaxElementWriter getElement() {
            return element;
        }

        /**
         * Set the prefix for this namespace.
         *
         * @param prefix the prefix to identify the namespace
         * @param namespaceUri the namespace URI it refers to
         */
        public void putNamespace(String prefix, String namespaceUri) {
            // The map is created only when this element declares a namespace.
            if (namespaces == null)
                namespaces = new HashMap<String, String>();

            namespaces.put(prefix, namespaceUri);
        }

        /**
         * Get the namespace assigned to a prefix.
         *
         * @param prefix the prefix to identify the namespace
         * @return the namespace (if declared)
         */
        public String getNamespace(String prefix) {
            // null means this element declared no namespaces; findNamespace then looks at outer
            // scopes.
            if (namespaces == null)
                return null;
            return namespaces.get(prefix);
        }
    }

    /**
     * The factory that creates the stream writers.
     */
    private static WstxOutputFactory outputFactory;
    static {
        outputFactory = new WstxOutputFactory ();
        // With repairing off, Woodstox writes no xmlns declarations on its own, so the element
        // writers write each one explicitly. The factory is static and shared by every document.
        outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", false);
    }
    
    /**
     * Creates a document writer, used to write an XML document tree.
     * The text is written to the stream as its written.
     *
     * @param output       where to write the results
     * @param prettyPrint  not used
     * @return a XmlDocumentWriter to write to a stream.
     */
    public static XmlDocumentWriter create(OutputStream output, boolean prettyPrint) {

        // prettyPrint is ignored; setup failures come out as IllegalArgumentException.
        try {
            return new StaxDocumentWriter(output);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Internal constructor.
     *
     * @param output where to write the results
     */
    private StaxDocumentWriter(OutputStream output) throws XMLStreamException, UnsupportedEncodingException {
        // The no-arg super constructor leaves document unset.
        this.document = this; // only document is its own document!
        // The OutputStreamWriter and the declaration both use UTF-8, so the bytes match the
        // declared encoding.
        writer = (XMLStreamWriter2) outputFactory.createXMLStreamWriter(new OutputStreamWriter(output, "UTF-8"), "UTF-8");
        // The declaration is written immediately, so anything startDocumentElement writes comes
        // after it.
        writer.writeStartDocument("UTF-8", "1.0");
        openElements = new ArrayList<ElementScope>();
    }

    /**
     * Returns the base Stax writer, used to write events to a stream.
     *
     * @return the base XMLStreamWriter (usable for doing more complex stuff)
     */
    XMLStreamWriter2 getWriter() {
        return writer;
    }

    /**
     * Create an element.
     * You must write it's children before moving on to another element (even in another branch).
     *
     * @param localName the name of the node to create.
     * @return the writer for the new node
     */
    @Override
    public XmlWriter text(String localName) 
    {
        // This writer is never on the stack, so any entry means a root element already exists.
        if (openElements.size() > 0 )
            throw new IllegalArgumentException("Can only have one base element");
        try {
            return startElement2(localName);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + ")");
        }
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

        if (openElements.size() > 0 )
            throw new IllegalArgumentException("Can only have one base element");
        try {
            return startQualifiedElement(localName, namespaceUri);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addElement(" + localName + "," + namespaceUri + ")");
        }
    }

    /**
     * Write a document processing instruction, such "xml-stylesheet". This must be written before any elements are written
     * (though you can follow it with inner elements).
     *
     * @param target the target name of the instruction
     * @param data   the text data of the instruction
     */
    @Override
    public XmlDocumentWriter startDocumentElement(String target, String data) {
        // Processing instructions are written at the stream position and must precede the root
        // element.
        if (openElements.size() > 0 )
            throw new IllegalArgumentException("Must place processing instructions before elements");
        try {
            writer.writeProcessingInstruction(target, data);
            return this;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage() + " in addProcessingInstruction(" + target + "," + data + ")");
        }
    }

    /**
     * Close the document/flush the writer. Must be run as a write issue does not happen until the document is closed.
     */
    @Override
    public void close() throws IOException {
        try {
            // Ends the still-open elements innermost first, one end tag per stack entry, then ends
            // the document. The stream writer is flushed, not closed.
            while (openElements.size() > 0) {
                openElements.remove(openElements.size() - 1);
                writer.writeEndElement();
            }
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Check if the element is written. Exception if so.
     *
     * @param elem the element to search for
     * @throws IllegalArgumentException if the element has already been written (ie, some later element is in it's place)
     */
    void checkNotWritten(StaxElementWriter elem) throws XMLStreamException {
        // Streaming: using an element ends every element opened under it, so their end tags are
        // written here and they cannot be written to again. Example: with stack root,a,b, a.text()
        // writes </b>; a later b.text() then writes </a> and </root> and throws. Elements are
        // matched by the id from depth().
        while (true) {
            if (openElements.size() <= 0)
                break;
            if (openElements.get(openElements.size() - 1).getElement().depth() == elem.depth())
                return;
            openElements.remove(openElements.size() - 1);
            writer.writeEndElement();
        }
        throw new IllegalArgumentException("tried to use element already written");
    }

    /**
     * Add a element to our list.
     *
     * @param elem the element to push
     */
    void pushElement(StaxElementWriter elem) {
        // Each element gets its own scope for the namespaces declared on it.
        openElements.add(new ElementScope(elem));
    }

    /**
     * Push a namespace/prefix onto our stack.
     *
     * @param prefix       the prefix to identify the namespace
     * @param namespaceUri the full namespace URL it refers to
     */
    void addNamespaceMapping(String prefix, String namespaceUri) {
        // Attaches to the top scope, which is either the element just pushed or the one
        // checkNotWritten left on top. With an empty stack, get(-1) throws
        // IndexOutOfBoundsException.
        openElements.get(openElements.size() - 1).putNamespace(prefix, namespaceUri);

    }

    /**
     * Find a namespace match for the prefix.
     *
     * @param prefix the prefix to search for
     * @return the assigned namespace URL or null if not found
     */
    String findNamespace(String prefix) {
        // Searches innermost first, so a prefix redeclared on a nested element hides the outer
        // binding. Returns null when no open element declared it.
        for (ListIterator iter = openElements.listIterator(openElements.size());
             iter.hasPrevious();) {
            String ns = ((ElementScope)iter.previous()).getNamespace(prefix);
            if (ns != null)
                return ns;
        }
        return null;
    }
}
