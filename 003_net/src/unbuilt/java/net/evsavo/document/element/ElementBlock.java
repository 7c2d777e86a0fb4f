package net.evsavo.document.element;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.BlockPositionProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.FlipProperty;
import net.evsavo.document.element.drawing.HeightRelativeProperty;
import net.evsavo.document.element.drawing.WidthRelativeProperty;
import net.evsavo.format.pptx.ShapeBase;
import net.evsavo.util.xml.XmlElement;

/**
 * This class represents a block of content that can be positioned.
 */
public abstract class ElementBlock extends ElementAbsPosition {
    /**
     * Every property is created at declaration, so none is null on a new block. Defaults are
     * zIndex -1, visible true, and 1000 for the four percent fields.
     */
    protected IntProperty width = new IntProperty();
    protected IntProperty height = new IntProperty();
    protected IntProperty zIndex = new IntProperty(-1);
    protected FlipProperty flip = new FlipProperty();
    protected EdgeProperty margin = new EdgeProperty();
    protected BlockPositionProperty position = new BlockPositionProperty();
    protected IntProperty rotation = new IntProperty();
    protected BoolProperty layoutInCell = new BoolProperty();
    protected StringProperty gfxdata = new StringProperty();
    protected BoolProperty visible = new BoolProperty(true);
    protected IntProperty widthPercent = new IntProperty(1000);
    protected IntProperty heightPercent = new IntProperty(1000);
    protected WidthRelativeProperty widthRelative = new WidthRelativeProperty();
    protected HeightRelativeProperty heightRelative = new HeightRelativeProperty();
    protected IntProperty leftPercent = new IntProperty(1000);
    protected IntProperty topPercent = new IntProperty(1000);
    protected Border border = new Border();
    protected Background background = new Background();

    /**
     * Number of copies of the shape in width direction.
     */
    protected int xDisplayCopy;
    /**
     * Number of copies of the shape in height direction.
     */
    protected int yDisplayCopy;

    /**
     * Indicates if <code>xDisplayCopy</code> or <code>yDisplayCopy</code> has already been set.
     */
    protected boolean copiesSet = false;

    /**
     * The prstGeom XML element of this block.
     */
    protected XmlElement prstGeom;

    /**
     * The shape object from the pptx format package corresponding to this block.
     */
    protected ShapeBase shapeOrPic = null;

    public ElementBlock() {
    }

    /**
     * Each property gets a new instance built from the source's, so the two blocks share no
     * property objects. prstGeom and shapeOrPic are shared references. xDisplayCopy, yDisplayCopy
     * and copiesSet are not carried over, so a copy starts with both counts 0 and copiesSet false.
     */
    public ElementBlock(ElementBlock a_eb) {
        super(a_eb);
        width = new IntProperty(a_eb.width);
        height = new IntProperty(a_eb.height);
        zIndex = new IntProperty(a_eb.zIndex);
        flip = new FlipProperty(a_eb.flip);
        margin = new EdgeProperty(a_eb.margin);
        position = new BlockPositionProperty(a_eb.position);
        rotation = new IntProperty(a_eb.rotation);
        layoutInCell = new BoolProperty(a_eb.layoutInCell);
        gfxdata = new StringProperty(a_eb.gfxdata);
        visible = new BoolProperty(a_eb.visible);
        widthPercent = new IntProperty(a_eb.widthPercent);
        heightPercent = new IntProperty(a_eb.heightPercent);
        widthRelative = new WidthRelativeProperty(a_eb.widthRelative);
        heightRelative = new HeightRelativeProperty(a_eb.heightRelative);
        leftPercent = new IntProperty(a_eb.leftPercent);
        topPercent = new IntProperty(a_eb.topPercent);
        border = new Border(a_eb.border);
        background = new Background(a_eb.background);
        prstGeom = a_eb.prstGeom;
        shapeOrPic = a_eb.shapeOrPic;
    }

    /**
     * Unlike the copy constructor, assign updates the existing property objects in place. Property
     * references already handed out by the getters stay attached to this block. The display copy
     * fields keep their current values.
     */
    public void assign(ElementBlock a_eb) {
        super.assign(a_eb);
        width.assign(a_eb.width, 47);
        height.assign(a_eb.height, 47);
        zIndex.assign(a_eb.zIndex, 47);
        flip.assign(a_eb.flip, 47);
        margin.assign(a_eb.margin, 47);
        position.assign(a_eb.position, 47);
        rotation.assign(a_eb.rotation, 47);
        layoutInCell.assign(a_eb.layoutInCell, 47);
        gfxdata.assign(a_eb.gfxdata, 47);
        visible.assign(a_eb.visible, 47);
        widthPercent.assign(a_eb.widthPercent, 47);
        heightPercent.assign(a_eb.heightPercent, 47);
        widthRelative.assign(a_eb.widthRelative, 47);
        heightRelative.assign(a_eb.heightRelative, 47);
        leftPercent.assign(a_eb.leftPercent, 47);
        topPercent.assign(a_eb.topPercent, 47);
        border.assign(a_eb.border, 47);
        background.assign(a_eb.background, 47);
        prstGeom = a_eb.prstGeom;
        shapeOrPic = a_eb.shapeOrPic;
    }

    /**
     * The getters return the live property objects, so changing one changes this block.
     */
    @Override
    public IntProperty getWidth() { return width; }

    @Override
    public IntProperty getHeight() { return height; }

    public IntProperty getzIndex() { return zIndex; }

