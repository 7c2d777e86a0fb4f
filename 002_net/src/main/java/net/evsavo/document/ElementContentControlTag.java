package net.evsavo.document;

import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * An executable (modify-able) Content Control simple tag in the flow of text.
 *
 * @see net.evsavo.tags.BaseTag
 */
public class ElementContentControlTag extends ElementContentControlBase implements TaggedElement {
    private BaseTag tag;

    /**
     * Create a Content Control tag object with no tag assigned.
     *
     * @param mode
     * @param sdtPr
     * @param sdtEndPr
     */
    public ElementContentControlTag(int mode, String sdtPr, String sdtEndPr) {
        super(mode, sdtPr, sdtEndPr);
        this.tag = null;
    }

    public ElementContentControlTag(ElementContentControlTag control, boolean copyBody) {
        super(control, copyBody);
        this.tag = control.tag;
    }

    /**
     * Builds a MODE_TAG control around an existing tag; sdtPr and sdtEndPr stay null. The tag must
     * not be null, as it is dereferenced at once.
     */
    public ElementContentControlTag(BaseTag tag) {
        this.mode = MODE_TAG;
        this.tag = tag;
        // Only picture data has its layout copied into the tag attributes; other data leaves the
        // attributes untouched.
        if (this.tag.getData() instanceof ElementPict) {
            ElementPict img = (ElementPict) this.tag.getData();
            // left and top are written only when nonzero, while width and height are always
            // written.
            if (img.getLeft() != 0) this.tag.getAttributes().put("left", Integer.toString(img.getLeft()));
            if (img.getTop() != 0) this.tag.getAttributes().put("top", Integer.toString(img.getTop()));
            this.tag.getAttributes().put("width", Integer.toString(img.getDisplayWidth()));
            this.tag.getAttributes().put("height", Integer.toString(img.getDisplayHeight()));
            // Wrap codes 1 and 2 both become SQUARE; a code outside 0 to 3 writes no wrap
            // attribute.
            switch (img.getWrap()) {
                case 0:
                    this.tag.getAttributes().put("wrap", "INLINE");
                    break;
                case 1:
                    TraceException.trace();
                    this.tag.getAttributes().put("wrap", "SQUARE");
                    break;
                case 2:
                    TraceException.trace();
                    this.tag.getAttributes().put("wrap", "SQUARE");
                    break;
                case 3:
                    TraceException.traceIf(img.getBehindDoc().getValue() == false);
                    TraceException.traceIf(img.getBehindDoc().getValue() == true);
                    // For code 3 the behind-document flag picks BEHIND or FRONT.
                    this.tag.getAttributes().put("wrap", img.getBehindDoc().getValue() ? "BEHIND" : "FRONT");
                    break;
            }
            // -1 means inline; any code not listed here writes no horz-position attribute.
            switch (img.getPosFromX()) {
                case -1:
                    this.tag.getAttributes().put("horz-position", "inline");
                    break;
                case 0:
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-position", "margin");
                    break;
                case 1:
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-position", "page");
                    break;
                case 2:
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-position", "column");
                    break;
            }
            // Codes 2 and 3 are not listed, so they, like any other unlisted code, write no
            // vert-position attribute.
            switch (img.getPosFromY()) {
                case -1:
                    this.tag.getAttributes().put("vert-position", "inline");
                    break;
                case 0:
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-position", "margin");
                    break;
                case 1:
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-position", "page");
                    break;
                case 4:
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-position", "para");
                    break;
                case 5:
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-position", "line");
                    break;
            }
            // Alignment is a single character; any other character writes no horz-align attribute.
            switch (img.getAlignHorizontal()) {
                case 'c':
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-align", "center");
                    break;
                case 'r':
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-align", "right");
                    break;
                case 'l':
                    TraceException.trace();
                    this.tag.getAttributes().put("horz-align", "left");
                    break;
            }
            // Any character other than 't', 'c' or 'b' writes no vert-align attribute.
            switch (img.getAlignVertical()) {
                case 't':
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-align", "top");
                    break;
                case 'c':
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-align", "center");
                    break;
                case 'b':
                    TraceException.trace();
                    this.tag.getAttributes().put("vert-align", "bottom");
                    break;
            }
        }
    }

    /**
     * Tag object assigned to this Content Control frame.
     *
     * @return the label in this Content Control frame.
     */
    public BaseTag getTag() {
        return tag;
    }

    /**
     * Tag object assigned to this Content Control frame.
     *
     * @param tag The tag to set.
     */
    public void setTag(BaseTag tag) {
        this.tag = tag;
    }

    /**
     * Returns true if this frame has a tag assigned.
     *
     * @return true if this frame has a tag assigned.
     */
    public boolean isTag() {
        return tag != null;
    }

    public Element copy(boolean deep) {
        // The copy shares the same BaseTag object, so changes to that tag show in both controls.
        return new ElementContentControlTag(this, false);
    }

    /**
     * Gets what sort of element this is, one of the CONST items for Element.
     *
     * @return what sort of element this is, one of the CONST items for Element.
     * @see Element#getType
     */
    public int getTypeCode() {
        return 34;
    }

    /**
     * Diagnostic tool - get this element as a string.
     *
     * @return this element as a string.
     */
    public String toString() {
        // toText may throw TagException; the bare class name is returned then, as it is when no
        // tag is set.
        try {
            if (tag == null)
                return "ElementContentControlTag";
            else
                return "ElementContentControlTag tag=" + tag.toText();
        } catch (TagException ex) {
            return "ElementContentControlTag";
        }
    }
}
