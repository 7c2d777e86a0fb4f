/*
 * Holds the formatting of one table cell. It covers horizontal and vertical alignment, four
 * paddings, four borders, a background, text direction, a wrap flag, a number format and a cell
 * style, each as a property object. Every constructor runs init first, so all fields exist before
 * assign writes into them. assign, equals and hashCode each visit the same set of fields, so a new
 * field has to be added to init and to all three. Of the table-level borders required by
 * BorderedTableStyle, none is kept here, and their getters throw.
 */
package net.evsavo.document;

public class ElementCellProps extends ElementProps implements BorderedTableStyle {
    private static final long serialVersionUID = 1;

    protected CharProperty align;
    protected CharProperty vAlign;
    private IntProperty padLeft;
    private IntProperty padRight;
    private IntProperty padTop;
    private IntProperty padBottom;
    protected Border brdrLeft;
    protected Border brdrTop;
    protected Border brdrRight;
    protected Border brdrBottom;
    protected Background background;
    protected TextDirection textDirection;
    protected BoolProperty wrapText;
    private IntProperty numFormat;
    private IntProperty cellStyle;

    public ElementCellProps() {
        init();
    }

    public ElementCellProps(ElementCellProps props) {
        // init must come first because assign calls assign on each field, which would fail on a
        // null field.
        init();
        assign(props, Property.MODE_ASSIGN);
    }

    private void init() {
        // Defaults: alignment '*', vertical alignment 't', left and right padding 108, top and
        // bottom padding 0, wrapping on; the borders, background, text direction, number format
        // and style use their own no-argument defaults.
        align = new CharProperty('*');
        vAlign = new CharProperty('t');
        padLeft = new IntProperty(108);
        padRight = new IntProperty(108);
        padTop = new IntProperty(0);
        padBottom = new IntProperty(0);

        brdrLeft = new Border();
        brdrTop = new Border();
        brdrRight = new Border();
        brdrBottom = new Border();
        background = new Background();
        textDirection = new TextDirection();

        wrapText = new BoolProperty(true);
        numFormat = new IntProperty();
        cellStyle = new IntProperty();
    }

    /**
     * The mode is passed unchanged to the superclass and to every property's own assign, so what
     * gets overwritten depends on those methods; the copy constructor uses MODE_ASSIGN.
     */
    public void assign(ElementCellProps props, int dup) {
        super.assign(props, dup);
        align.assign(props.align, dup);
        vAlign.assign(props.vAlign, dup);
        padLeft.assign(props.padLeft, dup);
        padTop.assign(props.padTop, dup);
        padRight.assign(props.padRight, dup);
        padBottom.assign(props.padBottom, dup);
        wrapText.assign(props.wrapText, dup);
        numFormat.assign(props.numFormat, dup);
        cellStyle.assign(props.cellStyle, dup);

        background.assign(props.background, dup);
        brdrLeft.assign(props.brdrLeft, dup);
        brdrTop.assign(props.brdrTop, dup);
        brdrRight.assign(props.brdrRight, dup);
        brdrBottom.assign(props.brdrBottom, dup);
        textDirection.assign(props.textDirection, dup);
    }

    // copies the borders and background of props, but only those that are set there and not yet set on this cell.
    public void assignSelfIfUnsetBordersBackground(ElementCellProps props) {
        // The five checks are independent, so a cell whose left border is already set keeps it but
        // can still take the top, right and bottom borders and the background from props; a value
        // already set here is never replaced.
        if (props.brdrLeft.isSet() && !brdrLeft.isSet())
            brdrLeft.assign(props.brdrLeft, Property.MODE_ASSIGN);
        if (props.brdrTop.isSet() && !brdrTop.isSet())
            brdrTop.assign(props.brdrTop, Property.MODE_ASSIGN);
        if (props.brdrRight.isSet() && !brdrRight.isSet())
            brdrRight.assign(props.brdrRight, Property.MODE_ASSIGN);
        if (props.brdrBottom.isSet() && !brdrBottom.isSet())
            brdrBottom.assign(props.brdrBottom, Property.MODE_ASSIGN);
        if (props.background.isSet() && !background.isSet())
            background.assign(props.background, Property.MODE_ASSIGN);
    }

