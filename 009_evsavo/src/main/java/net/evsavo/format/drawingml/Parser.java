/*
 * Walks a parsed XML tree depth-first and passes each element, with its prefix resolved to a
 * namespace URI, to a Parsable handler. The handler returned for an element receives that
 * element's children, and a null return skips the whole subtree. All prefix bindings live in one
 * map that is cleared at the start of each parse call, so one Parser instance handles a single
 * parse at a time.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class Parser {
	
	private HashMap prefixes = new HashMap();
			
	public void parse(String xml, Parsable parsable) throws TinyException {
		clearPrefixes();
		XmlDocument tinyDoc = createTinyDocument(xml);
		traverse(tinyDoc.getRoot(), parsable);
	}
	
	private static XmlDocument createTinyDocument(String xml) throws TinyException {
		XmlDocument result = null;
		
		try {
			result = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Unsupported encoding; UTF8 expected.");
		}
		
		return result;
	} 
	
	/**
	 * Namespace declarations are added before the element's own name is resolved, so an element
	 * can use a prefix it declares itself. Bindings are not removed after the subtree, so they
	 * stay visible to later siblings, and a redeclared prefix overwrites the earlier URI.
	 */
	private void traverse(XmlElement2 element, Parsable parent) {
		Iterator iterator = element.getNamespaces().iterator();
		
		while (iterator.hasNext()) {
			NamespaceEntry entry = (NamespaceEntry) iterator.next();
			putPrefix(entry.getPrefix(), entry.getUri());
		}
		
		QualifiedName name = new QualifiedName(element.getQualifiedName2());
		name.uri = lookupUri(name.prefix);
				
		Parsable child = parent.handle(this, element, name);
		if (child == null)
			return;
		
		iterator = element.getChildren().iterator();
		while (iterator.hasNext()) {
			traverse((XmlElement2) iterator.next(), child);
		}
	}
	
	public String lookupUri(String prefix) {
		String result = (String) prefixes.get(prefix);
		// An unknown prefix resolves to an empty string, never to null.
		return (result != null) ? result : "";
	}

	private void putPrefix(String p, String uri) {prefixes.put(p, uri);}

	private void clearPrefixes() {prefixes.clear();}
}
