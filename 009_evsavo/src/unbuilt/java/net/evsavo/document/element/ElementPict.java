/*
 * Models a picture placed in a document block: width, height, edge extent and alt text sit in
 * property objects, while ids, the picture name, extents, lock state, the shape tree, an XML node
 * and raw bytes sit in plain fields. The copy constructor makes new property objects but shares
 * every other reference through copyFields. copyFrom and copyLayoutFrom instead assign width and
 * height into the existing property objects and take over the extent2 object itself. equals and
 * hashCode combine these values with those of ElementBlock.
 */
package net.evsavo.document.element;

import net.evsavo.document.IElementWithTag;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.model.ExtShapeProps;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.tags.BaseTag;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Block element containing an image.
 */
public class ElementPict extends ElementBlock implements IElementWithTag {

    protected IntProperty width;

    protected IntProperty height;

    protected EdgeProperty extent2;

    protected StringProperty altText;

    /**
     * Starts at -1 and changes only through setCache, copying, or the props constructor.
     */
    private int cache = -1;

    // the resource ID.
    private String rId = null;

    // The id of the picture.
    private int id = 0;

    // The name of the picture.
    private String name = null;

    // The x ext id.
    private int xExt = 0;

    // The y ext id.
    private int yExt = 0;

    // True if locked.
    private boolean locked = false;

    private ShapeTree pictureInfo = null;

    private XmlDocument xmlNode;

    private byte[] data;

    private BaseTag tag;
    private boolean hidden;
    private boolean inTable;

    /**
     * Width and height both start at 100 and the extent and alt text as new empty property
     * objects; every other field keeps its initializer.
     */
    public ElementPict() {
        width = new IntProperty(100);
        height = new IntProperty(100);
        extent2 = new EdgeProperty();
        altText = new StringProperty();
        inTable = false;
    }

    public ElementPict(ElementPict foo) {
        super(foo);
        width = new IntProperty(foo.width);
        height = new IntProperty(foo.height);
        extent2 = new EdgeProperty(foo.extent2);
        altText = new StringProperty(foo.altText);

        copyFields(foo);
    }

    /**
     * offset and length are ignored; every call returns a full copy.
     */
    public ElementPict copy(int offset, int length) {
        return new ElementPict(this);
    }

    public void copyFrom(ElementPict foo) {
        super.copyFrom(foo);
        width.assign(foo.width, 47);

        height.assign(foo.height, 47);

        // After this both elements refer to the same EdgeProperty object.
        extent2 = foo.extent2;

        altText.assign(foo.altText, 47);

        copyFields(foo);
    }

    /**
     * Copies the plain fields by value and shares the shape tree, tag, XML node and data array by
     * reference.
     */
    private void copyFields(ElementPict foo) {
        cache = foo.cache;
        rId = foo.rId;
        id = foo.id;
        name = foo.name;
        xExt = foo.xExt;
        yExt = foo.yExt;
        locked = foo.locked;
        pictureInfo = foo.pictureInfo;
        tag = foo.tag;
        hidden = foo.hidden;
        inTable = foo.inTable;
        xmlNode = foo.xmlNode;
        data = foo.data;
    }

    /**
     * Copies all the layout-relavant info from another image.
     */
    public void copyLayoutFrom(ElementPict foo) {
        // Unlike copyFrom, this leaves the alt text and every field handled by copyFields
        // unchanged.
        super.copyLayoutFrom(foo);
        width.assign(foo.width, 47);

        height.assign(foo.height, 47);

        extent2 = foo.extent2;

    }

    @Override
    public int getType() {
        return 7;
    }

    public IntProperty getWidth() {
        return width;
    }

    public IntProperty getHeight() {
        return height;
    }

    public EdgeProperty getExtent2() {
        return extent2;
    }

    /**
     * A null extent gets a new EdgeProperty built from the four values; otherwise extent2 is
     * replaced by the result of overlay.
     */
    public void setMargin(Integer top, Integer right, Integer bottom, Integer left) {
        if (extent2 == null)
            extent2 = new EdgeProperty(top, right, bottom, left);
        else
            extent2 = extent2.overlay(top, right, bottom, left);
    }

    public StringProperty getAltText() {
        return altText;
    }

    public void setId(int value) {
        id = value;
    }

    public int getId() {
        return id;
    }

    public String getRId() {
        return rId;
    }

    public void setRId(String value) {
        rId = value;
    }

    public void setXExt(int value) {
        xExt = value;
    }

    public int getXExt() {
        return xExt;
    }

    public void setYExt(int value) {
        yExt = value;
    }

