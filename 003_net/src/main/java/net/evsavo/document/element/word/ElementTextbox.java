/*
 * Models a text box as a block element with a child ElementList body and its layout properties:
 * inset, auto inset mode, fit shape to text, text anchor, layout flow and vertical alignment.
 * Boxes can be chained through linkPrevTextbox and linkNextTextbox and name a next box by string.
 * For pptx it also holds placeholder idx and type strings, a shape tree and raw txBody XML. Four
 * constructors build it: empty, from another textbox without or with its body and pptx data, and
 * from a plain ElementBlock with a fixed border.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.CharProperty;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.format.pptx.GroupShape;
import net.evsavo.format.pptx.ShapeBase;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementTextbox extends ElementBlock implements ElementContainer {
    private ElementList body;
    protected StringProperty id;
    protected EdgeProperty inset;
    protected BoolProperty insetModeAuto;
    protected BoolProperty fitShapeToText;
    protected TextAnchorProperty textAnchor;
    protected LayoutFlowProperty layoutFlow;
    protected StringProperty nextTextbox;
    protected ElementTextbox linkNextTextbox;
    protected ElementTextbox linkPrevTextbox;
    protected boolean textPastEndOfBox;
    protected CharProperty verticalTextAlign;
    protected StringProperty idx;
    protected StringProperty type;
    /**
     * spTree and txBody are carried over only by the (orig, iid) constructor; the single-argument
     * copy leaves them null.
     */
    protected ShapeTree spTree;
    protected XmlElement txBody;
    /** The pptx shape this textbox was read from, and the slide's shape group it sits in. */
    private ShapeBase shape;
    private GroupShape groupShape;

    public ElementTextbox() {
        body = new ElementList();
        id = new StringProperty();
        nextTextbox = new StringProperty();
        // The ElementBlock constructor sets the same default inset, so both ways of building a box
        // start with equal insets.
        inset = new EdgeProperty(144, 72, 144, 72);
        insetModeAuto = new BoolProperty();
        fitShapeToText = new BoolProperty();
        textAnchor = new TextAnchorProperty();
        // Vertical alignment defaults to 't' here, while the ElementBlock constructor uses
        // CharProperty's own default.
        verticalTextAlign = new CharProperty('t');
        layoutFlow = new LayoutFlowProperty();
        linkPrevTextbox = null;
        linkNextTextbox = null;
        textPastEndOfBox = false;
        idx = new StringProperty();
        type = new StringProperty();
        spTree = null;
        txBody = null;
    }

    public ElementTextbox(ElementTextbox orig) {
        super(orig);
        // The body starts empty here; only the (orig, iid) constructor copies the children.
        body = new ElementList();
        id = new StringProperty(orig.id);
        nextTextbox = new StringProperty(orig.nextTextbox);
        inset = new EdgeProperty(orig.inset);
        insetModeAuto = new BoolProperty(orig.insetModeAuto);
        fitShapeToText = new BoolProperty(orig.fitShapeToText);
        textAnchor = new TextAnchorProperty(orig.textAnchor);
        verticalTextAlign = new CharProperty(orig.verticalTextAlign);
        layoutFlow = new LayoutFlowProperty(orig.layoutFlow);
        // Links are copied as references, so the copy points at the same neighbouring textboxes as
        // the original.
        linkNextTextbox = orig.linkNextTextbox;
        linkPrevTextbox = orig.linkPrevTextbox;
        textPastEndOfBox = orig.textPastEndOfBox;
        idx = new StringProperty(orig.idx);
        type = new StringProperty(orig.type);
        spTree = null;
        txBody = null;
    }

    public ElementTextbox(ElementTextbox orig, int iid) {
        this(orig);
        // After the single-argument copy, the shape tree and txBody references are shared with the
        // original and the body is copied with iid.
        spTree = orig.spTree;
        txBody = orig.txBody;
        body = copyBody(orig.body, iid);
    }

    public ElementTextbox(ElementBlock orig) {
        super(orig);
        // Converting a plain block always sets a black border, type 1 and width 15, through the
        // NoDirty setters.
        border.getColor().setValueNoDirty(RgbColor.BLACK);
        border.setTypeNoDirty(1);
        border.setWidthNoDirty(15);
        inset = new EdgeProperty(144, 72, 144, 72);
        body = new ElementList();
        id = new StringProperty();
        nextTextbox = new StringProperty();
        insetModeAuto = new BoolProperty();
        fitShapeToText = new BoolProperty();
        textAnchor = new TextAnchorProperty();
        verticalTextAlign = new CharProperty();
        layoutFlow = new LayoutFlowProperty();
        // linkPrevTextbox and linkNextTextbox are not assigned here and keep their default null.
        textPastEndOfBox = false;
        idx = new StringProperty();
        type = new StringProperty();
        spTree = null;
        txBody = null;
    }

    @Override
    public ElementTextbox duplicate(int blockId, int iid) {
        return new ElementTextbox(this, iid);
    }


    @Override
    public Element createElementEnd() {
        return new ElementTextboxEnd(this);
    }


    public StringProperty getId() {
        return id;
    }

    public StringProperty getNextTextbox() {
        return nextTextbox;
    }

    public EdgeProperty getInset() {
        return inset;
    }

    /**
     * Sets the inset, overlaying the inset already set: a null side keeps its value. in twips.
     */
    public void setInset(Integer left, Integer top, Integer right, Integer bottom) {
        // The field is reassigned to whatever overlay returns. Following the rule above,
        // setInset(null, 100, null, null) keeps left, right and bottom and sets top to 100.
        inset = inset.overlay(left, top, right, bottom);
    }

    public BoolProperty getInsetModeAuto() {
        return insetModeAuto;
    }

    public TextAnchorProperty getTextAnchor() {
        return textAnchor;
    }

    public LayoutFlowProperty getLayoutFlow() {
        return layoutFlow;
    }

    public ElementTextbox getLinkNextTextbox() {
        return linkNextTextbox;
    }

    public void setLinkNextTextbox(ElementTextbox v) {
        linkNextTextbox = v;
    }

    public ElementTextbox getLinkPrevTextbox() {
        return linkPrevTextbox;
    }

    public void setLinkPrevTextbox(ElementTextbox v) {
        linkPrevTextbox = v;
    }

    public boolean isTextPastEndOfBox() {
        return textPastEndOfBox;
    }

    public void setTextPastEndOfBox(boolean v) {
        textPastEndOfBox = v;
    }


    public void setTxBody(XmlElement txBody) {
        this.txBody = txBody;
    }

    public XmlElement getTxBody() {
        return txBody;
    }

    public void setSpTree(ShapeTree spTree) {
        this.spTree = spTree;
    }

    public ShapeTree getSpTree() {
        return spTree;
    }

    public CharProperty getVerticalTextAlign() {
        return verticalTextAlign;
    }

    public StringProperty getPHIdx() {
        return idx;
    }

    public StringProperty getPHType() {
        return type;
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    @Override
    public int getType() {
        return TYPE_TEXTBOX;
    }

    public boolean isDynamic() {
        return false;
    }

    public BoolProperty getFitShapeToText() {
        return fitShapeToText;
    }

    /**
     * No constructor sets or copies shape and groupShape, so every new or duplicated box has both
     * null until these setters run.
     */
    public void setShape(ShapeBase shape) {
        this.shape = shape;
    }

    public void setGroupShape(GroupShape groupShape) {
        this.groupShape = groupShape;
    }

    @Override
    public String toString() {
        // The result looks like "textbox{vAlign:t, ...}", with the block's own string after the
        // comma.
        return "textbox{vAlign:" + verticalTextAlign.getValue() + ", " + super.toString() + "}";
    }
}
