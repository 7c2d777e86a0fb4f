package net.evsavo.document.element;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ElementList;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.Theme;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.fields.ElementProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ElementIterator;

/**
 * A document element - base class for everything in the document layout.
 */
public abstract class Element implements Serializable {
    /**
     * The document itself.
     */
    public static final int TYPE_DOCUMENT = 0;

    /**
     * A break (column, page, line, etc.).
     */
    public static final int TYPE_BREAK = 1;

    /**
     * Start of a cell.
     */
    public static final int TYPE_CELL = 2;

    /**
     * Character layout information.
     */
    public static final int TYPE_CHAR = 3;

    /**
     * New line.
     */
    public static final int TYPE_EOLN = 4;

    /**
     * Start of a field.
     */
    public static final int TYPE_FIELD = 5;

    /**
     * Start of a paragraph.
     */
    public static final int TYPE_PARA = 6;

    /**
     * A picture.
     */
    public static final int TYPE_PICT = 7;

    /**
     * A tab.
     */
    public static final int TYPE_TAB = 8;

    /**
     * Text.
     */
    public static final int TYPE_TEXT = 9;

    /**
     * An extension node.
     */
    public static final int TYPE_EXT = 11;

    /**
     * Start of a link (anchor).
     */
    public static final int TYPE_LINK = 12;

    /**
     * End of a link (anchor).
     */
    public static final int TYPE_LINK_END = 13;

    /**
     * Start of a table.
     */
    public static final int TYPE_TABLE = 15;

    /**
     * Start of a row of table cells.
     */
    public static final int TYPE_ROW = 16;

    /**
     * End of a table.
     */
    public static final int TYPE_TABLE_END = 17;

    /**
     * End of a row.
     */
    public static final int TYPE_ROW_END = 18;

    /**
     * End of a cell.
     */
    public static final int TYPE_CELL_END = 19;

    /**
     * Section.
     */
    public static final int TYPE_SECTION = 20;

    /**
     * Header or footer - starts.
     */
    public static final int TYPE_HEADER = 21;

    /**
     * Header or footer - end.
     */
    public static final int TYPE_HEADER_END = 22;

    /**
     * Start of a mark in the document.
     */
    public static final int TYPE_MARK = 23;

    /**
     * End of a mark in the document.
     */
    public static final int TYPE_MARK_END = 24;

    /**
     * End of a field.
     */
    public static final int TYPE_FIELD_END = 25;

    /**
     * A PDF.
     */
    public static final int TYPE_PDF = 26;

    /**
     * A workbook.
     */
    public static final int TYPE_WORKBOOK = 27;

    /**
     * A worksheet.
     */
    public static final int TYPE_WORKSHEET = 28;

    /**
     * A text box containing a document inside.
     */
    public static final int TYPE_TEXTBOX = 29;

    /**
     * End of a text box containing a document inside.
     */
    public static final int TYPE_TEXTBOX_END = 30;

    /**
     * A Structured Document Tag. (Content control in the input)
     */
    public static final int TYPE_CONTENT_CONTROL = 31;

    /**
     * A chart.
     */
    public static final int TYPE_CHART = 32;

    /**
     * End of a Structured Document Tag.
     */
    public static final int TYPE_CONTENT_CONTROL_END = 33;

    /**
     * A content control tag.
     */
    public static final int TYPE_CONTENT_CONTROL_TAG = 34;

    /**
     * End of a para
     */
    public static final int TYPE_PARA_END = 35;

    /**
     * Start of import
     */
    public static final int TYPE_IMPORT_START = 36;

    /**
     * End of import
     */
    public static final int TYPE_IMPORT_END = 37;

    /**
     * Native chart, distinct from TYPE_CHART.
     */
    public static final int TYPE_CHART_NATIVE = 38;

    /**
     * Values continue the list above, and 10 and 14 are not assigned. Each value must stay unique
     * because element types are compared by number.
     */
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

    /**
     * A new element's status is 0, which matches none of these values.
     */
    public static final byte FF_STATUS_NEXT_PAGE = 1;
    public static final byte FF_STATUS_PARTIAL = 2;
    public static final byte FF_STATUS_ON_PAGE = 3;
    public static final byte FF_STATUS_MAYBE = 4;