    public CharProperty getAlignment() {
        return align;
    }

    public CharProperty getVerticalAlignment() {
        return vAlign;
    }

    public IntProperty getPadLeft() {
        return padLeft;
    }

    public IntProperty getPadRight() {
        return padRight;
    }

    public IntProperty getPadTop() {
        return padTop;
    }

    public IntProperty getPadBottom() {
        return padBottom;
    }

    public Border getLeftBorder() {
        return brdrLeft;
    }

    public Border getTopBorder() {
        return brdrTop;
    }

    public Border getRightBorder() {
        return brdrRight;
    }

    public Border getBottomBorder() {
        return brdrBottom;
    }

    /**
     * A cell keeps only its own four sides, so this getter and the two below throw; code that
     * holds a BorderedTableStyle which may be a cell has to avoid calling them.
     */
    public Border getHorzBorder() {
        throw new UnsupportedOperationException("not supported");
    }

    public Border getVertBorder() {
        throw new UnsupportedOperationException("not supported");
    }

    public Border getBetweenBorder() {
        throw new UnsupportedOperationException("not supported");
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

    /**
     * A null argument fails the instanceof test and gives false. Alignment, paddings, number
     * format and style are compared by getValue; borders, text direction, wrap flag and background
     * use their own equals.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ElementCellProps))
            return false;
        if (!super.equals(o))
            return false;

        ElementCellProps props = (ElementCellProps)o;

        if (props.align.getValue() != align.getValue())
            return false;
        if (props.vAlign.getValue() != vAlign.getValue())
            return false;
        if (props.padLeft.getValue() != padLeft.getValue())
            return false;
        if (props.padRight.getValue() != padRight.getValue())
            return false;
        if (props.padTop.getValue() != padTop.getValue())
            return false;
        if (props.padBottom.getValue() != padBottom.getValue())
            return false;

        if (props.numFormat.getValue() != numFormat.getValue())
            return false;
        if (props.cellStyle.getValue() != cellStyle.getValue())
            return false;

        if (!props.brdrLeft.equals(brdrLeft))
            return false;
        if (!props.brdrTop.equals(brdrTop))
            return false;
        if (!props.brdrRight.equals(brdrRight))
            return false;
        if (!props.brdrBottom.equals(brdrBottom))
            return false;

        if (!props.textDirection.equals(textDirection))
            return false;

        if (!props.wrapText.equals(wrapText))
            return false;

        return props.background.equals(background);
    }

    /**
     * Starts from the superclass hash and folds in each field with the multiply-by-31 chain, so
     * the order of the terms changes the result. For example, a super hash of 1 and an align hash
     * of 2 give 33 after the first step.
     */
    public int hashCode() {
        int hc = 31 * super.hashCode() + align.hashCode();
        hc = 31 * hc + vAlign.hashCode();
        hc = 31 * hc + padLeft.hashCode();
        hc = 31 * hc + padRight.hashCode();
        hc = 31 * hc + padTop.hashCode();
        hc = 31 * hc + padBottom.hashCode();

        hc = 31 * hc + brdrLeft.hashCode();
        hc = 31 * hc + brdrTop.hashCode();
        hc = 31 * hc + brdrRight.hashCode();
        hc = 31 * hc + brdrBottom.hashCode();
        hc = 31 * hc + background.hashCode();
        hc = 31 * hc + textDirection.hashCode();
        hc = 31 * hc + wrapText.hashCode();
        hc = 31 * hc + numFormat.hashCode();
        hc = 31 * hc + cellStyle.hashCode();

        return hc;
    }

    /**
     * The superclass text follows the label width:. Text direction, wrap flag, number format and
     * cell style are left out of the output.
     */
    public String toString() {
        return "props{width:" + super.toString() + ",aln:" + align.getValue() + ",vln:" + vAlign.getValue() +
                ",Pad[Lt:" + padLeft.getValue() + ",Top:" + padTop.getValue() + ",Rt:" + padRight.getValue() + ",Bt:" + padBottom.getValue() + "," +
                "Lt:" + brdrLeft + ",Tp:" + brdrTop + ",Rt:" + brdrRight + ",Bt:" + brdrBottom + "," + background + "}" ;
    }
}
