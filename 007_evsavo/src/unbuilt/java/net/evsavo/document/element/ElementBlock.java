/*
 * Holds the size, effect margins, stacking order and placement properties of a positioned block,
 * along with the defaults, copying, comparison and scaling rules that its subclasses inherit. Its
 * width and height are the extent plus the effect offsets on each side. The copy constructor gives
 * the copy its own property objects. assign and assignLayout write into an existing block, and
 * assignLayout leaves out the size, stacking and source-shape values. Setting either display copy
 * coordinate marks the block dirty, and scale resizes only the extent, rounding each dimension to
 * the nearest whole unit.
 */
package net.evsavo.document.element;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.DrawingPosition;
import net.evsavo.document.element.drawing.EdgeOffsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.Flip;
import net.evsavo.document.element.drawing.RelativeHeight;
import net.evsavo.document.element.drawing.RelativeWidth;
import net.evsavo.document.fields.ShapeProps2;
import net.evsavo.format.pptx.ShapeBase;
import net.evsavo.util.xml.XmlElement2;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Abstract base class for positioned blocks with extent, effects and placement properties.
 */
public abstract class ElementBlock extends ElementAbsPosition {
    private static final long VERSION_ID = -1L;

    /**
     * Base size of the block. getWidth and getHeight add the effect offsets to it, and scale
     * replaces it with a new resized Extent instead of changing it.
     */
    private Extent extent;

    /**
     * Extra space on each side of the extent. getWidth and getHeight add it to the extent, and
     * scale leaves it unchanged.
     */
    private EdgeOffsets effectExtent;

    /**
     * Stacking order. Null means none was set, which getZIndex reports as -1 and hasZIndex reports
     * as false.
     */
    private Long zIndex;

    /** Whether the block is behind the document text. */
    protected BoolProperty behindDoc;

    protected Flip flip;

    protected EdgeOffsets margin;

    protected DrawingPosition position;

    protected IntProperty rotation;

    protected BoolProperty layoutInCell;

    protected StringProperty gfxdata;

    protected BoolProperty visible;

    protected IntProperty widthPercent;

    protected IntProperty heightPercent;

    protected RelativeWidth widthRelative;

    protected RelativeHeight heightRelative;

    protected IntProperty leftPercent;

    protected IntProperty topPercent;

    public Border border;

    public Background background;

    /**
     * The copy constructor, assign and assignLayout all pass the same PointInt on to the other
     * block rather than creating a new one.
     */
    private PointInt topLeft;


    /**
     * Display coordinates. The setters clamp them to at least 1 and mark the block dirty, and both
     * values take part in equals, hashCode and toString.
     */
    protected int xDisplayCopy;
    protected int yDisplayCopy;


    protected XmlElement2 prstGeom;


    /**
     * Sets defaults: behindDoc false, layoutInCell true, visible true, and empty objects for the
     * other properties. zIndex stays null, so hasZIndex is false until setZIndex is called.
     * border, background, topLeft and prstGeom stay null.
     */
    public ElementBlock(){
        extent = new Extent();
        effectExtent = new EdgeOffsets();
        behindDoc = new BoolProperty(false);
        flip = new Flip();
        margin = new EdgeOffsets();
        position = new DrawingPosition();
        rotation = new IntProperty();
        layoutInCell = new BoolProperty(true);
        gfxdata = new StringProperty();
        visible = new BoolProperty(true);
        widthPercent = new IntProperty(1000);
        heightPercent = new IntProperty(1000);
        widthRelative = new RelativeWidth();
        heightRelative = new RelativeHeight();
        leftPercent = new IntProperty(1000);
        topPercent = new IntProperty(1000);
    }


    /**
     * Copy constructor.
     *
     * @param src Element to copy values from.
     */
    public ElementBlock(ElementBlock src){
        // Each property gets its own new object built from the matching one in src. border,
        // background, prstGeom, shapeOrPic and topLeft are shared references. xDisplayCopy and
        // yDisplayCopy are not carried over, so they start at 0 in the copy.
        super(src);
        extent = new Extent(src.extent);
        effectExtent = new EdgeOffsets(src.effectExtent);
        zIndex = src.zIndex;
        behindDoc = new BoolProperty(src.behindDoc);
        flip = new Flip(src.flip);
        margin = new EdgeOffsets(src.margin);
        position = new DrawingPosition(src.position);
        rotation = new IntProperty(src.rotation);
        layoutInCell = new BoolProperty(src.layoutInCell);
        gfxdata = new StringProperty(src.gfxdata);
        visible = new BoolProperty(src.visible);
        widthPercent = new IntProperty(src.widthPercent);
        heightPercent = new IntProperty(src.heightPercent);
        widthRelative = new RelativeWidth(src.widthRelative);
        heightRelative = new RelativeHeight(src.heightRelative);
        leftPercent = new IntProperty(src.leftPercent);
        topPercent = new IntProperty(src.topPercent);
        this.border = src.border;
        this.background = src.background;
        this.prstGeom = src.prstGeom;
        this.shapeOrPic = src.shapeOrPic;
        this.topLeft = src.topLeft;

    }



