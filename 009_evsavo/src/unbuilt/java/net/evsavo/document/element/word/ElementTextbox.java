/*
 * Opens a text box block in the element stream. It owns a ListBody of child elements and many
 * optional display properties, links to the previous and next text boxes of a chain, and pairs
 * with an ElementTextboxEnd made by getEndElement. An unset shape, outline or wrapping style falls
 * back to a shared static default. The plain copy constructor leaves the body empty and drops
 * layout, anchor and depth, while the index variant also copies those and copies the children
 * through copyBody. getContentBounds unions the bounds of child paragraphs and tables, falling
 * back to the center of the box's own bounds.
 */
package net.evsavo.document.element.word;

import java.util.Iterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.CharProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.model.TextboxProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.util.xml.Element2;

/**
 * Represents the start of a textbox.
 */
public class ElementTextbox extends ElementBlock implements IElementBody {
    /**
     * Shared fallbacks returned when shape, outline or style are unset; every such caller receives
     * the same instance.
     */
    private final static TextboxShape DEFAULT_SHAPE = new TextboxShape((byte) 0);
    private final static TextboxOutline DEFAULT_OUTLINE = new TextboxOutline((byte) 0);
    private static final TextWrapping DEFAULT_STYLE = new TextWrapping((byte) 110);
    /**
     * The children of this element.
     */
    private ListBody body;

    /**
     * The name of this textbox.
     */
    protected StringProperty name;

    /**
     * The alt-text of this textbox.
     */
    protected StringProperty altText;

    /**
     * The insets for this textbox.
     */
    public EdgeProperty insets;

    /**
     * True if text is wrapped.
     */
    protected BoolProperty wrapText;

    /**
     * True if automatic resizing is active.
     */
    protected BoolProperty autoFit;

    /**
     * The shape of this textbox.
     */
    public TextboxShape shape;

    /**
     * The outline for this textbox.
     */
    public TextboxOutline outline;

    /**
     * The width.
     */
    private Integer width;

    /**
     * The height.
     */
    private Integer height;

    /**
     * The z-order (null if not set)
     */
    private Integer zOrder;

    /**
     * The previous (earlier) text box in the chain; set to null if no previous.
     */
    protected ElementTextbox prev;

    /**
     * The next (later) text box in the chain; set to null if no next.
     */
    protected ElementTextbox next;

    /**
     * True if linked to another textbox.
     */
    protected boolean linked;

    /**
     * The vertical align.
     */
    protected CharProperty vAlign;

    /**
     * The title from the source drawing.
     */
    protected StringProperty title;

    /**
     * The description from the source drawing.
     */
    protected StringProperty description;

    /**
     * The layout and index for the shape on the slide.
     */
    protected ShapeTree layout;

    /**
     * The anchor on the page.
     */
    protected Element2 anchor;

    /**
     * The depth; -1 if not set.
     */
    private int depth = -1;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    /**
     * Create a new textbox.
     */
    public ElementTextbox() {
        // Defaults are insets 144, 72, 144, 72 and vertical align 't'. Shape, outline, width,
        // height and z-order stay null until set, and depth stays -1.
        super();
        body = new ListBody(this);
        name = new StringProperty();
        altText = new StringProperty();
        insets = new EdgeProperty(144, 72, 144, 72);
        wrapText = new BoolProperty();
        autoFit = new BoolProperty();
        vAlign = new CharProperty('t');
        next = null;
        prev = null;
        linked = false;
        title = new StringProperty();
        description = new StringProperty();
        layout = null;
        anchor = null;
    }

    /**
     * Shares shape, outline and the prev/next chain references with the source rather than copying
     * them. The body starts empty, layout and anchor are cleared, and depth keeps its initial -1.
     */
    public ElementTextbox(ElementTextbox src) {
        super(src);

        body = new ListBody(this);
        name = new StringProperty(src.name);
        altText = new StringProperty(src.altText);
        insets = new EdgeProperty(src.insets);
        wrapText = new BoolProperty(src.wrapText);
        autoFit = new BoolProperty(src.autoFit);
        shape = src.shape;
        vAlign = new CharProperty(src.vAlign);
        outline = src.outline;
        prev = src.prev;
        next = src.next;
        linked = src.linked;
        width = src.width;
        height = src.height;
        zOrder = src.zOrder;
        title = new StringProperty(src.title);
        description = new StringProperty(src.description);
        layout = null;
        anchor = null;
    }