    /**
     * Copy mode. The copy gets a new, empty body.
     */
    public static final int COPY_MODE_NEW = 0;
    /**
     * Copy mode. The copy gets a new body holding the same children as the original.
     */
    public static final int COPY_MODE_SHALLOW_ASSIGN = 1;
    /**
     * Copy mode. The body is deep copied, children included.
     */
    public static final int COPY_MODE_DEEP_DUPLICATE = 3;
    /**
     * Generated ID value
     */
    private int referenceId;

    /**
     * Previous element.
     */
    private Element prev;

    /**
     * Next element.
     */
    private Element next;

    /**
     * Status of the element.
     */
    private byte status;

    /**
     * Next reference ID to hand out.
     */
    private static int idCounter = 1;

    /**
     * The parent of this element.
     */
    private Element parent;

    /**
     * Create a new element. This protected constructor will not populate the parent element.
     */
    protected Element(){
        // Every constructor takes the next id from one shared counter starting at 1, so a copy
        // never shares the original's id.
        this.referenceId = idCounter++;
    }

    /**
     * Create a new element with the status of an existing element.  This protected constructor will not populate the parent element.
     *
     * @param elem The element to copy the base properties from.
     */
    protected Element(Element elem){
        // Only status is carried over; parent, prev and next stay null.
        this.referenceId = idCounter++;
        this.status = elem.status;
    }

    /**
     * Copies only the status; the reference id and the links stay as they are.
     */
    void copyStatusFrom(Element src) {
        this.status = src.status;
    }

    public abstract Element duplicate(int copyMode, int croppedHeight);

    /**
     * Reset calculated layout values. Default does nothing.
     */
    public void resetLayout() {
    }

    public void stripSoftElements() {
    }

    public abstract int getType();

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public Element getPrev() {
        return prev;
    }

    /**
     * Sets only this side of the link; the caller must also set the neighbour's matching link.
     */
    public void _setPrev(Element prev) {
        this.prev = prev;
    }

    public Element getNext() {
        return next;
    }

    public void _setNext(Element next) {
        this.next = next;
    }

    /**
     * Set the passed properties on this element as explicit. Default does nothing.
     *
     * @param desiredProperties The desired properties.
     */
    public void setDiffAsExplicit(Element desiredProperties) {
    }

    /**
     * Set the differences between the two themes on this element as explicit. Default does nothing.
     *
     * @param selfTheme  The 'self' theme.
     * @param otherTheme The other theme.
     */
    public void setThemeDiffAsExplicit(Theme selfTheme, Theme otherTheme) {
    }

    public DocIterator accept(ElementIterator visitor, DocIterator iterator, int iteratorType)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, TinyException {
        // The visitor picks the next iterator based on this element.
        return visitor.nextIterator(this, iterator, iteratorType);
    }

    /**
     * Return the first character in a matching cell.
     *
     * @param e The cell to search.
     * @return The first character. Returns null if one is not found.
     */
    public static ElementChar getFirstChar(ElementCell e) {
        // Only the first paragraph in the cell is searched. If it holds no character, the result
        // is null even when a later paragraph has one.
        ElementList body = e.getBody();
        for (Iterator bodyIterator = body.iterator(); bodyIterator.hasNext(); ) {
            Element element = (Element) bodyIterator.next();
            if (element instanceof ElementPara) {
                ElementPara firstPara = (ElementPara) element;
                return (getFirstChar(firstPara));
            }
        }
        return null;
    }

    /**
     * Return the first character in a matching paragraph.
     *
     * @param e The paragraph to search.
     * @return The first character. Returns null if one is not found.
     */
    public static ElementChar getFirstChar(ElementPara e) {
        // Only direct children are searched; characters nested deeper are not found.
        ElementList body = e.getElementBody();
        for (Iterator bodyIterator = body.iterator(); bodyIterator.hasNext(); ) {
            Element element = (Element) bodyIterator.next();
            if (element instanceof ElementChar)
                return (ElementChar) element;
        }
        return null;
    }

    /**
     * Copies the body of a container element based upon the mode provided.
     *
     * @param a_other the element list object of the other container.
     * @param a_mode  Specifies how the child elements are duplicated.
     * @return the copied element list
     */
    protected static ElementList copyBody(ElementList a_other, int a_mode) {
        // Mode 2 has no case; it and any value other than 0, 1 or 3 throw
        // IllegalArgumentException.
        switch (a_mode) {
            case COPY_MODE_NEW:
                return new ElementList();

            case COPY_MODE_SHALLOW_ASSIGN:
                return new ElementList(a_other);

            case COPY_MODE_DEEP_DUPLICATE:
                return a_other.copyElements();

            default:
                throw new IllegalArgumentException("illegal copy mode " + a_mode);
        }
    }

