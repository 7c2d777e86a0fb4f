package app.diagram;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class XmlTreeWalker {
	public XmlTreeWalker() {
		namespaceMap = new HashMap();
	}

	/**
	 * Walks the nodes of the specified tree
	 * @param xml XML in string form to walk
	 * @param visitor Callback for each visited node during the walk.
	 */
	public void walk(String xml, NodeVisitor visitor) throws TinyException{
		// Bindings from a previous walk are cleared, so one walker can be reused but not shared by
		// concurrent walks.
		clearNamespaces();
		XmlDocument doc = parseXml(xml);
		walkElement(doc.getRoot(), visitor);
	}

	private static XmlDocument parseXml(String xml) throws TinyException {
		try {
			return XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
	    } catch(UnsupportedEncodingException e) {
		    throw new RuntimeException("Unsupported encoding; UTF8 expected.");
	    } 
	}
	
	private void walkElement(XmlElement2 el, NodeVisitor visitor) {
		// Declarations are recorded before the visit, so the visitor can resolve prefixes declared
		// on this element. The previous bindings are restored once this element's subtree is done,
		// so a declaration only applies within the element that makes it.
		HashMap savedNamespaces = new HashMap(namespaceMap);
		for(Iterator it = el.getNamespaces().iterator(); it.hasNext();) {
			NamespaceEntry nsEntry = (NamespaceEntry) it.next();
			putNamespace(nsEntry.getPrefix(), nsEntry.getUri());
		}
		ElementName elName = new ElementName(el.getQualifiedName2());
		// text holds the URI bound to the element's namespace part, or "" when it is unbound.
		elName.text = getNamespaceUri(elName.namespace);
		
		NodeVisitor whatNext = visitor.visit(this, el, elName); 
		if(whatNext == null) {
			namespaceMap = savedNamespaces;
			return;
		}
		
		for(Iterator it = el.getChildren().iterator(); it.hasNext();) {
			XmlElement2 child = (XmlElement2)it.next();
			walkElement(child, whatNext);
		}
		namespaceMap = savedNamespaces;
	}
	
	/**
	 * Returns the namespace URI binding currently applying for the specified prefix.
	 * @param prefix Prefix whose binding we want to get, if declared in the current scope.
	 * @return The binding. Empty string if no such binding within the current scope.
	 */
	public String getNamespaceUri(String prefix) {
		// An unbound prefix gives "" rather than null.
		String uri = (String) namespaceMap.get(prefix);
		if(uri != null) return uri;
		return "";
	}
	
	/**
	 * Parsed namespace declarations indexed by prefix
	 */
	private HashMap namespaceMap;
	
	private void putNamespace(String prefix, String uri) {
		namespaceMap.put(prefix, uri);
	}
	
	/**
	 * Clears all current namespace bindings
	 */
	private void clearNamespaces() {
		namespaceMap.clear();
	}
}
