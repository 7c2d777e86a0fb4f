package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *	A representation of an Element in an XML document. The Element type is just like an
 *	tree node, except that it also contains attributes, which are name-value pairs. 
 */
 
public class TinyWriteElement
{
	/**
	 * This is a Branch rather than an Element so the document subclass can wrap a dom4j Document.
	 */
	protected Branch node;
	/**
	 * These flags enforce the write order: namespaces first, then attributes, then child elements.
	 */
	private boolean attributeAdded;
	private boolean elementAdded;
	protected TinyWriteDocument document;
	private String namespace;
	
	TinyWriteElement(Element node, TinyWriteDocument document)
	{
		this.node = node;
		this.document = document;
		attributeAdded = false;
		elementAdded = false;
	}
	
	protected TinyWriteElement(Branch node)
	{
		this.node = node;
		attributeAdded = false;
		elementAdded = false;
	}
	
	public TinyWriteElement addComment2(String text)
	{
		((Element)node).addComment(text);
		return this;
	}
	
	/**
	 *	Adds an element with the specified tag name to the document.
	 */
	public TinyWriteElement addElement(String tagname)
	{
		// Makes this the innermost open element, closing any descendants. Throws if this element
		// was already closed.
		document.popElement(this);
		return newElement(tagname);
	}
	
	protected TinyWriteElement newElement(String tagname)
	{
		elementAdded = true;
		Element element;
		// The remembered default namespace is applied explicitly only when adding to the root,
		// which is the only open element at depth 1.
		if (namespace != null && document.getDepth() == 1)
			element = node.addElement(tagname, namespace);
		else
			element = node.addElement(tagname);
		TinyWriteElement child = new TinyWriteElement(element, document);
		document.pushElement(child);
		return child;
	}
	
	/**
	 *	Adds an element with the specified tag name to the document.
	 */
	public TinyWriteElement addNamespacedElement(String tagname, String namespace)
	{
		document.popElement(this);
		return newNamespacedElement(tagname, namespace);
	}
	
	protected TinyWriteElement newNamespacedElement(String tagname, String namespace)
	{
		elementAdded = true;
		TinyWriteElement child = new TinyWriteElement(node.addElement(tagname, namespace), document);
		document.pushElement(child);
		return child;
	}
	
	public TinyWriteElement addNamespace2(String prefix, String uri)
	{
		document.popElement(this);
		if (attributeAdded || elementAdded)
			throw new IllegalArgumentException("cannot add a namespace after attributes or elements");
		((Element)node).addNamespace(prefix, uri);
		// Only a default namespace, meaning an empty prefix, is remembered. The first one wins.
		if (namespace == null && prefix.length() == 0)
			namespace = uri;
		return this;
	}
	
	public TinyWriteElement addAttribute2(String attName, String attValue)
	{
		document.popElement(this);
		if (elementAdded)
			throw new IllegalArgumentException("cannot add an attribute after elements");
		attributeAdded = true;
		((Element)node).addAttribute(attName, attValue);
		return this;
	}
	
	public TinyWriteElement addNamespacedAttribute(String attName, String namespaceUri, String attValue)
	{
		document.popElement(this);
		if (elementAdded)
			throw new IllegalArgumentException("cannot add an attribute after elements");
		attributeAdded = true;
		((Element)node).addAttribute(QName.get(attName, namespaceUri), attValue);
		return this;
	}
	
	public String getText()
	{
		// Reading also closes any descendants opened after this element.
		document.popElement(this);
		return node.getText();
	}
	
	public void setText(String text)
	{
		document.popElement(this);
		node.setText(text);
	}
	
	public void setTextValue(String text)
	{
		document.popElement(this);
		node.setText(text);
	}
	
	/**
	 *	Parses the text and appends it to the current element as a child.  The text must only
	 *	contain one element, which will be become a child of the current element.  The text
	 *	may have more than one child of its own.
	 */
	public void appendXml(String xml)
			throws TinyException
	{
		try
		{
			SAXReader xmlReader = new SAXReader();
			//	Do not resolve external entities or external DTDs.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The text is encoded as UTF-8 bytes, so a different encoding declared in the text
			// would not match them.
			InputStream in = new ByteArrayInputStream(xml.getBytes("UTF8"));
			Document doc = xmlReader.read(in);
			Element root = doc.getRootElement();
			// The parsed root is detached from its temporary document, since dom4j refuses a node
			// that already has a parent.
			root.detach();
			node.add(root);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new TinyException(e);
		}
		catch (DocumentException e)
		{
			throw new TinyException(e);
		}
		catch (SAXException e)
		{
			// SAXException comes from setFeature when the underlying parser does not recognize a
			// feature.
			throw new TinyException(e.getMessage(), e);
		}
	}

	public String toString()
	{
		return new StringBuffer("TinyWriteElement ").append(node.getName()).toString();
	}
}
