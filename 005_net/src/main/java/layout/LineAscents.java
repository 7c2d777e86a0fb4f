package layout;

import java.util.ListIterator;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.env.Checks;

/** Utility methods for adjusting line ascents and positioned elements belonging to the current line. */
class LineAscents {


    /** Moves the ascent of the current line up to at least newAscent. This also adjusts all positioned elements so they are in the correct place.
     *
     * @param list The list containing the line
     * @param lineIndex The index of the head element of the current line
     * @param lineHead The head element of the current line
     * @param newAscent The new ascent to move the line up to
     */
    static void adjustAscent(ElementList list, int lineIndex, ElementLine lineHead, int newAscent) {
        // The ascent is only ever raised. A value at or below the current ascent leaves the line
        // and its positioned elements untouched.
        if (newAscent <= lineHead.getAscent())
            return;

        // For example, an ascent of 10 raised to 14 gives an adjustment of 4, and every positioned
        // element moves 4 in Y.
        int AscentAdjust = newAscent - lineHead.getAscent();
        lineHead.setAscent(lineHead.getAscent() + AscentAdjust);

        // Starting one past the head makes the head the first element examined as the scan walks
        // backwards.
        shiftPositioned(list, lineIndex + 1, AscentAdjust, false);
    }


    /** Shifts all positioned elements in a line so they are in the correct place after a change in ascent has occured. If containers are encountered items inside are processed too.
     *
     * @param list The list containing the line
     * @param index The index to scan backwards from
     * @param Adjust The amount to adjust all positioned elements
     * @param IgnorePositioned If true, the contents of containers are skipped
     *
     * @return true if an element of type 4 ended the scan
     */
    private static boolean shiftPositioned(ElementList list, int index, int Adjust, boolean IgnorePositioned) {
        ElementPosition ep;
        // The scan ends at the first type 4 element or at the start of the list.
        for(ListIterator I = list.listIterator(index); I.hasPrevious(); ) {
            Element e = (Element)I.previous();

            switch (e.getType()) {
                case Element.TYPE_EOLN:
                    // stop scanning here
                    return true;

                case Element.TYPE_FIELD:
                    // container
                    Checks.checkpoint();
                    // Only false is ever passed in this file, so container bodies are always
                    // scanned.
                    if (IgnorePositioned)
                        break;
                    ElementList body = ((ElementContainer)e).getElementBody();
                    // A nested body is scanned from its end. A type 4 element found inside it ends
                    // the outer scan as well.
                    if (shiftPositioned(body, body.size(), Adjust, false))
                        return true;
                    break;

                case Element.TYPE_TEXT:
                    ep = (ElementPosition)e;
                    ep.setYPos(ep.getYPos() + Adjust); // move it offset
                    break;
            }
        }

        return false;
    }



}
