/*
 * Builds a whole XML document in memory as a dom4j tree and writes it to the output stream only
 * when close is called. The writer is the document node and also its own shared writer, so
 * elements created beneath it report back through push and popUntil. Those two methods keep the
 * list of open elements in order, matched by serial number. Processing instructions must come
 * before the root element, and a second root is refused while the list is non-empty. close
 * pretty-prints the tree, either unescaped or as UTF-8.
 */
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
 * An implementation of XmlElementWriter, an abstracted interface into dom4j.
 *
 */
public class Dom4jXmlWriter extends Dom4jXmlElement implements XmlDocumentWriter
{
    private OutputStream output;
    /**
     * Selects the unescaped serialization path in close.
     */
    private boolean rawOutput;
    /**
     * Open elements from the root down, each pushed when it is created; popUntil trims the list
     * back to the element being written.
     */
    private ArrayList elements;

    /**
     * Starts from an empty dom4j document; nothing reaches os until close.
     */
    public static Dom4jXmlWriter create(OutputStream os, boolean rawOutput)
    {
        return new Dom4jXmlWriter(DocumentHelper.createDocument(),
                os,
                rawOutput);
    }

    private Dom4jXmlWriter(Document document, OutputStream os, boolean rawOutput)
    {
        super(document);
        // The document is its own writer, so elements created under it share this object's
        // open-element list.
        this.writer = this;
        this.output = os;
        this.rawOutput = rawOutput;
        elements = new ArrayList();
    }

    @Override
    public XmlElementWriter addComment2(String text)
    {
        ((Document)node).addComment(text);
        return this;
    }

    @Override
    public XmlElementWriter addChild(String name)
    {
        // Any entry in the list means a root already exists, and XML allows only one root element.
        if (elements.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        return createElement(name);
    }

    @Override
    public XmlElementWriter addChildWithValue(String qName, String namespaceUri)
    {
        if (elements.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        return createElementNs(qName, namespaceUri);
    }

    @Override
    public XmlDocumentWriter withDoctype(String target, String data)
    {
        // An element already exists, so a processing instruction added now would come after it.
        if (elements.size() > 0)
            throw new IllegalArgumentException("Must place processing instructions before elements");
        ((Document)node).addProcessingInstruction(target, data);
        return this;
    }

    @Override
    public void close() throws IOException
    {
        // Both branches pretty-print with newlines and indentation and keep text untrimmed. They
        // differ in escaping and in the explicit UTF-8 encoding. Each flushes the writer without
        // closing the stream.
        if (rawOutput)
        {
            // raw output: text is written without escaping
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndent(true);
            format.setNewlines(true);
            format.setPadText(false);
            format.setTrimText(false);
            QuotingXmlWriter writer = new QuotingXmlWriter(output, format);
            writer.setEscapeText(false);
            writer.write(node);
            writer.flush();
        }
        else
        {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setTrimText(false);
            format.setIndent(true);
            format.setNewlines(true);
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(output, format);
            writer.write(node);
            writer.flush();
        }
    }

    /**
     * Drops entries from the top until the one with the same serial as element is on top, and that
     * entry stays. If the list empties without a match, element is no longer open and the call
     * fails. Only the list changes, because the tree already holds every element.
     */
    void popUntil(Dom4jXmlElement element)
    {
        while (elements.size() > 0)
        {
            Dom4jXmlElement topmost = (Dom4jXmlElement) elements.get(elements.size()-1);
            if (topmost.getSerial() == element.getSerial())
                return;
            elements.remove(elements.size()-1);
        }
        throw new IllegalArgumentException("element "+element.getName()+" is already written");
    }

    void push(Dom4jXmlElement element)
    {
        elements.add(element);
    }

    int getDepth()
    {
        return elements.size();
    }

    @Override
    public String toString()
    {
        // Example: with root and then item open, the result is "Dom4jWriteElement root/item/".
        StringBuilder sb = new StringBuilder("Dom4jWriteElement ");
        Iterator iter = elements.iterator();
        while (iter.hasNext())
        {
            Dom4jXmlElement elem = (Dom4jXmlElement) iter.next();
            sb.append(elem.node.getName()).append('/');
        }
        return sb.toString();
    }
}