    /**
     * Any mode other than 0, 1 or 3, including 2, throws IllegalArgumentException.
     */
    protected static ListBody copyBody(Element parent, ListBody src, int copyMode) {
        switch (copyMode) {
            case COPY_MODE_SHALLOW_ASSIGN:
                return new ListBody(src, parent);

            case COPY_MODE_NEW:
                return new ListBody(parent);

            case COPY_MODE_DEEP_DUPLICATE:
                return src.copyWithParent(parent);
        }
        throw new IllegalArgumentException("illegal copy mode " + copyMode);
    }

    /**
     * Resets layout on this element and everything under it, and also rewrites bodies along the
     * way: some breaks and line ends are removed and adjacent non-fixed text is merged. The
     * element tree changes, not only cached values.
     */
    public void recurseResetLayout() {
        DocIterator di;

        // The checks run in this order, so an element that matches more than one kind is handled
        // by the first branch that matches.
        if (this instanceof IElementBody) {
            IElementBody elementBody = (IElementBody) this;
            resetLayout();
            di = new DocIterator(elementBody.getListBody());
        } else
        if (this instanceof ElementTable) {
            resetLayout();
            ElementTable table = (ElementTable) this;
            boolean allDone = false;
            // Rows are reset in order. The first row whose layout height is 0 is still reset along
            // with its cells, and no row after it is visited.
            for (int rowOn = 0; rowOn < table.getNumRows() && !allDone; rowOn++) {
                ElementRow row = table.getRow(rowOn);
                if (row.getRect().height == 0)
                    allDone = true;
                row.resetLayout();
                for (Iterator<ElementCell> it = row.getCellTable(); it.hasNext(); ) {
                    ElementCell cell = it.next();
                    cell.recurseResetLayout();
                }
            }
            // A table's cells are reached only through its rows, never through a DocIterator.
            return;
        } else if (this instanceof ElementCell) {
            resetLayout();
            ElementCell cell = (ElementCell) this;
            di = new DocIterator(cell.getBody());
        } else {
            // Any other element resets only itself; its children, if it has any, are not visited.
            this.resetLayout();
            return;
        }

        ElementText textPrev = null;
        while (di.hasNext()) {

            Element elementClean = di.nextElement();

            // Text is never merged across a block boundary.
            if (di.wasJustPushed())
                textPrev = null;

            switch (elementClean.getType()) {
                case TYPE_BREAK:
                    // these break types are dropped
                    int type = ((ElementBreak) elementClean).getBreak();
                    // The removed element never reaches the resetLayout call at the bottom of the
                    // loop, because continue skips it.
                    if (type == ElementBreak.SOFT_PAGE || type == ElementBreak.SOFT_COLUMN || type == ElementBreak.SOFT_CELL) {
                        di.remove();
                        continue;
                    }
                    // A break that is kept ends the current text run, so text on either side of it
                    // stays separate.
                    textPrev = null;
                    break;

                case TYPE_EOLN:
                    // End-of-line elements of type 2 are removed the same way; any other line end
                    // ends the text run.
                    if (((ElementEoln) elementClean).getBreak() == 2) {
                        di.remove();
                        continue;
                    }
                    textPrev = null;
                    break;

                case TYPE_TEXT:
                    // merge adjacent text elements
                    ElementText text = (ElementText) elementClean;
                    // Only two non-volatile texts merge; a volatile text neither absorbs the next text
                    // nor is absorbed into the one before. textPrev stays on the first text of a
                    // run, so "ab", "c", "d" end up as one element holding "abcd".
                    if (!text.isVolatile() && textPrev != null && !textPrev.isVolatile()) {
                        textPrev.getBuffer().append(text.getText());
                        di.remove();
                        continue;
                    }
                    textPrev = text;
                    break;

                default:
                    textPrev = null;
                    break;
            }

            elementClean.resetLayout();
        }
    }

    /**
     * Return the name of the queryable value..
     *
     * @return Name of the queryable value, or "" if the element doesn't have one.
     */
    public String queryableName() {
        return "";
    }

    /**
     * Only this element's field is set; the parent's body is not changed.
     */
    public void setParent(Element parent) {
        this.parent = parent;
    }

    public Element getParent() {
        return parent;
    }

