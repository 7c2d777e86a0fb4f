package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.NodeSet;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.TinyException;

/**
 * Contains the ability to process a report.xml to obtain the UDT updates. 
 */
public class UdtUpdate
	{
	/** Guid associated with the UdtUpdate. */
	private String guid;

	protected UdtUpdate(String guid)
		{
		this.guid = guid;
		}

	/**
	 * Get the GUID associated with the UdtUpdate. 
	 * @return the GUID associated with the UdtUpdate.
	 */
	public String getGuid()
		{
		return guid;
		}
	
	/**
	 * Construct UdtUpdate[] from a report.xml file stream.
	 * @param 	reportXml	An InputStream for the report.xml.
	 * @return the updates for the report.xml.
	 */
	public static UdtUpdate[] factory(InputStream reportXml) throws TinyException
		{
		// Every item under user-defined-tags/items becomes a Doclet, in document order, with its
		// body decoded from base64.
		XmlDocument doc = XmlDocument.parse(reportXml);
		List list = new ArrayList();
		NodeSet nodes = doc.selectNodes("user-defined-tags/items/item");
		for (Iterator itr = nodes.iterator(); itr.hasNext();)
			{
			XmlElement2 node = (XmlElement2) itr.next();
			String guid = node.readAttribute("guid");
			String base64 = node.selectValue("./body");
			byte[] data = Base64Encoder.decode(base64.getBytes());
			list.add(new Doclet(guid, data));
			}
		UdtUpdate[] ret = (UdtUpdate[]) list.toArray(new UdtUpdate[list.size()]);
		return ret;
		}
	
	/** Class representing a UDT doclet update. */
	public static class Doclet extends UdtUpdate 
		{
		/** The contents of the doclet. */
		private byte[] file;
		
		/**
		 * Constructor - takes all the data.
		 * @param guid Guid associated with the doclet.
		 * @param file The contents of the doclet.
		 */
		public Doclet(String guid, byte[] file)
			{
			super(guid);
			this.file = file;
			}

		/**
		 * Get the contents of the doclet.
		 * @return the contents of the doclet.
		 */
		public byte[] getFile()
			{
			return file;
			}

		}

	/** Class representing a UDT datasource entry. */
	public class Datasource extends UdtUpdate 
		{
		/**
		 * Constructor.
		 * @param guid	Guid associated with the datasource.
		 */
		public Datasource(String guid)
			{
			super(guid);
			}
		}

	/** Class representing a UDT variable entry. */
	public class Variable extends UdtUpdate 
		{
		/**
		 * Constructor.
		 * @param guid	Guid associated with the variable.
		 */
		public Variable(String guid)
			{
			super(guid);
			}
		}
}
