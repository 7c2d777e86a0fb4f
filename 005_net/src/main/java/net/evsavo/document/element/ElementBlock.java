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
import net.evsavo.document.element.ppt.ShapeTreeElement;
import net.evsavo.util.xml.XmlElement;

/**
 * Represents a block (small area) on a drawing. This class is cross platform.
 *
 *
 */
public abstract class ElementBlock extends ElementAbsPosition {
	protected IntProperty width;
	protected IntProperty height;
	protected IntProperty zIndex;
	protected FlipProperty flip;
	protected EdgeProperty margin;
	protected BlockPositionProperty position;
	protected IntProperty rotation;
	protected BoolProperty layoutInCell;
	protected StringProperty gfxdata;
	protected BoolProperty visible;
	protected IntProperty widthPercent;
	protected IntProperty heightPercent;
	protected WidthRelativeProperty widthRelative;
	protected HeightRelativeProperty heightRelative;
	protected IntProperty leftPercent;
	protected IntProperty topPercent;
	protected Border border;
	protected Background background;
	protected int xDisplayCopy;
	protected int yDisplayCopy;
	/**
	 * This field hides ElementAbsPosition.copiesSet. setLeftCopy and setTopCopy set the inherited
	 * flag, while the display setters set this one, and only this one is reported by copiesInUse()
	 * on a block.
	 */
	protected boolean copiesSet = false;
	protected XmlElement prstGeom;
	/**
	 * In limited cases the shape is created complete in the MS model and never changes. In that case we save it in the block to avoid having to generate it again.
	 */
	protected ShapeTreeElement shapeOrPic = null;

	/**
	 * Creates new empty version of the block.
	 */
	public ElementBlock() {
		width = new IntProperty();
		height = new IntProperty();
		// zIndex starts at -1, so a block with no z-order set can be told apart from one
		// explicitly set to 0.
		zIndex = new IntProperty(-1);
		flip = new FlipProperty();
		margin = new EdgeProperty();
		position = new BlockPositionProperty();
		rotation = new IntProperty();
		layoutInCell = new BoolProperty();
		gfxdata = new StringProperty();
		visible = new BoolProperty(true);
		widthPercent = new IntProperty(1000);
		heightPercent = new IntProperty(1000);
		widthRelative = new WidthRelativeProperty();
		heightRelative = new HeightRelativeProperty();
		leftPercent = new IntProperty(1000);
		topPercent = new IntProperty(1000);
		border = new Border();
		background = new Background();
	}

	/**
	 * Make new object with all properties and lists set like passed-in object. Should not be used, shallow duplicate
	 * may end up pointing to both objects.
	 */
	public ElementBlock(final ElementBlock other) {
		// The display copies and copiesSet are not copied, so a duplicate starts with
		// copiesInUse() false.
		super(other);
		width = new IntProperty(other.width);
		height = new IntProperty(other.height);
		zIndex = new IntProperty(other.zIndex);
		flip = new FlipProperty(other.flip);
		margin = new EdgeProperty(other.margin);
		position = new BlockPositionProperty(other.position);
		rotation = new IntProperty(other.rotation);
		layoutInCell = new BoolProperty(other.layoutInCell);
		gfxdata = new StringProperty(other.gfxdata);
		visible = new BoolProperty(other.visible);
		widthPercent = new IntProperty(other.widthPercent);
		heightPercent = new IntProperty(other.heightPercent);
		widthRelative = new WidthRelativeProperty(other.widthRelative);
		heightRelative = new HeightRelativeProperty(other.heightRelative);
		leftPercent = new IntProperty(other.leftPercent);
		topPercent = new IntProperty(other.topPercent);
		border = new Border(other.border);
		background = new Background(other.background);
		// prstGeom and shapeOrPic are assigned by reference, so the copy and the original point to
		// the same XmlElement and ShapeTreeElement.
		prstGeom = other.prstGeom;
		shapeOrPic = other.shapeOrPic;
	}

