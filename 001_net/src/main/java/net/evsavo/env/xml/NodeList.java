/*
 * Exposes a list of dom4j nodes, wrapping each node only as the iterator reaches it. Every next()
 * call builds a fresh DomElement or DomNode, so two passes over the list give distinct wrapper
 * objects for the same nodes.
 */
package net.evsavo.env.xml;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

public class NodeList {

    /**
     * Held as given, not copied, so size and iteration follow later changes to that list.
     */
    private java.util.List iterator;

    NodeList(java.util.List iterator) {
        this.iterator = iterator;
    }

    public Iterator iterator() {
        return new TinyIterator(iterator.iterator());
    }

    public int size() {
        return iterator.size();
    }

    private class TinyIterator implements Iterator {

        private Iterator hasNext;

        public TinyIterator(Iterator hasNext) {
            this.hasNext = hasNext;
        }

        public void remove() {
            // Delegates to the underlying list iterator, removing the entry from that list.
            hasNext.remove();
        }

        public boolean hasNext() {
            return hasNext.hasNext();
        }

        public Object next() {
            Node obj = (Node) hasNext.next();
            // Elements get DomElement so callers can use element methods; any other node becomes a
            // plain DomNode.
            return (obj instanceof Element) ? new DomElement((Element) obj) : new DomNode(obj);
        }

    }
}
