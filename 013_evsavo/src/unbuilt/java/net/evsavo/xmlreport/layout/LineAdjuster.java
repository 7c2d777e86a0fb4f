package net.evsavo.xmlreport.layout;

import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.env.Debug;

/**
 * Propagates a line height adjustment to the positioned elements that
 * depend on the line.
 */
class LineAdjuster {

    /**
     * Grows the line to hold num; when num exceeds the line's maximum, the growth is added to
     * positioned elements found scanning backward from the line's index at each enclosing level.
     */
    static void propagateLineShift(DocIterator docIterator, int depthIndex, int index, ElementLine line, boolean isBlock, boolean isAutoAdjust, int num) {
        // grow the line to fit num, then shift positioned elements by the increase
        if (isBlock) {
            // A block line must need more than its base height.
            if (num <= line.getBaseHeight()) {
                // nothing to grow. Note: This should never happen.
                Debug.trap();
                return;
            }

            // fits within the line's maximum: just set it.
            if (num <= line.getMaxHeight()) {
                line.setBlockHeight(num);
                return;
            }

            // With a height already set, num becomes the excess over the base: base 200, num 500,
            // height 300 gives 300; with a next line and no auto adjust the block height becomes
            // 600, otherwise 300.
            if (line.getHeight() > 0)
                num -= line.getBaseHeight();
            // with a following line and no auto adjust, add to the height; otherwise use the larger of the two.
            if (line.getNext() != null && !isAutoAdjust)
                line.setBlockHeight(line.getHeight() + num);
            else
                line.setBlockHeight(Math.max(line.getHeight(), num));
        } else {
            // this is text.

            // already high enough, nothing to do
            if (num <= line.getHeight())
                return;
            // fits within the line's maximum: just set it.
            if (num <= line.getMaxHeight()) {
                line.setHeight(num);
                return;
            }

            // grow by the difference and shift by that amount.
            num = num - line.getHeight();
            line.setHeight(line.getHeight() + num);
        }

        // walk up through the nested tables, shifting positioned elements at each level.
        for (int indexDocIterator = depthIndex; indexDocIterator >= 0; --indexDocIterator) {
            TableIterator ti = docIterator.tableAt(indexDocIterator);

            // index + 1 makes the backward scan include the element at index.
            if (shiftFollowingPositions(ti.getBody(), index + 1, num, false, isAutoAdjust))
                return;

            if (indexDocIterator <= 1)
                return;

            if (ti.getOwner() instanceof ElementPara)
                return;

            ti = docIterator.tableAt(indexDocIterator - 1); // go back up to parent's level
            if (ti.isDone())
                return;

            // In the parent, index becomes the element holding the table just left.
            index = ti.getIterator().previousIndex();
        }
    }

    /**
     * Returns true if the code should stop the search immediately.
     * Recurses into the bodies of elements of type 5.
     */
    private static boolean shiftFollowingPositions(ListBody body, int index, int num, boolean skipFields, boolean autoAdjust) {
        Element elemOn = null;
        // Type 9 elements get num added to posY unless auto adjust, type 4 ends the whole walk,
        // and type 5 bodies are searched from their end.
        for (ListIterator<Element> it = body.listIterator(index); it.hasPrevious();) {
            elemOn = it.previous();

            switch (elemOn.getType()) {
                case 4:
                    return true;

                case 9:
                    if (!autoAdjust)
                        ((ElementPosition) elemOn).setPosY(((ElementPosition) elemOn).getPosY() + num);
                    break;

                case 5: // search its body too
                    if (skipFields)
                        break;
                    ListBody bodyField = ((IElementBody) elemOn).getBody();
                    if (shiftFollowingPositions(bodyField, bodyField.size(), num, false, autoAdjust))
                        return true;
                    break;

                default:
                    break;
            }
        }

        return false;
    }
}
