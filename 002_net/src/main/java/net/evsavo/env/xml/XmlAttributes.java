/*
 * Wraps a SAX attribute list so handlers read attributes by position or qualified name without
 * touching the SAX type, and every call forwards directly to the wrapped list.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

/**
 *	A representation of a list of XML attributes.
 */
 
public class XmlAttributes
{
	private Attributes attributes;
	
	XmlAttributes(Attributes attributes)
	{
		this.attributes = attributes;
	}
	
	public int getLength()
	{
		return attributes.getLength();
	}
	
	public String getValue(int ordinal)
	{
		return attributes.getValue(ordinal);
	}
	
	public String getValueByName(String name)
	{
		return attributes.getValue(name);
	}
	
	public String getLocalName(int ord)
	{
		return attributes.getLocalName(ord);
	}
	
	public String getQName(int ord)
	{
		return attributes.getQName(ord);
	}
	
	public String getNamespaceUri(String qname)
	{
		// An unknown qname gives index -1, and SAX getURI returns null for an out-of-range index.
		int ord = attributes.getIndex(qname);
		return attributes.getURI(ord);
	}
	
}
