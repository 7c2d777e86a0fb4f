/*
 * Parses an XML stream with a namespace-aware SAX parser and relays each event to an XmlEventSink,
 * while it can also serialize subtrees back into strings. The sink gets the handler in
 * onStartDocument and may call beginCapture during onStartElement. From then on each element,
 * attribute and text event is also written into a CaptureFrame until the matching endCapture or
 * discardCapture. Frames nest as a stack, and every open frame receives every event. Prefix
 * bindings recorded in startPrefixMapping fill in missing namespace URIs and the declarations that
 * a Requires attribute names.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

/**
 * SAX event handler that forwards events to an XmlEventSink and can capture
 * subdocuments of the input event stream as XML text.
 */
public class XmlSaxHandler extends DefaultHandler {
	private XmlEventSink sink;
	/**
	 * The current element's URI, qName and attributes, recorded in startElement so that
	 * beginCapture can open that same element in a new frame.
	 */
	private String currentUri;
	private String currentQName;
	private Attributes currentAttributes;

	/**
	 * One capture in progress: a non-pretty writer into an in-memory buffer, plus a stack whose
	 * first entry is the document writer and whose top is the innermost open element.
	 */
	private static class CaptureFrame {
		private XmlDocumentWriter writer;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private ArrayList<XmlWriter> elementStack;

		private CaptureFrame() {
			writer = XmlWriterFactory.createWriter(buffer, false);
			elementStack = new ArrayList<XmlWriter>();
			elementStack.add(writer);
		}

