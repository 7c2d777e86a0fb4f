package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * The field for displaying the page number where a bookmark is defined.
 */
public class ElementFieldPageRef extends ElementField {
    /** The bookmark name. */
    private String name;

    /** If should create a hyperlink (\h). */
    private boolean hyperlink = false;

    /** The paragraph this is bookmarking. */
    private ElementPara para;

    /**
     * Create a field.
     * @param nested The first element of this field.
     * @param instrStart The start of the instruction (the "field definition").
     * @param body The other elements in this field.
     */
    public ElementFieldPageRef(boolean nested, String instrStart, ElementList body) {
        super(nested, null, instrStart, body);

        String[] options = parseOptions(instrStart);
        // The single non-switch token is the bookmark name; a second name, or none, fails the
        // asserts. \p is accepted and has no effect.
        for (int i = 1; i < options.length; i++) {
            if (options[i].equals("\\p"))
                // position of the cross-reference target relative to the cross-reference, not handled
                DebugTrace.trace();
            else if (options[i].equals("\\h"))
                // hyperlink attribute to the cross-reference
                hyperlink = true;
            else {
                AssertException._assert(name == null);
                name = options[i];
            }
        }
        AssertException._assert(name != null);
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldPageRef(ElementFieldPageRef toDup, int offset) {
        super(toDup, offset);
        name = toDup.name;
        hyperlink = toDup.hyperlink;
        // The copy refers to the same paragraph object as the original.
        para = toDup.para;
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public ElementFieldPageRef duplicate(int offset, int numTimes) {
        return new ElementFieldPageRef(this, numTimes);
    }

    /**
     * @return Bookmark name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return If is hyper-linked.
     */
    public boolean isHyperlink() {
        return hyperlink;
    }

    /**
     * @param pageNum Set the page we are printing.
     */
    public void setPageNum(int pageNum) {
        // Always plain decimal digits; this field does not parse number-format switches.
        setResultText(Integer.toString(pageNum));
    }

    /**
     * @return  The paragraph this is bookmarking.
     */
    public ElementPara getPara() {
        return para;
    }

    /**
     * @param para The paragraph this is bookmarking.
     */
    public void setPara(ElementPara para) {
        this.para = para;
    }

    /**
     * Dynamic fields need to forced to recalculate their results.
     * @return True if this is a dynamic field.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return "field-pageref{" + super.toString() + ",name:" + name + "}";
    }
}
