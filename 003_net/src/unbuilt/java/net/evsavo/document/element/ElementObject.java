package net.evsavo.document.element;

/**
 * The start of a embedded object.</p>
 */
public class ElementObject extends ElementPict {

    //relationship id in rels (docx only)
    private String rIdObject;
    /**
     * Set only at construction and copied by the copy constructor; there is no setter.
     */
    private int templateType;
    private int embedIndex;

    private String xmlObject;


    /**
     * Constructs an embedded object element.
     *
     * @param objType   The type of embedded object.
     * @see ElementPict
     */
    public ElementObject(int objType) {
        super();
        // -1 means no index in the list of embeddings has been set yet.
        embedIndex = -1;
        templateType = objType;
        // Starts empty, not null, until setXmlObject stores the oleobject XML.
        xmlObject = "";
    }

    /**
     * Copy constructor.
     */
    public ElementObject(ElementObject eBits) {
        // Copies every field of this class; the copy shares the same strings.
        super(eBits);
        rIdObject = eBits.rIdObject;
        embedIndex = eBits.embedIndex;
        xmlObject = eBits.xmlObject;
        templateType = eBits.templateType;
    }

    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for object).
     * @param end   The after end character in the node.
     */
    public ElementObject duplicate(int start, int end) {
        // Both arguments are ignored; a full copy is returned.
        ElementObject nel = new ElementObject(this);
        return nel;
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 45;
    }


    public int getTemplateType() {
        return templateType;
    }


    /**
     * Gets the _rIdObject value of this element (DOCX only).
     *
     * @return The element's _rId.
     */
    public String get_rIdObject() {
        return rIdObject;
    }

    /**
     * Sets the _rIdObject value of this element (DOCX only).
     *
     * @param val The (new) value for the element's _rId.
     */
    public void set_rIdObject(String val) {
        rIdObject = val;
    }


    /**
     * Get the index in the list of embedding's of this object.
     */
    public int getEmbedIndex() {
        return embedIndex;
    }

    /**
     * set the index in the list of embedding's of this object.
     */
    public void setEmbedIndex(int val) {
        embedIndex = val;
    }


    /**
     * This is the stored XML (oleobject entity).
     */
    public String getXmlObject() {
        return xmlObject;
    }

    /**
     * This is the stored XML (oleobject entity).
     */
    public void setXmlObject(String val) {
        xmlObject = val;
    }

}