    /**
     * Copies every property from src into this existing block.
     */
    public void assign(ElementBlock src){
        super.assign(src);
        // extent, effectExtent and margin are taken as src's own references, so this block and src
        // then hold the same objects for them.
        this.extent = src.extent;
        this.effectExtent = src.effectExtent;
        this.zIndex = src.zIndex;
        // The remaining property objects stay this block's own and are updated through their
        // assign, with the same second argument on every call.
        this.behindDoc.assign(src.behindDoc,47);
        this.flip.assign(src.flip,47);
        this.margin = src.margin;
        this.position.assign(src.position,47);
        this.rotation.assign(src.rotation,47);
        this.layoutInCell.assign(src.layoutInCell,47);
        this.gfxdata.assign(src.gfxdata,47);
        this.visible.assign(src.visible,47);
        this.widthPercent.assign(src.widthPercent,47);
        this.heightPercent.assign(src.heightPercent,47);
        this.widthRelative.assign(src.widthRelative,47);
        this.heightRelative.assign(src.heightRelative, 47);
        this.leftPercent.assign(src.leftPercent,47);
        this.topPercent.assign(src.topPercent, 47);
        this.border = src.border;
        this.background = src.background;
        this.prstGeom = src.prstGeom;
        this.shapeOrPic = src.shapeOrPic;
        this.topLeft = src.topLeft;
    }

    /**
     * Copies only the placement and appearance values. extent, effectExtent, zIndex, behindDoc,
     * gfxdata, prstGeom and shapeOrPic keep their current values, so the block's size and stacking
     * order do not change.
     */
    public void assignLayout(ElementBlock src){
        super.assignLayout(src);
        this.flip.assign(src.flip,47);
        this.margin = src.margin;
        this.position.assign(src.position,47);
        this.rotation.assign(src.rotation,47);
        this.layoutInCell.assign(src.layoutInCell, 47);
        this.visible.assign(src.visible,47);
        this.widthPercent.assign(src.widthPercent,47);
        this.heightPercent.assign(src.heightPercent,47);
        this.widthRelative.assign(src.widthRelative,47);
        this.heightRelative.assign(src.heightRelative, 47);
        this.leftPercent.assign(src.leftPercent,47);
        this.topPercent.assign(src.topPercent, 47);
        this.border = src.border;
        this.background = src.background;
        this.topLeft = src.topLeft;
    }

    public Border getBorder(){
        return this.border;
    }

    public Extent getExtent(){
        return extent;
    }

    public void setExtent(Extent extent){
        this.extent = extent;
    }

    @Override
    public int getWidth(){
        // For example, an extent width of 100 with left and right effect offsets of 5 and 7 gives
        // 112. getHeight combines the height with the top and bottom offsets in the same way.
        return extent.getWidth() + effectExtent.getLeft() + effectExtent.getRight();
    }

    @Override
    public int getHeight(){
        return extent.getHeight() + effectExtent.getTop() + effectExtent.getBottom();
    }

    public EdgeOffsets getEffectExtent(){
        return effectExtent;
    }

    public void setEffectExtent(EdgeOffsets effectExtent){
        this.effectExtent = effectExtent;
    }

    /**
     * @return The z-index, or -1 if none is set.
     */
    public long getZIndex(){
        // Because -1 is also returned when no value is set, a stored -1 can only be told apart
        // from an unset value through hasZIndex.
        return zIndex != null ? zIndex : -1;
    }

    public void setZIndex(long zIndex){
        this.zIndex = zIndex;
    }

    public boolean hasZIndex(){
        return zIndex != null;
    }



    public Flip getFlip(){
        return flip;
    }

    public EdgeOffsets getMargin(){
        return margin;
    }

