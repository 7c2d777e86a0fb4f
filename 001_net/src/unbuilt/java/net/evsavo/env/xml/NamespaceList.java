package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps namespace entries in the order they are added; duplicates are kept, and the iterator is
 * the ArrayList's own, so remove() works.
 */
public class NamespaceList {

    ArrayList entries;

    public NamespaceList() {
        entries = new ArrayList();
    }

    public void add(String uri, String prefix) {
        entries.add(new NamespaceEntry(uri, prefix));
    }


    public Iterator iterator() {
        return entries.iterator();
    }

}
