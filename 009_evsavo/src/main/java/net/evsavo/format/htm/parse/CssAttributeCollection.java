package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *  The CssAttributeCollection represents a collection of CSS attributes, typically
 *  used for element-level HTML style attributes.  A style attribute consists
 *  of any number of CSS property definitions (names and values), separated by
 *  semicolons.  This collection behaves similarly to HtmlAttributeCollection, but no
 *  attribute can be removed in this implementation and multiple attributes with
 *  the same (case insensitive) name may exist.
 */
class CssAttributeCollection implements Serializable {
  /**
   * Kept in insertion order, and several attributes may share a name, so a lookup by name returns
   * the one added first.
   */
  private ArrayList attributes;

  public CssAttributeCollection() {
    // This calls the private no-argument add(), which only creates the empty list and adds no
    // attribute.
    add();
  }

  /**
   *  Gets the number of attributes contained in this collection.
   *
   * @return    The number of attributes.
   */

  public int getNumAttrs() {
    return attributes.size();
  }



  /**
   *  Returns the attribute at the specified index.
   *
   * @param  i  The index of the attribute to return.
   * @return    The attribute.
   */
  public StyleAttribute getAttribute(int i) {
    // Throws IndexOutOfBoundsException when i is outside 0 to getNumAttrs() - 1.
    return (StyleAttribute) attributes.get(i);
  }



  /**
   *  Searches through the collection (linearly) and returns the first attribute
   *  of the given name (case insensitive), or null if an attribute of the given
   *  name is not found.
   *
   * @param  name  The name of the attribute to return.
   * @return       The attribute.
   */
  public StyleAttribute getAttribute(String name) {
    for (int i = 0; i < getNumAttrs(); i++) {
      // A null name argument never matches, because equalsIgnoreCase(null) is false.
      if (getAttribute(i).getValue().equalsIgnoreCase(name)) {
        return getAttribute(i);
      }
    }
    return null;
  }

  
  /**
   *  Creates the empty list that holds the attributes.
   */
  private void add() {
    attributes = new ArrayList();
  }



  /**
   *  Adds the given attribute to this collection.  If an attribute of the
   *  same (case insensitive) name exists, this attribute will not replace it.
   *  A null attribute is ignored.
   *
   * @param  attr  The attribute.
   */
  public void add(StyleAttribute attr) {
    if (attr != null) {
      // There is no duplicate check, so a second attribute with the same name is appended but is
      // never returned by getAttribute(String).
      attributes.add(attr);
    }
  }
}
