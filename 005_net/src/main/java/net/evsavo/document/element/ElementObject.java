package net.evsavo.document.element;

/**
 * An embedded object. Laid out and rendered as a picture.
 */
public class ElementObject extends ElementPict
{
	/**
	 * The rId of this object. 
	 */
	private String rIdObject;

	/**
	 * The index of this object in the embeddings (-1 if not set). 
	 */
	private int embedIndex;

	/**
	 * The object converted to XML.
	 */
	private String xmlObject;

	/**
	 * The template type of this object.
	 */
	private int templateType;

	/**
	 * Construct an ElementObject.
	 */
	public ElementObject(int templateType)
	{
		// -1 marks the embed index as not set. rIdObject stays null until set_rIdObject is called.
		embedIndex = -1;
		this.templateType = templateType;
		// Starts as "" rather than null, so callers can read it before setXmlObject is called.
		xmlObject = "";
	}

	/**
	 * Copy Constructor. 
	 * @param e The ElementObject.
	 */
	public ElementObject(ElementObject e)
	{
		super(e);
		rIdObject = e.rIdObject;
		embedIndex = e.embedIndex;
		xmlObject = e.xmlObject;
		templateType = e.templateType;
	}

	public ElementObject duplicate(int start, int length)
	{
		// start and length are ignored; the whole object is copied.
		return new ElementObject(this);
	}

	public Element dup(boolean deep)
	{
		// Same full copy as duplicate; deep is not used.
		return new ElementObject(this);
	}

	public int getType()
	{
		return Element.TYPE_OBJECT;
	}

	public int getTemplateType()
	{
		return templateType;
	}

	public String get_rIdObject()
	{
		return rIdObject;
	}

	public void set_rIdObject(String rId)
	{
		rIdObject = rId;
	}

	public int getEmbedIndex()
	{
		return embedIndex;
	}

	public void setEmbedIndex(int embedIndex)
	{
		this.embedIndex = embedIndex;
	}

	public String getXmlObject()
	{
		return xmlObject;
	}

	public void setXmlObject(String xml)
	{
		this.xmlObject = xml;
	}
}