    public void setMargin(Integer left,Integer top, Integer right, Integer bottom){
        // With no margin yet, builds one from the four values. Otherwise replaces the field with
        // the result of calling withValues on the current margin.
        if(this.margin==null) this.margin = new EdgeOffsets(left,top,right,bottom);
        else this.margin = this.margin.withValues(left,top,right,bottom);
    }

    public void setRotation(IntProperty rotation){
        this.rotation = rotation;
    }

    public IntProperty getRotation(){
        return rotation;
    }

    public BoolProperty getLayoutInCell(){
        return layoutInCell;
    }


    public StringProperty getGfxdata(){
        return gfxdata;
    }

    public BoolProperty getVisible(){
        return visible;
    }

    public IntProperty getWidthPercent(){
        return widthPercent;
    }

    public IntProperty getHeightPercent(){
        return heightPercent;
    }

    public RelativeWidth getWidthRelative(){
        return widthRelative;
    }

    public RelativeHeight getHeightRelative(){
        return heightRelative;
    }

    public IntProperty getLeftPercent(){
        return leftPercent;
    }

    public IntProperty getTopPercent(){
        return topPercent;
    }


    public DrawingPosition getPosition(){
        return position;
    }

    public Background getBackground(){
        return background;
    }


    public BoolProperty getBehindDoc(){
        return behindDoc;
    }



    @Override
    public boolean equals(Object other){
        // Only two blocks of exactly the same runtime class can be equal; a subclass instance
        // never equals its base class. The superclass fields and the display copy coordinates
        // count toward equality, as well as every property.
        if(this==other) return true;
        if(other==null || getClass()!=other.getClass()) return false;
        ElementBlock that = (ElementBlock) other;
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(xDisplayCopy,that.xDisplayCopy)
                .append(yDisplayCopy,that.yDisplayCopy)
                .append(extent,that.extent)
                .append(effectExtent,that.effectExtent)
                .append(zIndex,that.zIndex)
                .append(behindDoc,that.behindDoc)
                .append(flip,that.flip)
                .append(margin,that.margin)
                .append(position,that.position)
                .append(rotation,that.rotation)
                .append(layoutInCell,that.layoutInCell)
                .append(gfxdata,that.gfxdata)
                .append(visible,that.visible)
                .append(widthPercent,that.widthPercent)
                .append(heightPercent,that.heightPercent)
                .append(widthRelative,that.widthRelative)
                .append(heightRelative,that.heightRelative)
                .append(leftPercent,that.leftPercent)
                .append(topPercent,that.topPercent)
                .append(border,that.border)
                .append(background,that.background)
                .append(topLeft,that.topLeft)
                .append(prstGeom,that.prstGeom)
                .append(shapeOrPic,that.shapeOrPic)
                .isEquals();
    }

    @Override
    public int hashCode(){
        // Covers the same fields as equals, plus the superclass hash. When a field is added to one
        // of the two methods, it must be added to the other as well, or equal blocks could hash
        // differently.
        return new HashCodeBuilder(17,37)
                .appendSuper(super.hashCode())
                .append(extent)
                .append(effectExtent)
                .append(zIndex)
                .append(behindDoc)
                .append(flip)
                .append(margin)
                .append(position)
                .append(rotation)
                .append(layoutInCell)
                .append(gfxdata)
                .append(visible)
                .append(widthPercent)
                .append(heightPercent)
                .append(widthRelative)
                .append(heightRelative)
                .append(leftPercent)
                .append(topPercent)
                .append(border)
                .append(background)
                .append(topLeft)
                .append(xDisplayCopy)
                .append(yDisplayCopy)
                .append(prstGeom)
                .append(shapeOrPic)
                .toHashCode();
    }

    @Override
    public String toString(){
        return new ToStringBuilder(this)
                .append("extent",extent)
                .append("effectExtent",effectExtent)
                .append("zIndex",zIndex)
                .append("behindDoc",behindDoc)
                .append("flip",flip)
                .append("margin",margin)
                .append("position",position)
                .append("rotation",rotation)
                .append("layoutInCell",layoutInCell)
                .append("gfxdata",gfxdata)
                .append("visible",visible)
                .append("widthPercent",widthPercent)
                .append("heightPercent",heightPercent)
                .append("widthRelative",widthRelative)
                .append("heightRelative",heightRelative)
                .append("leftPercent",leftPercent)
                .append("topPercent",topPercent)
                .append("border",border)
                .append("background",background)
                .append("topLeft",topLeft)
                .append("xDisplayCopy",xDisplayCopy)
                .append("yDisplayCopy",yDisplayCopy)
                .append("prstGeom",prstGeom)
                .append("shapeOrPic",shapeOrPic)
                .toString();
    }

