package net.evsavo.document.element;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.Theme;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.model.BaseElementProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ElementVisitor;

/**
 * Represents a single element of a document, a string of text, a font change, a table, etc. This group 
 * also includes elements like comments and bookmarks that have not output but do have existence in 
 * the document.
 *
 */
public abstract class Element implements Serializable {
    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_BREAK = 1;
    public static final int TYPE_CELL = 2;
    public static final int TYPE_CHAR = 3;
    public static final int TYPE_EOLN = 4;
    public static final int TYPE_FIELD = 5;
    public static final int TYPE_PARA = 6;
    public static final int TYPE_PICT = 7;
    public static final int TYPE_TAB = 8;
    public static final int TYPE_TEXT = 9;
    public static final int TYPE_EXT = 11;
    public static final int TYPE_LINK = 12;
    public static final int TYPE_LINK_END = 13;
    public static final int TYPE_TABLE = 15;
    public static final int TYPE_ROW = 16;
    public static final int TYPE_TABLE_END = 17;
    public static final int TYPE_ROW_END = 18;
    public static final int TYPE_CELL_END = 19;
    public static final int TYPE_SECTION = 20;
    public static final int TYPE_HEADER = 21;
    public static final int TYPE_HEADER_END = 22;
    public static final int TYPE_MARK = 23;
    public static final int TYPE_MARK_END = 24;
    public static final int TYPE_FIELD_END = 25;
    public static final int TYPE_PDF = 26;
    public static final int TYPE_WORKBOOK = 27;
    public static final int TYPE_WORKSHEET = 28;
    public static final int TYPE_TEXTBOX = 29;
    public static final int TYPE_TEXTBOX_END = 30;
    public static final int TYPE_CONTENT_CONTROL = 31;
    public static final int TYPE_CHART = 32;
    public static final int TYPE_CONTENT_CONTROL_END = 33;
    public static final int TYPE_CONTENT_CONTROL_TAG = 34;
    public static final int TYPE_PARA_END = 35;
    public static final int TYPE_IMPORT_START = 36;
    public static final int TYPE_IMPORT_END = 37;
    public static final int TYPE_CHART_NATIVE = 38;
    public static final int TYPE_ALTERNATE_CONTENT = 39;
    public static final int TYPE_ALTERNATE_CONTENT_END = 40;
    public static final int TYPE_CHOICE = 41;
    public static final int TYPE_CHOICE_END = 42;
    public static final int TYPE_FALLBACK = 43;
    public static final int TYPE_FALLBACK_END = 44;
    public static final int TYPE_OBJECT = 45;
    public static final int TYPE_DRAWING = 46;
    public static final int TYPE_FOOTNOTE_REFERENCE = 47;
    public static final int TYPE_FOOTNOTE = 48;
    public static final int TYPE_FOOTNOTE_REF = 49;
    public static final int TYPE_FOOTNOTE_END = 50;
    public static final int TYPE_FOOTNOTES_DOC = 51;
    public static final int TYPE_FOOTNOTES_DOC_END = 52;
    public static final int TYPE_PERM_START = 53;
    public static final int TYPE_PERM_END = 54;
    public static final int TYPE_SYMBOL = 55;    
    public static final int TYPE_FOOTNOTES_BLOCK = 56;
    public static final int TYPE_FOOTNOTES_BLOCK_END = 57;
    public static final int TYPE_PAGE_HEADER = 58;
    public static final int TYPE_SHAPE = 59;
    public static final int TYPE_SHAPE_END = 60;
    public static final int TYPE_GROUP_SHAPE = 61;
    public static final int TYPE_GROUP_SHAPE_END = 62;

    /** Element will not fit on the page. E.g. a table that is higher then the the page.
     */
    public static final byte FF_STATUS_NEXT_PAGE = 1;
    /** Element may fit on this page, but was made partial. E.g. a table that was split into partial tables, or a table
     * line that was split into partial lines. This can also be a part of an element that is not being copied (like
     * a group of cell/rows in a table that doesn't include the start or end).
     */
    public static final byte FF_STATUS_PARTIAL = 2;
    /** Element will fit on a page, but we don't know what page (not used for a partial table or line).
     */
    public static final byte FF_STATUS_ON_PAGE = 3;
    /** Element may fit on the page.
     */
    public static final byte FF_STATUS_MAYBE = 4;
    /** Copy all but pointers to children; elements become unlinked, body layout not copied.
     *  @see {@link #duplicate(int, int)}
     */
    public static final int COPY_MODE_NEW = 0;
    /** Copy all but children body; attributes, layout, link structure all copied correctly.
     *  @see {@link #duplicate(int, int)}
     */
    public static final int COPY_MODE_SHALLOW_ASSIGN = 1;
    /** Copy everything. Elements initially unlinked, layout copied.
     *  @see {@link #duplicate(int, int)}
     */
    public static final int COPY_MODE_DEEP_DUPLICATE = 3;

