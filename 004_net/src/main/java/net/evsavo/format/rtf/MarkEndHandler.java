package net.evsavo.format.rtf;

import net.evsavo.document.ElementMark;
import net.evsavo.util.AssertException;

/** 
 * Collect mark (bookmark) text and end the matching open mark.
 */
public class MarkEndHandler extends RtfHandler
{ 
      public MarkEndHandler(RtfDocumentReader context)
      { super(context);
      }

      public boolean collectsText()
      { return true;
      }

      private String markName = null;
      /**
       * Only one name value is expected per mark; a second value trips the assertion.
       */
      public void onValue(RtfToken tk) throws RtfException
      { AssertException._assert(markName == null);
        markName = tk.text;
      }

      public void onPropertyEnd() throws RtfException
      { AssertException._assert(markName != null);
        // Look for the mark on our stack and close it.
        for (int i = 0; i < context.entries.size(); i++)
        { ElementMark mark = (ElementMark) context.entries.get(i);
          // Only the first open mark with this name is closed. If none matches, nothing is added.
          if (mark.getName().equals(markName))
          { context.addElement(new net.evsavo.document.ElementMarkEnd(mark)); 
            // The break right after this keeps the loop from walking shifted indexes.
            context.entries.remove(i);
            break;
          }
        }
      }

}
