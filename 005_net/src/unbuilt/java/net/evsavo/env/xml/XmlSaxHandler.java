/*
 * Drives a namespace-aware SAX parse and forwards each event to an XmlListener, while tracking
 * in-scope prefixes and optionally rebuilding parts of the input as XML strings. A listener gets
 * the handler in onDocumentStart and may call startFragment inside onElementStart. From then on,
 * each start, text and end event is also written into that fragment until endFragment returns the
 * XML built so far or discardFragment drops it. Fragments nest as a stack, so several can record
 * at once. Listener failures leave the parser as SAXException, and parse2 turns them back into
 * TinyException.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.evsavo.env.Checks;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxHandler extends DefaultHandler {
    private XmlListener listener;
    /**
     * The last started element, kept so startFragment can open a fragment with it.
     */
    private String curUri;
    private String curQName;
    private Attributes curAttributes;
    /**
     * The current URI for each prefix, as reported by startPrefixMapping; used to fill in missing
     * element and attribute URIs and to write Requires declarations.
     */
    Map prefixUris = new HashMap();
    /**
     * If a prefix has a saved stack here, endPrefixMapping restores the top URI and drops the
     * stack once it is empty; otherwise the prefix is forgotten.
     */
    Map prefixStacks = new HashMap();

    // Open fragments. The user may want what has been processed so far as a string, so
    // for every processed element each fragment builds the same element to fill in that string.
    private ArrayList fragments;

    /**
     * A fresh handler is built on each call, so fragment and prefix state never carry over between
     * parses. I/O errors from the stream are not caught and reach the caller as IOException.
     */
    public static void parse2(InputStream fileinput, XmlListener l) throws TinyException, IOException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(fileinput, new XmlSaxHandler(l));
        } catch (SAXException se) {
            if (se.getException() instanceof TinyException)
                throw (TinyException) se.getException();
            else
                throw new TinyException("Error parsing xml", se);
        } catch (ParserConfigurationException pce) {
            throw new TinyException("Error parsing xml", pce);
        }


    }

    private XmlSaxHandler(XmlListener l) {
        listener = l;
        fragments = new ArrayList();
    }

    // External entities and DTDs resolve to nothing.
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    public void startDocument() throws SAXException {
        try {
            listener.onDocumentStart(this);
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    public void endDocument() throws SAXException {
        try {
            listener.onDocumentEnd();
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    /**
     * Must run while an element is current, normally from onElementStart, and the new fragment
     * starts with that element and its attributes. startElement has already walked the fragment
     * list before it calls the listener, so the new fragment does not get this element twice.
     */
    public void startFragment() throws IOException {
        XmlFragment fragment = new XmlFragment();
        fragments.add(fragment);

        writeAttributes(fragment, curUri, curQName, curAttributes);
    }

    public String endFragment() throws IOException {
        // Takes the most recently started fragment, so calls must nest like elements; calling it
        // with no open fragment throws IndexOutOfBoundsException.
        XmlFragment fragment = (XmlFragment) fragments.remove(fragments.size() - 1);
        return fragment.getXml();
    }

    public void discardFragment() throws IOException {
        XmlFragment fragment = (XmlFragment) fragments.remove(fragments.size() - 1);
        // Only the buffer is closed, and the recorded XML is dropped.
        fragment.closeStream();
    }

    /**
     * Adds one element under the fragment's innermost open builder and pushes the new builder, so
     * the builder stack mirrors the open elements; endElement pops it again.
     */
    private void writeAttributes(XmlFragment fragment, String uri, String qname, Attributes attributes) {
        // Our fragment holds parser-like things for every level in the hierarchy.
        // Add one from the current level.
        XmlElementBuilder elem = ((XmlElementBuilder) fragment.builders.get(fragment.builders.size() - 1)).addElement(qname, uri);

        for (int i = 0; i < attributes.getLength(); i++) {
            String aQName = attributes.getQName(i);
            String value = attributes.getValue(i);
            String aUri = attributes.getURI(i);

            // No URI given: resolve the prefix through the writer's namespace context.
            if (aUri == null || aUri.length() == 0) {
                // A name without a colon gives the empty prefix, which is looked up as the default
                // namespace in the writer's context.
                int colon = aQName.indexOf(':');
                Checks.check(colon != -1);
                String prefix = colon == -1 ? "" : aQName.substring(0, colon);
                aUri = elem.writer.getStreamWriter().getNamespaceContext().getNamespaceURI(prefix);
            }

            // Requires lists prefixes whose namespace declarations are written on this element.
            if (aQName.equals("Requires")) {
                Checks.check(value.indexOf(' ') != -1 || value.indexOf(',') != -1);
                StringTokenizer tokenizer = new StringTokenizer(value, ",");
                while (tokenizer.hasMoreTokens()) {
                    String aPrefix = tokenizer.nextToken().trim();
                    if (aPrefix.length() == 0)
                        continue;

                    String aUri2 = (String) prefixUris.get(aPrefix);
                    elem.addAttribute("xmlns:" + aPrefix, aUri2);
                }
            }


            // The attribute itself is still written after any declarations; it goes without a
            // namespace only when no URI was found.
            if (aUri == null || aUri.length() == 0)
                elem.addAttribute(aQName, value);
            else
                elem.addAttributeNs(aQName, aUri, value);
        }

        fragment.builders.add(elem);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        try {
            prefixUris.put(prefix, uri);
            listener.onPrefixStart(prefix, uri);
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        try {
            List stack = (List) prefixStacks.get(prefix);
            if (stack == null) {
                prefixUris.remove(prefix);
            } else {
                String uri = (String) stack.remove(stack.size() - 1);
                prefixUris.put(prefix, uri);
                if (stack.size() == 0)
                    prefixStacks.remove(prefix);
            }
            listener.onPrefixEnd(prefix);
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Sometimes uri isn't provided, it just looks up the prefix via current prefixes before qName.
        if (uri == null || uri.length() == 0) {
            // Only a colon after the first character counts as a prefix: "p:item" looks up "p",
            // and "item" looks up the empty prefix. If the prefix is unknown, the empty uri is
            // kept.
            String prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "";
            String uri2 = (String) prefixUris.get(prefix);
            if (uri2 != null)
                uri = uri2;
        }

        try {
            curUri = uri;
            curQName = qName;
            curAttributes = attributes;
            for (Iterator frags = fragments.iterator(); frags.hasNext();) {
                XmlFragment f = (XmlFragment) frags.next();
                writeAttributes(f, uri, qName, attributes);

            }

            listener.onElementStart(uri, localName, qName, new XmlAttributes(attributes));
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Sometimes uri isn't provided, it just looks up the prefix via current prefixes before qName.
        if (uri == null || uri.length() == 0) {
            String prefix = qName.indexOf(':') > 0 ? qName.substring(0, qName.indexOf(':')) : "";
            String uri2 = (String) prefixUris.get(prefix);
            if (uri2 != null)
                uri = uri2;
        }

        try {
            // A fragment must be ended or discarded before the element enclosing its first element
            // ends. One more pop would remove its root writer, and later events would throw
            // IndexOutOfBoundsException.
            for (Iterator it = fragments.iterator(); it.hasNext();) {
                XmlFragment f = (XmlFragment) it.next();
                f.builders.remove(f.builders.size() - 1);
            }

            listener.onElementEnd(uri, localName, qName);
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {

        try {
            // Text, including whitespace between elements, goes to the innermost open element of
            // every fragment.
            for (Iterator it = fragments.iterator(); it.hasNext();) {
                XmlFragment f = (XmlFragment) it.next();
                XmlElementBuilder builder = (XmlElementBuilder) f.builders.get(f.builders.size() - 1);
                builder.addText(ch, start, length);
            }
            listener.onCharacters(ch, start, length);
        } catch (TinyException te) {
            throw new SAXException(te);
        }
    }

    /**
     * One recording: a byte buffer, a stream writer into it, and a stack of builders with the
     * writer itself at the bottom, so the fragment's first element is added at document level.
     */
    private static class XmlFragment {
        private XmlStreamWriter writer;
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Our fragment holds parser-like things for every level in the hierarchy.
        private ArrayList builders;

        private XmlFragment() {
            writer = XmlStreamWriter.create(buffer, false);
            builders = new ArrayList();
            builders.add(writer);
        }

        String getXml() throws IOException {
            writer.finish();
            String s = new String(buffer.toByteArray(), "UTF8");
            buffer.close();
            return s;
        }

        void closeStream() throws IOException {
            buffer.close();
        }
    }


}
