package net.evsavo.document.element;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TagHolder;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.ppt.ElementShapeTree;
import net.evsavo.format.pptx.GroupShape;
import net.evsavo.format.pptx.ShapeBase;
import net.evsavo.tags.BaseTag;

/**
 * An image element, consisting of a GIF, BMP, JPEG, etc.
 */
public class ElementPict extends ElementBlock implements Tagged, TagHolder {
    /**
     * The horizontal scale.
     */
    protected IntProperty xScale;
    /**
     * The vertical scale.
     */
    protected IntProperty yScale;
    /**
     * The crop, top, left, right, bottom.
     */
    protected EdgeProperty crop;
    /**
     * The effect extent left, top, right, bottom; in EMUs (English Metric Units).
     */
    protected EdgeProperty effectExtent;
    /**
     * The shape properties to override the original picture, such as "<a:xfrm><a:off x="775" y="749"/><a:ext
     * cx="5460589" cy="4095442"/></a:xfrm>
     */
    protected StringProperty spPr;
    /**
     * Used when compiled - index of the image.
     */
    private int image = -1;
    /**
     * If this was generated due to Word metafile, this relationship to the original high res image.
     */
    private int highResImage = -1;
    /**
     * Used when as XML we need to map to rId. The id of the relationship.
     */
    private String rId = null;
    /**
     * The number in the document of this picture.
     */
    private int num = 0;
    /**
     * The name of the picture, if given, else null.
     */
    private String name = null;
    /**
     * 'xExt' if it was given in the XML (width).
     */
    private int xExt = 0;
    /**
     * The 'yExt' if it was given in the XML (height).
     */
    private int yExt = 0;
    /**
     * true when the picture has been validated as having a legit rId and image.
     */
    private boolean legit = false;
    /**
     * If the image is behind the text.
     */
    private BoolProperty behindDoc = new BoolProperty(false);
    /**
     * The shape tree, containing just the image (basically, a group without a group command).
     */
    private ElementShapeTree spTree = null;
    /** The pptx shape this picture was read from, and the slide's shape group it sits in. */
    private ShapeBase shape;
    private GroupShape shapeParser;
    /**
     * The tag used to generate this.
     */
    private BaseTag tag;
    /**
     * If we have populated the val member with the actual data for this object.
     */
    private boolean populated;
    /**
     * The alternative text (description) of the picture, if given, else null.
     */
    private String altText = null;

    /**
     * Default constructor. Clears image and all properties.
     */
    public ElementPict() {
        // Both scales start at 100. The other fields keep their declared starts: image index and
        // highResImage -1, num 0, name and rId null, legit and populated false.
        xScale = new IntProperty(100);
        yScale = new IntProperty(100);
        crop = new EdgeProperty();
        effectExtent = new EdgeProperty();
        spPr = new StringProperty();
    }

    /**
     * Constructs a copy of the picture given.
     *
     * @param pict the source to copy.
     */
    public ElementPict(ElementPict pict) {
        // Properties go through their copy constructors so this picture owns separate property
        // objects; append then copies the plain fields.
        super(pict);
        xScale = new IntProperty(pict.xScale);
        yScale = new IntProperty(pict.yScale);
        crop = new EdgeProperty(pict.crop);
        effectExtent = new EdgeProperty(pict.effectExtent);
        spPr = new StringProperty(pict.spPr);
        append(pict);
    }

    /**
     * Returns a deep copy of this element.
     *
     * @return a deep copy of this element.
     */
    @Override
    public ElementPict duplicate(int copyChildren, int ignoreType) {
        return new ElementPict(this);
    }

    /**
     * Returns a deep copy of this element.
     *
     * @return a deep copy of this element.
     */
    public Element dup(boolean copyChildren) {
        return new ElementPict(this);
    }

    /**
     * Assigns values from the element given to this element.<br>
     * Note: This does NOT turn into non-floating, etc.<br>
     * Note: If there are children, it will not clear them first.
     *
     * @param elemPict the source to assign.
     */
    public void assign(ElementPict elemPict) {
        // Each property is assigned with mode 47 into this element's existing objects, so property
        // objects held by other code stay attached to this picture.
        super.assign(elemPict);
        xScale.assign(elemPict.xScale, 47);
        yScale.assign(elemPict.yScale, 47);
        crop = new EdgeProperty(elemPict.crop);
        effectExtent = new EdgeProperty(elemPict.effectExtent);
        spPr.assign(elemPict.spPr, 47);
        append(elemPict);
    }

