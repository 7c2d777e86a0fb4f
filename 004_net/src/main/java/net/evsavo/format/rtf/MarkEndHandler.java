/*
 * Captures one mark name as group text and, when the group finishes, ends the first open mark in
 * the reader's item list that has that name.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.util.AssertException;

/** 
 * Collect mark (bookmark) text and end the matching open mark.
 */
public class MarkEndHandler extends DocumentBuilder
{ 
      public MarkEndHandler(RtfReader context)
      { super(context);
      }

      public boolean isCapturing()
      { return true;
      }

      private String markName = null;
      public void handleText(RtfToken tk) throws RtfException
      { AssertException._assert(markName == null);
        markName = tk.text;
      }

      public void finishGroup() throws RtfException
      { AssertException._assert(markName != null);
        // Look for the mark on our stack and close it.
        for (int i = 0; i < reader.itemList.size(); i++)
        { ElementMark mark = (ElementMark) reader.itemList.get(i);
          // Only the first match is closed and removed. If no open mark has the name, nothing is
          // added. Entries scanned before a match must be ElementMark objects, as the cast
          // requires.
          if (mark.getName().equals(markName))
          { reader.addElement(new ElementMarkEnd(mark)); 
            reader.itemList.remove(i);
            break;
          }
        }
      }

}
