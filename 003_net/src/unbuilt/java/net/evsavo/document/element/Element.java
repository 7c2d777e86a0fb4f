package net.evsavo.document.element;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ElementHandler;

/**
 * Base class for the document elements. It is abstract.
 */
public abstract class Element implements Serializable {

//types

    public final static int TYPE_DOCUMENT = 0;
    /**
     * Subclasses return one of these from getType, and recurseResetLayout switches on them, so
     * each value must stay distinct.
     */
    public final static int TYPE_BREAK = 1;
    public final static int TYPE_CELL = 2;
    public final static int TYPE_CHAR = 3;
    public final static int TYPE_EOLN = 4;
    public final static int TYPE_FIELD = 5;
    public final static int TYPE_PARA = 6;
    public final static int TYPE_PICT = 7;
    public final static int TYPE_TAB = 8;//specifies the tab stop to take you to
    public final static int TYPE_TEXT = 9;
    public final static int TYPE_UNKNOWN = 10;

    /**
     * An external entity, such as an OLE object.
     */
    public final static int TYPE_EXT = 11;

    /**
     * If containing any subelements, they represent the link text.
     */
    public final static int TYPE_LINK = 12;

    /**
     * Ends a link.
     */
    public final static int TYPE_LINK_END = 13;

    /**
     * A parsed form of an escaped string.
     */
    public final static int TYPE_ESCAPE = 14;

    public final static int TYPE_TABLE = 15;

    public final static int TYPE_ROW = 16;

    public final static int TYPE_TABLE_END = 17;

    public final static int TYPE_ROW_END = 18;

    public final static int TYPE_CELL_END = 19;

    public final static int TYPE_SECTION = 20;
    public final static int TYPE_HEADER = 21;

    public final static int TYPE_HEADER_END = 22;
    public final static int TYPE_MARK = 23;
    public final static int TYPE_MARK_END = 24;
    public final static int TYPE_FIELD_END = 25;
    public final static int TYPE_PDF = 26;
    public final static int TYPE_WORKBOOK = 27;
    public final static int TYPE_WORKSHEET = 28;
    public final static int TYPE_TEXTBOX = 29;
    public final static int TYPE_TEXTBOX_END = 30;
    public final static int TYPE_CONTENT_CONTROL = 31;
    public final static int TYPE_CHART = 32;
    public final static int TYPE_CONTENT_CONTROL_END = 33;
    public final static int TYPE_CONTENT_CONTROL_TAG = 34;
    public final static int TYPE_PARA_END = 35;
    public final static int TYPE_IMPORT_START = 36;
    public final static int TYPE_IMPORT_END = 37;
    public final static int TYPE_CHART_NATIVE = 38;
    public final static int TYPE_ALTERNATE_CONTENT = 39;
    public final static int TYPE_ALTERNATE_CONTENT_END = 40;
    public final static int TYPE_CHOICE = 41;
    public final static int TYPE_CHOICE_END = 42;
    public final static int TYPE_FALLBACK = 43;
    public final static int TYPE_FALLBACK_END = 44;
    public final static int TYPE_OBJECT = 45;
    public final static int TYPE_DRAWING = 46;
    public final static int TYPE_FOOTNOTE_REFERENCE = 47;
    public final static int TYPE_FOOTNOTE = 48;
    public final static int TYPE_FOOTNOTE_REF = 49;
    public final static int TYPE_FOOTNOTE_END = 50;
    public final static int TYPE_FOOTNOTES_DOC = 51;
    public final static int TYPE_FOOTNOTES_DOC_END = 52;
    public final static int TYPE_PERM_START = 53;
    public final static int TYPE_PERM_END = 54;
    public final static int TYPE_SYMBOL = 55;
    public final static int TYPE_FOOTNOTES_BLOCK = 56;
    public final static int TYPE_FOOTNOTES_BLOCK_END = 57;

    // status for first fit
    /**
     * it should be put on the next page.
     */
    public final static byte FF_STATUS_NEXT_PAGE = 1;
    /**
     * it was only partially put on a page.
     */
    public final static byte FF_STATUS_PARTIAL = 2;
    /**
     * it was put on a page completely and this is *NOT* the last page for it.
     */
    public final static byte FF_STATUS_ON_PAGE = 3;
    /**
     * it was put on a page completely and it is unknown if this is the last page for it.
     */
    public final static byte FF_STATUS_MAYBE = 4;

	// copy modes for duplicate(int, int) and copyBody(ElementList, int)

	// copyBody creates a new, empty body
	public final static int COPY_MODE_NEW = 0;
	// copyBody creates a new list built from the other list
	public final static int COPY_MODE_SHALLOW_ASSIGN = 1;
	// copyBody copies the elements of the other list
	public final static int COPY_MODE_DEEP_DUPLICATE = 3;

	/**
     * The status for first-fit layout.
     */
    private byte status;
    /**
     * Set only through _setPrev and _setNext. Neither copying nor assign touches them.
     */
    private Element prev;
    private Element next;

    /**
     * A serial value counting the created instances.
     */
    private static int append = 1;

    /**
     * A unique id for the document element, taken from the instance counter.
     */
    private int referenceId = append++;

    /**
     * creates the Element.
     */
    protected Element() {

    }