    /**
     * Returns the doc header for the document or section this is in.
     *
     * @return The header for this element, or null if none exists.
     */
    public DocHeader findDocHeader() {
        // The document is searched first, so its header wins over a section that is nearer.
        Document doc = getParentOfType(Element.TYPE_DOCUMENT);
        if (doc != null)
            return doc.getHeader();
        ElementSection section = getParentOfType(Element.TYPE_SECTION);
        if (section != null)
            return section.getDocHeader();
        return null;
    }

    /**
     * Get the nearest parent element of the given type.
     *
     * @param targetType Type of parent to get.
     * @return The parent element or null if none of that type exists.
     */
    public <T extends Element> T getParentOfType(int targetType) {
        // The search starts at the parent, so this element itself is never returned. The cast is
        // unchecked: if T does not match the class of that type, the ClassCastException surfaces
        // in the caller.
        Element p = parent;
        while (p != null) {
            if (p.getType() == targetType)
                return (T) p;
            p = p.getParent();
        }
        return null;
    }

    /**
     * Clear cached values. Default does nothing.
     */
    public void clearCache() {
    }

    /**
     * Scale the element.
     * <p/>
     * By default, this just clears the cache.
     *
     * @param section the innermost section.
     * @param pct     The factor to scale by.
     */
    public void scale(ElementSection section, double pct) {
        clearCache();
    }

    /**
     * Return a sizes scaled given the scale factor.
     *
     * @param width Width to scale.
     * @param scale Factor to scale it by.
     * @return Scaled size.
     */
    public static int scaleWidth(int width, double scale) {
        // Rounds half up for non-negative values: 101 at 0.5 gives 50.5 + 0.5 = 51, then 51. For
        // negative values the int cast truncates toward zero.
        return ((int) (width * scale + 0.5));
    }

    /**
     * Return an X scaled given the section and the scale factor.
     *
     * @param section Section this is in.
     * @param x       Position to scale.
     * @param scale   Factor to scale it by.
     * @return Scaled location.
     */
    protected static int scaleX(ElementSection section, int x, double scale) {
        if (section == null) {
            Checks.trap();
            return ((int) (x * scale + 0.5));
        } else if (x <= section.getMarginLeft().getValue() || section.getPaperWidth().getValue() - section.getMarginRight().getValue() < x)
            return (x);
        // Inside the margins, x is scaled relative to the left margin. With margin 1440, x 2440
        // and scale 0.5, the result is 1440 + 500 = 1940.
        return (section.getMarginLeft().getValue() + (int) ((x - section.getMarginLeft().getValue()) * scale + 0.5));
    }

    /**
     * Return a Y scaled given the section and the scale factor.
     *
     * @param section Section this is in.
     * @param y       Position to scale.
     * @param scale   Factor to scale it by.
     * @return Scaled location.
     */
    protected static int scaleY(ElementSection section, int y, double scale) {
        if (section == null) {
            Checks.trap();
            return ((int) (y * scale + 0.5));
        } else if (y <= section.getMarginTop().getValue() || section.getPaperHeight().getValue() - section.getMarginBottom().getValue() < y)
            return (y);
        return (section.getMarginTop().getValue() + (int) ((y - section.getMarginTop().getValue()) * scale + 0.5));
    }

    /**
     * Return a rectangle scaled given the section and the scale factor.
     *
     * @param section Section this is in.
     * @param rect    Rectangle to update.
     * @param scale   Factor to scale it by.
     */
    protected static void scaleRect(ElementSection section, RectangleInt rect, double scale) {
        if (rect == null) {
            return;
        }
        // With no section, position and size are all scaled from 0 rather than from the margins.
        if (section == null) {
            Checks.trap();
            rect.set(scaleWidth(rect.x, scale), scaleWidth(rect.y, scale), scaleWidth(rect.width, scale),
                     scaleWidth(rect.height, scale));
            return;
        }
        // If the corner lies outside the area between the margins, the whole rectangle, size
        // included, is left unscaled.
        if (rect.x < section.getMarginLeft().getValue() || section.getPaperWidth().getValue() - section.getMarginRight().getValue() < rect.x ||
            rect.y < section.getMarginTop().getValue() || section.getPaperHeight().getValue() - section.getMarginBottom().getValue() < rect.y) {
            return;
        }

        rect.set(scaleX(section, rect.x, scale), scaleY(section, rect.y, scale), scaleWidth(rect.width, scale),
                 scaleWidth(rect.height, scale));
    }

    public Element(ElementProps fields){
        // fields is not read, so status stays 0 and parent stays unset.
        this.referenceId = idCounter++;
    }
}
