package net.evsavo.document.element;

import java.io.Serializable;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TabsProperty;

/**
 * Contains data about a <p> (paragraph).
 */
public class ElementParaProps implements Serializable, BorderProvider {
    /**
     * Auto
     */
    public static final int TEXT_ALIGNMENT_AUTO = 0;
    /**
     * Baseline
     */
    public static final int TEXT_ALIGNMENT_BASELINE = 1;
    /**
     * Bottom
     */
    public static final int TEXT_ALIGNMENT_BOTTOM = 2;
    /**
     * Center
     */
    public static final int TEXT_ALIGNMENT_CENTER = 3;
    /**
     * Top
     */
    public static final int TEXT_ALIGNMENT_TOP = 4;

    /**
     * None
     */
    public static final int TEXTBOX_TIGHT_WRAP_NONE = 0;
    /**
     * All lines
     */
    public static final int TEXTBOX_TIGHT_WRAP_ALL_LINES = 1;
    /**
     * First and last line
     */
    public static final int TEXTBOX_TIGHT_WRAP_FIRST_AND_LAST_LINE = 2;
    /**
     * First line only
     */
    public static final int TEXTBOX_TIGHT_WRAP_FIRST_LINE_ONLY = 3;
    /**
     * Last line only
     */
    public static final int TEXTBOX_TIGHT_WRAP_LAST_LINE_ONLY = 4;

    /**
     * The style to reference (for Run's).
     */
    private StringProperty style;
    /**
     * Indent.
     */
    private IndentProperty indent;
    /**
     * Spacing.
     */
    private SpacingProperty spacing;

    /**
     * Contextual Spacing.
     */
    private BoolProperty contextualSpacing;
    /**
     * Horizontal alignment.
     */
    private HorzAlignProperty align;
    /**
     * Right-to-left text.
     */
    private BoolProperty bidi;
    /**
     * Widows.
     */
    private BoolProperty widowsOn;
    /**
     * Keep together.
     */
    private BoolProperty keepTogether;
    /**
     * Keep with next.
     */
    private BoolProperty keepWithNext;
    /**
     * PageBreakBefore.
     */
    private BoolProperty pageBreakBefore;
    /**
     * Mirror indents.
     */
    private BoolProperty mirrorIndents;
    /**
     * textAlignment.
     */
    private IntProperty textAlignment;
    /**
     * textboxTightWrap.
     */
    private IntProperty textboxTightWrap;
    /**
     * The border around this paragraph.
     */
    private BorderProperty border;
    /**
     * The background (fill, shading) around the paragraph.
     */
    private Background background;
    /**
     * The character properties for the paragraph symbol.
     */
    private ElementChar rPr;
    /**
     * The tabs (clone of inherited tabs).
     */
    private TabsProperty tabs;
    /**
     * The header for the document.
     */
    private DocHeader hdr;

    /**
     * Called once from constructor to set up state - all just to avoid duplicate code.
     */
    private void align() {
        style = new StringProperty();
        indent = new IndentProperty();
        spacing = new SpacingProperty();
        contextualSpacing = new BoolProperty();
        if ((hdr == null) || (hdr.getParaProps() == null))
            bidi = new BoolProperty();
        else
            bidi = new BoolProperty(hdr.getParaProps().getProps().getBidi().getValue());
        mirrorIndents = new BoolProperty();
        textAlignment = new IntProperty(TEXT_ALIGNMENT_AUTO);
        textboxTightWrap = new IntProperty(TEXTBOX_TIGHT_WRAP_NONE);
        align = new HorzAlignProperty('l');
        widowsOn = new BoolProperty(true);
        keepTogether = new BoolProperty();
        keepWithNext = new BoolProperty();
        pageBreakBefore = new BoolProperty();
        border = new BorderProperty(false, true);
        background = new Background();
        rPr = new ElementChar(hdr);
        tabs = new TabsProperty(this);
    }

    /**
     * Constructs paragraph properties. Used when starting a new document, but normally the initial properties
     * should be a clone of the 'default' section/body properties.
     *
     * @param hdr global info for document.
     */
    public ElementParaProps(DocHeader hdr) {
        this.hdr = hdr;
        align();
    }

    /**
     * Constructs a deep copy of an existing paragraph. Used any time a new section is started.
     *
     * @param props what to duplicate.
     */
    public ElementParaProps(ElementParaProps props) {
        hdr = props.hdr;
        align();
        assign(props, 47);
    }

    /**
     * Get an object with the differences in this section header vs its parent. The header is expected to be a
     * 'deep copy' of its parent, so setDifferences will clear any non-differences - i.e. anything that is the same on this
     * and the parent will be reset. Then when we generate this doc, we can send in just the tags (and attributes) that
     * are needed.
     */
    public void setDifferences(ElementParaProps props) {
        assign(this, 143);
        assign(props, 1280);
    }

