/*
 * Raises a line's space-before or ascent to a required height. When that height exceeds the line's
 * maximum ascent, it adds the increase to the y of the positioned elements laid out before the
 * line. shiftLineBoundary adjusts the line, then walks outward through enclosing bodies, calling
 * shiftPositionsBack on each, until a type-4 element, a paragraph owner, a table or level 1 stops
 * it.
 */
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
import net.evsavo.env.Diagnostics;

class LinePositioner
{
    static void shiftLineBoundary(DocIterator iterator, int level, int index, ElementLine element, boolean ascent, int height)
    {
        int diff;

        // A height at or below the current value never shrinks the line, and in ascent mode that
        // case is reported. Heights up to getMaxAscent change only the line.
        if (ascent)
        {
            if (height <= element.getSpaceBefore())
            {
                Diagnostics.reportUnexpected();
                return;
            }

            if (height <= element.getMaxAscent())
            {
                element.setSpaceBefore(height);

                return;
            }

            // Example: space before 10, maximum ascent 40 and height 55 give diff 45, so space
            // before becomes 55 and earlier positioned elements gain 45 in y.
            diff = height - element.getSpaceBefore();
            element.setSpaceBefore(element.getSpaceBefore() + diff);
        }
        else
        {
            if (height <= element.getAscent())
                return;

            if (height <= element.getMaxAscent())
            {
                element.setAscent(height);

                return;
            }

            diff = height - element.getAscent();
            element.setAscent(element.getAscent() + diff);
        }

        // move the positioned elements that precede this line by the added height
        for (int i = level; i >= 0; --i)
        {
            TableIterator current = iterator.getIterator(i);

            if (shiftPositionsBack(current.getBody(), index + 1, diff, false))
                return;
            else
            if (i <= 1)
                break;
            else
            if (current.getOwner() instanceof ElementPara)
                break;

            TableIterator next = iterator.getIterator(i - 1);

            if (next.isInTable())
                break;

            // Continue in the parent body from the element that contains this one.
            index = next.getIterator().previousIndex();
        }
    }

    private static boolean shiftPositionsBack(ListBody list, int step, int diff, boolean mixedScripts)
    {
        // Walks backwards from step, so index + 1 includes the element at index itself. Type-9
        // elements get diff added to y, type-5 bodies are searched from their end unless
        // mixedScripts is set, and a type-4 element ends the search with true.
        for (ListIterator iterator = list.listIterator(step); iterator.hasPrevious(); )
        {
            Element element = (Element)iterator.previous();

            switch (element.getType())
            {
                case 4:
                {
                    return true;
                }

                case 9:
                {
                    ((ElementPosition)element).setY(((ElementPosition)element).getY() + diff);
                    break;
                }

                case 5:
                {
                    if (!mixedScripts)
                    {
                        IElementBody body = (IElementBody)element;
                        ListBody scan = body.getListBody();

                        if (shiftPositionsBack(scan, scan.size(), diff, false))
                            return true;
                    }

                    break;
                }
            }
        }

        return false;
    }
}