    /**
     * This is 0 until set, and 0 is none of the FF_STATUS values.
     */
    private byte status;
    private Element prev;
    private Element next;
    private int referenceId;

    /**
     * The counter starts at 1, so no constructed element gets id 0.
     */
    private static int instanceCounter = 1;
    private Element parent;

    /**
     * Constructs an empty element.
     */
    protected Element() {
        // The counter is static and shared by every subclass, so each construction path, copies
        // included, takes a fresh id.
        referenceId = instanceCounter++;
    }

    /**
     * Copy constructor
     */
    protected Element(Element src) {
        // The copy gets a new id and the source status, but no prev, next or parent links.
        referenceId = instanceCounter++;
        status = src.status;
    }

    /**
     * Constructs an element from its properties.
     */
    public Element(BaseElementProps props) {
        // The properties are not read here. The status stays 0, which matches no FF_STATUS
        // constant.
        referenceId = instanceCounter++;
    }

    /**
     * Copies the status from the given element.
     */
    void copyStatusFrom(Element src) {
        status = src.status;
    }

    /**
     * Gets elements's ID. Every created element gets its own ID.
     * 
     * @return elements's ID
     */
    public int getReferenceId() {
        return referenceId;
    }

    /**
     * Gets the preceding element in the document.
     * @return might be null
     */
    public Element getPrev() {
        return prev;
    }
    
    /**
     * Sets the preceding element
     */
    public void _setPrev(Element prev) {
        // Only this side of the link changes. The caller keeps the neighbour's next in step.
        this.prev = prev;
    }    

    /**
     * Gets next element in the document.
     * @return might be null
     */
    public Element getNext() {
        return next;
    }

    /**
     * Sets the successor element
     */
    public void _setNext(Element next) {
        // Only this side of the link changes. The caller keeps the neighbour's prev in step.
        this.next = next;
    }

    /**
     * Gets current element's copy of itself with setting new boundaries. Note, 
     * that startIndex is inclusive, while endIndex is not (similar to what usually 
     * <code>subString()</code> methods do).
     *
     * @param startIndex starting index of duplicated element
     * @param endIndex last element index of duplicated element
     * @return resulting element or null if startIndex and endIndex define empty area
     */
    public abstract Element duplicate(int startIndex, int endIndex);

    /**
     * Notifies the element that it might need to flush buffered values into element children and reset
     * any cached layout results.
     * Subclasses which cache anything should call super.resetLayout().
     */
    public void resetLayout() {
    }

    /**
     * Removes soft elements that should not be preserved. Acts only on the element itself,
     * not on children or parents. The default does nothing.
     */
    public void stripSoftElements() {
    }

    /**
     * Allows dispatching using a switch statement.
     */
    public abstract int getType();

    /**
     * Gets the layout status.
     */
    public byte getStatus() {
        return status;
    }
    /**
     * Sets the layout status.
     */
    public void setStatus(byte status) {
        this.status = status;
    }

    /**
     * Default implementation. Subclasses with attributes should implement.
     */
    public void setDiffAsExplicit(Element base) {
    }

    /**
     * Default implementation. Subclasses with attributes should implement.
     */
    public void setThemeDiffAsExplicit(Theme oldTheme, Theme newTheme) {
    }