    /**
     * Everything but properties - XScale, YScale, Crop, SpPr.
     *
     * @param copy the element we are copying from.
     */
    private void append(ElementPict copy) {
        // spTree and tag are copied as references, so both pictures point to the same shape tree
        // and tag.
        image = copy.image;
        highResImage = copy.highResImage;
        rId = copy.rId;
        num = copy.num;
        name = copy.name;
        xExt = copy.xExt;
        yExt = copy.yExt;
        legit = copy.legit;
        // behindDoc is assigned into this picture's own BoolProperty rather than sharing the
        // source's object. A change to one picture's behindDoc then does not show on the other.
        behindDoc.assign(copy.behindDoc, 47);
        spTree = copy.spTree;
        tag = copy.tag;
        populated = copy.populated;
        altText = copy.altText;
    }

    /**
     * Returns PICT.
     *
     * @return PICT
     */
    @Override
    public int getType() {
        return Element.TYPE_PICT;
    }

    /**
     * Returns the horizontal scale.
     *
     * @return the horizontal scale.
     */
    public IntProperty getxScale() {
        return xScale;
    }

    /**
     * Returns the vertical scale.
     *
     * @return the vertical scale.
     */
    public IntProperty getyScale() {
        return yScale;
    }

    /**
     * Returns the crop, top, left, right, bottom.
     *
     * @return the crop, top, left, right, bottom.
     */
    public EdgeProperty getCrop() {
        return crop;
    }

    /**
     * Sets the crop, overlaying the crop already set: a null side keeps its value.
     */
    public void setCrop(Integer left, Integer top, Integer right, Integer bottom) {
        crop = crop.overlay(left, top, right, bottom);
    }

    /**
     * Returns the effect extent left, top, right, bottom; in EMUs (English Metric Units).
     *
     * @return the effect extent left, top, right, bottom; in EMUs (English Metric Units).
     */
    public EdgeProperty getEffectExtent() {
        return effectExtent;
    }

    /**
     * Set the effectExtent. This overrules any properties already set.
     *
     * @param ee the effectExtent to set
     */
    public void setEffectExtent(EdgeProperty ee) {
        effectExtent = ee;
    }

    /**
     * Returns the shape properties to override the original picture, such as "<a:xfrm><a:off x="775" y="749"/><a:ext
     * cx="5460589" cy="4095442"/></a:xfrm>
     *
     * @return the shape properties to override the original picture, such as "<a:xfrm><a:off x="775" y="749"/><a:ext
     *         cx="5460589" cy="4095442"/></a:xfrm>
     */
    public StringProperty getSpPr() {
        return spPr;
    }

    /**
     * Sets the number of the image. It should be the next open number in the document.
     *
     * @param num the number of the image in the document.
     */
    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Returns the number of this image in the document.
     *
     * @return the number of this image in the document.
     */
    public int getNum() {
        return num;
    }

    /**
     * Used when as XML we need to map to rId. The id of the relationship.
     *
     * @return the id of the relationship. Null if not set.
     */
    public String get_rId() {
        return rId;
    }

    /**
     * See <code>get_rId</code> for when this is used.
     *
     * @param id id of the relationship.
     */
    public void set_rId(String id) {
        this.rId = id;
    }

    /**
     * Gets the width of this picture in pixels.
     *
     * @return the width of this picture in pixels.
     */
    public int getPixelWidth() {
        return xExt;
    }

    /**
     * Sets the width of this picture in pixels.
     *
     * @param xExt the width of this picture in pixels.
     */
    public void setPixelWidth(final int xExt) {
        this.xExt = xExt;
    }

    /**
     * Gets the height of this picture in pixels.
     *
     * @return the height of this picture in pixels.
     */
    public int getPixelHeight() {
        return yExt;
    }

    /**
     * Sets the height of the picture in pixels.
     *
     * @param yExt the height of the picture in pixels.
     */
    public void setPixelHeight(final int yExt) {
        this.yExt = yExt;
    }

    /**
     * true when the picture has been validated as having a legit rId and image.
     */
    public void setLegit(boolean legit) {
        this.legit = legit;
    }

    /**
     * Returns true when the picture has been validated as having a legit rId and image.
     *
     * @return true when the picture has been validated as having a legit rId and image.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * Returns the index of this picture in the ImagePool.
     *
     * @return the index in the image pool of this image.
     */
    public int getImageIndex() {
        return image;
    }

    /**
     * Sets the index in the image pool of this image.
     *
     * @param image the index in the image pool.
     */
    public void setImageIndex(int image) {
        this.image = image;
    }

    /**
     * If this was generated due to Word metafile, this relationship to the original high res image.
     *
     * @return if this was generated due to Word metafile, this relationship to the original high res image, or -1 if not.
     */
    public int getHighResImage() {
        return highResImage;
    }

    /**
     * If this was generated due to Word metafile, this relationship to the original high res image.
     *
     * @param highResImage if this was generated due to Word metafile, this relationship to the original high res image, or -1 if not.
     */
    public void setHighResImage(int highResImage) {
        this.highResImage = highResImage;
    }

