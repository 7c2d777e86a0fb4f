package app.layout;

import java.util.ListIterator;

import net.evsavo.document.Body;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.BodyLevel;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;

/**
 * Utility class to aid in adjusting line ascents.
 */
class LineAscentAdjuster {

  /**
   * Raise the line's ascent to the given value and shift the positioned elements before it
   * down by the difference, walking up the body levels.
   */
  static void adjustLineAscent(BodyIterator body, int index, ElementLine line, int ascent) {
    // Ascent is only ever raised; an equal or smaller value changes nothing.
    if (ascent <= line.getAscent()) {
      return;
    }
    // E.g. current ascent 10 and requested 14 give an offset of 4, and positioned elements move
    // down by 4.
    int offset = ascent - line.getAscent();
    line.setAscent(line.getAscent() + offset);
    // Walks from the innermost level outward and stops once a line is found, at level 1, at a
    // paragraph, or when the parent level is at its first element.
    for (int i = body.levelCount() - 1; i >= 0; i--) {
      BodyLevel col = body.getLevel(i);
      if (getAscent(col.getBody(), index + 1, offset, false)) {
        break;
      }
      if (i <= 1) {
        break;
      }
      if (col.getElement() instanceof ElementPara) {
        break;
      }
      BodyLevel prev = body.getLevel(i - 1);
      if (prev.isFirst()) {
        break;
      }
      // Continues in the parent body from the element just before the current container.
      index = prev.getIterator().previousIndex();
    }
  }

  /**
   * Walk back from index <code>i</code>, shifting positioned elements down by <code>offset</code>.
   * 
   * @param offset The amount to shift objects down.
   * @return true once a line is reached.
   */
  private static boolean getAscent(Body content, int i, int offset, boolean isChild) {
    // The iterator starts at i, so only elements before i are visited; the caller passes index + 1
    // so the element at index is included.
    ListIterator i_iterator = content.listIterator(i);

    while (i_iterator.hasPrevious()) {
      Element e = (Element) i_iterator.previous();
      switch (e.getType()) {
        case 5:
          if (!isChild) {
            Body container = ((ElementContainer) e).getElementBody();
            if (getAscent(container, container.size(), offset, false)) {
              return true;
            }
          }
          break;
        case 9:
          ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + offset);
          break;
        case 4:
          // A type 4 element ends the walk and reports true.
          return true;
      }
    }
    return false;
  }
}