    /**
     * When inserting a paragraph into a document, copy new values over old ones.
     *
     * @param props set values to these.
     * @param mode  the assign mode.
     */
    public void assign(ElementParaProps props, int mode) {
        if (Property.calcAssignMode((hdr != null), (props.hdr != null), mode))
            hdr = props.hdr;

        tabs.assign(props.tabs, mode);

        style.assign(props.style, mode);
        indent.assign(props.indent, mode);
        spacing.assign(props.spacing, mode);
        contextualSpacing.assign(props.contextualSpacing, mode);
        mirrorIndents.assign(props.mirrorIndents, mode);
        textAlignment.assign(props.textAlignment, mode);
        textboxTightWrap.assign(props.textboxTightWrap, mode);
        bidi.assign(props.bidi, mode);
        align.assign(props.align, mode);
        widowsOn.assign(props.widowsOn, mode);
        keepTogether.assign(props.keepTogether, mode);
        keepWithNext.assign(props.keepWithNext, mode);
        pageBreakBefore.assign(props.pageBreakBefore, mode);
        border.assign(props.border, mode);
        background.assign(props.background, mode);
        rPr.assign(props.rPr, mode);
    }

    /**
     * Assigns just the tabs. Used when creating tabs by inheritance from parent.
     *
     * @param props values to set.
     */
    public void assignTabs(ElementParaProps props) {
        tabs.reset();
        tabs.assign(props.tabs, 47);
    }

    /**
     * Reset this to original values when read in but not yet 'calculated'.
     */
    public void reset() {
        style.reset();
        indent.reset();
        spacing.reset();
        contextualSpacing.reset();
        mirrorIndents.reset();
        textAlignment.reset();
        textboxTightWrap.reset();
        bidi.reset();
        align.reset();
        align.setValueNoDirty('l');
        widowsOn.reset();
        widowsOn.setValueNoDirty(true);
        keepTogether.reset();
        keepWithNext.reset();
        pageBreakBefore.reset();
        border.reset();
        background.reset();
        tabs.reset();
        rPr.resetLayout();
    }

    /**
     * Returns the Indent for this doc element, to modify as need be.
     *
     * @return the Indent for this doc element.
     */
    public IndentProperty getIndent() {
        return indent;
    }

    /**
     * Returns the SpacingProperty for this doc element, to modify as need be.
     *
     * @return the SpacingProperty for this doc element.
     */
    public SpacingProperty getSpacing() {
        return spacing;
    }

    /**
     * Returns the Contextual Spacing for this doc element, to modify as need be.
     *
     * @return the Contextual Spacing for this doc element.
     */
    public BoolProperty getContextualSpacing() {
        return contextualSpacing;
    }

    /**
     * Returns the MirrorIndents for this doc element, to modify as need be.
     *
     * @return the MirrorIndents for this doc element.
     */
    public BoolProperty getMirrorIndents() {
        return mirrorIndents;
    }

    /**
     * Returns the TextAlignment for this doc element, to modify as need be.
     *
     * @return the TextAlignment for this doc element.
     */
    public IntProperty getTextAlignment() {
        return textAlignment;
    }

    /**
     * Returns the TextboxTightWrap for this doc element, to modify as need be.
     *
     * @return the TextboxTightWrap for this doc element.
     */
    public IntProperty getTextboxTightWrap() {
        return textboxTightWrap;
    }

    /**
     * Returns the BidiProperty for this doc element, to modify as need be.
     *
     * @return the BidiProperty for this doc element.
     */
    public BoolProperty getBidi() {
        return bidi;
    }

    /**
     * Sets the style to use for the paragraph, such as "Quote".
     *
     * @param s the style - "Normal", "Heading 1", etc.
     */
    public void setStyle(String s) {
        style.setValue(s);
    }

    /**
     * Gets the style to use for the paragraph, such as "Quote".
     *
     * @return the style property of the paragraph.
     */
    public StringProperty getStyle() {
        return style;
    }

    /**
     * Returns the AlignmentProperty (justification) for this doc element, to modify as need be.
     *
     * @return the AlignmentProperty (justification) for this doc element.
     */
    public HorzAlignProperty getAlignment() {
        return align;
    }

    /**
     * Returns the WidowsProperty for this doc element, to modify as need be.
     *
     * @return the WidowsProperty for this doc element.
     */
    public BoolProperty getWidows() {
        return widowsOn;
    }

    /**
     * Returns the BoolProperty of if text can appear on just one page, to modify as need be.
     *
     * @return the BoolProperty of if text can appear on just one page.
     */
    public BoolProperty getKeepTogether() {
        return keepTogether;
    }

    /**
     * Returns the BoolProperty of if the paragraph must appear on the same page as next paragraph. Useful when keeping heading w/ paragraph.
     *
     * @return the BoolProperty of if the paragraph must appear on the same page as next paragraph.
     */
    public BoolProperty getKeepWithNext() {
        return keepWithNext;
    }

    /**
     * Returns if a page break appears before this paragraph.
     *
     * @return if a page break appears before this paragraph.
     */
    public BoolProperty getPageBreakBefore() {
        return pageBreakBefore;
    }