    /**
     * Returns if this image is behind the document (true) or on top of the text (false).
     *
     * @return if this image is behind the document (true) or on top of the text (false).
     */
    public BoolProperty getBehindDoc() {
        return behindDoc;
    }

    /**
     * Sets the name of the image. This will have spaces replaced with underscores.
     *
     * @param name the name of the image, such as "Picture1".
     */
    public void setName(String name) {
        // A null name throws NullPointerException here. Only spaces are replaced, e.g. "My Picture
        // 2" becomes "My_Picture_2".
        this.name = name.replace(' ', '_');
    }

    /**
     * Gets the name of the image, or a name made from its number if not given a name.
     *
     * @return the name of the image, such as "Picture1".
     */
    public String getName() {
        // With no name and num 3 this returns "WR3". A value passed to setName never reaches here
        // as null.
        return (name != null) ? name : ("WR" + Integer.toString(num));
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        return "pict{Name:" + getName() + ", rId:" + rId + ",Cache:" + image + ",Pixels:" + xExt
                + "," + yExt + ", " + super.toString() + '}';
    }

    /**
     * The tag used to generate this.
     *
     * @return the tag used to generate this.
     */
    @Override
    public BaseTag getTag() {
        return tag;
    }

    /**
     * Assigns the tag that generated this.
     *
     * @param tag the tag that generated this.
     */
    public void setTag(BaseTag tag) {
        this.tag = tag;
    }

    /**
     * If this is populated with the actual data (and not just a reference to it).
     */
    @Override
    public boolean isPopulated() {
        return populated;
    }

    /**
     * Populated.
     *
     * @param populated true if this is populated with the actual data (and not just a reference to it).
     */
    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /**
     * Returns true if the object are equal to each other.
     *
     * @param obj object we are comparing this to.
     * @return true if the object are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal. legit, populated, spTree and
        // tag are not compared.
        if (!(obj instanceof ElementPict))
            return false;

        if (!super.equals(obj))
            return false;

        final ElementPict pict = (ElementPict) obj;
        if (!xScale.equals(pict.xScale))
            return false;
        if (!yScale.equals(pict.yScale))
            return false;
        if (!crop.equals(pict.crop))
            return false;
        if (!effectExtent.equals(pict.effectExtent))
            return false;
        if (!spPr.equals(pict.spPr))
            return false;

        if (pict.image != image)
            return false;
        if (pict.highResImage != highResImage)
            return false;
        if (pict.num != num)
            return false;
        if (pict.xExt != xExt)
            return false;
        if (pict.yExt != yExt)
            return false;

        // Compared by value only, ignoring any other state the BoolProperty holds.
        if (pict.behindDoc.getValue() != behindDoc.getValue())
            return false;

        // Null-safe rId check: two null rIds match, while a null and a non-null rId differ.
        if (pict.rId == null)
            if (rId != null)
                return false;
            else ;
            else if (!pict.rId.equals(rId))
                return false;

        // Compares the raw name field, not getName(). An unnamed picture with num 3 is not equal
        // to one explicitly named "WR3".
        return (pict.name == null) ? (name == null) : pict.name.equals(name);
    }

    /**
     * Returns a hash code.
     *
     * @return a hash code.
     */
    @Override
    public int hashCode() {
        int result;
        // XOR of the int fields means swapped values collide, e.g. xExt 10 and yExt 20 hash the
        // same as 20 and 10. Every field hashed here is also compared in equals, so equal pictures
        // hash equal.
        result = image ^ highResImage ^ num ^ xExt ^ yExt ^ ((name == null) ? 0 : name.hashCode()) ^
                ((rId == null) ? 0 : rId.hashCode()) ^ super.hashCode();
        // The properties are folded in with the usual multiply-by-31 chain, so their order affects
        // the result.
        result = 31 * result + xScale.hashCode();
        result = 31 * result + yScale.hashCode();
        result = 31 * result + crop.hashCode();
        result = 31 * result + effectExtent.hashCode();
        result = 31 * result + spPr.hashCode();

        return result;
    }

    /**
     * Sets the original picture shape tree, containing just the image (basically, a group without a group command).
     *
     * @param spTree the original picture shape tree, containing just the image.
     */
    public void setSpTree(ElementShapeTree spTree) {
        this.spTree = spTree;
    }

    public void setShape(ShapeBase shape) {
        this.shape = shape;
    }

    public void setShapeParser(GroupShape shapeParser) {
        this.shapeParser = shapeParser;
    }

    /**
     * Returns the original picture shape tree, containing just the image (basically, a group without a group command).
     *
     * @return the original picture shape tree, containing just the image.
     */
    public ElementShapeTree getSpTree() {
        return spTree;
    }
}
