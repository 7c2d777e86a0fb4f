/*
 * Public fields for iteration over document content: index, position and count values, the
 * DocHeader and ElementSection in use, a raw Stack, an Element array, first and done flags, and a
 * raw attribute Map. Nothing here ties count or position to the array length, so bounds checks
 * fall to the code that reads them.
 */
package net.evsavo.document.model;

import java.util.Map;
import java.util.Stack;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;

public class IteratorState {
  public Integer index;
  public DocHeader docHeader;
  /**
   * java.util.Stack is a synchronized Vector subclass, and here it is raw, so popped elements need
   * a cast.
   */
  public Stack stack;
  public Boolean first;
  public Boolean done;
  public ElementSection section;
  public Integer count;
  public Element[] elements;
  public Integer position;
  public Map attributes;
}
