package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * represents list of CssProperty objects.
 */
class AttributeList implements Serializable {

  /**
   * Holds CssProperty objects only, since addAttribute is the one way in; that keeps the cast in
   * getAttribute valid.
   */
  private ArrayList attributes;

  /**
   * creates object representing empty list.
   */
  public AttributeList() {
    createList();
  }

  /**
   * gets number of attributes in the list
   *
   * @return number of attributes in the list
   */
  public int getCount() {
    return attributes.size();
  }

  /**
   * gets attribute by its index
   *
   * @param i index of needed attribute
   * @return CssProperty object
   */
  public CssProperty getAttribute(int i) {
    return (CssProperty) attributes.get(i);
  }

  /**
   * gets first attribute with certain name.
   *
   * @param name name of attribute to retrieve
   * @return CssProperty object or null (if there's no attribute with such name)
   */
  public CssProperty getAttributeByName(String name) {
    for (int i = 0; i < getCount(); i++) {
      // Name match ignores case; if a name repeats, the earliest added property wins.
      if (getAttribute(i).getName().equalsIgnoreCase(name))
        return getAttribute(i);
    }
    return null;
  }

  /**
   * creates empty list of attributes.
   */
  private void createList() {
    attributes = new ArrayList();
  }

  /**
   * adds attribute to the end of the list.
   *
   * @param attribute CssProperty object to add to the list
   */
  public void addAttribute(CssProperty attribute) {
    // Null is ignored, so getCount counts only real properties.
    if (attribute != null) {
      attributes.add(attribute);
    }
  }
}
