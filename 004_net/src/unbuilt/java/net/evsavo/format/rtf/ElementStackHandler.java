/*
 * Gathers elements into the body list of a HeaderInfo built for the reader's document. addElement
 * appends to that body, getLastElement peeks at its tail and getPendingElement pops it, so the
 * body acts as a stack, and getParagraph searches it from the end.
 */
package net.evsavo.format.rtf;

import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Element;
import net.evsavo.document.ElementPara;
import net.evsavo.document.HeaderInfo;
import net.evsavo.util.AssertException;

/**
 * Collects elements in a common store.
 */
public class ElementStackHandler extends RtfHandler
{ private HeaderInfo elementStore;
  public ElementStackHandler(RtfDocumentReader context)
  { super(context);
    elementStore = new HeaderInfo(context.getDocument());
  }
  public HeaderInfo getElementStore()
  { return elementStore;
  }

  public LinkedList getElements()
  { return elementStore.getBody();
  }

  public Element getLastElement()
  { if (elementStore.getBody().size() == 0)
      return null;
    return (Element) elementStore.getBody().getLast();
  }

  public Element getPendingElement()
  { if (elementStore.getBody().size() == 0)
      return null;
    // Unlike getLastElement, this removes the element it returns. Both return null when the body
    // is empty.
    return (Element) elementStore.getBody().removeLast();
  }

  public boolean isFieldCollector()
  { return true;
  }
  
  public ElementPara getParagraph()
  { // go back to the last paragraph (type 6)
    // Scans from newest to oldest, so the most recent paragraph is returned. If the body holds
    // none, the assertion fires.
    for (ListIterator it = elementStore.getBody().listIterator(elementStore.getBody().size()); it.hasPrevious();)
    { Element el = (Element) it.previous();
      if (el.getTypeCode() == 6)
        return (ElementPara) el;
    }
    AssertException._assert(false);
    return null;
  }

  public boolean isInTable()
  { return false;
  }

  public void addElement(net.evsavo.document.Element el)
  { elementStore.getBody().addLast(el);
  }
}
