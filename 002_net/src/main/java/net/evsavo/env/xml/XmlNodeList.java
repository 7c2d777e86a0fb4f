package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *	A representation of a list of XmlElements and/or XmlNodes. An XmlNode hides the underlying Node.
 */
 
public class XmlNodeList
{
	/**
	 * This holds raw dom4j nodes. They are wrapped only as the iterator hands them out, so each
	 * next() returns a new wrapper.
	 */
	private List nodes;

	XmlNodeList(List nodes)
	{
		this.nodes = nodes;
	}
	
	/**
	 * Wraps a list of dom4j nodes (or an empty list) for callers outside this package.
	 */
	public static XmlNodeList wrap(List nodes)
	{
		return new XmlNodeList(nodes);
	}
	
	public Iterator iterator()
	{
		return new TinyIterator(nodes.iterator());
	}
	
	public int size()
	{
		return nodes.size();
	}
	
	private class TinyIterator implements Iterator
	{
		private Iterator delegate;

		public TinyIterator(Iterator delegate)
		{
			this.delegate = delegate;
		}
		
		public void remove()
		{
			// Removal acts on the wrapped list itself, not on a copy.
			delegate.remove();
		}
		
		public boolean hasNext()
		{
			return delegate.hasNext();
		}
		
		public Object next()
		{
			Node orig = (Node)delegate.next();
			// Elements are wrapped as XmlElement so callers can cast for attribute access.
			// Attributes, text and other nodes become plain XmlNode.
			if (orig instanceof Element)
				return new XmlElement((Element)orig);
			else
				return new XmlNode(orig);
		}
	}
}
