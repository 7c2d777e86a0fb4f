package net.evsavo.format.rtf;

import net.evsavo.document.ElementMark;
import net.evsavo.util.AssertException;

/** 
 * Collect mark (bookmark) text.
 */
public class BookmarkStartHandler extends RtfHandler
{ public BookmarkStartHandler(RtfDocumentReader context)
  { super(context);
  }

  public boolean collectsText()
  { return true;
  }

  private String bookmarkName = null;
  /**
   * One name per bookmark; a second value trips the assertion.
   */
  public void onValue(RtfToken tk) throws RtfException
  { AssertException._assert(bookmarkName == null);
    bookmarkName = tk.text;
  }

  public void onPropertyEnd() throws RtfException
  { AssertException._assert(bookmarkName != null);
    ElementMark mark = new ElementMark(bookmarkName);
    // The mark stays open in entries until a mark end with the same name removes it.
    context.entries.add(mark);
    context.addElement(mark);
  }

}
