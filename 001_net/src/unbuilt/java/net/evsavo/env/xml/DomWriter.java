package net.evsavo.env.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Builds the whole document as an in-memory dom4j tree. Nothing reaches the stream until complete.
 */
public class DomWriter extends Dom4jElement implements XmlDocumentWriter {
    private OutputStream outputStream;
    private boolean rawOutput;

    private ArrayList openElements;

    /**
     * Creates a XmlDocumentWriter suitable for writing elements into.
     * Note that elements are checked for closing, etc. so they are correct XML.
     *
     * @param serializeTo The stream to write the resulting XML to.
     * @return XmlDocumentWriter.
     */
    public static DomWriter create(OutputStream serializeTo, boolean rawOutput) {
        return new DomWriter(DocumentHelper.createDocument(), serializeTo, rawOutput);
    }

    private DomWriter(Document document, OutputStream serializeTo, boolean rawOutput) {
        super(document);
        // The document serves as its own writer context for elements created beneath it.
        writerContext = this;
        outputStream = serializeTo;
        this.rawOutput = rawOutput;
        openElements = new ArrayList();
    }

    /**
     * Add a comment to this element itself. Note that the returned object is not a new descendant of the document but still the current document.
     *
     * @param data comment data
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addComment(String data) {
        ((Document) node).addComment(data);
        return this;
    }

    /**
     * Add an element to this XmlDocumentWriter. Note that the returned object is not a new XmlDocumentWriter but an XmlElementWriter.
     *
     * @param localName local name (unqualified) of the element to add
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String localName) {
        // Once any element is on openElements, a second root element is refused.
        if (openElements.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        return createElement(localName);
    }

    /**
     * Add a namespace qualified element to this XmlDocumentWriter. Note that the returned object is not a new XmlDocumentWriter but an XmlElementWriter.
     *
     * @param qualifiedName : Using the colon notation if there is a prefix.
     * @param namespaceUri
     * @return XmlElementWriter that can have namespaces, elements and attributes added.
     */
    public XmlElementWriter addElement(String qualifiedName, String namespaceUri) {
        // Same single-root rule as the unqualified overload.
        if (openElements.size() > 0) throw new IllegalArgumentException("Can only have one base element");
        return createElementNs(qualifiedName, namespaceUri);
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
        // Processing instructions attach to the document and are only accepted before any element
        // is open.
        if (openElements.size() > 0)
            throw new IllegalArgumentException("Must place processing instructions before elements");
        ((Document) node).addProcessingInstruction(target, data);
        return this;
    }

    /**
     * Complete the document (serialize it to the output stream and flush it).
     *
     * @throws java.io.IOException thrown when serializing XML
     */
    public void complete() throws IOException {
        // Raw mode writes text unescaped, so text must already be valid markup. Padding and
        // trimming are off so text content comes out unchanged.
        if (rawOutput) {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndent(true);
            format.setNewlines(true);
            format.setPadText(false);
            format.setTrimText(false);
            RawXmlWriter writer = new RawXmlWriter(outputStream, format);
            writer.setEscapeText(false);
            // The stream is flushed but not closed, so it stays with the caller.
            writer.write(node);
            writer.flush();
        } else {
            OutputFormat format = OutputFormat.createPrettyPrint();
            // createPrettyPrint trims text by default, and turning that off keeps whitespace
            // inside text nodes.
            format.setTrimText(false);
            format.setIndent(true);
            format.setNewlines(true);
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(outputStream, format);
            writer.write(node);
            writer.flush();
        }
    }

    /**** PACKAGE METHODS ****/

    void popUntil(Dom4jElement parent) {
        // Drops entries opened after parent. Nothing is written, because the tree already holds
        // the elements. If parent is not found, the stack is emptied and the exception is thrown.
        while (openElements.size() > 0) {
            if (((Dom4jElement) openElements.get(openElements.size() - 1)).getReferenceId() == parent.getReferenceId())
                return;
            openElements.remove(openElements.size() - 1);
        }
        throw new IllegalArgumentException("element " + parent.getName() + " is already written");
    }

    void pushElement(Dom4jElement newElement) {
        openElements.add(newElement);
    }

    int getDepth() {
        return openElements.size();
    }

    public String toString() {
        // Lists the open elements from the root outward, each followed by '/', for example
        // "Dom4jWriteElement root/body/".
        StringBuilder str = new StringBuilder("Dom4jWriteElement ");
        for (Iterator it = openElements.iterator(); it.hasNext(); ) {
            str.append(((Dom4jElement) it.next()).node.getName()).append('/');
        }
        return str.toString();
    }

}
