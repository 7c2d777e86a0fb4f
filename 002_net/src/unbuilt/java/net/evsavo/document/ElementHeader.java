/*
 * Carries a reference to a page and section header together with an index, and reports type 21.
 * Any two instances compare equal, whatever header or index they hold.
 */
package net.evsavo.document;

/** 
 * Holds the header to a page & section.
 * Not intended for developer use.
 */

public class ElementHeader extends Element {
    private static final long serialVersionUID = 1L;
    private HeaderFooter header;
    private int headerInd;

    public ElementHeader(int headerInd, HeaderFooter header) {
        this.header = header;
        this.headerInd = headerInd;
    }

    public HeaderFooter getHeader() {
        return header;
    }

    public int getHeaderInd() {
        return headerInd;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementHeader))
            return false;
        return true;
    }

    /** Creates a copy of this element. */
    public Element dup(boolean childrenOnly) {
        // The copy shares the same HeaderFooter object rather than duplicating it.
        return new ElementHeader(headerInd, header);
    }


    public int getType() {
        return 21;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("ElementHeader");

        return buf.toString();
    }
}
