/*
 * Root of a streamed document: it owns the Woodstox writer and the stack of scopes that every
 * StreamXmlElement of the document reaches through its writer field. Each open element has one
 * Scope holding the prefix bindings it declared. push adds a scope when a start tag is written,
 * popUntil removes scopes and writes end tags, and lookupNamespace searches bindings from the
 * innermost scope outward. The XML declaration is written at construction and the single root
 * element follows it. close ends whatever is still open before finishing the document.
 */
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

import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

import org.codehaus.stax2.XMLStreamWriter2;

/**
 * An implementation of XmlWriter producing an XML document on a write-through basis
 * using Woodstox.
 *
 */
public class StreamXmlWriter extends StreamXmlElement implements XmlDocumentWriter
{
    private XMLStreamWriter2 streamWriter;
    private ArrayList scopes;

    /**
     * The map is created lazily, so an element that declares nothing needs no map; a repeated
     * prefix replaces the earlier URI.
     */
    protected static class Scope
    {
        private StreamXmlElement element;
        private Map mappings;

        public Scope(StreamXmlElement element)
        {
            this.element = element;
        }

        public StreamXmlElement getElement()
        {
            return element;
        }

        public void putMapping(String prefix, String uri)
        {
            if (mappings == null)
                mappings = new HashMap();
            mappings.put(prefix, uri);
        }

        public String lookupUri(String prefix)
        {
            if (mappings == null)
                return null;
            return (String)mappings.get(prefix);
        }
    }
    private static WstxOutputFactory factory = new WstxOutputFactory();

    /**
     * With repairing off, the stream writer adds no xmlns declarations of its own, so the element
     * code writes them itself and tracks them in the scopes.
     */
    static
    {
        // namespace repairing is turned off for the output factory
        factory.setProperty("javax.xml.stream.isRepairingNamespaces", Boolean.FALSE);
    }

    public static XmlDocumentWriter create(OutputStream out, boolean useIndent)
    {
        try
        {
            return new StreamXmlWriter(out);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private StreamXmlWriter(OutputStream out) throws XMLStreamException, UnsupportedEncodingException
    {
        super();
        this.writer = this;
        // Output goes through a UTF-8 OutputStreamWriter, matching the encoding named in the
        // declaration written next.
        this.streamWriter = factory.createXMLStreamWriter(new OutputStreamWriter(out, "UTF-8"), "UTF-8");
        streamWriter.writeStartDocument("UTF-8", "1.0");
        scopes = new ArrayList();
    }

    XMLStreamWriter2 getWriter()
    {
        return streamWriter;
    }

    @Override
    public XmlElementWriter addChild(String localName)
    {
        // The writer itself is never on the stack, so a non-empty stack means a root element is
        // already open.
        if (scopes.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        try
        {
            return startElement(localName);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addElement("+localName+")");
        }
    }

    @Override
    public XmlElementWriter addChildWithValue(String qName, String namespaceUri)
    {
        if (scopes.size() > 0)
            throw new IllegalArgumentException("Can only have one base element");
        try
        {
            return startElementNs(qName, namespaceUri);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addElement("+qName+","+namespaceUri+")");
        }
    }

    @Override
    public XmlDocumentWriter withDoctype(String target, String data)
    {
        if (scopes.size() > 0)
            throw new IllegalArgumentException("Must place processing instructions before elements");
        try
        {
            streamWriter.writeProcessingInstruction(target, data);
            return this;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage() + " in addProcessingInstruction(" + target + "," + data + ")");
        }
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            // Ends open elements innermost first, one end tag per scope, then ends the document
            // and flushes; the underlying stream is not closed here.
            while (scopes.size() > 0)
            {
                scopes.remove(scopes.size()-1);
                streamWriter.writeEndElement();
            }
            streamWriter.writeEndDocument();
            streamWriter.flush();
        }
        catch (XMLStreamException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Pops the scopes above element, writing an end tag for each, and stops with element's scope
     * on top. Example: with root, a and b open, popUntil(a) ends b only. If element's id is never
     * found, every element has been ended and the call fails.
     */
    void popUntil(StreamXmlElement element) throws XMLStreamException
    {
        while (scopes.size() > 0)
        {
            Scope topmost = (Scope) scopes.get(scopes.size()-1);
            if (topmost.getElement().getUniqueId() == element.getUniqueId())
                return;
            scopes.remove(scopes.size()-1);
            streamWriter.writeEndElement();
        }
        throw new IllegalArgumentException("tried to use element already written");
    }

    void push(StreamXmlElement element)
    {
        scopes.add(new Scope(element));
    }

    /**
     * Records the binding in the innermost scope; with no element open, get(-1) throws
     * IndexOutOfBoundsException.
     */
    void addNamespaceMapping(String prefix, String uri)
    {
        ((Scope) scopes.get(scopes.size()-1)).putMapping(prefix, uri);
    }

    /**
     * Example: root binds "" to U1 and its child binds "x" to U2. From inside the child, "x"
     * resolves to U2 at the top, while "" falls through to U1. Null means no open element binds
     * the prefix.
     */
    String lookupNamespace(String prefix)
    {
        ListIterator i = scopes.listIterator(scopes.size());
        while (i.hasPrevious())
        {
            Scope s = (Scope) i.previous();
            String result = s.lookupUri(prefix);
            if (result != null)
                return result;
        }
        return null;
    }
}
