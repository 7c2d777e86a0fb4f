package net.evsavo.document;

import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * <p>Description: The interface for objects that are the parents for a node with ElementProp children.
 * This is needed to allow a top-level object to be passed to a child for cacheing of styles.</p>
 *
 */
public interface IPropParent {
    /**
     * Returns the header for this object.
     * @return  the Header for this object, or null if the inheriting object does not have one (an ElementPara etc.)
     */
    DocHeader getHeader();

    /**
     * Returns the name for this style.
     * @return get the name for this style of null if none.
     */
    String getName2();

    /**
     * Test if this is an inline style.
     * @return true if an inline style, false if it is a standard css style.
     */
    boolean isInline();

    /**
     * Returns the sublist of properties that make up this style or null if no properties defined here.
     */
    ParaSubList getParaSubList();

    /**
     * Returns the ElementPara parent to the given element.
     * @return the ElementPara parent element for this element. If none found, a dummed up paragraph is returned if
     * ambiguate is on, otherwise null.
     */
    ElementPara getParagraph();

    /**
     * Returns the ElementTable parent to the given element.
     * @return the ElementTable parent element for this element, or return null if there is none.
     */
    ElementTable getTable();

    /**
     * Returns the ElementRow parent to the given element.
     * @return the ElementRow parent element for this element. If none found, a dummed up row is returned if
     * ambiguate is on, otherwise null.
     */
    ElementRow getRow();

    /**
     * Returns the ElementCell parent to the given element.
     * @return the ElementCell parent element for this element, or return null if there is none.
     */
    ElementCell getCell();
}