    public int getYExt() {
        return yExt;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getCache() {
        return cache;
    }

    public void setCache(int value) {
        cache = value;
    }

    public void setPictureName(String value) {
        // Spaces become underscores, so "my pic" is stored as "my_pic"; a null value throws
        // NullPointerException.
        name = value.replace(' ', '_');
    }

    public String getPictureName() {
        // Without a stored name, the name is derived from the id: id 12 gives "WR12".
        if (name != null)
            return name;
        return "WR" + Integer.toString(id);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("name", getPictureName()).append("rId", rId).append("cache", cache).append("xExt", xExt).append("yExt", yExt).appendSuper(super.toString()).toString();
    }

    @Override
    public BaseTag getTag() {
        return tag;
    }

    @Override
    public void setTag(BaseTag tag) {
        this.tag = tag;
    }

    @Override
    public boolean isTagged() {
        // The tagged flag is kept in the hidden field.
        return hidden;
    }

    @Override
    public void setTagged(boolean flag) {
        hidden = flag;
    }

    public XmlDocument getXmlNode() {
        return xmlNode;
    }

    public void setXmlNode(XmlDocument xmlNode) {
        this.xmlNode = xmlNode;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementPict))
            return false;
        if (!super.equals(o))
            return false;
        ElementPict foo = (ElementPict) o;

        if (!width.equals(foo.width))
            return false;
        if (!height.equals(foo.height))
            return false;
        if (!extent2.equals(foo.extent2))
            return false;
        if (!altText.equals(foo.altText))
            return false;
        if (foo.cache != cache)
            return false;
        // The XML node and data array are compared only by whether each is null, not by content.
        if ((foo.xmlNode == null) != (xmlNode == null))
            return false;
        if ((foo.data == null) != (data == null))
            return false;
        if (foo.id != id)
            return false;
        if (foo.xExt != xExt)
            return false;
        if (foo.yExt != yExt)
            return false;
        // rId and name are compared null-safely: two nulls count as equal, while one null against
        // a value counts as unequal.
        if (foo.rId == null) {
            if (rId != null)
                return false;
        } else if (!foo.rId.equals(rId))
            return false;
        return foo.name == null ? name == null : foo.name.equals(name);
    }

    @Override
    public int hashCode() {
        // The int fields, name and rId are XOR-ed with the superclass hash, and then the four
        // property objects are folded in with the multiply-by-31 step; locked, the tag, hidden,
        // inTable, the XML node and data do not affect the hash.
        int hashCode = cache;
        hashCode ^= id;
        hashCode ^= xExt;
        hashCode ^= yExt;
        hashCode ^= name == null ? 0 : name.hashCode();
        hashCode ^= rId == null ? 0 : rId.hashCode();
        hashCode ^= super.hashCode();
        hashCode = hashCode * 31 + width.hashCode();
        hashCode = hashCode * 31 + height.hashCode();
        hashCode = hashCode * 31 + extent2.hashCode();
        return hashCode * 31 + altText.hashCode();
    }


    public void setPictureInfo(ShapeTree value) {
        pictureInfo = value;
    }

    public ShapeTree getPictureInfo() {
        return pictureInfo;
    }

    public boolean isInTable() {
        return inTable;
    }

    public void setInTable(boolean flag) {
        inTable = flag;
    }

    @Override
    public String queryableName() {
        return "picts";
    }

    @Override
    public Element duplicate(int offset, int length) {
        return copy(offset, length);
    }

    /**
     * The no-argument constructor is not run, so width, height, extent2 and altText stay null when
     * their props are null, and cache keeps -1. Each field changes only for a non-null prop,
     * paired as written: width from shapeLeft, height from shapeTop, rId from shapeText, xExt from
     * rotationAngle, yExt from flipFlags, behindDoc from visibility, hidden from hasImage and
     * inTable from hasText.
     */
    public ElementPict(ExtShapeProps props) {
        super(props);
        if (props.shapeLeft != null)
            this.width = props.shapeLeft;
        if (props.shapeTop != null)
            this.height = props.shapeTop;
        if (props.shapeFill != null)
            this.extent2 = props.shapeFill;
        if (props.shapeName != null)
            this.altText = props.shapeName;
        if (props.zIndex != null)
            this.cache = props.zIndex;
        if (props.shapeText != null)
            this.rId = props.shapeText;
        if (props.shapeId != null)
            this.id = props.shapeId;
        if (props.shapeAlt != null)
            this.name = props.shapeAlt;
        if (props.rotationAngle != null)
            this.xExt = props.rotationAngle;
        if (props.flipFlags != null)
            this.yExt = props.flipFlags;
        if (props.locked != null)
            this.locked = props.locked;
        if (props.visibility != null)
            this.behindDoc = props.visibility;
        if (props.shapeStyle != null)
            this.pictureInfo = props.shapeStyle;
        if (props.xmlNode != null)
            this.xmlNode = props.xmlNode;
        if (props.rawData != null)
            this.data = props.rawData;
        if (props.tag != null)
            this.tag = props.tag;
        if (props.hasImage != null)
            this.hidden = props.hasImage;
        if (props.hasText != null)
            this.inTable = props.hasText;
    }
}
