package net.evsavo.format.rtf;

import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.util.AssertException;

/**
 * Handles a header/footer.
 */
public class PageHeaderHandler extends RtfDestination {

    private PageHeader pageHeader;

    public PageHeaderHandler(RtfParser sink) {
        super(sink);
        pageHeader = new PageHeader(sink.getDocument());
    }

    public PageHeader getPageHeader() {
        return pageHeader;
    }

    /**
     * So fields know where to add themselves.
     */
    @Override
    public ElementList getElementGroup() {
        // Fields and other elements go into the header body, not the main document.
        return pageHeader.getBody();
    }

    /**
     * The last element of the body, or null if it is empty.
     */
    @Override
    public Element getLastElement() {
        if (pageHeader.getBody().size() == 0) {
            return null;
        } else {
            return pageHeader.getBody().getTail();
        }
    }

    /**
     * Removes and returns the last element of the body, or null if it is empty.
     */
    @Override
    public Element getParentElement() {
        if (pageHeader.getBody().size() == 0) {
            return null;
        } else {
            // Unlike getLastElement, this removes the tail from the body.
            return pageHeader.getBody().removeTail();
        }
    }

    @Override
    public boolean isField() {
        // Always accepts elements.
        return true;
    }

    @Override
    public ElementPara getParagraph() {
        // Walks back from the end so the newest paragraph is returned.
        ListIterator iterator = pageHeader.getBody().listIterator(pageHeader.getBody().size());
        while (iterator.hasPrevious()) {
            Element ele = (Element) iterator.previous();
            // 6 is a paragraph
            if (ele.getType() == 6)
                return (ElementPara) ele;
        }
        // Reached only when the body holds no paragraph.
        AssertException._assert(false);
        return null;
    }

    /**
     * If we are currently in the middle of a paragraph.
     */
    @Override
    public boolean isInParagraph() {
        // Always false here.
        return false;
    }

    @Override
    public void addElement(Element element) {
        pageHeader.getBody().appendElement(element);
    }

}
