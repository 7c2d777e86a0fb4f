/*
 * Holds one block picture: its scale, crop and effect extents, raw shape properties, image and
 * high-resolution image indices, native id, pixel size, and the tag it carries. The default
 * constructor starts both scales at 100 and both image indices at -1. The copy constructor and
 * assign first copy the property objects, then share one private append step for the plain fields,
 * so both ways of copying stay in step. equals and hashCode compare the properties and image
 * fields but skip the legit flag, shape tree, tag and populated flag.
 */
package net.evsavo.document.element;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.TaggedElement;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.tags.BaseTag;

/**
 * A block image (not inline image).
 */
public class ElementPict extends ElementBlock implements TaggedElement {
    protected IntProperty xScale;
    protected IntProperty yScale;
    protected EdgeProperty crop;
    protected EdgeProperty effectExtent;
    protected StringProperty spPr;

    /**
     * Stays -1 until setImageIndex stores a value; toString prints it as the cache entry.
     */
    private int image = -1;
    /** high resolution image. */
    private int highResImage = -1;
    /** An id to an image, native to the file (e.g. rId1 for a docx file. */
    private java.lang.String rId = null;
    /**
     * Used by getName to build a fallback name when no name has been set.
     */
    private int num = 0;
    private java.lang.String name = null;
    private int xExt = 0;
    private int yExt = 0;
    // true if it is a legit image (formats we know about) else false if it was just passed to us in binary form
      private boolean legit = false;
    /**
     * Created at its declaration, so every constructor gets one, and append copies its value into
     * it instead of replacing the object.
     */
    private BoolProperty behindDoc = new BoolProperty(false);

    private ShapeTree spTree = null;

    /** Not in the XML. It can/will be added and removed dynamically. */
    private BaseTag tag;
    /** The placeholder that meets this tag will be populated. All others are just removed. */
    private boolean populated;

    public ElementPict() {
        xScale = new IntProperty(100);
        yScale = new IntProperty(100);
        crop = new EdgeProperty();
        effectExtent = new EdgeProperty();
        spPr = new StringProperty();
    }

    /**
     * Builds each property from the source's through a new property object rather than sharing the
     * source's objects. append then fills the remaining fields.
     */
    public ElementPict(ElementPict duplicate) {
        super(duplicate);
        xScale = new IntProperty(duplicate.xScale);
        yScale = new IntProperty(duplicate.yScale);
        crop = new EdgeProperty(duplicate.crop);
        effectExtent = new EdgeProperty(duplicate.effectExtent);
        spPr = new StringProperty(duplicate.spPr);

        append(duplicate);
    }

    /**
     * Copy elements from the from element.
     * @return The copy.
     */
    public ElementPict duplicate(int startPos, int endPos) {
        return new ElementPict(this);
    }

    /**
     * Unlike the copy constructor, this assigns into this picture's existing property objects.
     * Anyone holding them through the getters sees the new values.
     */
    public void assign(ElementPict duplicate) {
        super.assign(duplicate);

        xScale.assign(duplicate.xScale, 47);
        yScale.assign(duplicate.yScale, 47);
        crop.assign(duplicate.crop, 47);
        effectExtent.assign(duplicate.effectExtent, 47);
        spPr.assign(duplicate.spPr, 47);

        append(duplicate);
    }

    /**
     * Shared by the copy constructor and assign so both copy the same plain fields. spTree and tag
     * are copied as references, so the copy and the source point to the same shape tree and tag
     * object.
     */
    private void append(ElementPict duplicate) {
        image = duplicate.image;
        highResImage = duplicate.highResImage;
        rId = duplicate.rId;
        num = duplicate.num;
        name = duplicate.name;
        xExt = duplicate.xExt;
        yExt = duplicate.yExt;
        legit = duplicate.legit;
        behindDoc.assign(duplicate.behindDoc, 47);

        spTree = duplicate.spTree;

        tag = duplicate.tag;
        populated = duplicate.populated;
    }

    public int getType() {
        return 7;
    }

    public IntProperty getxScale() {
        return xScale;
    }

