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
import net.evsavo.document.element.ppt.ElementShapeTree;
import net.evsavo.util.xml.XmlElement;

/**
 * Data on the textbox. This is the content of the textbox and a bunch
 * of info such as the inset and text layout.
 */
public class ElementTextbox extends ElementBlock implements ElementContainer {
    /** The body (content). */
    private ElementList body;

    /** The textbox name (if TEXT_BOX) or picture id (if PICTURE) in this dictionary. */
    protected StringProperty id;

    /** How far into textbox the text can go. */
    protected EdgeProperty inset;

    /** If word automatically sets text in inset (true but no insets set) or we set in textbox. */
    protected BoolProperty insetModeAuto;

    /** Resize shape to fit text (anchor/a:bodyPr => normAutofit). */
    protected BoolProperty fitShapeToText;

    /** Where text is anchored in the block. */
    protected TextAnchorProperty textAnchor;

    /** The layout flow. */
    protected LayoutFlowProperty layoutFlow;

    /** If this is a chained textbox, the name of the next textbox in the chain. */
    protected StringProperty nextTextbox;

    /** Used to allow textbox flows to be chained as a linked list (used to go to the next element in the chain vs. the next
     * element in the display list). If there is no chaining, set to null. */
    protected ElementTextbox linkNextTextbox;

    /** Used to allow textbox flows to be chained as a linked list (used to go to the prev element in the chain vs. the prev
     * element in the display list). If there is no chaining, set to null. */
    protected ElementTextbox linkPrevTextbox;

    /** Set to true if another element is past the end of this text box. */
    protected boolean textPastEndOfBox;

    /** The vertical text alignment. */
    protected CharProperty verticalTextAlign;
    /** For pptx, this is the index. */
    protected StringProperty idx;

    /** For pptx, this is the type. */
    protected StringProperty type;

    /** For pptx, this is the shape tree with background. Set null for regular documents.
     */
    protected ElementShapeTree spTree;

    /** For pptx, this is the original txBody. Set null for regular documents.
     */
    protected XmlElement txBody;

    /**
     * Constructor.
     */
    public ElementTextbox() {
        // Every property gets its own object. The chain links, spTree and txBody start null,
        // meaning no chain and no pptx data.
        body = new ElementList();
        id = new StringProperty();
        nextTextbox = new StringProperty();
        // Default inset. The ElementBlock constructor below uses the same four values.
        this.inset = new EdgeProperty(144, 72, 144, 72);
        this.insetModeAuto = new BoolProperty();
        this.fitShapeToText = new BoolProperty();
        this.textAnchor = new TextAnchorProperty();
        // Vertical alignment defaults to 't' here. The ElementBlock constructor leaves it at
        // CharProperty's own default instead.
        this.verticalTextAlign =  new CharProperty('t');
        this.layoutFlow = new LayoutFlowProperty();
        this.linkPrevTextbox = null;
        this.linkNextTextbox = null;
        this.textPastEndOfBox = false;
        this.idx = new StringProperty();
        this.type = new StringProperty();
        this.spTree = null;
        this.txBody = null;
    }

    /**
     * Copy constructor.
     * @param textbox the one to copy.
     */
    public ElementTextbox(final ElementTextbox textbox) {
        super(textbox);
        // The body is left empty here. Only the copy-flags constructor copies content.
        body = new ElementList();
        id = new StringProperty(textbox.id);
        nextTextbox = new StringProperty(textbox.nextTextbox);
        this.inset = new EdgeProperty(textbox.inset);
        this.insetModeAuto = new BoolProperty(textbox.insetModeAuto);
        this.fitShapeToText = new BoolProperty(textbox.fitShapeToText);
        this.textAnchor = new TextAnchorProperty(textbox.textAnchor);
        this.verticalTextAlign =  new CharProperty(textbox.verticalTextAlign);
        this.layoutFlow = new LayoutFlowProperty(textbox.layoutFlow);
        // Chain links are shared, not copied. The copy points at the same neighbours, but those
        // neighbours still point at the source, not at the copy.
        this.linkNextTextbox = textbox.linkNextTextbox;
        this.linkPrevTextbox = textbox.linkPrevTextbox;
        this.textPastEndOfBox = textbox.textPastEndOfBox;
        this.idx = new StringProperty(textbox.idx);
        this.type = new StringProperty(textbox.type);
        this.spTree = null;     // do not copy ppt-only stuff
        this.txBody = null;     // do not copy ppt-only stuff
    }