    /**
     * Returns the outer border property of this paragraph.
     *
     * @return the outer border property of this paragraph.
     */
    @Override
    public BorderProperty getBorder() {
        return border;
    }

    /**
     * Returns the background property of this paragraph.
     *
     * @return the background property of this paragraph.
     */
    public Background getBackground() {
        return background;
    }

    /**
     * Returns the header for the document this paragraph is part of. Used to look up fonts,
     * styles, and number replacements.
     *
     * @return the header for the document this paragraph is part of.
     */
    public DocHeader getHeader() {
        return hdr;
    }

    /**
     * If we inherited the header and then its modified (to keep region info),
     * we will be pointing to the wrong one unless we update our pointer.
     *
     * @param hdr our new header.
     */
    public void setHeader(DocHeader hdr) {
        this.hdr = hdr;
    }

    /**
     * Returns the tab list for this paragraph.
     *
     * @return the tab list for this paragraph.
     */
    public TabsProperty getTabs() {
        return tabs;
    }

    /**
     * Returns the character properties for the paragraph symbol.
     *
     * @return the character properties for the paragraph symbol.
     */
    public ElementChar getrPr() {
        return rPr;
    }

    /**
     * Set the mark set on any properties that don't match this paragraphs inherited properties.
     */
    public void markSetIfDifferent(ElementParaProps props) {
        indent.assign(props.indent, 256);
        bidi.assign(props.bidi, 256);
        spacing.assign(props.spacing, 256);
        contextualSpacing.assign(props.contextualSpacing, 256);
        widowsOn.assign(props.widowsOn, 256);
        keepTogether.assign(props.keepTogether, 256);
        keepWithNext.assign(props.keepWithNext, 256);
        pageBreakBefore.assign(props.pageBreakBefore, 256);
        align.assign(props.align, 256);
        border.assign(props.border, 256);
        background.assign(props.background, 256);
        tabs.assign(props.tabs, 256);
    }

    /**
     * Gets a string representation of this property.
     *
     * @return a string representation of this property.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("paraProps:{sty:" + style.getValue() + ",ind:" + indent.toString() + ",spacing:"
                + spacing.toString() + ",Aln:" + align.getValue() + (keepWithNext.getValue() ? ",KeepWithNext" : "")
                + (keepTogether.getValue() ? ",KeepTogether" : "") + (widowsOn.getValue() ? ",NoWidows," : "")
                + (pageBreakBefore.getValue() ? ",PgBrk," : ""));
        if (background.getBackPattern() != '\u0000')
            buf.append(",").append(background.toString());
        if (border.isSet())
            buf.append(",border:").append(border);
        buf.append(",tabs:").append(tabs);
        return buf.toString();
    }

    /**
     * Determine if all objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;

        final ElementParaProps elementParaProps = (ElementParaProps) obj;

        if (!align.equals(elementParaProps.align)) return false;
        if (!background.equals(elementParaProps.background)) return false;
        if (!border.equals(elementParaProps.border)) return false;
        if (!contextualSpacing.equals(elementParaProps.contextualSpacing)) return false;
        if (!bidi.equals(elementParaProps.bidi)) return false;
        if (!indent.equals(elementParaProps.indent)) return false;
        if (!keepTogether.equals(elementParaProps.keepTogether)) return false;
        if (!keepWithNext.equals(elementParaProps.keepWithNext)) return false;
        if (!mirrorIndents.equals(elementParaProps.mirrorIndents)) return false;
        if (!pageBreakBefore.equals(elementParaProps.pageBreakBefore)) return false;
        if (!spacing.equals(elementParaProps.spacing)) return false;
        if (!style.equals(elementParaProps.style)) return false;
        if (!tabs.equals(elementParaProps.tabs)) return false;
        if (!textAlignment.equals(elementParaProps.textAlignment)) return false;
        if (!textboxTightWrap.equals(elementParaProps.textboxTightWrap)) return false;
        if (!widowsOn.equals(elementParaProps.widowsOn)) return false;

        return true;
    }

    /**
     * Returns a hash code.
     */
    @SuppressWarnings("MagicNumber")
    @Override
    public int hashCode() {
        int result;
        result = style.hashCode();
        result = 31 * result + indent.hashCode();
        result = 31 * result + spacing.hashCode();
        result = 31 * result + contextualSpacing.hashCode();
        result = 31 * result + align.hashCode();
        result = 31 * result + widowsOn.hashCode();
        result = 31 * result + keepTogether.hashCode();
        result = 31 * result + keepWithNext.hashCode();
        result = 31 * result + pageBreakBefore.hashCode();
        result = 31 * result + mirrorIndents.hashCode();
        result = 31 * result + textAlignment.hashCode();
        result = 31 * result + textboxTightWrap.hashCode();
        result = 31 * result + border.hashCode();
        result = 31 * result + background.hashCode();
        result = 31 * result + tabs.hashCode();
        return result;
    }
}
