/*
 * Writes XML straight to a Woodstox stream writer as calls arrive, with one of these objects
 * standing for each open element. All objects of a document share one StreamXmlWriter, which keeps
 * the stack of open elements and their namespace bindings. Before writing, most methods call
 * popUntil(this), which ends every element opened after this one. Writing to an outer element
 * therefore closes the inner ones, and an element that has been closed can no longer be used.
 * Stream failures are rethrown as IllegalArgumentException with the method and its arguments in
 * the message; addInnerXml raises TinyException instead.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import net.evsavo.util.xml.XmlElementWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

/**
 * An implementation of XmlElementWriter, an abstracted interface into Woodstox (StAX implementation).
 *
 */
public class StreamXmlElement implements XmlElementWriter
{
    protected StreamXmlWriter writer;
    private String defaultNamespaceUri;
    /**
     * Shared parser for addInnerXml, set up once in the static block.
     */
    private static XMLInputFactory2 inputFactory;
    /**
     * Source of ids for every instance, whichever constructor runs; popUntil compares these ids to
     * find an element on the stack.
     */
    private static int idCounter = 1;
    private int uniqueId;

    /**
     * Setting the system property makes XMLInputFactory.newInstance pick Woodstox for the whole
     * JVM, and the cast that follows needs a Stax2 factory. External entities in injected content
     * stay unresolved.
     */
    static
    {
        // Use the Woodstox StAX input factory.
        System.setProperty("javax.xml.stream.XMLInputFactory",
            "com.ctc.wstx.stax.WstxInputFactory");
        inputFactory = (XMLInputFactory2)XMLInputFactory.newInstance();

        inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        // stax2 property!
        inputFactory.setProperty(XMLInputFactory2.P_REPORT_PROLOG_WHITESPACE, Boolean.TRUE);
        // external entities are not resolved
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Private: child elements are made only by startElement and startElementNs, which push the
     * result onto the writer's stack.
     */
    private StreamXmlElement(StreamXmlWriter writer)
    {
        this.writer = writer;
        uniqueId = idCounter++;
    }
    
    /**
     * Used by StreamXmlWriter, which sets writer to itself after this constructor runs.
     */
    protected StreamXmlElement()
    {
		this.uniqueId = idCounter++;
    }
    
    /**
     * XmlElementWriter objects have unique ids, not matter how they are constructed.
     * This supports a basic scheme of object identity.
     */
    public int getUniqueId()
    {
    	return uniqueId;
    }

    /**
     * No popUntil call here, so the comment lands at the stream's current position, inside
     * whichever element is innermost open, which is not necessarily this one.
     */
    @Override
    public XmlElementWriter addComment2(String text)
    {
        try {
            writer.getWriter().writeComment(text);
            return this;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addComment("+text+")");
        }
    }

    @Override
    public XmlElementWriter addChild(String qName)
    {
        try
        {
            writer.popUntil(this);
            return startElement(qName);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addElement("+qName+")");
        }
    }

    /**
     * The new element is pushed only after its start tag is written; attributes and children of
     * the new element must be written through the returned object.
     */
    protected StreamXmlElement startElement(String tag) throws XMLStreamException
    {
        XMLStreamWriter2 w = writer.getWriter();
        w.writeStartElement(tag);
        StreamXmlElement result = new StreamXmlElement(writer);
        writer.push(result);
        return result;
    }

    @Override
    public XmlElementWriter addChildWithValue(String qName, String namespaceUri)
    {
        try
        {
            writer.popUntil(this);
            return startElementNs(qName, namespaceUri);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addElement("+qName+","+namespaceUri+")");
        }
    }

    /**
     * Splits the prefix off qName and declares it only when the nearest binding differs. Example:
     * "x:item" with URI U gives colpos 1, prefix "x" and local name "item"; if an enclosing scope
     * already maps "x" to U, no xmlns attribute is written. Without a colon, colpos is -1, the
     * prefix is empty and substring(0) keeps the whole name.
     */
    protected StreamXmlElement startElementNs(String qName, String namespaceUri) throws XMLStreamException
    {
        int colpos = qName.indexOf(':');
        String prefix = colpos == -1 ? "" : qName.substring(0, colpos);
        String currentUri = writer.lookupNamespace(prefix);
        boolean declareNamespace = !(currentUri != null && currentUri.equals(namespaceUri));
        if (declareNamespace)
            writer.getWriter().setPrefix(prefix, namespaceUri);
        writer.getWriter().writeStartElement(prefix, qName.substring(colpos+1), namespaceUri);
        // Namespace repairing is off in the output factory, so the declaration has to be written
        // explicitly right after the start tag.
        if (declareNamespace)
            writer.getWriter().writeNamespace(prefix, namespaceUri);
        StreamXmlElement result = new StreamXmlElement(writer);
        writer.push(result);
        // The mapping goes into the scope just pushed, so it disappears when the new element ends.
        if (declareNamespace)
            writer.addNamespaceMapping(prefix, namespaceUri);
        return result;
    }

    /**
     * Declares a namespace on this element rather than adding a child. The prefix is bound in the
     * stream writer, written as an xmlns attribute and recorded in this element's scope. The first
     * empty-prefix URI declared is kept in defaultNamespaceUri.
     */
    @Override
    public XmlElementWriter addNamedChild(String prefix, String namespaceUri)
    {
        try
        {
            writer.popUntil(this);
            writer.getWriter().setPrefix(prefix, namespaceUri);
            writer.getWriter().writeNamespace(prefix, namespaceUri);
            writer.addNamespaceMapping(prefix, namespaceUri);
            if (defaultNamespaceUri == null) {
                if (prefix.length() == 0) {
                    defaultNamespaceUri = namespaceUri;
                }
            }
            return this;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addNamespace("+prefix+","+namespaceUri+")");
        }
    }

    /**
     * Looks up its argument as a prefix through the writer's scopes, innermost first, and returns
     * null when no open element binds it.
     */
    @Override
    public String getAttribute(String namespaceUri) throws TinyException
    {
        return writer.lookupNamespace(namespaceUri);
    }

    /**
     * StAX accepts attributes only while the start tag is open, so this must come before any child
     * or text of this element. A null value is written as an empty string.
     */
    @Override
    public XmlElementWriter setAttribute(String localName, String value)
    {
        try
        {
            writer.popUntil(this);
            writer.getWriter().writeAttribute(localName, value == null ? "" : value);
            return this;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage() + " in addAttribute(" + localName + "," + value + ")");
        }
    }

