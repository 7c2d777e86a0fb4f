/*
 * Holds a table cell's formatting on top of ElementProps: alignment, padding, border, background,
 * text direction and several flag and number properties. The boolean constructor fills every field
 * with defaults, and the copy constructor gives each field a new holder built from the source's.
 * The assign methods merge another instance into the existing holders. equals, hashCode and
 * toString each read the superclass state before these fields.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.Property;

public class ElementCellProps extends ElementProps implements BorderProvider {
    protected HorzAlignProperty align;
    protected VertAlignProperty vAlign;
    protected EdgeProperty padding;
    protected BorderProperty border;
    protected Background background;
    protected TextDirection textDirection;
    protected BoolProperty wrapText;
    private IntProperty numFormat;
    private IntProperty cellStyle;
	private BoolProperty fitText;

    /**
     * hasBorder feeds both BorderProperty constructor arguments, and no other default depends on
     * it.
     */
    public ElementCellProps(boolean hasBorder) {
        super();
        align(hasBorder);
    }

    /**
     * Each field gets a new holder built from its counterpart in src, so later in-place assign
     * calls on this instance leave src's holders alone.
     */
    public ElementCellProps(ElementCellProps src) {
        super(src);
        this.align = new HorzAlignProperty(src.align);
        this.vAlign = new VertAlignProperty(src.vAlign);
        this.padding = new EdgeProperty(src.padding);
        this.border = new BorderProperty(src.border);
        this.background = new Background(src.background);
        this.textDirection = new TextDirection(src.textDirection);
        this.wrapText = new BoolProperty(src.wrapText);
        this.numFormat = new IntProperty(src.numFormat);
        this.cellStyle = new IntProperty(src.cellStyle);
        this.fitText = new BoolProperty(src.fitText);
    }

    /**
     * Called only from the boolean constructor, it sets every field of this class. The two
     * alignments get fixed character codes, padding is 108 twips on two sides and 0 on the other
     * two, and wrapping is on. Borders follow hasBorder, and the rest use their no-argument
     * defaults.
     */
    private void align(boolean hasBorder) {
        this.align = new HorzAlignProperty('*');
        this.vAlign = new VertAlignProperty('t');
        this.padding = new EdgeProperty(108, 0, 108, 0);        // 5.4 points
        this.wrapText = new BoolProperty(true);
        this.numFormat = new IntProperty();
        this.cellStyle = new IntProperty();
        this.border = new BorderProperty(hasBorder, hasBorder);
        this.background = new Background();
		this.textDirection = new TextDirection();
        this.fitText = new BoolProperty();
    }

    /**
     * Runs the superclass assign first, then merges each property from src into this instance's
     * existing holder with the same mode, changing holders in place except for padding.
     */
    public void assign(ElementCellProps src, int mode) {
        super.assign(src, mode);
        this.align.assign(src.align, mode);
        this.vAlign.assign(src.vAlign, mode);
        // Padding goes through EdgeProperty.CHAINER with fixed 0, 0 arguments instead of mode, and
        // the field is replaced by the processed value, so every mode treats padding alike.
        this.padding = (EdgeProperty) EdgeProperty.CHAINER.process(this.padding, src.padding, 0, 0).value;
        this.wrapText.assign(src.wrapText, mode);
        this.numFormat.assign(src.numFormat, mode);
        this.cellStyle.assign(src.cellStyle, mode);
        this.background.assign(src.background, mode);
        this.border.assign(src.border, mode);
        this.textDirection.assign(src.textDirection, mode);
        this.fitText.assign(src.fitText, mode);
    }

    /**
     * Assign the border and background from <code>src</code>.
     */
    public void assignSelfIfUnsetBordersBackground(ElementCellProps src) {
        // Only border and background change, both with the fixed MODE_INIT_DEST_UNSET_SRC_SET,
        // while alignment, padding and the other fields keep their values.
        this.border.assign(src.border, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        this.background.assign(src.background, Property.MODE_INIT_DEST_UNSET_SRC_SET);
    }


    public HorzAlignProperty getAlignment() {
        return align;
    }

    public VertAlignProperty getVerticalAlignment() {
        return vAlign;
    }

    public EdgeProperty getPadding() {
        return padding;
    }

    /**
     * Sets the padding, overlaying the padding already set: a null side keeps its value. in twips.
     */
    public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
        // The field takes the object overlay returns; for example, sides 100, 0, 100, 0 with
        // setPadding(null, 50, null, null) become 100, 50, 100, 0.
        padding = padding.overlay(left, top, right, bottom);
    }

    public BorderProperty getBorder() {
        return border;
    }

    public Background getBackground() {
        return background;
    }

	public TextDirection getTextDirection() {
        return textDirection;
    }

    public BoolProperty getWrapText() {
        return wrapText;
    }

    public IntProperty getNumFormat() {
        return numFormat;
    }

    public IntProperty getCellStyle() {
        return cellStyle;
    }

    public BoolProperty getFitText() {
        return fitText;
    }

    /**
     * After the superclass check, alignments, number format, cell style, wrap and fit flags are
     * compared by getValue with ==, while padding, border, text direction and background use
     * equals, with background last.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementCellProps))
            return false;
        if (!super.equals(obj))
            return false;
        ElementCellProps ele = (ElementCellProps) obj;

        if (ele.align.getValue() != this.align.getValue())
            return false;
        if (ele.vAlign.getValue() != this.vAlign.getValue())
            return false;
        if (!ele.padding.equals(this.padding))
            return false;
        if (ele.numFormat.getValue() != this.numFormat.getValue())
            return false;
        if (ele.cellStyle.getValue() != this.cellStyle.getValue())
            return false;
        if (!ele.border.equals(this.border))
               return false;
        if (!ele.textDirection.equals(this.textDirection))
            return false;
        if (ele.wrapText.getValue() != this.wrapText.getValue())
            return false;
        if (ele.fitText.getValue() != this.fitText.getValue())
            return false;
        return ele.background.equals(this.background);
    }

    /**
     * Folds each holder's hashCode into the superclass hash as ret * 31 + h; from a start s with
     * two fields hashing to a and b, the result is s*961 + a*31 + b.
     */
    public int hashCode() {
        int ret = super.hashCode();

        ret = ret * 31 + align.hashCode();
        ret = ret * 31 + vAlign.hashCode();
        ret = ret * 31 + padding.hashCode();
        ret = ret * 31 + border.hashCode();
		ret = ret * 31 + background.hashCode();
		ret = ret * 31 + textDirection.hashCode();
        ret = ret * 31 + wrapText.hashCode();
        ret = ret * 31 + numFormat.hashCode();
        ret = ret * 31 + cellStyle.hashCode();
        ret = ret * 31 + fitText.hashCode();

        return ret;
    }

    /**
     * Only alignment, padding, border and background follow the superclass text, so instances
     * differing only in text direction, wrap, number format, cell style or fit text print alike.
     */
    public String toString() {
        return "props{width:" + super.toString() + ",aln:" + align.getValue() + ",vln:" +
				vAlign.getValue() + ",padding:" + padding + ",Border:" + border + "," + background + "}";
    }
}
