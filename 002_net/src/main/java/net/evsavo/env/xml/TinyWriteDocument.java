package net.evsavo.env.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 *	A representation of an XML document that is being written.
 *
 *	<p>Newlines are inserted to make the XML more readable.
 */
 
public class TinyWriteDocument extends TinyWriteElement
{
	/**
	 * With rawText true, text is written without escaping. Otherwise it is escaped as normal XML.
	 */
	public static TinyWriteDocument create(OutputStream output, boolean rawText)
	{
		return new TinyWriteDocument(DocumentHelper.createDocument(), output, rawText);
	}
	
	private OutputStream output;
	
	//	If true, the text is written without escaping. If false, process as XML.
	private boolean rawText;
	
	//	I use this to assure that all new elements are at the current level.
	private ArrayList openElements;
	
	private TinyWriteDocument(Document document, OutputStream output, boolean rawText)
	{
		super(document);
		// The document is its own owner, so inherited methods that call document.popElement work
		// at document level.
		this.document = this;
		this.output = output;
		this.rawText = rawText;
		openElements = new ArrayList();
	}
	
	public TinyWriteElement addComment2(String comment)
	{
		((Document)node).addComment(comment);
		return this;
	}
	
	/**
	 *	Adds an element with the specified tag name to the document.
	 */
	public TinyWriteElement addElement(String tagname)
	{
		// Any open element means the root already exists; a document has exactly one.
		if (openElements.size() > 0)
			throw new IllegalArgumentException("Can only have one base element");
		return newElement(tagname);
	}
	
	/**
	 *	Adds an element with the specified tag name to the document.
	 */
	public TinyWriteElement addNamespacedElement(String tagname, String namespace)
	{
		if (openElements.size() > 0)
			throw new IllegalArgumentException("Can only have one base element");
		return newNamespacedElement(tagname, namespace);
	}
	
	public TinyWriteDocument addProcessingInstruction2(String target, String data)
	{
		if (openElements.size() > 0)
			throw new IllegalArgumentException("Must place processing instructions before elements");
		((Document)node).addProcessingInstruction(target, data);
		return this;
	}
	
	public void write()
		throws IOException
	{
		XMLWriter writer;
		if (rawText)
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndent(true);
			format.setNewlines(true);
			format.setPadText(false);
			format.setTrimText(false);
			writer = new EntityEscapingXmlWriter(output, format);
			((EntityEscapingXmlWriter)writer).setEscapeText(false);
			writer.write(node);
			writer.flush();
		}
		else
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			//	Don't strip spaces
			format.setTrimText(false);
			format.setIndent(true);
			format.setNewlines(true);
			// The encoding is fixed to UTF-8, which XmlFragment.finish relies on when decoding.
			format.setEncoding("UTF-8");
			writer = new XMLWriter(output, format);
			writer.write(node);
			writer.flush();
		}
	}
	
	/**
	 * Writing follows the document order, so using an element closes every element opened after
	 * it. Example: with a/b/c open, using a closes c and b, and later using c throws.
	 */
	void popElement(TinyWriteElement element)
	{
		while (true)
		{
			if (openElements.size() <= 0)
				throw new IllegalArgumentException("tried to use element already written");
			if ((TinyWriteElement)openElements.get(openElements.size() - 1) == element)
				return;
			openElements.remove(openElements.size() - 1);
		}
	}
	
	void pushElement(TinyWriteElement element)
	{
		openElements.add(element);
	}
	
	/**
	 * The depth counts open elements below the document. A depth of 1 means only the root is open.
	 */
	int getDepth()
	{
		return openElements.size();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("TinyWriteDocument ");
		for (Iterator iter = openElements.iterator(); iter.hasNext();)
			sb.append(((TinyWriteElement)iter.next()).node.getName()).append('/');
		return sb.toString();
	}
}
