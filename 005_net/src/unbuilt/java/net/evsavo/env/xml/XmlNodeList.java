/*
 * Wraps a list of dom4j nodes and hands them out through an iterator that turns each one into an
 * XmlElement2 or an XmlNode. A new wrapper is built on every next call, so iterating twice gives
 * different wrapper objects.
 */
package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class XmlNodeList {
    private List nodes;

    XmlNodeList(List n) {
        nodes = n;
    }

    public Iterator iterator() {
        return new TinyIterator(nodes.iterator());
    }

    public int size() {
        return nodes.size();
    }


    private class TinyIterator implements Iterator {
        private java.util.Iterator delegate;

        public TinyIterator(java.util.Iterator d) {
            delegate = d;
        }

        /**
         * Removes the node from the wrapped list; for a list from getChildren, that list is the
         * element's live child list.
         */
        public void remove() {
            delegate.remove();
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Object next() {
            Node n = (Node) delegate.next();
            if (n instanceof Element)
                return new XmlElement2((Element) n);

            return new XmlNode(n);
        }

    }
}
