package net.evsavo.document;

import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Parent SubList and Element objects that (may) contain font properties and other props.
 */
public interface IPropParent {

    DocHeader getHeader();

    /**
     * Find the name of the parent property source.

     * @return name of parent element.
     */
    public String getName2();

    /**
     * Returns true if the inner props and the outer props describe an inline part of the document.
     * @return true if a inline item in the body.
     */
    public boolean isInline();
    /**
     * These return the enclosing paragraph sublist, paragraph, table, row and cell the properties
     * resolve through.
     */
    public ParaSubList getParaSubList ();
    public ElementPara getPara();
    public ElementTable getTable();
    public ElementRow getRow();
    public ElementCell getCell();
}
