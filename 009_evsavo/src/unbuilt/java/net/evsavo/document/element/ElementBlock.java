package net.evsavo.document.element;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.AxisSet;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.MarginReference;
import net.evsavo.document.element.drawing.PageRegion;
import net.evsavo.document.element.drawing.PositionType;
import net.evsavo.document.model.ShapeProps2;
import net.evsavo.format.pptx.Shape2;
import net.evsavo.util.xml.Element2;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Block elements.
 * 
 */
public abstract class ElementBlock extends ElementAbsPosition
{

	/**
	 * Height + width of the rect enclose this element.
	 */
	private Dimensions extent;

	/**
	 * Shape effect adjustments
	 */
	private EdgeProperty effectExtent;

	/**
	 * Z-Order of element relative to others in the layer. 
	 */
	protected IntProperty zIndex2;

	/**
	 * value indicating whether the element is displayed before any text or image layers are displayed. 
	 */
	protected BoolProperty behindDoc;

	/**
	 * x/y flip. 
	 */
	protected AxisSet flip;

	/**
	 * Margins around this element. 
	 */
	protected EdgeProperty margin;

	/**
	 * Position of this element on the page. 
	 */
	protected PositionType position;

	/**
	 * Rotation. 
	 */
	protected IntProperty rotation;

	/**
	 * Table cell v. overall positioning. 
	 */
	protected BoolProperty layoutInCell;

	/**
	 * Graphics data. 
	 */
	protected StringProperty gfxData;

	/**
	 * Visible. 
	 */
	protected BoolProperty visible;

	/**
	 * Relative width; 0-1000
	 */
	protected IntProperty widthPercent;

	/**
	 * Relative height; 0-1000
	 */
	protected IntProperty heightPercent;

	/**
	 * Relative width element; 0-1000
	 */
	protected PageRegion widthRelative;

	/**
	 * Relative height element; 0-1000
	 */
	protected MarginReference heightRelative;

	/**
	 * Relative Left; 0-1000
	 */
	protected IntProperty leftPercent;

	/**
	 * Relative Top; 0-1000
	 */
	protected IntProperty topPercent;

	/**
	 * Element's border/outline. 
	 */
	public Border border;

	/**
	 * Element's background. 
	 */
	public Background background;

	/**
	 * The X anchor cell. 
	 */
	private IntProperty anchorCellX;