	/**
	 * Copy all field values from other to this one (leaves prev and next alone).
	 *
	 * @param other the object to get fields from
	 */
	public void assign(final ElementBlock other) {
		// As in the constructor, the display copies are left alone here and the two object
		// references are shared.
		super.assign(other);
		width.assign(other.width, 47);
		height.assign(other.height, 47);
		zIndex.assign(other.zIndex, 47);
		flip.assign(other.flip, 47);
		margin = new EdgeProperty(other.margin);
		position.assign(other.position, 47);
		rotation.assign(other.rotation, 47);
		layoutInCell.assign(other.layoutInCell, 47);
		gfxdata.assign(other.gfxdata, 47);
		visible.assign(other.visible, 47);
		widthPercent.assign(other.widthPercent, 47);
		heightPercent.assign(other.heightPercent, 47);
		widthRelative.assign(other.widthRelative, 47);
		heightRelative.assign(other.heightRelative, 47);
		leftPercent.assign(other.leftPercent, 47);
		topPercent.assign(other.topPercent, 47);
		border.assign(other.border, 47);
		background.assign(other.background, 47);
		prstGeom = other.prstGeom;
		shapeOrPic = other.shapeOrPic;
	}

	/**
	 * Returns the width of the element in the parent, in twips.
	 *
	 * @return the width.
	 */
	@Override
	public IntProperty getWidth() {
		return width;
	}

	/**
	 * Returns the height of the element, in twips.
	 *
	 * @return the height.
	 */
	@Override
	public IntProperty getHeight() {
		return height;
	}

	/**
	 * The order for overlapping items.
	 *
	 * @return the zIndex.
	 */
	public IntProperty getzIndex() {
		return zIndex;
	}

	/**
	 * Returns the flip used, if any.
	 *
	 * @return the flip.
	 */
	public FlipProperty getFlip() {
		return flip;
	}

	/**
	 * Returns the margins around the element in the parent, in twips.
	 *
	 * @return the margin.
	 */
	public EdgeProperty getMargin() {
		return margin;
	}

	/**
	 * Set one or more margins. This will overlay the current margins values.
	 * For example if left and top are already set, and you call this with right
	 * and bottom not null, you will have left, top, right and bottom set.
	 * However if you had left and top set, and call it again with those 2 set to
	 * a different value, you will have the new left and top value.
	 *
	 * @param left
	 *          the left to set - null to not set/ overlay.
	 * @param top
	 *          the top to set - null to not set/ overlay.
	 * @param right
	 *          the right to set - null to not set/ overlay.
	 * @param bottom
	 *          the bottom to set - null to not set/ overlay.
	 */
	public void setMargin(Integer left, Integer top, Integer right, Integer bottom)
	{
		// margin can be null here, for example after construction from ShapeProps2 with no value
		// for it. In that case a new EdgeProperty is built from the given values.
		if (margin == null)
			margin = new EdgeProperty(left, top, right, bottom);
		else
			margin = margin.overlay(left, top, right, bottom);
	}

	/**
	 * Returns the rotation of the element.
	 *
	 * @return the rotation.
	 */
	public IntProperty getRotation() {
		return rotation;
	}

	/**
	 * Returns if the block should be inside whatever table cell it is in.
	 *
	 * @return the layoutInCell.
	 */
	public BoolProperty getLayoutInCell() {
		return layoutInCell;
	}

	/**
	 * Returns the base-64 encoded GFX character data (in MS format).
	 *
	 * @return the gfxdata.
	 */
	public StringProperty getGfxdata() {
		return gfxdata;
	}

