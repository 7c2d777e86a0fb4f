/*
 * Receives SAX events, fills in namespace URIs for names that arrive without one, and forwards
 * every event to an XmlEventHandler. Handler exceptions travel through SAX wrapped in SAXException
 * and are unwrapped again in parse2. A prefix table tracks the bindings in scope, keeping shadowed
 * ones on a per-prefix stack. While fragments are open, each element start, text chunk and element
 * end is also replayed into one XmlDocumentWriter per fragment. A handler can therefore capture
 * the XML of a subtree as a string by calling beginFragment in startElement and endFragment in the
 * matching endElement.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.DebugTrace;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxHandler extends DefaultHandler {
    /**
     * One capture in progress: its writer serializes into an in-memory buffer, and elements is a
     * stack whose top is the element that receives the next child or text.
     */
    private static class XmlFragment {
        private net.evsavo.util.xml.XmlDocumentWriter writer;
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private ArrayList/**@link XmlElementWriter*/elements;

        private XmlFragment() {
            writer = XmlWriterFactory.createWriter(buffer, false);
            elements = new ArrayList();
            // The document writer itself is the stack's bottom entry, so the first captured
            // element becomes the top-level element of the fragment.
            elements.add(writer);
        }

        String finishToString() throws IOException {
            try {
                // The writer is closed before the buffer is read, so the document is complete
                // before its bytes are decoded as UTF-8.
                writer.close();
                String xml = new String(buffer.toByteArray(), "UTF8");
                buffer.close();
                return xml;
            } catch (TinyException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Drops the buffer without closing the writer, so the captured text is never turned into a
         * string.
         */
        void closeBuffer() throws IOException {
            buffer.close();
        }
    }

    /** @param in A stream to read.
     * @param handler the handler to send xml to
     * @throws net.evsavo.env.xml.TinyException If any error occurs. */
    public static void parse2(InputStream in, XmlEventHandler handler) throws TinyException, IOException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, the parser reports URIs and local names and calls
            // startPrefixMapping and endPrefixMapping, which fill the prefix table.
            spf.setNamespaceAware(true);
            // do not resolve external entities or load external DTDs
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException | ParserConfigurationException ex) {
                // the parser does not support these features
            }
            SAXParser sp = spf.newSAXParser();
    
            sp.parse(in, new XmlSaxHandler(handler));
        } catch (SAXException ex) {
            // A TinyException thrown by the handler reaches here inside a SAXException and is
            // rethrown unchanged, so callers see the handler's own error.
            if (ex.getException() instanceof TinyException) {
                throw (TinyException) ex.getException();
            }
            throw new TinyException("Error parsing xml", ex);
        } catch (ParserConfigurationException ex) {
            throw new TinyException("Error parsing xml", ex);
        }
    }

    /**
     * The current fields hold the arguments of the most recent startElement, which beginFragment
     * uses as the fragment's first element.
     */
    private XmlEventHandler h;
    private String currentUri;
    private String currentQName;
    private Attributes currentAttributes;

    /**The current prefixes. The key is a prefix and the value is the associated namespace URI. If the prefix has not yet been mapped, the entry should not exist. */
    Map prefixes = new HashMap();
    /** The prefixes stack. The key is a prefix and the value is a list of namespace URI's. */
    Map prefixStack = new HashMap();
    /**
     * Open fragments in the order they were begun; endFragment and discardFragment always take the
     * last one, so captures nest like a stack.
     */
    private ArrayList/**@link XmlFragment*/fragments;

    private XmlSaxHandler(XmlEventHandler handler) {
        this.h = handler;
        fragments = new ArrayList();
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            h.startDocument(this);
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            h.endDocument();
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    /**Dump everything coming in through SAX to the XmlDocumentWriter until endFragment is called. We run in parallel to the events seen
     * by the handler.
     */
    public void beginFragment() throws IOException{
        try {
            XmlFragment frag = new XmlFragment();
            fragments.add(frag);

            // Only the element recorded by the latest startElement is written, so this must be
            // called from within the handler's startElement to capture that element's whole
            // subtree.
            writeElementStart(frag, currentUri, currentQName, currentAttributes);
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public String endFragment() throws IOException {
        // Must match an earlier beginFragment; the latest begun fragment is removed and its XML
        // returned as a string.
        XmlFragment xml = (XmlFragment) fragments.remove(fragments.size() - 1);
        return xml.finishToString();
    }

    public void discardFragment() throws IOException {
        XmlFragment frag = (XmlFragment) fragments.remove(fragments.size() - 1);
        frag.closeBuffer();
    }

    private void writeElementStart(XmlFragment frag, String uri, String qName, Attributes attributes) throws TinyException {
        // The new element is added under the fragment's top entry, with qName and the resolved uri
        // as its name and namespace.
        net.evsavo.util.xml.XmlElementWriter e = ((net.evsavo.util.xml.XmlElementWriter) frag.elements.get(frag.elements.size() - 1)).addChildWithValue(qName, uri);
        for (int ii = 0; ii < attributes.getLength(); ii++) {
            // lookup the prefix, uri and value for the attribute
            String aLocalName = attributes.getQName(ii);
            String aValue = attributes.getValue(ii);
            String aUri = attributes.getURI(ii);
            // For an attribute without a URI, the prefix before the colon is resolved at the new
            // element; for example "x:id" looks up "x" and a plain "id" looks up the empty prefix.
            if ((aUri == null) || (aUri.length() == 0)) {
                int i = aLocalName.indexOf(':');
                DebugTrace.traceIf(i == -1);
                String aQPrefix = (i == -1) ? "" : aLocalName.substring(0, i);
                DebugTrace.traceIf(aQPrefix.length() > 0);
                aUri = e.getAttribute(aQPrefix);
            }

            // if this is a Requires statement, add prefixes
            if (aLocalName.equals("Requires")) {
                 DebugTrace.traceIf((aValue.indexOf(' ') != -1) || (aValue.indexOf(',') != -1));
                // For an attribute named Requires, each trimmed, non-empty comma-separated token
                // is declared on the new element as xmlns:token with its URI from the prefix
                // table, e.g. "a, b" declares xmlns:a and xmlns:b.
                java.util.StringTokenizer st = new java.util.StringTokenizer(aValue, ",");
                while (st.hasMoreTokens()) {
                    String prefix = st.nextToken().trim();
                    if (prefix.length() == 0)
                        continue;
                    String uri2 = (String) prefixes.get(prefix);
                    e.setAttribute("xmlns:" + prefix, uri2);
                }
            }
            // with an empty uri, set the attribute without a namespace.
            if ((aUri == null) || (aUri.length() == 0))
                e.setAttribute(aLocalName, aValue);
            else
                e.addChildWithAttribute(aLocalName, aUri, aValue);
        }
        // Pushing the new element makes later text and children go under it until the matching
        // endElement pops it.
        frag.elements.add(e);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        try {
            // add to the prefix and namespace tables
            String previous = (String) prefixes.put(prefix, uri);
            // When a prefix is rebound, the binding it shadows is saved; for example, an outer
            // a=u1 and an inner a=u2 leave prefixes a=u2 with the stack for a holding u1.
            if (previous != null) {
                List list = (List) prefixStack.get(prefix);
                if (list == null) {
                    list = new ArrayList();
                    prefixStack.put(prefix, list);
                }
                list.add(previous);
            }


            h.startPrefixMapping(prefix, uri);
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        try {
            // remove from the prefix and namespace tables
            List list = (List)prefixStack.get(prefix);
            // Without saved bindings the prefix goes out of scope entirely; otherwise the latest
            // shadowed URI is restored, and the stack entry is dropped once it is empty.
            if(list == null)
                this.prefixes.remove(prefix);
            else {
               String pfx = (String)list.remove(list.size() - 1);
                this.prefixes.put(prefix, pfx);
                if (list.size() == 0)
                    prefixStack.remove(prefix);
            }

            h.endPrefixMapping(prefix);
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (uri == null || uri.length() == 0) {
            // Only a colon after the first character counts as a prefix, so "x:foo" looks up "x"
            // and "foo" looks up the default binding under the empty prefix; the URI is replaced
            // only if a binding exists.
            String q = (qName.indexOf(':') > 0) ? qName.substring(0, qName.indexOf(':')) : "";
            String newUri = (String) prefixes.get(q);
            if (newUri != null)
                uri = newUri;
        }

        try {
            // These are recorded before the handler runs, so a beginFragment call from the handler
            // sees this element.
            currentUri = uri;
            currentQName = qName;
            currentAttributes = attributes;

            // Fragments are replayed before the handler is called, so a fragment begun by this
            // call's handler is not written to twice.
            for (int ii = 0; ii < fragments.size(); ii++) {
                XmlFragment frag = (XmlFragment) fragments.get(ii);
                writeElementStart(frag, uri, qName, attributes);
            }

            // The handler receives the resolved URI, not necessarily the one SAX supplied.
            h.startElement(uri, localName, qName, new AttributeSet(attributes));
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // SAX reports endPrefixMapping after endElement, so the bindings of this element are still
        // in the table for this lookup.
        if (uri == null || uri.length() == 0) {
            String q = (qName.indexOf(':') > 0) ? qName.substring(0, qName.indexOf(':')) : "";
            String newUri = (String) prefixes.get(q);
            if (newUri != null)
                uri = newUri;
        }

        try {
            // Each fragment's stack is popped before the handler runs, so a fragment ended in the
            // handler is already back at its document writer.
            for (int ii = 0; ii < fragments.size(); ii++) {
                XmlFragment frag = (XmlFragment) fragments.get(ii);
                frag.elements.remove(frag.elements.size() - 1);
            }

            h.endElement(uri, localName, qName);
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
            // Text goes to the open element of every fragment and is then forwarded to the
            // handler.
            for (int ii = 0; ii < fragments.size(); ii++) {
                XmlFragment frag = (XmlFragment) fragments.get(ii);
                ((net.evsavo.util.xml.XmlElementWriter) frag.elements.get(frag.elements.size() - 1)).addCharacters(ch, start, length);
            }

            h.characters(ch, start, length);
        } catch (TinyException e) {
            throw new SAXException(e);
        }
    }
}