    /**
     * Dup constructor.
     * @param textbox the one to copy.
     * @param copyFlags the copy flags (see <code>COPY_...</code>).
     */
    public ElementTextbox(final ElementTextbox textbox, final int copyFlags) {
        // Runs the plain copy first, which nulls spTree and txBody; they are restored below.
        this(textbox);

        // spTree and txBody are shared by reference with the source, not copied.
        this.spTree = textbox.spTree;
        this.txBody = textbox.txBody;
        // Replaces the empty body left by the copy constructor with a copy of the source body,
        // made as copyFlags direct.
        body = copyBody(textbox.body, copyFlags);
    }

    /**
     * Copy constructor.
     * @param block the one to copy.
     */
    public ElementTextbox(final ElementBlock block) {
        // Turns a plain block into a textbox: it takes the block's state, sets a border, then sets
        // fresh textbox defaults.
        super(block);
        this.border.getColor().setValueNoDirty(RgbColor.BLACK);
        this.border.setTypeNoDirty(1);
        this.border.setWidthNoDirty(15);
        this.inset = new EdgeProperty(144, 72, 144, 72);
        body = new ElementList();
        id = new StringProperty();
        nextTextbox = new StringProperty();
        this.insetModeAuto = new BoolProperty();
        this.fitShapeToText = new BoolProperty();
        this.textAnchor = new TextAnchorProperty();
        this.verticalTextAlign =  new CharProperty();
        this.layoutFlow = new LayoutFlowProperty();
        // The chain links are not assigned here, so they keep Java's default of null.
        this.textPastEndOfBox = false;
        this.idx = new StringProperty();
        this.type = new StringProperty();
        this.spTree = null;     // do not copy ppt-only stuff
        this.txBody = null;     // do not copy ppt-only stuff
    }
    /** {@inheritDoc} */
    @Override
    public ElementTextbox duplicate(final int start, final int copyFlags) {
        // start is ignored; copyFlags decides how the body is copied.
        return new ElementTextbox(this, copyFlags);
    }

    /**
     * Each call builds a new end element that points back at this textbox.
     */
    @Override
    public Element createElementEnd() {
        return new ElementTextboxEnd(this);
    }

    /**
     * Get the textbox name (if TEXT_BOX) or picture id (if PICTURE) in this dictionary.
     * @return The textbox name (if TEXT_BOX) or picture id (if PICTURE) in this dictionary.
     */
    public StringProperty getId() {
        // Returns the held property. The getters below do the same, so callers edit this textbox
        // directly.
        return id;
    }

    /**
     * Get the next textbox in a chain (if any).
     * @return The next textbox in a chain (if any).
     */
    public StringProperty getNextTextbox() {
        return nextTextbox;
    }

    /**
     * Get how far into textbox the text can go.
     * @return How far into textbox the text can go.
     */
    public EdgeProperty getInset() {
        return inset;
    }

    /**
     * Get if insets are set automatically by Word.
     * @return If insets are set automatically by Word.
     */
    public BoolProperty getInsetModeAuto() {
        return insetModeAuto;
    }

    /**
     * Where text is anchored in the block.
     * @return Where text is anchored in the block.
     */
    public TextAnchorProperty getTextAnchor() {
        return textAnchor;
    }

    /**
     * Get the layout flow.
     * @return The layout flow.
     */
    public LayoutFlowProperty getLayoutFlow() {
        return layoutFlow;
    }

    /**
     * Get the next textbox in the chain.
     * @return The next textbox in the chain, null if none.
     */
    public ElementTextbox getLinkNextTextbox() {
        return linkNextTextbox;
    }