    public FlipProperty getFlip() { return flip; }

    public EdgeProperty getMargin() { return margin; }

    public IntProperty getRotation() { return rotation; }

    public BoolProperty getLayoutInCell() { return layoutInCell; }

    public StringProperty getGfxdata() { return gfxdata; }

    public BoolProperty getVisible() { return visible; }

    public IntProperty getWidthPercent() { return widthPercent; }

    public IntProperty getHeightPercent() { return heightPercent; }

    public WidthRelativeProperty getWidthRelative() { return widthRelative; }

    public HeightRelativeProperty getHeightRelative() { return heightRelative; }

    public IntProperty getLeftPercent() { return leftPercent; }

    public IntProperty getTopPercent() { return topPercent; }

    public BlockPositionProperty getPosition() { return position; }

    public Border getBorder() { return border; }

    public Background getBackground() { return background; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a block of another
        // class, even with equal properties. prstGeom, shapeOrPic and the display copy fields are
        // not compared.
        if ((o == null) || (!getClass().equals(o.getClass()))) return false;
        if (!super.equals(o)) return false;

        ElementBlock that = (ElementBlock) o;

        if (!width.equals(that.width)) return false;
        if (!height.equals(that.height)) return false;
        if (!zIndex.equals(that.zIndex)) return false;
        if (!flip.equals(that.flip)) return false;
        if (!margin.equals(that.margin)) return false;
        if (!position.equals(that.position)) return false;
        if (!rotation.equals(that.rotation)) return false;
        if (!layoutInCell.equals(that.layoutInCell)) return false;
        if (!gfxdata.equals(that.gfxdata)) return false;
        if (!visible.equals(that.visible)) return false;
        if (!widthPercent.equals(that.widthPercent)) return false;
        if (!heightPercent.equals(that.heightPercent)) return false;
        if (!widthRelative.equals(that.widthRelative)) return false;
        if (!heightRelative.equals(that.heightRelative)) return false;
        if (!leftPercent.equals(that.leftPercent)) return false;
        if (!topPercent.equals(that.topPercent)) return false;
        if (!border.equals(that.border)) return false;
        if (!background.equals(that.background)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Border and background are compared in equals but left out of the hash. Equal blocks
        // still produce equal hashes, so the contract holds.
        int result = super.hashCode();
        result = 31 * result + width.hashCode();
        result = 31 * result + height.hashCode();
        result = 31 * result + zIndex.hashCode();
        result = 31 * result + flip.hashCode();
        result = 31 * result + margin.hashCode();
        result = 31 * result + position.hashCode();
        result = 31 * result + rotation.hashCode();
        result = 31 * result + layoutInCell.hashCode();
        result = 31 * result + gfxdata.hashCode();
        result = 31 * result + visible.hashCode();
        result = 31 * result + widthPercent.hashCode();
        result = 31 * result + heightPercent.hashCode();
        result = 31 * result + widthRelative.hashCode();
        result = 31 * result + heightRelative.hashCode();
        result = 31 * result + leftPercent.hashCode();
        result = 31 * result + topPercent.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // super.toString() follows the zIndex value with no separator.
        return "block{" +
                "Size:" + width.getValue() + "," + height.getValue() + "," +
                "zIndex:" + zIndex.getValue() +
                super.toString() +
                '}';
    }

    /**
     * Sets the related shape object.
     *
     * @param a_spt the shape element.
     */
    public void setShapeTreeElement(ShapeBase a_spt) {
        shapeOrPic = a_spt;
    }
    /**
     * Returns a related shape object.
     *
     * @return the shape element.
     */
    public ShapeBase getShapeTreeElement() {
        return shapeOrPic;
    }

    public void setPrstGeom(XmlElement a_prstGeom) {
        prstGeom = a_prstGeom;
    }
    public XmlElement getPrstGeom() {
        return prstGeom;
    }

   /**
     * Sets the number of copies in width direction. Values below 1 are stored as 1.
     *
     * @param a_copies how many times to show the list of objects in the width direction.
     */
    public void setDisplayWidthCopy(int a_copies) {
        // Counts below 1 become 1: 0 or -3 is stored as 1, and 4 stays 4. Until a setter runs, the
        // getter returns 0. Either setter sets copiesSet, so the other count may still be 0.
        xDisplayCopy = Math.max(a_copies, 1);
        copiesSet = true;
    }

    /**
     * Returns the number of copies in width direction.
     *
     * @return how many times to show the list of objects in the width direction.
     */
    public int getDisplayWidthCopy() {
        return xDisplayCopy;
    }

    /**
     * Sets the number of copies in height direction. Values below 1 are stored as 1.
     *
     * @param a_copies how many times to show the list of objects in the height direction.
     */
    public void setDisplayHeightCopy(int a_copies) {
        yDisplayCopy = Math.max(a_copies, 1);
        copiesSet = true;
    }

    /**
     * Returns the number of copies in height direction.
     *
     * @return how many times to show the list of objects in the height direction.
     */
    public int getDisplayHeightCopy() {
        return yDisplayCopy;
    }

    /**
     * Indicates whether <code>xDisplayCopy</code> or <code>yDisplayCopy</code> has already been set.
     *
     * @return <code>True</code> if either <code>xDisplayCopy</code> or <code>yDisplayCopy</code> has been set.
     */
    @Override
    public boolean copiesInUse() {
        // True once either setter has run, even if the other direction was never set.
        return copiesSet;
    }

}