    /**
     * Copies the status of the other element.
     *
     * @param a_other the other element to duplicate
     */
    protected Element(Element a_other) {
        // Only status is copied. Field initializers still run, so the copy takes a fresh
        // referenceId from the counter and starts with null prev and next.
        status = a_other.status;
    }

    /**
     * Assigns the status of the other element.
     *
     * @param a_other the other element to assign from
     */
    void assign(Element a_other) {
        // The target keeps its own referenceId, prev and next.
        status = a_other.status;
    }

    /**
     * Creates a copy of this element. Implemented by the subclasses.
     *
     * @param a_scope what part of the element to duplicate
     * @param a_mode  the copy mode
     * @return an Element or a derived object of the same type
     */
    public abstract Element duplicate(int a_scope, int a_mode);

    /**
     * Resets the layout settings of this element. Does nothing at this level.
     */
    public void resetLayout() {
    }

    /**
     * Removes soft elements. Does nothing at this level.
     */
    public void stripSoftElements() {
    }

    /**
     * Returns the types (all Element(XXX).TYPE_XXX).
     *
     * @return specifies what type of object this is
     */
    public abstract int getType();

    /**
     * A new element has status 0, which matches none of the FF_STATUS constants.
     */
    public byte getStatus() {
        return status;
    }

    public void setStatus(byte a_status) {
        status = a_status;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public Element getPrev() {
        return prev;
    }

    public void _setPrev(Element a_prev) {
        prev = a_prev;
    }

    public Element getNext() {
        return next;
    }

    public void _setNext(Element a_next) {
        next = a_next;
    }

    /**
     * Passes this element to the handler.
     */
    public DocumentElementIterator accept(ElementHandler a_handler, DocumentElementIterator a_it, int a_gen) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        return a_handler.visit(this, a_it, a_gen);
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
     * Every branch resets this element first. Containers are tested before tables and cells, so a
     * class that is both takes the container branch. Containers and cells then walk their body
     * below.
     */
    public void recurseResetLayout() {
        DocumentElementIterator dei;
        if (this instanceof ElementContainer) {
            ElementContainer e = (ElementContainer) this;
            resetLayout();
            dei = new DocumentElementIterator(e.getElementBody());
        } else if (this instanceof ElementTable) {
            resetLayout();
            ElementTable t = (ElementTable) this;

            boolean doOptimize = false;
            for (int i = 0; i < t.getNumRows(); i++) {
                ElementRow r = t.getRow(i);
                if ((r.getRect().width == 0)) doOptimize = true;
                r.resetLayout();
                // Each cell recurses, so text inside cells is joined and reset too.
                Iterator iit = r.getCellTable();
                while (iit.hasNext()) {
                    ElementCell c = (ElementCell) iit.next();
                    c.recurseResetLayout();
                }
            }
            // A table returns here; its content is reached only through rows and cells, never
            // through the body walk below.
            return;
        } else if (this instanceof ElementCell) {
            resetLayout();
            ElementCell cell = (ElementCell) this;
            dei = new DocumentElementIterator(cell.getBody());
        } else {
            resetLayout();
            return;
        }

        // This local prev hides the field prev. It holds the last text that later texts may be
        // joined onto, and is null wherever joining must not happen.
        ElementText prev = null;
        while (dei.hasNext()) {
            Element e = dei.next();
            // When the iterator reports pushed, prev is cleared so texts are never joined across
            // that point.
            if (dei.isPushed()) {
                prev = null;
            }
            // soft breaks are removed, adjacent texts are joined, everything else is reset
            switch (e.getType()) {
                case (TYPE_BREAK): {
                    int breakType = ((ElementBreak) e).getBreak();

                    // Only soft cell, column and page breaks are removed. Hard breaks, SOFT_TABLE,
                    // SOFT_BLOCK and SOFT_HORZ_PAGE stay and end the text run. The continue skips
                    // resetLayout for the removed element.
                    if (breakType == ElementBreak.SOFT_CELL || breakType == ElementBreak.SOFT_COLUMN || breakType == ElementBreak.SOFT_PAGE) {
                        dei.remove();
                        continue;
                    }
                    prev = null;
                    break;
                }
                case (TYPE_EOLN): {
                    ElementEoln eoln = (ElementEoln) e;
                    // End-of-line elements whose break value is 2 are removed. The others stay and
                    // end the text run.
                    if (eoln.getBreak() == 2) {
                        dei.remove();
                        continue;
                    }
                    prev = null;
                    break;
                }
                case (TYPE_TEXT): {
                    //if there are 2 ElementText together, join them!
                    ElementText et = (ElementText) e;
                    // Both texts must be non-volatile. A volatile text still becomes prev, so the
                    // text after it is not joined either. A join leaves prev unchanged, so a run
                    // collapses into its first element: "a", "b", "c" become one "abc".
                    if ((!((ElementText) e).isVolatile()) && (prev != null) && (!prev.isVolatile())) {
                        prev.getBuffer().append(et.getText());
                        dei.remove();
                        continue;
                    }
                    prev = et;
                    break;
                }
                default: {
                    prev = null;
                    break;
                }
            }
            // Reached only by kept elements; removed ones left through continue.
            e.resetLayout();
        }
    }

}