	/**
	 * Returns whether the block is visible.
	 *
	 * @return the visible.
	 */
	public BoolProperty getVisible() {
		return visible;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the widthPercent.
	 */
	public IntProperty getWidthPercent() {
		return widthPercent;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the heightPercent.
	 */
	public IntProperty getHeightPercent() {
		return heightPercent;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the widthRelative.
	 */
	public WidthRelativeProperty getWidthRelative() {
		return widthRelative;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the heightRelative.
	 */
	public HeightRelativeProperty getHeightRelative() {
		return heightRelative;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the leftPercent.
	 */
	public IntProperty getLeftPercent() {
		return leftPercent;
	}

	/**
	 * See the DocX spec.
	 *
	 * @return the topPercent.
	 */
	public IntProperty getTopPercent() {
		return topPercent;
	}

	/**
	 * Returns the relative position that maps to the DocX positionH/V values.
	 *
	 * @return the position.
	 */
	public BlockPositionProperty getPosition() {
		return position;
	}

	/**
	 * The border around the object.
	 *
	 * @return the border.
	 */
	public Border getBorder() {
		return border;
	}

	/**
	 * The background of the object.
	 *
	 * @return the background.
	 */
	public Background getBackground() {
		return background;
	}

	/**
	 * Compares the object with another for equality.
	 *
	 * @param o object to compare to this.
	 * @return true if the objects are equivalent, otherwise false.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		// prstGeom, shapeOrPic and the display copies do not count for equality.
		ElementBlock that = (ElementBlock) o;

		if (!width.equals(that.width))
			return false;
		if (!height.equals(that.height))
			return false;
		if (!zIndex.equals(that.zIndex))
			return false;
		if (!flip.equals(that.flip))
			return false;
		if (!margin.equals(that.margin))
			return false;
		if (!position.equals(that.position))
			return false;

		if (!rotation.equals(that.rotation))
			return false;
		if (!layoutInCell.equals(that.layoutInCell))
			return false;
		if (!gfxdata.equals(that.gfxdata))
			return false;
		if (!visible.equals(that.visible))
			return false;
		if (!widthPercent.equals(that.widthPercent))
			return false;
		if (!heightPercent.equals(that.heightPercent))
			return false;
		if (!widthRelative.equals(that.widthRelative))
			return false;
		if (!heightRelative.equals(that.heightRelative))
			return false;
		if (!leftPercent.equals(that.leftPercent))
			return false;
		if (!topPercent.equals(that.topPercent))
			return false;
		if (!border.equals(that.border))
			return false;
		if (!background.equals(that.background))
			return false;

		return true;
	}

	/**
	 * Returns a hash code value for the object. If this is to be
	 * used as a key in a hashmap or other collection, it should
	 * change if the parameter of this object change.
	 *
	 * @return the hashCode.
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// border and background take part in equals but not here. That is allowed, since equal
		// objects still get equal hashes.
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

	/**
	 * Returns a debug-friendly string representation of the element for use in inspecting lists.
	 *
	 * @return the string version of the object.
	 */
	@Override
	public String toString() {
		// super.toString() follows the zIndex directly, with no separator between them.
		return "block{Size:" + width.getValue() + "," + height.getValue()
				+ ",zIndex:" + zIndex.getValue()
				+ super.toString()
				+ '}';
	}

	/**
	 * Add a shape tree element for merging into the current shape tree.
	 * @param stElem A shape tree element, typically shape or pic.
	 */
	public void setShapeTreeElement(ShapeTreeElement stElem) {
		// Stored as given. The copy constructor and assign pass this same object on to duplicates.
		shapeOrPic = stElem;
	}

	/**
	 * Return a shape tree element for merging into the current shape tree.
	 * @return A shape tree element, typically shape or pic or null.
	 */
	public ShapeTreeElement getShapeTreeElement() {
		return shapeOrPic;
	}

	/**
	 * Set the XML element that describes the shape geometry.
	 * @param newValue the shape geometry that generated the gfx data, or null.
	 */
	public void setPrstGeom(XmlElement newValue) {
		prstGeom = newValue;
	}

	/**
	 * Returns the shape geometry that generated the gfx data.
	 * @return the shape geometry that generated the gfx data, or null.
	 */
	public XmlElement getPrstGeom() {
		return prstGeom;
	}

	/**
	 * Stores a display width of at least 1, so 0 or -5 both become 1. Setting it makes
	 * copiesInUse() true.
	 */
	public void setDisplayWidthCopy(final int newValue) {
		xDisplayCopy = Math.max(newValue, 1);
		copiesSet = true;
	}

	/**
	 * Returns 0 until setDisplayWidthCopy is called, because the setter never stores anything
	 * below 1.
	 */
	public int getDisplayWidthCopy() {
		return xDisplayCopy;
	}

	/**
	 * Same floor of 1 as the width copy. For example, setDisplayHeightCopy(0) stores 1.
	 */
	public void setDisplayHeightCopy(final int newValue) {
		yDisplayCopy = Math.max(newValue, 1);
		copiesSet = true;
	}

	/**
	 * Returns 0 until setDisplayHeightCopy is called.
	 */
	public int getDisplayHeightCopy() {
		return yDisplayCopy;
	}

	/**
	 * Reports only the display copies. A block with only setLeftCopy or setTopCopy called still
	 * returns false.
	 */
	@Override
	public boolean copiesInUse() {
		return copiesSet;
	}
}
