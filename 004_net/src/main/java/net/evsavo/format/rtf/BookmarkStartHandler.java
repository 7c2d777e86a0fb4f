package net.evsavo.format.rtf;

import net.evsavo.document.element.ElementMark;
import net.evsavo.util.AssertException;

/** 
 * Collect mark (bookmark) text.
 */
public class BookmarkStartHandler extends DocumentBuilder
{ public BookmarkStartHandler(RtfReader context)
  { super(context);
  }

  public boolean isCapturing()
  { return true;
  }

  private String bookmarkName = null;
  /**
   * One name per bookmark; a second value trips the assertion.
   */
  public void handleText(RtfToken tk) throws RtfException
  { AssertException._assert(bookmarkName == null);
    bookmarkName = tk.text;
  }

  public void finishGroup() throws RtfException
  { AssertException._assert(bookmarkName != null);
    ElementMark mark = new ElementMark(bookmarkName);
    // The mark stays open in itemList until a mark end with the same name removes it.
    reader.itemList.add(mark);
    reader.addElement(mark);
  }

}
