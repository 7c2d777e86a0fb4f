/*
 * Adds the element on top of the XML stack to the importer's child parent when acceptsChild
 * approves the tag of the element beneath it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

import java.util.Deque;
import java.util.Iterator;

/**
 * Adds the element to the current child parent when its parent tag is accepted.
 */
class ColorChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = parentOf(pptxImporter.xmlStack).getTagName();
        if (pptxImporter.acceptsChild(parent))
            pptxImporter.childParent.addChild(xmlEl);
    }

    private static <T> T parentOf(Deque<T> stack) {
        Iterator<T> it = stack.descendingIterator();
        it.next();
        // With one element on the stack there is no parent, so peekFirst returns that same top
        // element. An empty stack throws NoSuchElementException at the first next().
        return it.hasNext() ? it.next() : stack.peekFirst();
    }
}
