/*
 * Parses XML text and walks its elements depth-first, handing each one to a ChartVisitor. As it
 * goes it records each namespace URI's prefix in a shared map, so each element's prefix can be
 * looked up. The visitor returned for an element is used for that element's children.
 */
package xmlloader;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class ChartXmlLoader
{
	/**
	 * Maps namespace URI to prefix. It spans the whole walk, so a later declaration of the same
	 * URI replaces the earlier one, even for siblings.
	 */
	private HashMap  values = new HashMap ();
	
	public void
	load (String xmlString, ChartVisitor visitor)
	throws TinyException
	{
		// Clears the prefixes left over from a previous load.
		reset ();
		XmlDocument xml = parseDocument (xmlString);
		visit (xml.getRoot (), visitor);
	}
	
	private static XmlDocument
	parseDocument (String xmlString)
	throws TinyException
	{
		try
		{
			// Every Java platform supports UTF-8, so the catch below is not expected to run.
			byte[] utf8Bytes = xmlString.getBytes ("UTF8");
			ByteArrayInputStream bin = new ByteArrayInputStream (utf8Bytes);
			return XmlDocument.parse (bin);
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new RuntimeException (
					"Unsupported encoding; UTF8 expected.");
		}
	}
	
	private void
	visit (XmlElement2 xmlElement, ChartVisitor visitor)
	{
		Iterator namespaceEntries = xmlElement.getNamespaces ().iterator ();
		
		while (namespaceEntries.hasNext ())
		{
			NamespaceEntry entry =
					(NamespaceEntry) namespaceEntries.next ();
			
			put (entry.getUri (), entry.getPrefix ());
		}
		
		ElementInfo info =
				new ElementInfo (xmlElement.getQualifiedName2 ());
		
		//  Resolve the prefix from the namespace declarations collected so far.
		
		info.prefix = lookup (info.namespace);
		
		// A null visitor skips this element's children.
		visitor = visitor.visit (this, xmlElement, info);
		
		if (visitor == null)
			return;
		
		Iterator children = xmlElement.getChildren ().iterator ();
		
		while (children.hasNext ())
		{
			XmlElement2 candidate = (XmlElement2) children.next ();
			
			visit (candidate, visitor);
		}
	}
	
	public String
	lookup (String namespace)
	{
		String prefix = (String) values.get (namespace);
		
		// An unknown namespace resolves to an empty prefix.
		return prefix != null ? prefix: "";
	}
	
	private void put (String uri, String prefix)
	{
		values.put (uri, prefix);
	}
	
	private void
	reset ()
	{
		values.clear ();
	}
}
