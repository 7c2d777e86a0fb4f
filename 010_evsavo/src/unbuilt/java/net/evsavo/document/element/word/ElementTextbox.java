package net.evsavo.document.element.word;

import java.util.Iterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.drawing.DrawingElement;
import net.evsavo.document.element.drawing.ShapeBounds;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.TextBody;
import net.evsavo.format.pptx.ShapeTree;

/**
 * Block element whose body holds the textbox content. linkNext and linkPrev chain textboxes so
 * text can flow from one to the next. Position data lives in bounds, and index, spTree and txBody
 * tie it to its drawing.
 */
public class ElementTextbox extends ElementBlock implements IElementBody {
    /**
     * Drawing element shared by all textboxes.
     */
    private static final DrawingElement DEFAULT_STYLE = new DrawingElement((byte) 110);
    /**
     * Textbox body.
     */
    private ListBody body;
    /**
     * Position and extent.
     */
    public ShapeBounds bounds;
    /**
     * Lock text property.
     */
    protected BoolProperty lockText;
    /**
     * Resize the shape to fit the text.
     */
    protected BoolProperty autoSize;
    /**
     * Text vertical alignment.
     */
    public TextboxVAlign vAlign;
    /**
     * layout flow.
     */
    public TextboxLayoutFlow layoutFlow;
    /**
     * ID of this shape, or null if not set.
     */
    private Integer id;
    /**
     * ID of group this shape is in, or null if none.
     */
    private Integer groupId;
    /**
     * Position in draw order, or null if not set.
     */
    private Integer sequence;
    /**
     * Title (used for selectors).
     */
    protected StringProperty titleText;
    /**
     * Descripton (used for alt text).
     */
    protected StringProperty descriptionText;
    /**
     * The next ElementTextbox in the sequence - used to flow text from one element to another.
     */
    protected ElementTextbox linkNext;
    /**
     * The previous ElementTextbox in the sequence - used to flow text from one element to another.
     */
    protected ElementTextbox linkPrev;
    /**
     * If the text runs past the end of the element.
     */
    protected boolean textPastEnd;
    /**
     * Any text that will be added to the front or end when the tag is displayed. The content of the tag is drawn
     * inside these.
     */
    protected StringProperty prefixText;
    protected StringProperty suffixText;
    /**
     * ShapeTree this is a shape of (null if none).
     */
    protected ShapeTree spTree;
    /**
     * text body of this shape (null if none).
     */
    protected TextBody txBody;
    /**
     * Position within drawing's textbox list, or -1 if not yet determined.
     */
    private int index;
    /**
     * Shared defaults returned by the getters when vAlign or layoutFlow is null. The fields
     * themselves stay null, so toString still reports "null" for an unset vAlign.
     */
    private static final TextboxVAlign DEFAULT_VALIGN = new TextboxVAlign((byte) 0);
    private static final TextboxLayoutFlow DEFAULT_LAYOUT_FLOW = new TextboxLayoutFlow((byte) 0);

    /**
     * vAlign, layoutFlow, id, groupId and sequence stay null here, so the getters fall back to
     * defaults and the has* methods return false. index stays -1 until the textbox is placed in a
     * drawing's list.
     */
    public ElementTextbox() {
        index = -1;

        body = new ListBody(this);

        titleText = new StringProperty();
        descriptionText = new StringProperty();

        bounds = new ShapeBounds(144, 72, 144, 72);
        lockText = new BoolProperty();
        autoSize = new BoolProperty();

        linkPrev = null;
        linkNext = null;
        textPastEnd = false;

        prefixText = new StringProperty();
        suffixText = new StringProperty();

        spTree = null;
        txBody = null;
    }

    /**
     * Used to copy.
     *
     * @param src The element to copy.
     */
    public ElementTextbox(final ElementTextbox src) {
        // Body copy: the body starts empty, so no children are copied. The link neighbours, vAlign
        // and layoutFlow are shared references, not copies. The neighbours still point at src, not
        // at this copy. spTree, txBody and index are reset so the copy is not attached to any
        // shape tree.
        super(src, false);
        index = -1;

        body = new ListBody(this);

        titleText = new StringProperty(src.titleText);
        descriptionText = new StringProperty(src.descriptionText);

        bounds = new ShapeBounds(src.bounds);
        lockText = new BoolProperty(src.lockText);
        autoSize = new BoolProperty(src.autoSize);
        vAlign = src.vAlign;
        layoutFlow = src.layoutFlow;

        linkNext = src.linkNext;
        linkPrev = src.linkPrev;
        textPastEnd = src.textPastEnd;
        id = src.id;
        groupId = src.groupId;
        sequence = src.sequence;

        prefixText = new StringProperty(src.prefixText);
        suffixText = new StringProperty(src.suffixText);

        spTree = null;
        txBody = null;
    }