    /**
     * Builds on the plain copy, then restores layout, anchor and depth. It replaces the empty body
     * with children copied by copyBody for the destination index dstIdx.
     */
    public ElementTextbox(ElementTextbox src, int dstIdx) {
        this(src);
        layout = src.layout;
        anchor = src.anchor;
        depth = src.depth;

        body = copyBody(this, src.body, dstIdx);
    }

    /**
     * Wraps an existing block with a border from Border.create in a preset color and the same
     * insets as the default constructor. Unlike that constructor, it leaves vAlign as an empty
     * CharProperty instead of 't'.
     */
    public ElementTextbox(ElementBlock body) {
        super(body);

        border = Border.create(1, 15, ColorProperty.PRESET_SECOND);
        insets = new EdgeProperty(144, 72, 144, 72);

        this.body = new ListBody(this);
        name = new StringProperty();
        altText = new StringProperty();
        wrapText = new BoolProperty();
        autoFit = new BoolProperty();
        vAlign = new CharProperty();
        linked = false;
        title = new StringProperty();
        description = new StringProperty();
        layout = null;
        anchor = null;
    }

    /*==============================================================*/
    /*  Get/Set                                                     */
    /*==============================================================*/

    public int getWidth() {
        // Returns 0 when no width was set; hasWidth tells that case apart from an explicit 0.
        return width != null ? width : 0;
    }

    public void setWidth(int n) {
        width = n;
    }

    public boolean hasWidth() {
        return width != null;
    }

    /**
     * Same rule as getWidth: it returns 0 when unset, and hasHeight tells the cases apart.
     */
    public int getHeight() {
        return height != null ? height : 0;
    }

    public void setHeight(int n) {
        height = n;
    }

    public boolean hasHeight() {
        return height != null;
    }

    /**
     * Returns 0 when no z-order was set; there is no separate test for an unset value.
     */
    public int getZOrder() {
        return zOrder != null ? zOrder : 0;
    }

    public void setZOrder(int z) {
        zOrder = z;
    }

    /*==============================================================*/
    /*  Copy                                                        */
    /*==============================================================*/

    /**
     * Get the style for a vanilla block element.
     */
    @Override
    protected TextWrapping getDefaultStyle() {
        return DEFAULT_STYLE;
    }

    /** Return a copy of this element, with new indices. */
    public ElementTextbox copy(int srcIdx, int dstIdx) {
        // srcIdx is unused; dstIdx goes to the copy constructor that copies the children.
        return new ElementTextbox(this, dstIdx);
    }

