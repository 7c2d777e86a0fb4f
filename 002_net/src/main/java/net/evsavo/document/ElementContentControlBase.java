package net.evsavo.document;

/**
 * The base for all Content Controls; a StartElement that tells how to process the subsequent elements in the flow;
 * either data that is to be within the content controls, or which classes of controls.
 *
 * @see ElementContentControlEnd
 */
public abstract class ElementContentControlBase extends Element {
    public static final int MODE_TAG = 0;    // inline reference to a single tag

    public static final int MODE_CELL = 1;    // tc tag with paragraphs - (actualy parsed should be inline/block/row, but just record it as a block)
    public static final int MODE_INLINE = 2;    // a run of data within a paragraph (which may be treated as a tag or if some data left, as a repeater)
    public static final int MODE_BLOCK = 3;    // the paragraphs and tables between this block and the next
    public static final int MODE_ROW = 4;    // a row in a table (assumed to be in a table but with no w:tbl control if repeater, or with it if just a tag)
    protected String sdtPr;
    protected String sdtEndPr;
    protected int mode;
    protected boolean populated;

    /**
     * Leaves mode at 0 (MODE_TAG) and both property strings null; subclasses using this set their
     * own fields.
     */
    protected ElementContentControlBase() {
        return;
    }

    
    /**
     * Creates a controller for a portion of the document, however indicated (we just pass the tags in and trust
     * out caller knows what is what).
     *
     * @param sdtPr
     * @param sdtEndPr
     */
    public ElementContentControlBase(int mode, String sdtPr, String sdtEndPr) {
        this.mode = mode;
        this.sdtPr = sdtPr;
        this.sdtEndPr = sdtEndPr;

    }

    /**
     * Copies the mode, properties and populated state of the given control.
     *
     * @param control
     * @param copyBody
     */
    protected ElementContentControlBase(ElementContentControlBase control, boolean copyBody) {
        // copyBody is not used here; each subclass decides whether to copy its own body.
        this.mode = control.mode;
        this.sdtPr = control.sdtPr;
        this.sdtEndPr = control.sdtEndPr;
        // The populated flag is carried over, so a copy of an already populated control also
        // reports populated.
        populated = control.populated;
    }

    public String getSdtPr() {
        return sdtPr;
    }

    public String getSdtEndPr() {
        return sdtEndPr;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns true if this control has already been populated.
     *
     * @return
     */
    public boolean isPopulated() {
        return populated;
    }

    /**
     * Set if this control has already been populated.
     */
    public void setPopulated(boolean populate) {
        populated = populate;
    }

    /**
     * Return true if this element can change as in, if it can have child tags, or if it can change because of the control info (even if no tags);
     * if false, the element will be added as is.
     *
     * @return
     */
    public boolean isDynamic() {
        // Always false here, so by that definition the element is added as is unless a subclass
        // overrides this.
        return false;
    }

}