    /**
     * The pptx shape or picture this block was built from.
     */
    protected ShapeBase shapeOrPic = null;

    public void setShapeOrPic(ShapeBase shapeOrPic){
        this.shapeOrPic = shapeOrPic;
    }

    public ShapeBase getShapeOrPic(){return shapeOrPic;}

    public void setPrstGeom(XmlElement2 prstGeom){
        this.prstGeom = prstGeom;
    }

    public XmlElement2 getPrstGeom(){
        return prstGeom;
    }

        public void setXDisplayCopy(int twips) {
        // Values below 1 are raised to 1: for example, 0 or -5 becomes 1, while 300 stays 300.
        // Setting the dirty flag makes isDirty report that the block needs recalculating.
        this.xDisplayCopy = Math.max(twips, 1);
        this.dirty = true;
    }


    public int getXDisplayCopy() {return this.xDisplayCopy;}

    public void setYDisplayCopy(int twips) {
        this.yDisplayCopy = Math.max(twips, 1);
        this.dirty = true;
    }

    public int getYDisplayCopy() {return this.yDisplayCopy;}

    /**
     * @return Returns true if the element is dirty and should be recalculated.
     */
    @Override
    public boolean isDirty() {return this.dirty;}

    public PointInt getTopLeft() {return this.topLeft;}

    public void setTopLeft(PointInt topLeft) {this.topLeft = topLeft;}

    @Override
    public void scale(ElementSection section, double pct) {
        super.scale(section, pct);
        // A null dimension stays null. Each other dimension is rounded to the nearest whole unit
        // by scaleWidth: 1000 at 1.5 gives 1500, and 333 at 0.5 gives 166.5 + 0.5 = 167 after
        // truncation. Building a new Extent leaves any block that shares the old one through
        // assign unscaled.
        Integer width = extent.getWidth();
        Integer height = extent.getHeight();
        if (width != null) width = scaleWidth(width, pct);
        if (height != null) height = scaleWidth(height, pct);
        extent = new Extent(width, height);
    }

    /**
     * Only the values that are non-null in fields are stored here. This constructor does not set
     * the defaults of the no-argument constructor, so any property whose value in fields is null
     * stays null.
     */
    public ElementBlock(ShapeProps2 fields){
        super(fields);

        if(fields.shapeGroup!=null) this.extent = fields.shapeGroup;
        if(fields.shapeFill!=null) this.effectExtent = fields.shapeFill;
        if(fields.shapeOffset!=null) this.zIndex = fields.shapeOffset;
        if(fields.shapeGeometry!=null) this.flip = fields.shapeGeometry;
        if(fields.shapeEffect!=null) this.margin = fields.shapeEffect;

        if(fields.shapeScene!=null) this.position = fields.shapeScene;
        if(fields.shapeOpacity!=null) this.rotation = fields.shapeOpacity;
        if(fields.shapeHidden!=null) this.layoutInCell = fields.shapeHidden;
        if(fields.shapeAltText!=null) this.gfxdata = fields.shapeAltText;
        if(fields.shapeLocked!=null) this.visible = fields.shapeLocked;

        if(fields.shapeRotation!=null) this.widthPercent = fields.shapeRotation;
        if(fields.shapeFlip!=null) this.heightPercent = fields.shapeFlip;
        if(fields.shapeOutlineGeometry!=null) this.widthRelative = fields.shapeOutlineGeometry;
        if(fields.shapeText!=null) this.heightRelative = fields.shapeText;
        if(fields.shapeLineWidth!=null) this.leftPercent = fields.shapeLineWidth;

        if(fields.shapeZOrder!=null) this.topPercent = fields.shapeZOrder;
        if(fields.shapeBorder!=null) this.border = fields.shapeBorder;
        if(fields.shapeBackground!=null) this.background = fields.shapeBackground;
        // The display copy coordinates are assigned directly rather than through the setters. The
        // minimum of 1 is therefore not applied, and the dirty flag is not set here.
        if(fields.shapeAnchorId!=null) this.xDisplayCopy = fields.shapeAnchorId;
        if(fields.shapeAnchorIndex!=null) this.yDisplayCopy = fields.shapeAnchorIndex;
        if(fields.shapeCustomData!=null) this.prstGeom = fields.shapeCustomData;
        if(fields.shapeRelationship!=null) this.shapeOrPic = fields.shapeRelationship;
    }
}
