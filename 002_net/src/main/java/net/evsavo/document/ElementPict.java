package net.evsavo.document;

import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;

/**
 * Container for a PICT or image in a Word Document.
 */
public class ElementPict extends ElementBlock implements net.evsavo.document.TaggedElement {
    private final static long serialVersionUID = 1L;

    // index into cache of bitmaps
    private int image;
    // identifying number of the image asset
    private int num;
    // name of image (or null if none)
    private String name;
    // the bitmap type (0 if unknown)
    private int bitmapType;
    private int xExt;
    private int yExt;
    private boolean legit;
    // indicate the floating object should be behind the document.
    private BoolProperty behindDoc;
    // if this image is actually a shape tree, a grouping of other images, this points to them, else it is null.
    private ElementShapeTree spTree;
    // tag associated with this image (or null).
    private BaseTag tag;
    // true if the image has been fully populated.
    private boolean populated;


    /**
     * The image index starts at -1, which is never a valid cache index. The asset number starts at
     * 0, so the generated name is "WR0" until setNum is called.
     */
    public ElementPict() {
        image = -1;
        num = 0;
        name = null;
        bitmapType = 0;
        xExt = 0;
        yExt = 0;
        legit = false;
        behindDoc = new BoolProperty(false);
        spTree = null;
        tag = null;
        populated = false;
    }

    /**
     * Fields are reset and then overwritten by assign(s). spTree and tag end up as shared
     * references, not copies.
     */
    public ElementPict(ElementPict s) {
        super(s);
        image = -1;
        num = 0;
        name = null;
        bitmapType = 0;
        xExt = 0;
        yExt = 0;
        legit = false;
        behindDoc = new BoolProperty(false);
        spTree = null;
        tag = null;

        assign(s);
    }

    /**
     * legit, spTree, tag and populated are not compared. name is compared as stored, so a null
     * name never equals an explicit name even if it matches the generated one.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ElementPict))
            return false;
        if (!super.equals(o))
            return false;
        if (((ElementPict) o).image != image)
            return false;
        if (((ElementPict) o).num != num)
            return false;
        if (((ElementPict) o).bitmapType != bitmapType)
            return false;
        if (((ElementPict) o).xExt != xExt)
            return false;
        if (((ElementPict) o).yExt != yExt)
            return false;
        if (((ElementPict) o).behindDoc.getValue() != behindDoc.getValue())
            return false;
        return (((ElementPict) o).name == null) ? (name == null) : ((ElementPict) o).name.equals(name);
    }

    /**
     * set the group of images this belongs to (or null if it is just an image, not a shape/clipartbox
     * which is a grouping of images).
     */
    public void setSpTree(ElementShapeTree spTree) {
        this.spTree = spTree;
    }

    /**
     * if this type Image is actually a grouping of objects (a shape tree), this holds the reference to them,
     * else this is null.
     */
    public ElementShapeTree getSpTree() {
        return spTree;
    }

    /**
     * Built only from fields that equals also compares, so equal pictures hash alike.
     */
    public int hashCode() {
        return image ^ num ^ bitmapType ^ xExt ^ yExt ^ ((name == null) ? 0 : name.hashCode()) ^ super.hashCode();
    }

    public net.evsavo.document.Element copy(boolean copyContents) {
        return new ElementPict(this);
    }

    /**
     * behindDoc is copied into this object's own property. spTree and tag refer to the same
     * objects as in s.
     */
    public void assign(ElementPict s) {
        super.assign(s);
        image = s.image;
        num = s.num;
        name = s.name;
        bitmapType = s.bitmapType;
        xExt = s.xExt;
        yExt = s.yExt;
        legit = s.legit;
        behindDoc.assign(s.behindDoc, Property.MODE_ASSIGN);
        spTree = s.spTree;
        tag = s.tag;
        populated = s.populated;
    }

    public int getTypeCode() {
        return 7;
    }

    /**
     * set the identifying number of the image asset
     */
    public void setNum(int num) {
        this.num = num;
    }

    /**
     * retrieve the identifying number of the image asset
     */
    public int getNum() {
        return num;
    }

    /**
     * set the bitmap type (0 if unknown)
     */
    public void setBitmapType(int bitmapType) {
        this.bitmapType = bitmapType;
    }

    /**
     * returns the bitmap type (0 if unknown)
     */
    public int getBitmapType() {
        return bitmapType;
    }

    /**
     * set the image width in pixels.
     */
    public void setPixelWidth(int xExt) {
        this.xExt = xExt;
    }

    /**
     * returns the image width in pixels.
     */
    public int getPixelWidth() {
        return xExt;
    }

    /**
     * set the image height in pixels.
     */
    public void setPixelHeight(int yExt) {
        this.yExt = yExt;
    }

    /**
     * returns the image height in pixels.
     */
    public int getPixelHeight() {
        return yExt;
    }

    /**
     * indicates this was actually a legit image
     */
    public void setLegit() {
        this.legit = true;
    }

    /**
     * indicate if this is a valid image.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * index into cache of bitmaps
     */
    public int getImageIndex() {
        return image;
    }

    /**
     * set the index into cache of bitmaps
     */
    public void setImageIndex(int image) {
        this.image = image;
    }

    /**
     * indicate the floating object should be behind the document.
     */
    public BoolProperty getBehindDoc() {
        return behindDoc;
    }

    /**
     * set the name of the image (null if none).
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * returns the name of the image without extension.
     */
    public String getName() {
        // An explicit name is returned as set, including any extension. Only a generated name is
        // cut at its first '.'.
        if (name != null)
            return name;

        String s = getFullName();
        int pos = s.indexOf('.');
        if (pos == -1)
            return s;

        return s.substring(0, pos);	// drop the extension
    }

    /**
     * returns the name of the image including extension (not null).
     */
    public String getFullName() {
        // Example: a null name with num 12 gives "WR12". The extension from HtmlImage.typeToStr is
        // appended only when bitmapType is non-zero and the name has no '.' yet.
        String s = (name == null) ? ("WR" + Integer.toString(num)) : name;
        if (bitmapType == 0 || s.indexOf('.') != -1)
            return s;

        return s + "." + HtmlImage.typeToStr(bitmapType);
    }

    public String toString() {
        return "pict{" + ((bitmapType == 0) ? "UNK_EXT" : HtmlImage.typeToStr(bitmapType).toUpperCase())
                + ",Name:" + getName() + ",Cache:" + image + ",Pixels:" + xExt + "," + yExt + ", " + super.toString() + '}';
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

}
