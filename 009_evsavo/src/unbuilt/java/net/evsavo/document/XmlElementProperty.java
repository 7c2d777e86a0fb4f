/*
 * Wraps an Element2 with a set flag that records whether the element was explicitly given.
 * setElement, fillIfUnset and copyFrom change both the element and the flag, while setElementRaw
 * changes only the element. assignWithMode merges another property according to mode flags and
 * uses the Property helpers to decide whether to act and what the flag becomes. Elements pass
 * between instances by reference.
 */
package net.evsavo.document;

import net.evsavo.document.model.PropertySpec;
import net.evsavo.util.xml.Element2;

/**
 * Contains an {@link Element2 Element2} where the equals override also checks
 * to see if the "set" property matches.
 */
public class XmlElementProperty extends Property {
  private Element2 element;
  private boolean set;

  public XmlElementProperty(String xml) {
    element = new Element2(xml);
    set = false;
  }

  public XmlElementProperty(XmlElementProperty primary) {
    element = primary.element;
    set = primary.set;
  }

  /**
   * Takes the parent's element only when this property is unset and the parent is set; setElement
   * then marks this property set.
   */
  public void fillIfUnset(XmlElementProperty parent) {
    if (!set && parent.set)
      setElement(parent.getElement());
  }

  public void assignWithMode(XmlElementProperty copy, int mode) {
    if (!calcAssignMode(set, copy.set, mode))
      return;

    // change is true unless useEqual(mode) holds, in which case it records whether the two
    // elements are equal by Element2.equals.
    boolean change = useEqual(mode) ? (element != null ? element.equals(copy.element) : copy.element == null) : true;
    boolean _override = false;
    // When bit 0x400 of mode is set, the element is kept and only the set flag is recomputed.
    if ((mode & 0x400) == 0) {
      element = copy.element;
      _override = true;
    }
    set = calcSet(change, set, copy.set, _override, mode);
  }

  @Override
  public void reset() {
    // Keeps only the element's name, replacing the element with a new Element2 built from that
    // name.
    element = new Element2(element.getName());
    set = false;
  }

  public Element2 getElement() {
    return element;
  }

  public void setElement(Element2 element) {
    this.element = element;
    set = true;
  }

  public void copyFrom(XmlElementProperty orig) {
    element = orig.element;
    set = orig.set;
  }

  @Override
  public boolean isSet() {
    return set;
  }

  public void setElementRaw(Element2 element) {
    this.element = element;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    XmlElementProperty property = (XmlElementProperty) o;

    if (set != property.set) {
      return false;
    }
    // Elements are compared by reference, not by Element2.equals, so two properties holding
    // separately parsed copies of identical XML are unequal.
    if (element != property.element) {
      return false;
    }
    return true;
  }

  /**
   * Fields the spec leaves null keep their defaults: element null and set false.
   */
  public XmlElementProperty(PropertySpec spec) {
    super(spec);

    if (spec.element != null)
      element = spec.element;

    if (spec.set != null)
      set = spec.set;
  }
}