    /**
     * Used to copy.
     *
     * @param src       The element to copy.
     * @param copyProps How the body is copied.
     */
    public ElementTextbox(final ElementTextbox src, final int copyProps) {
        // this(src) installs an empty body and clears spTree, txBody and index. These lines must
        // come after it to restore them. The body is replaced last, with this as its new owner.
        this(src);
        spTree = src.spTree;
        txBody = src.txBody;

        index = src.index;
        body = copyBody(this, src.body, copyProps);
    }

    /**
     * Creates a textbox from a block element.
     *
     * @param src The element to copy.
     */
    public ElementTextbox(final ElementBlock src) {
        // Conversion from a plain block. Every textbox-specific field starts at its default:
        // vAlign, layoutFlow, ids and links are null and index is -1. Only the block state comes
        // from src, and the border is then overwritten.
        super(src, false);
        index = -1;
        border = Border.create(1, 15, ColorProperty.WHITE);

        // Same default bounds as the no-argument constructor.
        bounds = new ShapeBounds(144, 72, 144, 72);
        body = new ListBody(this);

        titleText = new StringProperty();
        descriptionText = new StringProperty();

        lockText = new BoolProperty();
        autoSize = new BoolProperty();

        textPastEnd = false;

        prefixText = new StringProperty();
        suffixText = new StringProperty();

        spTree = null;
        txBody = null;
    }

    /**
     * @return ID of shape, or 0 if not set.
     */
    public int getId() {
        // An unset id and an explicit id of 0 both return 0; use hasId to tell them apart.
        return id != null ? id : 0;
    }

    /**
     * @param id ID of this shape.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return true if id is set, or false if no id.
     */
    public boolean hasId() {
        return id != null;
    }

    /**
     * @return ID of group this shape is in, or 0 if this is not part of a group.
     */
    public int getGroupId() {
        // As with getId, 0 is returned both when unset and when set to 0; check hasGroupId.
        return groupId != null ? groupId : 0;
    }

    /**
     * @param groupId ID of group this shape is in.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * @return true if groupId is set, or false if no groupId.
     */
    public boolean hasGroupId() {
        return groupId != null;
    }