		/**
		 * Closing the writer pushes its output into the buffer before the bytes are decoded as
		 * UTF-8; a TinyException from closing becomes an IOException.
		 */
		String finishText() throws IOException {
			try {
				writer.close();
				String s = new String(buffer.toByteArray(), "UTF8");
				buffer.close();
				return s;
			} catch (TinyException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		void close() throws IOException {
			buffer.close();
		}
	}

	/**
	 * Entries are only added or overwritten here, so a lookup returns the URI most recently bound
	 * to that prefix anywhere earlier in the document.
	 */
	Map<String, String> prefixUris=new HashMap<String,String>();
	Map prefixMappings=new HashMap();

	private ArrayList<CaptureFrame> frames;

	public static void parse2(InputStream is, XmlEventSink sink)
			throws TinyException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			disableExternalEntities(factory);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, new XmlSaxHandler(sink));
		} catch (SAXException e) {
			// The handler wraps each sink TinyException in a SAXException, so the original is
			// unwrapped and rethrown; other SAX errors get a new TinyException.
			if (e.getException() instanceof TinyException)
				throw (TinyException)e.getException();
			throw new TinyException("Error parsing xml", e);
		} catch (ParserConfigurationException e) {
			throw new TinyException("Error parsing xml", e);
		}
	}

	/** Turns off external entity expansion where the parser supports it. */
	private static void disableExternalEntities(SAXParserFactory factory) {
		// All three features share one try, so a parser that rejects one skips the features after
		// it.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features, keep its defaults
		} catch (SAXException e) {
			// parser does not support these features, keep its defaults
		}
	}

	private XmlSaxHandler(XmlEventSink sink) {
		this.sink = sink;
		frames = new ArrayList<CaptureFrame>();
	}

	/** Resolves the SVG 1.0 DTD to an empty document; other entities use the default resolution. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		// The SVG 1.0 DTD is answered with an empty document, so the parser never fetches it.
		if (systemId!=null && systemId.endsWith("svg10.dtd"))
			return new InputSource(new StringReader(""));
		return super.resolveEntity(publicId, systemId);
	}

	@Override
	public void startDocument() throws SAXException {
		try {
			sink.onStartDocument(this);
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			sink.onEndDocument();
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Call this from the sink's onStartElement: startElement has already opened the element in the
	 * existing frames, so only the new frame opens it here.
	 */
	public void beginCapture() throws IOException {
		try {
			CaptureFrame f = new CaptureFrame();
			frames.add(f);
			openElement(f, currentUri, currentQName, currentAttributes);
		} catch (TinyException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public String endCapture() throws IOException {
		// Frames close last-in first-out, and each call must match an earlier beginCapture,
		// because an empty list makes remove(-1) throw.
		CaptureFrame f = frames.remove(frames.size() - 1);
		return f.finishText();
	}

	public void discardCapture() throws IOException {
		// Drops the innermost frame and closes its buffer without producing text.
		CaptureFrame f = frames.remove(frames.size() - 1);
		f.close();
	}

	private void openElement(CaptureFrame frame, String ns, String name, Attributes attributes)
			throws TinyException {
		XmlWriter writer = frame.elementStack.get(frame.elementStack.size() - 1);
		// The writer returned for the new element becomes the stack top at the end, so later
		// attributes, characters and children go inside it.
		writer = writer.attribute(name, ns);
		for (int i = 0; i < attributes.getLength(); i++) {
			String aName = attributes.getQName(i);
			String value = attributes.getValue(i);
			String attrNs = attributes.getURI(i);
			// An attribute without a URI gets one from its qName prefix through the writer; for
			// "xlink:href" the writer resolves "xlink".
			if (attrNs == null || attrNs.length() == 0) {
				int n = aName.indexOf(":");
				Diagnostics.check(n != -1);
				String prefix = n == -1 ? "" : aName.substring(0, n);
				Diagnostics.check(prefix.length() > 0);
				attrNs = writer.resolvePrefix(prefix);
			}

			// For Requires="a, b", the tokens "a" and " b" trim to "a" and "b", and each is
			// declared as xmlns:a or xmlns:b with its URI from prefixUris.
			if (aName.equals("Requires")) {
				Diagnostics.check(value.indexOf(' ') != -1 || value.indexOf(',') != -1);
				StringTokenizer st = new StringTokenizer(value, ",");
				while (st.hasMoreTokens()) {
					String prefix = st.nextToken().trim();
					if (prefix.length() == 0)
						continue;
					String uri=prefixUris.get(prefix);
					writer.writeNamespace2("xmlns:" + prefix, uri);
				}
			}
			// An attribute still without a URI goes out through writeNamespace2 under its qName;
			// the rest are written as qualified attributes.
			if ((attrNs == null) || (attrNs.length() == 0))
				writer.writeNamespace2(aName, value);
			else writer.writeQualifiedAttribute(aName, attrNs, value);
		}
		frame.elementStack.add(writer);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		try {
			prefixUris.put(prefix, uri);
			sink.onStartPrefixMapping(prefix, uri);
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		try {
			prefixMappings.remove(prefix);
			sink.onEndPrefixMapping(prefix);
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void startElement(String ns, String name, String qName, Attributes attributes)
			throws SAXException {
		// no namespace reported: look it up from the element's prefix
		if ((ns == null) || (ns.length() == 0)) {
			// For qName "svg:rect" the prefix is "svg"; an unprefixed name uses "", which finds a
			// default namespace if one was mapped.
			String prefix = (qName.indexOf(':') > 0) ? qName.substring(0, qName.indexOf(':')) : "";
			String uri=prefixUris.get(prefix);
			if (uri != null)
				ns = uri;
		}
		try {
			currentUri = ns;
			currentQName = qName;
			currentAttributes = attributes;
			// Existing frames open the element before the sink runs, so a frame begun inside
			// onStartElement is not given the element twice.
			for (CaptureFrame frame : frames) {
				openElement(frame, ns, qName, attributes);
			}
			sink.onStartElement(ns, name, qName, new XmlAttributes(attributes));
		} catch (TinyException ex) {
			throw new SAXException(ex);
		}
	}

	@Override
	public void endElement(String ns, String name, String qName) throws SAXException {
		// no namespace reported: look it up from the element's prefix
		if ((ns == null) || (ns.length() == 0)) {
			String prefix = (qName.indexOf(':') > 0) ? qName.substring(0, qName.indexOf(':')) : "";
			String uri=prefixUris.get(prefix);
			if (uri != null)
				ns = uri;
		}
		try {
			for (CaptureFrame frame : frames) {
				// Popping each frame before calling the sink leaves only the document writer in a
				// frame whose captured root just ended, ready for endCapture.
				frame.elementStack.remove(frame.elementStack.size() - 1);
			}
			sink.onEndElement(ns, name, qName);
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		try {
			for (CaptureFrame frame : frames) {
				// Text goes to the innermost open element of each frame.
				XmlWriter writer = frame.elementStack.get(frame.elementStack.size() - 1);
				writer.writeCharacters2(chars, start, length);
			}
			sink.onCharacters(chars, start, length);
		} catch (TinyException e) {
			throw new SAXException(e);
		}
	}
}
