package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FormulaCalculator;

/** An entire XML document. */
public class SubDocument implements Serializable {
  private static final long serialVersionUID = 1L;              // need to update if change any public class variables or remove Serializable

  /** (non-secondary) header information. */
  private DocumentSettings         hdr;

  /** Body of document. */
  private LinkedList     body;

  /** Constructor. */
  public SubDocument() {
    hdr = new DocumentSettings();
    body = new LinkedList();
  }

  /** Constructor.*/
  public SubDocument(final DocumentSettings e) {
    hdr = new DocumentSettings();
    hdr.copyFrom(e, false);
    body = new LinkedList();
  }
  
  /** Constructor.*/
  public SubDocument(final SubDocument h) {
    hdr = new DocumentSettings(h.hdr);
    // The body is copied element by element with copyElements instead of sharing the list.
    body = copyElements(h.body);
  }
  
  public void applyLocale(Locale locale) {
    // with the alternate template, apply the locale to each table in the body.
    if (getHeader().isAltTemplate()) {
      // Each table is localized with the nearest Worksheet before it, or null if there is
      // none. Elements of other types do not reset it.
      Worksheet prevRun = null;
      for (Element ele : (LinkedList<Element>) getBody()) {
        if (ele instanceof Worksheet) {
          prevRun = (Worksheet)ele;
          continue;
        }
        if (!(ele instanceof ElementTable))
          continue;
        
        new FormulaCalculator(getHeader().getWorkbook(), prevRun, (ElementTable)ele).recalculate(locale);
      }
    }
  }
  
  public static LinkedList copyElements(LinkedList e) {
    // Maps each original first vertically merged cell to its copy, so later merged children can be
    // pointed at the copied parent. That parent must come before its children.
    Map cmap = new HashMap();
    LinkedList lst = new LinkedList();
    for (ListIterator li = e.listIterator(0); li.hasNext(); ) {
      Element e0 = (Element)li.next();
      // A table is copied by its own constructor, which handles its rows and cells.
      if (e0 instanceof ElementTable) {
        ElementTable nt = new ElementTable((ElementTable)e0, true);
        lst.addLast(nt);
        continue;
      }
      else {
        // The copy of a body holder gets a recursive copy of the original's body added to its own.
        Element cp = e0.copy(true);
        if (cp instanceof ElementCell) {
          TraceException.trace(); // never get here - ElementTable adds these.
          if (((ElementCell)cp).isFirstVertMerged())
            cmap.put(e0, cp);
          if (((ElementCell)cp).isChildVertMerged()) {
            TraceException.trace();
            ElementCell c2 = (ElementCell)cmap.get(((ElementCell)cp).getVertMergeParent());
            AssertException._assert(c2 != null);
            ((ElementCell)cp).setVertMergeParent(c2);
          }
          lst.addLast(cp);
          continue;
        }
        else if (cp instanceof BodyHolder)
          ((BodyHolder)cp).getElementBody().addAll(copyElements(((BodyHolder)e0).getElementBody()));
        lst.addLast(cp);
      }
    }
    return lst;
  }
  
  public void dispose() {
    // After dispose, getHeader and getBody return null and the other methods fail.
    body.clear();
    body = null;
    hdr = null;
  }
  
  /** (non-secondary) header information. */
  public DocumentSettings getHeader() {
    return this.hdr;
  }
  
  /** Body of document. */
  public LinkedList getBody() {
    return this.body;
  }
  
  /** Appends the element to the body. */
  public void appendElement(final Element e) {
    // Rows (16) and cells (2) belong in a table and cannot be appended to the body directly.
    AssertException._assert(e.getTypeCode() != 16 && e.getTypeCode() != 2);
    body.addLast(e);
  }
  
  /** Prepends the element to the body. */
  public void prependElement(final Element e) {
    body.addFirst(e);
  }
  
  /** Iterator to iterate through body. */
  public ListIterator listIterator() {
    return body.listIterator();
  }
  
  public Element peekLast() {
    // Unlike removeLastElement, an empty body gives null rather than an exception.
    if (body.size() == 0)
      return null;
    return (Element)body.getLast();
  }
  
  /** Deletes the last element and return it. */
  public Element removeLastElement() {
    // LinkedList.removeLast throws NoSuchElementException on an empty body.
    return (Element)body.removeLast();
  }
  
}
