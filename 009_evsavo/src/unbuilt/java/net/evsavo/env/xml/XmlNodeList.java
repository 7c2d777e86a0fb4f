package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds the given list itself. Each iteration creates new wrapper objects for the same nodes.
 */
public class XmlNodeList {
	private List nodes;

	XmlNodeList(List nodes) {
		this.nodes = nodes;
	}

	public static XmlNodeList wrap(List nodes) {
		return new XmlNodeList(nodes);
	}

	public Iterator iterator() {
		return new NodeIterator(nodes.iterator());
	}

	public int size() {
		return nodes.size();
	}

	/**
	 * Iterates over the supplied list of nodes, returning them wrapped by XmlElement2
	 * or XmlNode objects, depending on the node type
	 */
	private class NodeIterator implements Iterator {
		private Iterator delegate;

		public NodeIterator(Iterator delegate) {
			this.delegate = delegate;
		}

		/**
		 * Removal acts on the wrapped list.
		 */
		public void remove() {
			delegate.remove();
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		/**
		 * Elements are wrapped as XmlElement2 so that callers can cast to reach element methods.
		 * Other nodes become plain XmlNode.
		 */
		public Object next() {
			Node node=(Node)delegate.next();
			if (node instanceof Element)
				return new XmlElement2((Element)node);
			else return new XmlNode(node);
		}
	}
}