    /** Get end element.*/
    @Override
    public Element getEndElement() {
        // Builds a new end element on every call, each one referring back to this textbox.
        return new ElementTextboxEnd(this);
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public StringProperty getName() {
        return name;
    }

    public StringProperty getAltText() {
        return altText;
    }

    public EdgeProperty getInsets() {
        return insets;
    }

    public BoolProperty getWrapText() {
        return wrapText;
    }

    public TextboxShape getShape() {
        // Never returns null; an unset shape yields the shared default.
        return shape == null ? DEFAULT_SHAPE : shape;
    }

    public TextboxOutline getOutline() {
        return outline == null ? DEFAULT_OUTLINE : outline;
    }

    public void setOutline(TextboxOutline outline) {
        this.outline = outline;
    }

    public ElementTextbox getPrev() {
        return prev;
    }

    public void setPrev(ElementTextbox tb) {
        this.prev = tb;
    }

    public ElementTextbox getNext() {
        return next;
    }

    /**
     * Sets only this side of the link; the other textbox's prev is not touched here.
     */
    public void setNext(ElementTextbox tb) {
        this.next = tb;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean val) {
        this.linked = val;
    }

    public void setAnchor(Element2 tag) {
        this.anchor = tag;
    }

    public Element2 getAnchor() {
        return anchor;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int d) {
        depth = d;
    }

    public void setLayout(ShapeTree tag) {
        layout = tag;
    }

    public ShapeTree getLayout() {
        return layout;
    }

    public CharProperty getVAlign() {
        return vAlign;
    }

    public StringProperty getTitle() {
        return title;
    }

    public StringProperty getDescription() {
        return description;
    }

    @Override
    public int getType() {
        return 29;
    }


    @Override
    public ListBody getListBody() {
        return body;
    }

    @Override
    public boolean hasContent() {
        // Always false for this element, whatever the body holds.
        return false;
    }

    public BoolProperty getAutoFit() {
        return autoFit;
    }

    /*==============================================================*/
    /*  Dump                                                        */
    /*==============================================================*/

    /**
     * Print this object to a string, for diagnostics.
     */
    public String toString() {
        // Prints vAlign as null when the field is null.
        return "textbox{vAlign:"+(vAlign != null ? vAlign.getValue() : null)+", " + super.toString() +  "}";
    }
    
    public String queryableName() {
		return "textboxes";
    }

    /**
     * Reads the orientation through getOutline, so with no outline set, the default outline's
     * orientation decides. Only codes 1 and 3 count as vertical.
     */
    public boolean isVertical() {
        TextboxOutline outline = getOutline();
        byte vert = outline.getOrientation();
        return vert == 1 || vert == 3;
    }

    /**
     * Walks the body in order, unioning the bounds of paragraphs (type 6, via getTextBounds) and
     * tables (type 15, via getBounds). Other types and null bounds are skipped, and the first
     * non-null bound starts the union.
     */
    public RectangleInt getContentBounds() {
        RectangleInt contentBounds = null;
        for (Iterator iterator = body.iterator(); iterator.hasNext();) {
            Element e = (Element) iterator.next();
            RectangleInt bounds = null;
            switch(e.getType()) {
                case 6: { // paragraph
                    ElementPara para = (ElementPara) e;
                    bounds = para.getTextBounds();
                    break;
                }
                case 15: { // table
                    Diagnostics.trap();
                	ElementTable table = (ElementTable)e;
                	bounds = table.getBounds();
                	break;
                }
            }
            if(bounds == null)continue;
            if(contentBounds == null)contentBounds = bounds;
            else contentBounds = contentBounds.union(bounds);
        }
        if(contentBounds != null)return contentBounds;

        // no content bounds: collapse the own bounds to their center point.
        Diagnostics.trap();
        // Fallback when no child gave bounds. For example, own bounds at x 100, y 200 with width
        // 400 and height 300 become a zero-size rectangle at x 300, y 350.
        contentBounds = getBounds();
        contentBounds.x += contentBounds.width/2;
        contentBounds.y += contentBounds.height/2;
        contentBounds.height = 0;
        contentBounds.width = 0;
        return contentBounds;
    }

    /**
     * Replaces each field only when the props supply it; otherwise the field initializer applies,
     * so depth stays -1, linked stays false and the property fields stay null. The props' textbox
     * becomes prev and altTextbox becomes next. The body always starts as a new, empty ListBody.
     */
    public ElementTextbox(TextboxProps tb) {
        super(tb);
        if (tb .name != null)name  = tb. name ;
        if (tb .insets != null)insets  = tb. insets;
        if (tb .wrapText != null)wrapText  = tb. wrapText ;
        if (tb .autoFit != null)autoFit  = tb. autoFit ;
        if (tb .shape != null)shape  = tb. shape ;
        if (tb .outline != null)outline  = tb. outline ;
        if (tb .altText != null)altText  = tb. altText;
        if (tb .textbox != null)prev  = tb. textbox;
        if (tb .altTextbox != null)next = tb.altTextbox;
        if (tb .linked != null)linked = tb.linked;
        if (tb .vAlign != null)vAlign = tb. vAlign ;
        if (tb .title != null)title  = tb. title ;
        if (tb .description != null)description  = tb. description ;
        if (tb .layout != null)layout  = tb. layout ;
        if (tb .anchor != null)anchor  = tb. anchor ;
        if (tb .depth != null)depth  = tb. depth;

        // build list body
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int start, int end) {
        // Delegates to copy, so the children are copied for the destination index and start is
        // ignored.
        return copy(start, end);
    }
}
