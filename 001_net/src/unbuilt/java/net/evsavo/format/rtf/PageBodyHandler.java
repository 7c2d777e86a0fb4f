/*
 * Group handler that gathers elements into the body of a PageHeader built for the context's
 * document, instead of into the main document body. It reports that it collects elements and is
 * not the root. Its last-element, take and last-paragraph queries all read that same body.
 */
package net.evsavo.format.rtf;

import java.util.ListIterator;

import net.evsavo.document.Body;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.util.AssertException;

public class PageBodyHandler extends RtfGroupHandler {
    private PageHeader pageHeader;

    /**
     * Constructor.
     *
     * @param c RTF context
     */
    public PageBodyHandler(RtfContext c) {
        super(c);
        pageHeader = new PageHeader(c.getDocument());
    }

    public PageHeader getPageHeader() {
        return pageHeader;
    }

    @Override
    public Body getBody() {
        return pageHeader.getBody();
    }

    @Override
    public Element lastElement() {
        // Checked first so that an empty body yields null instead of calling last() on it.
        if (pageHeader.getBody().size() == 0) {
            return null;
        }
        return pageHeader.getBody().last();
    }

    @Override
    public Element takeElement() {
        if (pageHeader.getBody().size() == 0) {
            return null;
        }
        // Unlike lastElement, this removes the element from the body as well as returning it.
        return pageHeader.getBody().pop();
    }

    @Override
    public boolean collectsElements() {
        return true;
    }

    @Override
    public ElementPara lastPara() {
        // Simply walk up from the end till we find a paragraph.
        for (ListIterator iter = pageHeader.getBody().listIterator(pageHeader.getBody().size()); iter.hasPrevious(); ) {
            Element elementIter = (Element) iter.previous();
            // type 6 is a paragraph
            if (elementIter.getType() == 6) {
                return (ElementPara) elementIter;
            }
        }
        // Reached only when the backward walk finds no element of type 6.
        AssertException._assert (false);
        return null;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public void addElement(Element elem) {
        pageHeader.getBody().appendElement(elem);
    }
}
