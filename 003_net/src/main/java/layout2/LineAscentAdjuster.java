/*
 * Raises a line's ascent and shifts the y position of the text already laid out on that line by
 * the same amount. The scan runs backwards from the given index to the line's end-of-line marker.
 * It looks inside field bodies and climbs to enclosing containers until it finds the marker or
 * reaches a boundary.
 */
package layout2;

import java.util.ListIterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;

/**
 * Adjusts line ascent for document elements.
 */

class LineAscentAdjuster {
    /**
     * Nothing happens unless requiredAscent is greater than the current ascent. Example: ascent 12
     * with 15 required adds 3 to the ascent and to the y of each earlier text element on the line.
     */
    static void adjustAscent(DocumentElementIterator iterator, int index, ElementLine line, int requiredAscent) {
        if (requiredAscent <= line.getAscent()) {
            return;
        }
        int adjustment = requiredAscent - line.getAscent();
        line.setAscent(line.getAscent() + adjustment);
        // Levels run from innermost to outermost; the caller's index applies only at the innermost
        // level.
        for (int level = iterator.depth() - 1; level >= 0; level--) {
            ElementCursor cursor = iterator.levelAt(level);
            if (scanAndShift(cursor.getBodyList(), index + 1, adjustment, false)) {
                return;
            }
            // Climbing stops at level 1, inside a paragraph, or when the parent is in a table;
            // text outside that point is not shifted.
            if (level <= 1) {
                return;
            }
            if (cursor.getOwner() instanceof ElementPara) {
                return;
            }
            ElementCursor parent = iterator.levelAt(level - 1);
            if (parent.isInTable()) {
                return;
            }
            // In the parent list, the scan resumes at the element that holds the level just
            // searched.
            index = parent.getIterator().previousIndex();
        }
    }

    /**
     * Walks backwards from start-1. It returns true once an end-of-line marker is reached, which
     * tells every caller to stop.
     */
    private static boolean scanAndShift(ElementList list, int start, int adjustment, boolean frameOnly) {
        ListIterator iterator = list.listIterator(start);
        while (iterator.hasPrevious()) {
            Element element = (Element) iterator.previous();
            switch (element.getType()) {
                case Element.TYPE_EOLN:
                    return true;
                // A field is searched from its last element; if no marker is inside it, the scan
                // goes on before the field.
                case Element.TYPE_FIELD:
                    if (frameOnly) {
                        continue;
                    }
                    ElementList bodyList = ((ElementContainer) element).getElementBody();
                    if (scanAndShift(bodyList, bodyList.size(), adjustment, false)) {
                        return true;
                    }
                    break;
                case Element.TYPE_TEXT:
                    ((ElementPosition) element).setYPos(((ElementPosition) element).getYPos() + adjustment);
                    break;
            }
        }
        return false;
    }
}