    /*
    * Lets the visitor process this element.
    */
    public DocIterator accept(ElementVisitor visitor, DocIterator elementNode, int actions) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        return visitor.visit(this, elementNode, actions);
    }

    /**
     * Returns the first char of the first paragraph in the cell, or null if none.
     */
    public static ElementChar getFirstChar(ElementCell cell) {
        ElementPara last = null;
        // Only the first paragraph in the cell is searched. If that paragraph holds no char, the
        // result is null even when a later paragraph has one.
        for (Iterator iter = cell.getBody().iterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (element instanceof ElementPara)
                return getFirstChar((ElementPara)element);
        }

        return null;
    }

    /**
     * Returns the first char if one, else null.
     */
    public static ElementChar getFirstChar(ElementPara para) {
        ElementText prev = null;
        // Only direct children of the paragraph are examined. A char nested inside another element
        // is not found.
        for (Iterator iter = para.getElements().iterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (element instanceof ElementChar)
                return (ElementChar)element;
        }
        return null;
    }

    /**
     * Creates the list body for a duplicated element according to the copy mode.
     */
    protected static ListBody copyBody(Element dest, ListBody src, int copyMode) {
        // Mode value 2 has no constant. Like any other unknown value, it throws.
        switch (copyMode) {
            // copy all but pointers to children; elements become unlinked, body layout not copied.
            case COPY_MODE_NEW:
                return new ListBody(dest);
            // copy all but children body; attributes, layout, link structure all copied correctly
            case COPY_MODE_SHALLOW_ASSIGN:
                return new ListBody(src, dest);
            // copy everything. Elements initially unlinked, layout copied
            case COPY_MODE_DEEP_DUPLICATE:
                return src.copyWithParent(dest);
            default:
                throw new IllegalArgumentException("illegal copy mode " + copyMode);
        }
    }
    
    /**
     * Resets any layout for the element and its children recursively. Only applicable for
     * elements which extend IElementBody, ElementTable or ElementCell. Otherwise just
     * calls resetLayout(). Subclasses should implement more performant recursive loops for themselves. 
     * This just does a quick, and somewhat crude, implementation.
     */
    public void recurseResetLayout() {
        DocIterator it;
        // The order of these checks matters. Anything implementing IElementBody takes the first
        // branch, even if it is also a table or cell.
        if (this instanceof IElementBody) {
            IElementBody body = (IElementBody) this;
            resetLayout();
            it = new DocIterator(body.getListBody());
        }
        else if (this instanceof ElementTable) {
            resetLayout();
            ElementTable table = (ElementTable) this;
            boolean hitNextTable = false;
            // A later row whose rowIndex is 0 is still reset along with its cells, but no row after it
            // is visited. The first row never stops the loop.
            for (int i = 0; i < table.getRowCount() && !hitNextTable; i++) {
                ElementRow row = table.getRow(i);
                if (i > 0 && row.getProps().rowIndex == 0)
                    hitNextTable = true;
                row.resetLayout();

                for (Iterator iter = row.getCells(); iter.hasNext(); ) {
                    ((ElementCell) iter.next()).recurseResetLayout();
                }
            }
            // Tables return here because each cell handles its own body by recursion. The merge
            // pass below never runs on a table directly.
            return;
        }
        else if (this instanceof ElementCell) {
            resetLayout();
            ElementCell cell = (ElementCell) this;
            it = new DocIterator(cell.getBody());
        }
        else {
            resetLayout();
            return;
        }

        ElementText lastText = null;
        while (it.hasNext()) {
            Element otherEle = it.nextElement();
            // On entering a nested body the run is cut, so text is never merged across body
            // boundaries.
            if (it.wasJustPushed())
                lastText = null;
            switch (otherEle.getType()) {
                // breaks of kinds 2, 3 and 5 are removed
                case TYPE_BREAK:
                    ElementBreak brk = (ElementBreak)otherEle;
                    int type = brk.getBreakType();
                    // Breaks of type 2, 3 or 5 are removed. Any other break is kept and ends the
                    // current text run.
                    if (type != 2 && type != 5 && type != 3) {
                        lastText = null;
                        break;
                    }

                    it.remove();
                    // The continue skips resetLayout, so removed elements are never reset.
                    continue;

                // consolidate adjacent unflagged text
                case TYPE_TEXT:
                    ElementText text = (ElementText)otherEle;
                    // Two text runs merge only when both are unflagged. The later run's content is
                    // appended to the earlier run's buffer, and the later element is removed.
                    // lastText keeps pointing at the surviving run, so a chain collapses into one:
                    // unflagged "ab", "cd" and "ef" become a single "abcdef".
                    if ((text.isFlag() || lastText == null || lastText.isFlag())) {
                        lastText = text;
                        break;
                    }

                    lastText.getBuffer().append(text.getContent());
                    it.remove();
                    continue;

                case TYPE_EOLN:
                    // An end of line with break kind 2 is removed without resetting lastText. Text
                    // on either side of it can therefore merge into one run.
                    if (((ElementEoln)otherEle).getBreakKind() == 2) {
                        it.remove();
                        continue;
                    }
                    lastText = null;
                    break;

                default:
                    lastText = null;
                    break;
            }

            // Only elements that survive the pass reach this call.
            otherEle.resetLayout();
        }
    }

    public String queryableName() {
        return "";
    }

    /**
     * Sets the parent of an element
     */
    public void setParent(Element parent) {
        this.parent = parent;
    }

    /**
     * Gets the parent of an element.
     */
    public Element getParent() {
        return parent;
    }

    /**
     * Returns the doc header of the enclosing document or, failing that, of the enclosing section.
     */
    public DocHeader findDocHeader() {
        // A document ancestor takes precedence over a section. The result is null when there is
        // neither.
        Document doc = (Document)getParentOfType(TYPE_DOCUMENT);
        if (doc != null)
            return doc.getHeader();
        ElementSection section = (ElementSection)getParentOfType(TYPE_SECTION);
        if (section != null)
            return section.getDocHeader();
        return null;
    }

    /**
     * Returns the nearest ancestor of the given type, and null if none.
     */
    public <T extends Element> T getParentOfType(int type) {
        // The search starts at the parent, so this element is never returned even if its own type
        // matches. The cast is unchecked: T must agree with the type constant, or the caller gets
        // a ClassCastException when it assigns the result.
        for (Element parent = this.parent ; parent != null; parent = parent.getParent()) {
            if (parent.getType() == type)
                return (T)parent;
        }
        return null;
    }

    /**
     * This should be called after a change in order to clear any cached values.
     */
    public void clearCache() {
    }

    /**
     * Scale the element and its contents to the current DPI scaling (DPIScale will be other then 1.0).
     */
    public void scale(ElementSection section, double scale) {
    }

    /**
     * Resize the element to the virtual DPI (ElementSection.vDpi) of the given template section (rounding to nearest).
     */
    protected static int scaleX(ElementSection section, int i, double scale) {
        if (section == null) {
            Diagnostics.check();
            // Adding .5 before truncating rounds positive products to the nearest integer.
            // Negative products truncate toward zero, so -1.8 gives -1.
            return (int)(i * scale + .5);
        }

        // Only the content area is scaled, measured from the left margin. Values at or left of the
        // margin, or past pageWidth minus marginRight, come back unchanged. With marginLeft 1440,
        // i 2440 and scale 1.5, the result is 1440 + 1500 = 2940. The test uses the unscaled edge,
        // so a scaled result can land beyond it.
        if (i <= section.getMarginLeft() || section.getPageWidth().getValue() - section.getMarginRight() < i)
            return i;

        return section.getMarginLeft() + (int)((i - section.getMarginLeft()) * scale + .5);
    }

    /**
     * Resize the element to the virtual DPI (ElementSection.vDpi) of the given template section (rounding to nearest).
     */
    protected static int scaleY(ElementSection section, int i, double scale) {
        if (section == null) {
            Diagnostics.check();
            return (int)(i * scale + .5);
        }

        // This is the vertical twin of scaleX. It measures from the top margin and leaves values
        // at or above marginTop, or below pageHeight minus marginBottom, unchanged.
        if (i <= section.getMarginTop() || section.getPageHeight().getValue() - section.getMarginBottom() < i)
            return i;

        return section.getMarginTop() + (int)((i - section.getMarginTop()) * scale + .5);
    }

    /**
     * Resize the RectangleInt to the virtual DPI (ElementSection.vDpi) of the given template section (rounding to nearest).
     */
    protected static void scaleRect(ElementSection section, RectangleInt rect, double scale) {
        if (rect == null)
            return;

        if (section == null) {
            Diagnostics.check();
            // Without a section, the origin is scaled plainly from zero rather than relative to
            // the margins.
            rect.set(scaleWidth(rect.x, scale), scaleWidth(rect.y, scale),
                    scaleWidth(rect.width, scale), scaleWidth(rect.height, scale));
            return;
        }

        // The whole rectangle is left untouched when its origin lies outside the content area. An
        // x equal to marginLeft passes this test, and scaleX then returns it unscaled.
        if (rect.x < section.getMarginLeft() || section.getPageWidth().getValue() - section.getMarginRight() < rect.x ||
                rect.y < section.getMarginTop() || section.getPageHeight().getValue() - section.getMarginBottom() < rect.y)
            return;

        rect.set(scaleX(section, rect.x, scale), scaleY(section, rect.y, scale),
                scaleWidth(rect.width, scale), scaleWidth(rect.height, scale));
    }

    /**
     * Scales a value, rounding to the nearest integer.
     */
    public static int scaleWidth(int i, double scale) {
        // With 7 and 1.5, 10.5 + .5 truncates to 11.
        return (int)(i * scale + .5);
    }
}