    public IntProperty getyScale() {
        return yScale;
    }

    public EdgeProperty getCrop() {
        return crop;
    }

    public EdgeProperty getEffectExtent() {
        return effectExtent;
    }

    public StringProperty getSpPr() {
        return spPr;
    }


    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public java.lang.String get_rId() {
        return rId;
    }

    public void set_rId(java.lang.String rId) {
        this.rId = rId;
    }

    public void setPixelWidth(int xExt) {
        this.xExt = xExt;
    }

    public int getPixelWidth() {
        return xExt;
    }

    public void setPixelHeight(int yExt) {
        this.yExt = yExt;
    }

    public int getPixelHeight() {
        return yExt;
    }

    public void setLegit(boolean legit) {
        this.legit = legit;
    }

    public boolean isLegit() {
        return legit;
    }

    public int getImageIndex() {
        return image;
    }

    public void setImageIndex(int image) {
        this.image = image;
    }

    public int getHighResImage() {
        return highResImage;
    }

    public void setHighResImage(int highResImage) {
        this.highResImage = highResImage;
    }

    public BoolProperty getBehindDoc() {
        return behindDoc;
    }

    /**
     * Spaces become underscores, so "my pic" is stored as "my_pic".
     */
    public void setName(java.lang.String name) {
        this.name = name.replace(' ', '_');
    }

    /**
     * Falls back to a name built from num when none is set; with num 3 this returns "WR3".
     */
    public java.lang.String getName() {
        if (name != null)
            return name;

        return "WR" + Integer.toString(this.num);
    }

    public java.lang.String toString() {
        return "pict{" + "Name:" + getName() + ", rId:" + rId + ",Cache:" + image + ",Pixels:" + xExt + "," + yExt  + ", " + super.toString() + '}';
    }

    public BaseTag getTag() {
        return tag;
    }

    public void setTag(BaseTag tag) {
        this.tag = tag;
    }

    public boolean isPopulated() {
        return populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /**
     * Checks the superclass first, then the property objects, then the plain fields. legit,
     * spTree, tag and populated are not compared, so two pictures that differ only there are
     * equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ElementPict))
            return false;

        if (!super.equals(o))
            return false;

        ElementPict pict = (ElementPict) o;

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

        if (pict.image != this.image)
            return false;
        if (pict.highResImage != this.highResImage)
            return false;

        if (pict.num != this.num)
            return false;
        if (pict.xExt != this.xExt)
            return false;
        if (pict.yExt != this.yExt)
            return false;

        if (pict.behindDoc.getValue() != this.behindDoc.getValue())
            return false;

        // rId and name may be null here; two nulls match, while a null on only one side fails.
        if (pict.rId == null) {
            if (this.rId != null)
                return false;
        } else {
            if (!pict.rId.equals(this.rId))
                return false;
        }

        if (pict.name == null) {
            if (this.name != null)
                return false;
        } else {
            if (!pict.name.equals(this.name))
                return false;
        }


        return true;
    }

    /**
     * XORs the plain fields and the superclass hash, then folds in each property with a multiplier
     * of 31. behindDoc is left out even though equals compares it, which still keeps equal
     * pictures on equal hashes.
     */
    public int hashCode() {
        int rc = image;
        rc ^= highResImage;
        rc ^= num;
        rc ^= xExt;
        rc ^= yExt;
        rc ^= (name == null ? 0 : name.hashCode());
        rc ^= (rId == null ? 0 : rId.hashCode());
        rc ^= super.hashCode();
        rc = 31 * rc + xScale.hashCode();
        rc = 31 * rc + yScale.hashCode();
        rc = 31 * rc + crop.hashCode();
        rc = 31 * rc + effectExtent.hashCode();
        rc = 31 * rc + spPr.hashCode();
        return rc;
    }

    /**
     * The tree is stored by reference, and append hands the same reference to any copy.
     */
    public void setSpTree(ShapeTree tree) {
        spTree = tree;
    }

    public ShapeTree getSpTree() {
        return spTree;
    }
}