    /**
     * Set the next textbox in the chain.
     * @param linkNextTextbox the value to set it to.
     */
    public void setLinkNextTextbox(final ElementTextbox linkNextTextbox) {
        // Sets only this side of the link. The other textbox's linkPrevTextbox has to be set
        // separately to keep the chain consistent both ways.
        this.linkNextTextbox = linkNextTextbox;
    }

    /**
     * Get the previous textbox in the chain.
     * @return The previous textbox in the chain, null if none.
     */
    public ElementTextbox getLinkPrevTextbox() {
        return linkPrevTextbox;
    }

    /**
     * Set the previous textbox in the chain.
     * @param linkPrevTextbox the value to set it to.
     */
    public void setLinkPrevTextbox(final ElementTextbox linkPrevTextbox) {
        // Sets only this side of the link. The other textbox's linkNextTextbox has to be set
        // separately.
        this.linkPrevTextbox = linkPrevTextbox;
    }

    /**
     * Get if another element is past the end of this text box.
     * @return true if another element is past the end of this text box.
     */
    public boolean isTextPastEndOfBox() {
        return textPastEndOfBox;
    }
    
    /**
     * Set if another element is past the end of this text box.
     * @param errorOnPage true if another element is past the end of this text box.
     */
    public void setTextPastEndOfBox(final boolean errorOnPage) {
        this.textPastEndOfBox = errorOnPage;
    }
    
    /**
     * Set the text, used for PPTX if cannot use original.
     * @param txBody the text.
     */
    public void setTxBody(final XmlElement txBody) {
        // Stored by reference. The copy-flags constructor shares it, while the plain copy
        // constructor drops it to null.
        this.txBody = txBody;
    }

    /**
     * Get the text, used for PPTX if cannot use original.
     * @return the text. May be null for non-PPTX documents.
     */
    public XmlElement getTxBody() {
        return txBody;
    }

    /**
     * Set the shape tree with background, used for PPTX if cannot use original.
     * @param spTree the shape tree with background.
     */
    public void setSpTree(final ElementShapeTree spTree) {
        // Stored by reference. The copy-flags constructor shares it, while the plain copy
        // constructor drops it to null.
        this.spTree = spTree;
    }

    /**
     * Get the shape tree with background, used for PPTX if cannot use original.
     * @return the shape tree with background. May be null for non-PPTX documents.
     */
    public ElementShapeTree getSpTree() {
        return spTree;
    }

    /**
     * Returns the vertical text alignment for text and blocks in this frame.
     * @return The vertical text alignment for text and blocks in this frame.
    */
    public CharProperty getVerticalTextAlign() {
        return this.verticalTextAlign;
    }

    /**
     * Get the anchor index for pptx.
     * @return the idx.
    */
    public StringProperty getPHIdx() {
        return idx;
    }

    /**
     * Get the anchor type for pptx.
     * @return the type.
    */
    public StringProperty getPHType() {
        return type;
    }

     /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // copySubDocFlag has no effect; the body is always copied with flags 0.
        return new ElementTextbox(this, 0);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 29;
    }

     /**
     * Get the body (contents) of the object.
     * @return The body (contents) of the object.
    */
    @Override
    public ElementList getElementBody() {
        return body;
    }

     /**
     * Tells if this is a dynamic run.
     * @return true if this is a runtime generated run (such as a pagefield), false if the contents are in the document.
    */
    public boolean isDynamic() {
        // Always false: textbox content is held in the document, never generated at run time.
        return false;
    }

    /**
     * Get if we resize shape to fit text (anchor/a:bodyPr => normAutofit). For pptx.
     * @return The fitShapeToText property, <code>true</code> if we resize shape to fit text.
    */
    public BoolProperty getFitShapeToText() {
        return fitShapeToText;
    }

    /**
     * Get a text version of this.
     * @return A text version of this.
     */
    @Override
    public String toString() {
        // Shows the alignment character first. For example, 't' gives "textbox{vAlign:t, ...}".
        return "textbox{vAlign:" + this.verticalTextAlign.getValue() + ", " + super.toString() + "}";
    }
}