    /**
     * Writes a namespaced attribute on this element. The check asks the stream writer which prefix
     * is currently bound to the URI. A missing or different prefix leads to a new declaration,
     * which is recorded in this element's scope, now on top after popUntil.
     */
    @Override
    public XmlElementWriter addChildWithAttribute(String qName, String namespaceUri, String value)
    {
        try
        {
            writer.popUntil(this);
            int colpos = qName.indexOf(':');
            String prefix = colpos == -1 ? "" : qName.substring(0, colpos);
            String currentPrefix = writer.getWriter().getPrefix(namespaceUri);
            boolean declareNamespace = !(currentPrefix != null && currentPrefix.equals(prefix));
            if (declareNamespace)
            {
                writer.getWriter().setPrefix(prefix, namespaceUri);
                writer.getWriter().writeNamespace(prefix, namespaceUri);
                writer.addNamespaceMapping(prefix, namespaceUri);
            }
            writer.getWriter().writeAttribute(prefix, namespaceUri, qName.substring(colpos+1), value);
            return this;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in addAttribute("+qName+","+namespaceUri+","+value+")");
        }
    }

    @Override
    public void setText2(String text)
    {
        try
        {
            writer.popUntil(this);
            writer.getWriter().writeCharacters(text);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in setText("+text+")");
        }
    }

    @Override
    public void addCharacters(char[] ch, int start, int length)
    {
        try
        {
            writer.popUntil(this);
            writer.getWriter().writeCharacters(ch, start, length);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in setText("+Arrays.toString(ch)+","+start+","+length+")");
        }
    }

    /**
     * Content goes through writeRaw, so it is emitted exactly as given, with no CDATA wrapper and
     * no escaping.
     */
    @Override
    public void addCData(String rawContent)
    {
        try
        {
            writer.popUntil(this);
            writer.getWriter().writeRaw(rawContent);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage()+" in setRawText("+rawContent+")");
        }
    }

    /**
     * Parses content as a UTF-8 document and replays its events into the output, dropping
     * comments, the document start and end, and any DTD. The content must therefore be well-formed
     * with a single root. Example: "<a>x</a>" copies the start of a, the text x and the end of a.
     * Copied elements are not pushed onto the writer's stack, so their own copied end events close
     * them.
     */
    @Override
    public void addInnerXml(String content) throws TinyException
    {
        try
        {
            writer.popUntil(this);
            XMLStreamReader2 injectedContent = (XMLStreamReader2) inputFactory.createXMLStreamReader(
                    new ByteArrayInputStream(content.getBytes("UTF8")));
            int evt = injectedContent.getEventType();
            // Each pass handles the current event before advancing. The loop stops before
            // processing the final END_DOCUMENT, which would be skipped anyway.
            while (injectedContent.hasNext())
            {
                switch (evt)
                {
                case XMLEvent.COMMENT:
                case XMLEvent.START_DOCUMENT:
                case XMLEvent.END_DOCUMENT:
                case XMLEvent.DTD:
                    break;
                default:
                    writer.getWriter().copyEventFromReader(injectedContent, false);
                    break;
                }
                evt = injectedContent.next();
            }
            injectedContent.close();
        }
        catch (XMLStreamException e)
        {
            throw new TinyException("addInnerXml", e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TinyException("addInnerXml", e);
        }
    }
}
