package net.evsavo.document.element;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.model.BaseProps;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Parent class for Anything that can be positioned on a page, both inside and outside of text (pictures,
 * tables, objects, etc) (though some don't make sense to be inside text).
 * These are all similar and overlap a lot in the requirements and properties.
 *
 */
public abstract class ElementAbsPosition extends ElementPosition {
    public Integer top;
    public Integer left;
    public RelativeTo posX;
    public ReferenceFrame posY;
    public HorzAlignProperty horzAlign;
    public VertAlignProperty vertAlign;
    public EdgeProperty padding;
    public TextWrapping w10Wrap;
    public TextWrapping msoWrap;
    public Boolean suppressed;
    protected boolean explicitFlag = false;
    private boolean pinned = false; // treated as floating when set
    // Z-Index
    protected int zIndex = 0;
    // The gap between this object and another object.
    protected int gap = 0;
    // set when the z-index or gap is changed
    protected boolean dirty = false;

    // start default values...
    static private RelativeTo defaultPosX = new RelativeTo((byte) 0);
    /**
     * Getters return these same shared instances whenever the matching field is null.
     */
    static private ReferenceFrame defaultPosY = new ReferenceFrame((byte) 0);
    static private HorzAlignProperty defaultHorzAlign = new HorzAlignProperty('!');
    static private VertAlignProperty defaultVertAlign = new VertAlignProperty('!');
    // default padding...
    static private EdgeProperty defaultPadding = new EdgeProperty(180, 0, 180, 0);
    /**
     * This is shared by every element whose subclass does not override getDefaultWrap.
     */
    static private final TextWrapping defaultWrap = new TextWrapping((byte) 105);
    // end default values..

    /**
     * Default values.
     */
    public ElementAbsPosition() {
    }

    /**
     * Called when this element is to be copied.
     */
    public ElementAbsPosition(ElementAbsPosition posElement) {
        // Property objects are copied by reference and shared with the source. zIndex, gap and
        // dirty are not copied, so the copy starts at 0, 0 and false.
        super(posElement);
        top = posElement.top;
        left = posElement.left;
        posX = posElement.posX;
        posY = posElement.posY;
        horzAlign = posElement.horzAlign;
        vertAlign = posElement.vertAlign;
        padding = posElement.padding;
        w10Wrap = posElement.w10Wrap;
        msoWrap = posElement.msoWrap;
        suppressed = posElement.suppressed;
        explicitFlag = posElement.explicitFlag;
        pinned = posElement.pinned;
    }

    /**
     * Called when this element is to be assigned.
     */
    public void copyFrom(ElementAbsPosition posElement) {
        // Same fields as the copy constructor. This element keeps its own zIndex, gap and dirty.
        super.assignFrom(posElement);
        top = posElement.top;
        left = posElement.left;
        posX = posElement.posX;
        posY = posElement.posY;
        horzAlign = posElement.horzAlign;
        vertAlign = posElement.vertAlign;
        padding = posElement.padding;
        w10Wrap = posElement.w10Wrap;
        msoWrap = posElement.msoWrap;
        suppressed = posElement.suppressed;
        explicitFlag = posElement.explicitFlag;
        pinned = posElement.pinned;
    }

    /**
     * Copy the positions (and only the positions) from the provided element.
     */
    public void copyPositionFrom(ElementAbsPosition posElement) {
        // Copies the placement fields and suppressed, but leaves explicitFlag and pinned as they
        // are.
        top = posElement.top;
        left = posElement.left;
        posX = posElement.posX;
        posY = posElement.posY;
        horzAlign = posElement.horzAlign;
        vertAlign = posElement.vertAlign;
        padding = posElement.padding;
        w10Wrap = posElement.w10Wrap;
        msoWrap = posElement.msoWrap;
        suppressed = posElement.suppressed;
    }

    /**
     * Left position.
     */
    public int getLeft() {
        // A null left reads as 0.
        return (left == null ? 0 : left);
    }

    /**
     * Top position.
     */
    public int getTop() {
        // A null top reads as 0.
        return (top == null ? 0 : top);
    }

    /**
     * Width of element.
     *
     * @return width
     */
    public abstract int getStartIndex();

    /**
     * Height of element.
     *
     * @return height
     */
    public abstract int getEndIndex();

    /**
     * Returns the area occupied by content blob.
     */
    public RectangleInt getBounds() {
        // getStartIndex and getEndIndex fill the rectangle's third and fourth arguments.
        return new RectangleInt(getLeft(), getTop(), getStartIndex(), getEndIndex());
    }

    /**
     * Values where positioned relative to.
     */
    public RelativeTo getPosX() {
        if (posX == null)
            return defaultPosX;
        return posX;
    }

    /**
     * Values where positioned relative to.
     */
    public ReferenceFrame getPosY() {
        if (posY == null)
            return defaultPosY;
        return posY;
    }

    /**
     * Returns effective horizontal alignment mode.
     *
     * @return horizontal alignment mode
     */
    public HorzAlignProperty getHorzAlign() {
        if (horzAlign == null)
            return defaultHorzAlign;
        // A table with '*' defers to its table properties. On other elements '*' is returned as it
        // is.
        if (horzAlign.getValue() == '*' && this instanceof ElementTable) {
            ElementTable tab = (ElementTable)this;
            return tab.getProps().getHorzAlign();
        }
        return horzAlign;
    }

    /**
     * Returns effective vertical alignment mode.
     *
     * @return vertical alignment mode
     */
    public VertAlignProperty getVertAlign() {
        if (vertAlign == null)
            return defaultVertAlign;
        // A table with '*' defers to its table properties. On other elements '*' is returned as it
        // is.
        if (vertAlign.getValue() == '*' && this instanceof ElementTable) {
            ElementTable tab = (ElementTable)this;
            return tab.getProps().getVertAlign();
        }
        return vertAlign;
    }

    /**
     * Padding on each content edge.
     *
     * @return padding description
     */
    public EdgeProperty getPadding() {
        if (padding == null)
            return defaultPadding;
        return padding;
    }

    /**
     * Sets the padding, overlaying any padding already set.
     */
    public void setPadding(Integer top, Integer right, Integer bottom, Integer left) {
        // The first call builds the padding straight from the arguments. Later calls overlay the
        // arguments on the existing padding.
        if (padding == null)
            padding = new EdgeProperty(top, right, bottom, left);
        else
            padding = padding.overlay(top, right, bottom, left);
    }

    /**
     * Wrapping mode.
     *
     * @return wrapping mode
     */
    public TextWrapping getWrap() {
        // With neither wrap set the default applies. With one set, that one is used. With both
        // set, they are merged.
        if (w10Wrap == null && msoWrap == null)
            return getDefaultWrap();
        if (w10Wrap == null)
            return msoWrap;
        if (msoWrap == null)
            return w10Wrap;
        return TextWrapping.merge(w10Wrap, msoWrap);
    }

    public boolean isWrapNone() {
        // 105 is also the default wrap code. An element with no wrap set reports none unless
        // getDefaultWrap is overridden.
        return (getWrap().getWrapCode() == 105);
    }

    /**
     * Default wrap if none set.
     */
    protected TextWrapping getDefaultWrap() {
        return defaultWrap;
    }

    /**
     * Suppressed status (used some as layout hint).
     *
     * @return is element suppressed
     */
    public boolean isSuppressed() {
        return (suppressed == null ? false : suppressed);
    }

    /**
     * Returns true if element has exclusive line
     */
    public boolean isExplicit() {
        return explicitFlag;
    }

    /**
     * Sets flag if element has exclusive line or not
     */
    public void setExplicit(boolean explicit) {
        explicitFlag = explicit;
    }

    /**
     * Returns TRUE is the object floats over text.
     */
    public boolean isFloating() {
        // Pinned always wins. Otherwise only a picture can float, and only when its wrap code is
        // not 105.
        if (pinned)
            return true;
        if (!(this instanceof ElementPict))
            return false;
        TextWrapping wrap = getWrap();
        return (wrap != null && wrap.getWrapCode() != 105);
    }

    /**
     * If set pinned, element will be treated as floating, even if isWrapNone() is true.
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // suppressed, explicitFlag, pinned, zIndex, gap and dirty do not take part in equality.
        // hashCode uses the same field list, so change both together.
        if (!super.equals(o)) return false;
        ElementAbsPosition that = (ElementAbsPosition) o;
		if (top != null ? !top.equals(that.top) : that.top != null) return false;
		if (left != null ? !left.equals(that.left) : that.left != null) return false;
        if (posX != null ? !posX.equals(that.posX) : that.posX != null) return false;
        if (posY != null ? !posY.equals(that.posY) : that.posY != null) return false;
        if (horzAlign != null ? !horzAlign.equals(that.horzAlign) : that.horzAlign != null) return false;
        if (vertAlign != null ? !vertAlign.equals(that.vertAlign) : that.vertAlign != null) return false;
        if (padding != null ? !padding.equals(that.padding) : that.padding != null) return false;
        if (w10Wrap != null ? !w10Wrap.equals(that.w10Wrap) : that.w10Wrap != null) return false;
        if (msoWrap != null ? !msoWrap.equals(that.msoWrap) : that.msoWrap != null) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (left != null ? left.hashCode() : 0);
        result = 31 * result + (posX != null ? posX.hashCode() : 0);
        result = 31 * result + (posY != null ? posY.hashCode() : 0);
        result = 31 * result + (horzAlign != null ? horzAlign.hashCode() : 0);
        result = 31 * result + (vertAlign != null ? vertAlign.hashCode() : 0);
        result = 31 * result + (padding != null ? padding.hashCode() : 0);
        result = 31 * result + (w10Wrap != null ? w10Wrap.hashCode() : 0);
        result = 31 * result + (msoWrap != null ? msoWrap.hashCode() : 0);

        return result;
    }

    public String toString() {
        return new ToStringBuilder(this).
			append("left", left).
			append("top", top).
			append("w10Wrap", w10Wrap).
			append("msoWrap", msoWrap).
			append("padding", padding).
			append("posX", posX).
			append("posY", posY).
                appendSuper(super.toString()).
                toString();
    }

    /**
     * Z-Index.
     */
    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        // This is set even when the value is unchanged. Nothing shown clears it again.
        dirty = true;
    }

    /**
     * Gap between the object and another object.
     */
    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
        dirty = true;
    }

    /**
     * Returns true once the z-index or gap has been set.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Scale the element and its contents to the current DPI scaling (DPIScale will be other then 1.0).
     */
    public void scale(ElementSection section, double scale) {
        super.scale(section, scale);

        // Unset positions stay null, so they keep reading as 0 and are not scaled.
        if (top != null)
            top = scaleY(section, top, scale);

        if (left != null)
            left = scaleX(section, left, scale);
    }

    /**
     * Creates the element from its properties, taking only the values that are set.
     */
    public ElementAbsPosition(BaseProps props) {
        // Only non-null properties overwrite. The rest keep the field initial values of false, 0
        // or null.
        super(props);
        if (props.top != null)
            top = props.top;
        if (props.left != null)
            left = props.left;
        if (props.posX != null)
            posX = props.posX;
        if (props.posY != null)
            posY = props.posY;
        if (props.horzAlign != null)
            horzAlign = props.horzAlign;
        if (props.vertAlign != null)
            vertAlign = props.vertAlign;
        if (props.padding != null)
            padding = props.padding;
        if (props.w10Wrap != null)
            w10Wrap = props.w10Wrap;
        if (props.msoWrap != null)
            msoWrap = props.msoWrap;
        if (props.suppressed != null)
            suppressed = props.suppressed;
        if (props.explicit != null)
            explicitFlag = props.explicit;
        if (props.pinned != null)
            pinned = props.pinned;
        if (props.zIndex != null)
            zIndex = props.zIndex;
        if (props.gap != null)
            gap = props.gap;
        if (props.dirty != null)
            dirty = props.dirty;
    }
}
