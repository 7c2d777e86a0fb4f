/*
 * Collects the elements of a header or footer group into the body of a new PageHeader. addElement
 * and getElementList both point at that same body, so elements added directly and elements added
 * through the list end up together.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;

/**
 * Reads a page header or footer group (\header, \footerl, ...): the elements read inside it go to
 * the body of the PageHeader that build() gives, which the caller stores in the section.
 */
public class HeaderBuilder extends ScopeHandler {
    private PageHeader header;

    public HeaderBuilder(RtfReader reader) {
        super(reader);
        header = new PageHeader();
    }

    /**
     * Returns the same header on every call; it keeps filling while the group is read.
     */
    public PageHeader build() {
        return header;
    }

    @Override
    public void addElement(Element element) {
        header.getBody().addLinked(element);
    }

    @Override
    public ElementList getElementList() {
        return header.getBody();
    }
}