	/**
	 * The Y anchor cell. 
	 */
	private IntProperty anchorCellY;

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a repeating section) we output it once and copy the generated
	 * data for each iteration. This is where we are copying from. 
	 */
	protected int xDisplayCopy;

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a repeating section) we output it once and copy the generated
	 * data for each iteration. This is where we are copying from. 
	 */
	protected int yDisplayCopy;

	/**
	 * The prstGeom this element uses when it represents a shape. 
	 */
	protected Element2 prstGeom;

	/**
	 * The converted Pptx shape or pic we generate. This is derived from our
	 * other data (name, text, fills, etc). 
	 */
	protected Shape2 shapeOrPic = null;

	/**
	 * Create a new ElementBlock.
	 * 
	 */
	public ElementBlock()
	{
		// Defaults: z-index -1 and visible true; each of the four percent values starts at 1000,
		// the top of their 0-1000 range. anchorCellX and anchorCellY start empty.
		extent = new Dimensions();
		effectExtent = new EdgeProperty();
		zIndex2 = new IntProperty(-1);
		behindDoc = new BoolProperty(false);
		flip = new AxisSet();
		margin = new EdgeProperty();
		position = new PositionType();
		rotation = new IntProperty();
		layoutInCell = new BoolProperty();
		gfxData = new StringProperty();
		visible = new BoolProperty(true);
		widthPercent = new IntProperty(1000);
		heightPercent = new IntProperty(1000);
		widthRelative = new PageRegion();
		heightRelative = new MarginReference();
		leftPercent = new IntProperty(1000);
		topPercent = new IntProperty(1000);
		anchorCellX = new IntProperty();
		anchorCellY = new IntProperty();
	}

	/**
	 * Copy constructor
	 * 
	 * @param old 
	 *          old element block
	 */
	public ElementBlock(ElementBlock old)
	{
		// Value-like properties get their own copies, so editing one through the new block leaves
		// the old block unchanged. border, background, prstGeom and shapeOrPic stay shared
		// references. xDisplayCopy and yDisplayCopy are not copied and stay 0.
		super(old);
		extent = new Dimensions(old.extent);
		effectExtent = new EdgeProperty(old.effectExtent);
		zIndex2 = new IntProperty(old.zIndex2);
		behindDoc = new BoolProperty(old.behindDoc);
		flip = new AxisSet(old.flip);
		margin = new EdgeProperty(old.margin);
		position = new PositionType(old.position);
		rotation = new IntProperty(old.rotation);
		layoutInCell = new BoolProperty(old.layoutInCell);
		gfxData = new StringProperty(old.gfxData);
		visible = new BoolProperty(old.visible);
		widthPercent = new IntProperty(old.widthPercent);
		heightPercent = new IntProperty(old.heightPercent);
		widthRelative = new PageRegion(old.widthRelative);
		heightRelative = new MarginReference(old.heightRelative);
		leftPercent = new IntProperty(old.leftPercent);
		topPercent = new IntProperty(old.topPercent);
		border = old.border;
		background = old.background;

		prstGeom = old.prstGeom;
		shapeOrPic = old.shapeOrPic;
		anchorCellX = new IntProperty(old.anchorCellX);
		anchorCellY = new IntProperty(old.anchorCellY);
	}

	/**
	 * Copy constructor - set the content of this element block to be the same as
	 * the one passed in (all bits). This will not copy children or parent fields.
	 * 
	 * @param old 
	 *          The element block to copy.
	 */
	public void copyFrom(ElementBlock old)
	{
		// Unlike the copy constructor, extent, effectExtent and margin become shared references to
		// old's objects. Most other properties are written in place through assign or copyFrom.
		super.copyFrom(old);

		extent = old.extent;

		effectExtent = old.effectExtent;

		// The 47 passed to every assign and copyFrom call here must stay the same across all of
		// these calls.
		zIndex2.assign(old.zIndex2, 47); 

		behindDoc.assign(old.behindDoc, 47); 
		flip.copyFrom(old.flip, 47); 
		margin = old.margin;

		position.copyFrom(old.position, 47); 

		rotation.assign(old.rotation, 47); 

		layoutInCell.assign(old.layoutInCell, 47); 
		gfxData.assign(old.gfxData, 47); 
		visible.assign(old.visible, 47); 
		widthPercent.assign(old.widthPercent, 47); 
		heightPercent.assign(old.heightPercent, 47); 
		widthRelative.copyFrom(old.widthRelative, 47); 
		heightRelative.copyFrom(old.heightRelative, 47); 
		leftPercent.assign(old.leftPercent, 47); 
		topPercent.assign(old.topPercent, 47); 
		border = old.border;

		background = old.background;

		prstGeom = old.prstGeom;

		shapeOrPic = old.shapeOrPic;

		anchorCellX.assign(old.anchorCellX, 47); 

		anchorCellY.assign(old.anchorCellY, 47); 

	}

	/**
	 * Set the positioning properties (NOT content, status, etc) of this element block 
	 * to be the same as the one passed in (all bits). This will not copy children or 
	 * parent fields or any scaling or display bits (cloned cells, etc).
	 * 
	 * @param old 
	 *          The element block to copy.
	 */
	public void copyLayoutFrom(ElementBlock old)
	{
		// Copies layout properties only. Extent, effectExtent, zIndex2, behindDoc, gfxData,
		// prstGeom and shapeOrPic are left untouched, as are xDisplayCopy and yDisplayCopy.
		super.copyPositionFrom(old);

		flip.copyFrom(old.flip, 47); 
		// margin becomes a shared reference, as in copyFrom.
		margin = old.margin;

		position.copyFrom(old.position, 47); 

		rotation.assign(old.rotation, 47); 

		layoutInCell.assign(old.layoutInCell, 47); 
		visible.assign(old.visible, 47); 
		widthPercent.assign(old.widthPercent, 47); 
		heightPercent.assign(old.heightPercent, 47); 
		widthRelative.copyFrom(old.widthRelative, 47); 
		heightRelative.copyFrom(old.heightRelative, 47); 
		leftPercent.assign(old.leftPercent, 47); 
		topPercent.assign(old.topPercent, 47); 
		border = old.border;

		background = old.background;

		anchorCellX.assign(old.anchorCellX, 47); 

		anchorCellY.assign(old.anchorCellY, 47); 

	}

	/**
	 * Get the border of this element.
	 * 
	 * @return The border.
	 */
	public Border getBorder()
	{
		return border;
	}

	/**
	 * get the element dimensions.
	 * 
	 * @return the element dimensions.
	 */
	public Dimensions getExtent()
	{
		return extent;
	}

	/**
	 * Set the dimensions of this element (if applicable).
	 * 
	 * @param size
	 *            The element's dimensions.
	 */
	public void setExtent(Dimensions size)
	{
		extent = size;
	}

	@Override
	public int getStartIndex()
	{
		// Width plus the left and right effect insets. For example, width 100 with left 5 and
		// right 7 returns 112.
		return extent.getWidth() + effectExtent.getLeft() + effectExtent.getRight();
	}

	@Override
	public int getEndIndex()
	{
		// Height plus the top and bottom effect insets. For example, height 50 with top 2 and
		// bottom 3 returns 55.
		return extent.getHeight() + effectExtent.getTop() + effectExtent.getBottom();
	}

	/**
	 * Get the effectExtent.
	 * 
	 * @return the effectExtent.
	 */
	public EdgeProperty getEffectExtent()
	{
		return effectExtent;
	}

	/**
	 * Set the effectExtent. This overrules any properties already set.
	 * 
	 * @param ee the effectExtent to set
	 */
	public void setEffectExtent(EdgeProperty ee)
	{
		effectExtent = ee;
	}

	/**
	 * get the Z-Order of element relative to others in the layer.
	 * 
	 * @return the Z-Order.
	 */
	public IntProperty getZIndex2()
	{
		return zIndex2;
	}

	/**
	 * @return the flip
	 */
	public AxisSet getFlip()
	{
		return flip;
	}

	/**
	 * Margins surrounding the element that cannot be intruded upon.
	 * 
	 * @return the margin
	 */
	public EdgeProperty getMargin()
	{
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
	 * Set the rotation of this element.
	 * 
	 * @param rotation
	 *          Rotation.
	 */
	public void setRotation(IntProperty rotation)
	{
		this.rotation = rotation;
	}

	/**
	 * Get the rotation.
	 * 
	 * @see #setRotation
	 * @return the rotation.
	 */
	public IntProperty getRotation()
	{
		return rotation;
	}

	/**
	 * @return the layoutInCell
	 */
	public BoolProperty getLayoutInCell()
	{
		return layoutInCell;
	}

	/**
	 * @return the gfxData
	 */
	
	public StringProperty getGfxData()
	{
		return gfxData;
	}

	/**
	 * @return the visible
	 */
	public BoolProperty getVisible()
	{
		return visible;
	}

	/**
	 * @return the widthPercent
	 */
	public IntProperty getWidthPercent()
	{
		return widthPercent;
	}

	/**
	 * @return the heightPercent
	 */
	public IntProperty getHeightPercent()
	{
		return heightPercent;
	}

	/**
	 * @return the widthRelative
	 */
	public PageRegion getWidthRelative()
	{
		return widthRelative;
	}

	/**
	 * @return the heightRelative
	 */
	public MarginReference getHeightRelative()
	{
		return heightRelative;
	}

	/**
	 * @return the leftPercent
	 */
	public IntProperty getLeftPercent()
	{
		return leftPercent;
	}

	/**
	 * @return the topPercent
	 */
	public IntProperty getTopPercent()
	{
		return topPercent;
	}

	/**
	 * @return the element position
	 */
	public PositionType getPosition()
	{
		return position;
	}

	/**
	 * get the element background info/ color etc.
	 * 
	 * @return the element background info/ color etc.
	 */
	public Background getBackground()
	{
		return background;
	}

	/**
	 * get the element's behind document property.
	 * 
	 * @return the element's behind document property.
	 */
	public BoolProperty getBehindDoc()
	{
		return behindDoc;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ElementBlock that = (ElementBlock)o;

		// The display-copy offsets take part in equality, so two blocks with identical layout but
		// different xDisplayCopy or yDisplayCopy are not equal.
		return new EqualsBuilder()
			.appendSuper(super.equals(o))
			.append(xDisplayCopy, that.xDisplayCopy)
			.append(yDisplayCopy, that.yDisplayCopy)
			.append(extent, that.extent)
			.append(effectExtent, that.effectExtent)
			.append(zIndex2, that.zIndex2)
			.append(behindDoc, that.behindDoc)
			.append(flip, that.flip)
			.append(margin, that.margin)
			.append(position, that.position)
			.append(rotation, that.rotation)
			.append(layoutInCell, that.layoutInCell)
			.append(gfxData, that.gfxData)
			.append(visible, that.visible)
			.append(widthPercent, that.widthPercent)
			.append(heightPercent, that.heightPercent)
			.append(widthRelative, that.widthRelative)
			.append(heightRelative, that.heightRelative)
			.append(leftPercent, that.leftPercent)
			.append(topPercent, that.topPercent)
			.append(border, that.border)
			.append(background, that.background)
			.append(anchorCellX, that.anchorCellX)
			.append(anchorCellY, that.anchorCellY)
			.append(prstGeom, that.prstGeom)
			.append(shapeOrPic, that.shapeOrPic)
			.isEquals();
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields compared in equals, so blocks that are equal always hash the
		// same.
		return new HashCodeBuilder(17, 37)
			.appendSuper(super.hashCode())
			.append(extent)
			.append(effectExtent)
			.append(zIndex2)
			.append(behindDoc)
			.append(flip)
			.append(margin)
			.append(position)
			.append(rotation)
			.append(layoutInCell)
			.append(gfxData)
			.append(visible)
			.append(widthPercent)
			.append(heightPercent)
			.append(widthRelative)
			.append(heightRelative)
			.append(leftPercent)
			.append(topPercent)
			.append(border)
			.append(background)
			.append(anchorCellX)
			.append(anchorCellY)
			.append(xDisplayCopy)
			.append(yDisplayCopy)
			.append(prstGeom)
			.append(shapeOrPic)
			.toHashCode();
	}

	@Override
	public String toString()
	{
		// Superclass state is not included in this text.
		return new ToStringBuilder(this)
			.append("extent", extent)
			.append("effectExtent", effectExtent)
			.append("zIndex", zIndex2)
			.append("behindDoc", behindDoc)
			.append("flip", flip)
			.append("margin", margin)
			.append("position", position)
			.append("rotation", rotation)
			.append("layoutInCell", layoutInCell)
			.append("gfxdata", gfxData)
			.append("visible", visible)
			.append("widthPercent", widthPercent)
			.append("heightPercent", heightPercent)
			.append("widthRelative", widthRelative)
			.append("heightRelative", heightRelative)
			.append("leftPercent", leftPercent)
			.append("topPercent", topPercent)
			.append("border", border)
			.append("background", background)
			.append("anchorCellX", anchorCellX)
			.append("anchorCellY", anchorCellY)
			.append("xDisplayCopy", xDisplayCopy)
			.append("yDisplayCopy", yDisplayCopy)
			.append("prstGeom", prstGeom)
			.append("shapeOrPic", shapeOrPic)
			.toString();
	}

	/**
	 * set the shape or pict that this element represents - used for caching when generating docx/ pptx. This not a deep copy.
	 * 
	 * @param shapeOrPic 
	 */
	public void setShapeOrPic(Shape2 shapeOrPic)
	{
		this.shapeOrPic = shapeOrPic;
	}

	/**
	 * @return get the shape or pict that this element represents - used for caching when generating docx/ pptx.
	 */
	public Shape2 getShapeOrPic()
	{
		return shapeOrPic;
	}

	/**
	 * set the prstGeom that this element uses when it represents a shape - used for caching when generating docx/ pptx. This not a deep copy.
	 * 
	 * @param prstGeom 
	 */
	public void setPrstGeom(Element2 prstGeom)
	{
		this.prstGeom = prstGeom;
	}

	/**
	 * @return get the prstGeom that this element uses when it represents a shape - used for caching when generating docx/ pptx. 
	 */
	public Element2 getPrstGeom()
	{
		return prstGeom;
	}

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a horizontally repeating section) we output it once and copy the
	 * generated data for each iteration.
	 * 
	 * @param value the xDisplayCopy to set; values below 1 become 1.
	 */
	public void setXDisplayCopy(int value)
	{
		// Clamps to at least 1: 0 becomes 1 and -3 becomes 1. A block that has never had this
		// setter called still holds 0.
		this.xDisplayCopy = Math.max(value, 1);
		// Marks the element as changed so isDirty reports it.
		dirty = true;
	}

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a horizontally repeating section) we output it once and copy the
	 * generated data for each iteration. This is where we are copying from.
	 * 
	 * @return the xDisplayCopy
	 */
	public int getXDisplayCopy()
	{
		return xDisplayCopy;
	}

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a vertically repeating section) we output it once and copy the
	 * generated data for each iteration.
	 * 
	 * @param value the yDisplayCopy to set; values below 1 become 1.
	 */
	public void setYDisplayCopy(int value)
	{
		// Same clamp as setXDisplayCopy: values below 1 are stored as 1.
		this.yDisplayCopy = Math.max(value, 1);
		dirty = true;
	}

	/**
	 * When generating output, instead of outputting this multiple times (if
	 * placed on a vertically repeating section) we output it once and copy the
	 * generated data for each iteration. This is where we are copying from.
	 * 
	 * @return the yDisplayCopy
	 */
	public int getYDisplayCopy()
	{
		return yDisplayCopy;
	}

	/**
	 * @return the dirty flag; setXDisplayCopy and setYDisplayCopy set it.
	 */
	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * @return the anchorCellX
	 */
	public IntProperty getAnchorCellX()
	{
		return anchorCellX;
	}

	/**
	 * @return the anchorCellY
	 */
	public IntProperty getAnchorCellY()
	{
		return anchorCellY;
	}

	@Override
	public void scale(final ElementSection section, double factor)
	{
		super.scale(section, factor);

		// A null width or height is kept as null and is not scaled.
		Integer width = extent.getWidth();
		Integer height = extent.getHeight();

		if (width != null)
			width = scaleWidth(width, factor);
		if (height != null)
			height = scaleWidth(height, factor);
		// Assigns a new Dimensions instead of changing the current one. An extent shared with
		// another block through copyFrom is therefore left unscaled there.
		extent = new Dimensions(width, height);
	}

	/**
	 * Create ElementBlock - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementBlock(ShapeProps2 props)
	{
		// Only the fields set below receive values from props. Any field whose prop is null stays
		// null (shapeOrPic excepted, which is initialized to null anyway), because this
		// constructor runs none of the defaults set in the no-argument constructor.
		super(props);
		if (props.fill != null)
			extent = props.fill;
		if (props.outline != null)
			effectExtent = props.outline;
		if (props.rotation != null)
			zIndex2 = props.rotation;
		if (props.shadow != null)
			flip = props.shadow;
		if (props.glow != null)
			margin = props.glow;
		if (props.effect != null)
			position = props.effect;
		if (props.alpha != null)
			rotation = props.alpha;
		if (props.visible != null)
			layoutInCell = props.visible;
		if (props.altText != null)
			gfxData = props.altText;
		if (props.hidden != null)
			visible = props.hidden;
		if (props.zOrder != null)
			widthPercent = props.zOrder;
		if (props.width != null)
			heightPercent = props.width;
		if (props.geometry != null)
			widthRelative = props.geometry;
		if (props.textBox != null)
			heightRelative = props.textBox;
		if (props.left != null)
			leftPercent = props.left;
		if (props.top != null)
			topPercent = props.top;
		if (props.border != null)
			border = props.border;
		if (props.background != null)
			background = props.background;
		if (props.height != null)
			anchorCellX = props.height;
		if (props.margin != null)
			anchorCellY = props.margin;
		if (props.layerId != null)
			xDisplayCopy = props.layerId;
		if (props.groupId != null)
			yDisplayCopy = props.groupId;
		if (props.colorScheme != null)
			prstGeom = props.colorScheme;
		if (props.theme != null)
			shapeOrPic = props.theme;
	}




}
