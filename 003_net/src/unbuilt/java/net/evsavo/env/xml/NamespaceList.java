/*
 * Ordered list of URI and prefix pairs. addNamespace appends a new entry each time, so duplicates
 * are kept, and the iterator returns NamespaceEntry objects.
 */
package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of namespace URI/prefix bindings.
 *
 */
public class NamespaceList
{
    ArrayList entries = new ArrayList();

    public void addNamespace(String ns, String prefix)
    {
        entries.add(new NamespaceEntry(ns, prefix));
    }

    public Iterator namespaceIterator()
    {
        return entries.iterator();
    }
}
