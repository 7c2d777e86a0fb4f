/*
 * Wraps a list of dom4j nodes and hands them out through an iterator that wraps each element as
 * XmlElement2 and every other node as XmlNode.
 */
package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A set of XML nodes; elements are returned as XmlElement2,
 * all other nodes as XmlNode.
 *
 */
public class NodeSet
{
    private List nodes;

    NodeSet(List nodeList)
    {
        nodes = nodeList;
    }

    public Iterator iterator()
    {
        return new TinyIterator(nodes.iterator());
    }

    public int size()
    {
        return nodes.size();
    }

    /**
     * Each next call builds a new wrapper, so two passes give distinct wrapper objects for the
     * same node. remove acts on the wrapped list itself.
     */
    private class TinyIterator implements Iterator
    {
        private Iterator delegate;

        public TinyIterator(Iterator iterator)
        {
            delegate = iterator;
        }

        @Override
        public void remove()
        {
            delegate.remove();
        }

        @Override
        public boolean hasNext()
        {
            return delegate.hasNext();
        }

        @Override
        public Object next()
        {
            Node node = (Node) delegate.next();
            if (node instanceof Element)
                return new XmlElement2((Element)node);
            else
                return new XmlNode(node);
        }
    }
}
