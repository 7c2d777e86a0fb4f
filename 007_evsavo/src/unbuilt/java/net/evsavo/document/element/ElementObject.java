package net.evsavo.document.element;

import net.evsavo.document.fields.ObjectProps;

/**
 * ElementObject defines any "object" embedded in the document.
 */
public class ElementObject extends ElementPict {
    private String objectRelId;
    private int embedIndex;
    private String xmlObject;
    private int templateType;

    /**
     * This defines an "object" element.
     *
     * @param type The source document template type of this element.
     */
    public ElementObject(int type) {
        // -1 means no embed index has been assigned yet.
        embedIndex = -1;
        templateType = type;
        xmlObject = "";
    }

    /**
     * Creates a copy of the given object.
     *
     * @param src the object to copy
     */
    public ElementObject(ElementObject src) {
        super(src);
        this.objectRelId = src.objectRelId;
        embedIndex = src.embedIndex;
        xmlObject = src.xmlObject;
        templateType = src.templateType;
    }

    /**
     * p and d are not used; the result is a plain copy of this object.
     */
    public ElementObject copyObject(int p, int d) {
        return new ElementObject(this);
    }

    /**
     * @return a unique identifier for the type of element.
     */
    @Override
    public int getType() {
        return 45;
    }


    /**
     * @return the source document template type of this element.
     */
    public int getTemplateType() {
        return templateType;
    }

    /**
     * The rIdObject is the reference/unique identifier used inside the document body element
     * tree.
     */
    public String getObjectRelId() {
        return objectRelId;
    }

    public void setObjectRelId(String rIdObject) {
        objectRelId = rIdObject;
    }

    /**
     * Get the embed index number of the object.
     */
    public int getEmbedIndex() {
        return embedIndex;
    }

    /**
     * Set the embed index number of the object
     */
    public void setEmbedIndex(int embedIndex) {
        this.embedIndex = embedIndex;
    }

    /**
     * Gets the XML associated with this object.
     *
     * @return Object XML converted to a string.
     */
    public String getXmlObject() {
        return xmlObject;
    }

    /**
     * Sets the XML associated with this object.
     */
    public void setXmlObject(String xmlObject) {
        this.xmlObject = xmlObject;
    }

    /**
     * When props omit embedIndex it stays 0, not -1 as in the type constructor; xmlObject stays
     * null instead of "".
     */
    public ElementObject(ObjectProps fields) {
        super(fields);
        if (fields.objectRelId != null)
            this.objectRelId = fields.objectRelId;
        if (fields.embedIndex != null)
            this.embedIndex = fields.embedIndex;
        if (fields.xmlObject != null)
            this.xmlObject = fields.xmlObject;
        if (fields.templateType != null)
            this.templateType = fields.templateType;
    }

    /**
     * Both duplicate paths go through copyObject, so a copy stays an ElementObject whether it is
     * made as a picture or as an element.
     */
    @Override
    public ElementPict duplicatePict(int p, int d) {
        return copyObject(p, d);
    }

    @Override
    public Element duplicate(int p, int d) {
        return copyObject(p, d);
    }
}
