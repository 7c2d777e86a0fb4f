/*
 * Collects namespace entries in insertion order; addNamespace takes the URI first and the prefix
 * second, and iterator() yields NamespaceEntry objects.
 */
package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of prefix to uri mappings.
 */
public class NamespaceList {
	ArrayList namespaces;

	public NamespaceList() {
		namespaces=new ArrayList();
	}

	public void addNamespace(String namespace, String prefix) {
		namespaces.add(new NamespaceEntry(namespace, prefix));
	}

	public Iterator iterator() {
		return namespaces.iterator();
	}
}
