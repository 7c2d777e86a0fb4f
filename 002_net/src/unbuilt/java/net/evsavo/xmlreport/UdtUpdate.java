/*
 * Parses an XML stream into update records keyed by a guid. factory walks every item under
 * user-defined-tags/items and reads its guid attribute and base64 body. It returns one Doclet per
 * item, holding the decoded bytes. The Datasource and Variable subtypes carry only a guid.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/*
Update values for User Defined Tags.
 */
public class UdtUpdate
{
	private String guid;

	/**
	 * Protected, so only subclasses and same-package code create updates.
	 */
	protected UdtUpdate(String guid)
	{
		this.guid = guid;
	}

	public String getGuid()
	{
		return guid;
	}

	/**
	 * <p>Reads the new info from an XML stream.</p>
	 */
	public static UdtUpdate[] factory(InputStream stream)
		throws TinyException
	{
		XmlDocument doc = XmlDocument.parse(stream);

		List list = new ArrayList();
		for (Iterator i = doc.selectNodes("user-defined-tags/items/item").iterator(); i.hasNext();)
		{
			XmlElement item = (XmlElement) i.next();
			String guid = item.getAttributeValue("guid");
			String body = item.selectValue("./body");
			list.add(new Doclet(guid, Base64Encoder.decode(body.getBytes())));
		}
		// An input with no matching items yields an empty array rather than null.
		return (UdtUpdate[]) list.toArray(new UdtUpdate[list.size()]);
	}

	public static class Doclet
		extends UdtUpdate
	{
		private byte[] file;

		public Doclet(String guid, byte[] file)
		{
			super(guid);
			this.file = file;
		}

		public byte[] getFile()
		{
			return file;
		}
	}

	/**
	 * Unlike Doclet, this is an inner class, so constructing one needs an enclosing UdtUpdate
	 * instance.
	 */
	public class Datasource
		extends UdtUpdate
	{
		public Datasource(String guid)
		{
			super(guid);
		}
	}

	public class Variable
		extends UdtUpdate
	{
		public Variable(String guid)
		{
			super(guid);
		}
	}
}