    /**
     * @return the sequence, or 0 if not set.
     */
    public int getSequence() {
        // Returns 0 when unset, with no has* method to tell it from an explicit 0.
        return sequence != null ? sequence : 0;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    protected DrawingElement getDrawingElement() {
        // Every textbox returns this one shared instance, so changing it changes all textboxes.
        return DEFAULT_STYLE;
    }

    /**
     * Creates a copy of this element.
     *
     * @param props Not used.
     * @param body  How the children elements are copied to the new element.
     * @return A copy of this element.
     */
    public ElementTextbox copyWithBody(final int props, final int body) {
        // props is ignored; only body decides how children are copied.
        return new ElementTextbox(this, body);
    }

    /**
     * Creates the closer element associated with this element.
     *
     * @return The closer for this element.
     */
    @Override
    public Element createEnd() {
        return new ElementTextboxEnd(this);
    }

    /**
     * @return Title (used for selectors).
     */
    public StringProperty getTitleProperty() {
        return titleText;
    }

    /**
     * @return Descripton (used for alt text).
     */
    public StringProperty getDescriptionProperty() {
        return descriptionText;
    }

    /**
     * @return Position and extent.
     */
    public ShapeBounds getBounds() {
        return bounds;
    }

    /**
     * @return Lock text property.
     */
    public BoolProperty getLockTextProperty() {
        return lockText;
    }

    /**
     * @return Text vertical alignment, or the default if not set.
     */
    public TextboxVAlign getVAlign() {
        // Falls back to the default without storing it, so vAlign stays null.
        if (vAlign == null)
            return DEFAULT_VALIGN;
        return vAlign;
    }

    /**
     * @return layout flow, or the default if not set.
     */
    public TextboxLayoutFlow getLayoutFlow() {
        if (layoutFlow == null)
            return DEFAULT_LAYOUT_FLOW;
        return layoutFlow;
    }

    /**
     * @param layoutFlow textbox layout flow.
     */
    public void setLayoutFlow(final TextboxLayoutFlow layoutFlow) {
        this.layoutFlow = layoutFlow;
    }

    /**
     * Used to flow text from one element to another - this is the next element in the list.
     *
     * @return the linkNext
     */
    public ElementTextbox getLinkNext() {
        return linkNext;
    }

    /**
     * @param linkNextTextbox the next textbox.
     */
    public void setLinkNext(final ElementTextbox linkNextTextbox) {
        this.linkNext = linkNextTextbox;
    }

    /**
     * Used to flow text from one element to another - this is the previous element in the list.
     *
     * @return the linkPrev
     */
    public ElementTextbox getLinkPrev() {
        return linkPrev;
    }

    /**
     * @param linkPrevTextbox the prev textbox.
     */
    public void setLinkPrev(final ElementTextbox linkPrevTextbox) {
        this.linkPrev = linkPrevTextbox;
    }

    /**
     * @return If the text runs past the end of the element.
     */
    public boolean isTextPastEnd() {
        return textPastEnd;
    }

    /**
     * @param textPastEndOfBox If the text runs past the end of the element.
     */
    public void setTextPastEnd(final boolean textPastEndOfBox) {
        this.textPastEnd = textPastEndOfBox;
    }

    /**
     * @param txBody the txBody to set
     */
    public void setTxBody(TextBody txBody) {
        this.txBody = txBody;
    }

    /**
     * @return the txBody
     */
    public TextBody getTxBody() {
        return txBody;
    }

    /**
     * Position within drawing's textbox list, or -1 if not yet determined.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Position within drawing's textbox list, or -1 if not yet determined.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * ShapeTree this is a shape of (null if none).
     *
     * @param spTree the spTree to set
     */
    public void setSpTree(ShapeTree spTree) {
        this.spTree = spTree;
    }

    /**
     * ShapeTree this is a shape of (null if none).
     *
     * @return the spTree
     */
    public ShapeTree getSpTree() {
        return spTree;
    }

    /**
     * Any text that will be added to the front when the tag is displayed. The content of the tag is drawn inside
     * these.
     *
     * @return property.
     */
    public StringProperty getPrefixText() {
        return prefixText;
    }

    /**
     * Any text that will be added to the end when the tag is displayed. The content of the tag is drawn inside these.
     *
     * @return property.
     */
    public StringProperty getSuffixText() {
        return suffixText;
    }

    /**
     * @return The identifier of the type of element this is.
     */
    @Override
    public int getType() {
        return 29;
    }

    /**
     * @return Body of this element.
     */
    @Override
    public ListBody getBody() {
        return body;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }


    /**
     * @return If this textbox is set to automatically resize
     */
    public BoolProperty getAutoSizeProperty() {
        return autoSize;
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        return "textbox{vAlign:" + (vAlign == null ? "null" : vAlign.toString()) + ", " + super.toString() + "}";
    }

    /**
     * Value to use in Expression queries for checking contents of this element.
     *
     * @return Value to query with to find this element.
     */
    @Override
    public String queryableName() {
        return "textboxes";
    }

    /**
     * @return true if the layout flow is one of the vertical flows.
     */
    public boolean isVerticalLayout() {
        // Only values 1 and 3 count as vertical; every other value is treated as horizontal.
        byte layoutFlow = getLayoutFlow().getValue();
        return layoutFlow == 1 || layoutFlow == 3;
    }

    /**
     * Determine the bounds of the content: the union of the bounds of the child paragraphs and tables.
     *
     * @return Bounds of the content. If there is none, an empty rectangle at the center of this element.
     */
    public RectangleInt computeContentBounds() {
        // Result is the union of the child paragraph and table bounds. When no child yields
        // bounds, it is a zero-size rectangle at the centre of the block bounds.
        RectangleInt bounds = null;
        Iterator it = body.iterator();
        while (it.hasNext()) {
            Element elemOn = (Element) it.next();
            RectangleInt boundsOn = null;
            // Only types 6 (cast to ElementPara) and 15 (cast to ElementTable) contribute. All
            // other children leave boundsOn null and are skipped.
            switch (elemOn.getType()) {
                case 6:
                    boundsOn = ((ElementPara) elemOn).getParaBounds();
                    break;

                case 15:
                    Assertions.trap();
                    boundsOn = ((ElementTable) elemOn).getTableBounds();
                    break;
            }
            if (boundsOn == null)
                continue;
            // The first non-null rectangle is taken as is; each later one is merged with union.
            if (bounds == null)
                bounds = boundsOn;
            else
                bounds = bounds.union(boundsOn);
        }
        if (bounds != null)
            return bounds;
        // we have no children
        Assertions.trap();
        // Centre point, using integer division. Block x=100, y=50, width=200, height=81 gives
        // x=200, y=90, width=0, height=0.
        bounds = getBlockBounds();
        bounds.x += (bounds.width / 2);
        bounds.y += (bounds.height / 2);
        bounds.height = 0;
        bounds.width = 0;

        return bounds;
    }

    /**
     * Clips the right edge of each paragraph in this textbox to the right edge of its measured layout.
     */
    public void clipParagraphRights() {
        // Only narrows: the right edge becomes the smaller of its current value and the measured
        // right. A right of 500 with measured 420 becomes 420. With measured 600 it stays 500.
        // Non-paragraph children are left alone.
        Iterator it = body.iterator();
        while (it.hasNext()) {
            Element elemOn = (Element) it.next();
            if (elemOn.getType() != 6)
                continue;
            ElementPara para = (ElementPara) elemOn;
            RectangleInt info = para.getLayout().measure(para, 0, true);
            para.getParaBounds().setRight(Math.min(para.getParaBounds().getRight(), info.getRight()));
        }
    }

    @Override
    public Element duplicate(int props, int body) {
        // Delegates to copyWithBody, so props is ignored here as well.
        return copyWithBody(props, body);
    }

}
