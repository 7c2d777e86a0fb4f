package net.evsavo.xmlreport.pagebreak;

import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.env.Assertions;

/**
 * This handles 'shifting' a line and adding height if needed.
 */

class LineShifter {
    /**
     * Set the height of a line and, if it grew, shift the positioned elements before it, working up the
     * table levels until a line is found.
     *
     * @param docIterator  location in document that needs to be moved.
     * @param depthIndex   table depth to start at.
     * @param index        index within the depthIndex body
     * @param line         the line to adjust.
     * @param isBlock      If true then adjust the block height instead of the height.
     * @param isAutoAdjust If true then positioned elements are not moved.
     * @param num          what to set the height to, if larger.
     */
    static void shiftLines(final DocIterator docIterator, final int depthIndex, int index, ElementLine line, final boolean isBlock, final boolean isAutoAdjust, int num) {
        // This returns early when the line is already tall enough or the new size fits within the
        // allowed height. In those cases nothing is shifted.
        if (isBlock) {
            if (num <= line.getBlockHeight()) {
                Assertions.trap();
                return;
            }
            if (num <= line.getAllowedHeight()) {
                line.setBlockHeight(num);
                return;
            }

            // When the line has a height, num shrinks to the amount beyond the current block
            // height, and that remainder is what positioned elements are shifted by.
            if (line.getHeight() > 0)
                num -= line.getBlockHeight();
            if ((line.getNext() == null) || isAutoAdjust)
                line.setBlockHeight(Math.max(line.getHeight(), num));
            else
                line.setBlockHeight(line.getHeight() + num);
        } else {
            if (num <= line.getHeight())
                return;

            if (num <= line.getAllowedHeight()) {
                line.setHeight(num);
                return;
            }

            // num becomes the growth. For example, height 100, allowed 120 and num 150 give height
            // 150 and a shift of 50.
            num -= line.getHeight();
            line.setHeight(line.getHeight() + num);
        }

        // if got here then need add line.
        for (int indexDocIterator = depthIndex; indexDocIterator >= 0; indexDocIterator--) {
            TableIterator ti = docIterator.getTableIterator(indexDocIterator);
            // index + 1 makes the backward scan include the element at index itself.
            if (shiftBody(ti.getBody(), index + 1, num, false, isAutoAdjust))
                return; // done.

            if (indexDocIterator <= 1)
                return;

            // first check if we aren't really attached to a table.
            if (ti.getOwner() instanceof ElementPara)
                return;
            ti = docIterator.getTableIterator(indexDocIterator - 1);
            if (ti.isMissing())
                return;
            // The outer level is searched from the element that holds this table.
            index = ti.getIterator().previousIndex();

            // shift up to the next level
        }
    }


    /**
     * Shift the positioned elements before index.
     *
     * @param body       body to check.
     * @param index      at this index.
     * @param num        add this number.
     * @param skipFields If true then skip any fields.
     * @param autoAdjust If true then positioned elements are not moved.
     * @return true if found a line and don't need to check the next level.
     */
    private static boolean shiftBody(final ListBody body, int index, int num, final boolean skipFields, final boolean autoAdjust) {
        // loop backwards until a line is found.
        ListIterator<Element> it = body.listIterator(index);
        while (it.hasPrevious()) {
            Element elemOn = it.previous();
            switch (elemOn.getType()) {
                case 4:
                    return true; // found a line - done.

                case 5:
                    if (skipFields)
                        break;

                    ListBody bodyField = ((IElementBody) elemOn).getBody();
                    // The nested body is searched from its end. A line found inside it ends the
                    // whole search.
                    if (shiftBody(bodyField, bodyField.size(), num, false, autoAdjust))
                        return true;
                    break;

                case 9:
                    // With autoAdjust, positioned elements stay in place but the search for a line
                    // goes on.
                    if (autoAdjust)
                        break;
                    ((ElementPosition) elemOn).setY(((ElementPosition) elemOn).getY() + num);
                    break;
            }
        }

        return false;
    }
}
